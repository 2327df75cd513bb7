/*
 * Checks a document held by a DocumentController and collects the problems as ValidationError
 * codes, split into errors and warnings. requiredChecks picks an ordered set of codes for each
 * document type. validate recalculates totals, then runs each code's check in that order, taking
 * the parties from the controller and the thresholds from the profile and the database. Whether a
 * failed check counts as an error or a warning, or is ignored, often depends on profile settings
 * such as limit control, lock type and mileage control. getDescription turns a code into
 * user-facing text from string resources.
 */
package data;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mayer.esale3.R;

import app.util.LicenseManager;
import app.util.Values;
import content.ProfileConfig;
import dialogs.SignatureDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class DocumentValidator
{
	/**
	 * Outcome of one validate call; only code in this package can construct it, and callers read
	 * the two lists.
	 */
	public static final class ValidationResult
	{
		public final ArrayList<ValidationError>	errors = new ArrayList<ValidationError>(12);
		public final ArrayList<ValidationError>	warnings = new ArrayList<ValidationError>(3);
		
		ValidationResult()
		{
		}

	}
	
	/**
	 * The codes name both the checks to run and the problems reported. MARGIN, MIN_ORDER_VALUE,
	 * PAYMENT and EMPTY appear in no requiredChecks set; of these, MIN_ORDER_VALUE is reported as
	 * a warning from the VALUE check.
	 */
	public static enum ValidationError
	{
		ENTITY_PRIMARY,
		ENTITY_SECONDARY,
		ENTITY_TERTIARY,
		ENTITY_DEBT_LIMIT,
		ENTITY_EXP_ACCOUNTS_LIMIT,
		ENTITY_EXP_ACCOUNTS_TERM,
		ENTITY_LOCK,
		ENTITY_PAYER_LOCK,
		ENTITY_BUYER_LOCK,
		ENTITY_BUYER_TIN,
		ENTITY_TIN,
		ITEM_COUNT,
		SETTLEMENTS_COUNT,
		MARGIN,
		CASH,
		VALUE,
		MIN_ORDER_VALUE,
		EMPTY,
		PAYMENT,
		MILEAGE,
		SIGNATURE;
		
		/**
		 * The type argument picks warehouse or client wording, and cash or value wording, for some
		 * codes; MIN_ORDER_VALUE and PAYMENT join two strings with a newline and an indent.
		 */
		public String getDescription(Resources resources, DocumentType type)
		{
			switch (this)
			{
				case ENTITY_PRIMARY:
					return resources.getString(type.isWarehouseType() ? R.string.toast_no_selection_warehouse : R.string.toast_no_selection_client);
				case ENTITY_SECONDARY:
					return resources.getString(R.string.toast_no_selection_payer);
				case ENTITY_TERTIARY:
					return resources.getString(R.string.toast_no_selection_buyer);
				case ENTITY_DEBT_LIMIT:
				case ENTITY_EXP_ACCOUNTS_LIMIT:
					return resources.getString(R.string.toast_limit_exceeded);
				case ENTITY_EXP_ACCOUNTS_TERM:
					return resources.getString(R.string.toast_limit_term_exceeded);
				case ENTITY_LOCK:
					return resources.getString(type.isWarehouseType() ? R.string.toast_warehouse_locked : R.string.toast_client_locked);
				case ENTITY_PAYER_LOCK:
					return resources.getString(R.string.toast_payer_locked);
				case ENTITY_BUYER_LOCK:
					return resources.getString(R.string.toast_buyer_locked);
				case ENTITY_BUYER_TIN:
					return resources.getString(R.string.toast_buyer_no_tax_number);
				case ENTITY_TIN:
					return resources.getString(R.string.toast_client_no_tax_number);
				case ITEM_COUNT:
					return resources.getString(R.string.toast_no_items);
				case SETTLEMENTS_COUNT:
					return resources.getString(R.string.toast_no_settlements);
				case MARGIN:
					return resources.getString(R.string.toast_min_margin);
				case CASH:
					return resources.getString(R.string.toast_no_cash);
				case VALUE:
					return resources.getString(type.isCashType() ? R.string.toast_max_cash : R.string.toast_max_value);
				case MIN_ORDER_VALUE:
					return resources.getString(R.string.toast_min_order_value) + "\n  " + resources.getString(R.string.toast_min_order_send);
				// EMPTY has no text of its own, so callers get an empty string.
				case EMPTY:
					return "";
				case PAYMENT:
					return resources.getString(R.string.toast_payment) + "\n  " + resources.getString(R.string.toast_payment1);
				case MILEAGE:
					return resources.getString(R.string.toast_no_mileage);
				case SIGNATURE:
					return resources.getString(R.string.toast_no_signature);
				default:
					throw new IllegalArgumentException("No description for validation: " + this);
			}
		}
		
	}
	
	private AppDatabase	database;
	
	private ProfileConfig	profile;
	
	private DocumentController	transactionContext;
	
	private Context	context	=	null;
	
	/**
	 * The database and profile are taken from the controller once, here. The context may be null,
	 * in which case the SIGNATURE check does nothing.
	 */
	public DocumentValidator(DocumentController transactionContext, Context context)
	{
		this.database = transactionContext.getDatabase();
		this.profile = transactionContext.getSettings();
		this.transactionContext = transactionContext;
		this.context = context;
	}
	
	/**
	 * Under a valid license only a ZA document is compared, against the larger of the client's and
	 * the profile's minimum order value. Gross is used when withoutVat is set and net otherwise,
	 * and a shortfall is only a warning: a client minimum of 200 and a profile minimum of 150 with
	 * net 180 warns. Without a valid license, any gross amount over 100 is an error.
	 */
	private void checkOrderValue(TransactionDocument transaction, ValidationResult result)
	{
		if(LicenseManager.getInstance().validateLicense())
		{
			if(transaction.docType != DocumentType.ZA)
				return;
			
			if(transaction.withoutVat)
			{
				if(transaction.grossAmount < Math.max(transactionContext.getExchangeClient().minOrderValue, profile.getMinOrderValue()))
					result.warnings.add(ValidationError.MIN_ORDER_VALUE);
			}
			else
			{
				if(transaction.netAmount < Math.max(transactionContext.getExchangeClient().minOrderValue, profile.getMinOrderValue()))
					result.warnings.add(ValidationError.MIN_ORDER_VALUE);
			}
		}
		else
		{
			if(transaction.docType.isCashType())
			{
				if(transaction.grossAmount > 100)
					result.errors.add(ValidationError.VALUE);
			}
			else
			{
				if(transaction.grossAmount > 100)
					result.errors.add(ValidationError.VALUE);
			}
		}
	}
	
	/**
	 * Applies only when the type has a buyer and the buyer is present and blocked. Lock type 0
	 * allows everything, 1 allows only DZ, PO and RE, and any other value blocks every type.
	 */
	private void checkBuyerLock(DocumentType type, Client buyer, ValidationResult result)
	{
		if(!type.hasBuyer())
			return;
		
		if(buyer != null && buyer.blocked)
		{
			switch (profile.getClientLockType())
			{
				case 0:
					// Все операции разрешены
					break;
				case 1:
					// Разрешены только некоторые типы документов
					switch (type)
					{
						case DZ:
						case PO:
						case RE:
							break;
						default:
							result.errors.add(ValidationError.ENTITY_BUYER_LOCK);
							break;
					}
					break;
				default:
					result.errors.add(ValidationError.ENTITY_BUYER_LOCK);
					break;
			}
		}
	}
	
	// Проверка лимита задолженности
	
	private void checkDebtLimit(TransactionDocument document, Client dcontractor, ValidationResult result)
	{
		if(dcontractor == null || dcontractor.debtLimit <= 0 || !document.docType.hasLimits())
			return;
		
		int limitControl = profile.getLimitControl();
		if(limitControl == 0)
			return;
		
		if (dcontractor.debt + document.grossAmount <= dcontractor.debtLimit)
			return;
		
		switch (limitControl)
		{
			case 2:
				// Блокируем при превышении, кроме продаж, оплаченных на месте
				switch (document.docType)
				{
					case ZA:
					case FK:
					case PR:
						if (document.isPaidOnSpot())
							return;
						break;
					default:
						break;
				}
				
				result.errors.add(ValidationError.ENTITY_DEBT_LIMIT);
				break;
			case 3:
				// Превышение ограничений чревато блокировкой всех операций
				result.errors.add(ValidationError.ENTITY_DEBT_LIMIT);
				break;
			default:
				// Выводим предупреждение о превышении лимита
				result.warnings.add(ValidationError.ENTITY_DEBT_LIMIT);
				break;
		}
	}
	
	// Проверка лимита на задолженность по просроченным платежам
	
	private void checkExpiredAccountsLimit(TransactionDocument document, Client dcontractor, ValidationResult result)
	{
		if(dcontractor == null || dcontractor.expiredAccountsLimit < 0)
			return;
		
		if(!document.docType.hasLimits())
			return;
		
		int limitControl = profile.getLimitControl();
		if(limitControl == 0)
			return;
		
		// Sums the unpaid balances whose payment date is before today. A missing date counts as
		// today, so it is never overdue, and total() yields 0 when no row matches.
		double expAccounts = database.queryDouble(
			"SELECT total(dozaplaty) FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0 AND ifnull(date(dataplat), CURRENT_DATE) < CURRENT_DATE",
			dcontractor.id);
		if(expAccounts <= dcontractor.expiredAccountsLimit)
			return;
		
		switch(limitControl)
		{
			case 2:
				// Блокируем при превышении, кроме продаж, оплаченных на месте
				switch(document.docType)
				{
					case ZA:
					case FK:
					case PR:
						if(document.isPaidOnSpot())
							return;
						break;
					default:
						break;
				}
				
				result.errors.add(ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT);
				break;
			case 3:
				// Превышение ограничений чревато блокировкой всех операций
				result.errors.add(ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT);
				break;
			default:
				// Выводим предупреждение о превышении лимита
				result.warnings.add(ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT);
				break;
		}
	}
	
	// Проверка на наличие просроченных неоплаченных счетов
	
	private void checkExpiredAccountsTerm(TransactionDocument document, Client dcontractor, ValidationResult result)
	{
		if(dcontractor == null || !document.docType.hasLimits())
			return;
		
		// Конкретная отсрочка по клиенту (если меньше 0 используем глобальную)
		int term = ((dcontractor.overdueDays > -1) ? dcontractor.overdueDays : profile.getMaxPaymentTerm());
		// A negative client value falls back to the profile term, and a negative profile term
		// turns the check off.
		if(term < 0)
			// Время на оплату не ограничено
			return;
		
		int limitControl = profile.getLimitControl();
		if(limitControl == 0)
			return;
		
		boolean overtime = database.queryBoolean(
			"SELECT count(*) > 0 FROM rozrachunki WHERE idklienta = ? AND dozaplaty > 0 AND julianday(CURRENT_DATE) - julianday(ifnull(date(dataplat), CURRENT_DATE)) > ?",
			dcontractor.id, term);
		if(!overtime)
			return;
		
		switch(limitControl)
		{
			case 2:
				// Блокируем при превышении, кроме продаж, оплаченных на месте
				switch(document.docType)
				{
					case ZA:
					case FK:
					case PR:
						if(document.isPaidOnSpot())
							return;
						break;
					default:
						break;
				}
				
				result.errors.add(ValidationError.ENTITY_EXP_ACCOUNTS_TERM);
				break;
			case 3:
				// Превышение ограничений чревато блокировкой всех операций
				result.errors.add(ValidationError.ENTITY_EXP_ACCOUNTS_TERM);
				break;
			default:
				// Выводим предупреждение о превышении лимита
				result.warnings.add(ValidationError.ENTITY_EXP_ACCOUNTS_TERM);
				break;
		}
	}
	
	// Проверить, что клиент не заблокирован
	
	private void checkWarehouseLock(DocumentType type, BaseParcelable contractor, ValidationResult result)
	{
		if (contractor == null || !contractor.blocked)
			return;
		
		switch (profile.getClientLockType())
		{
			case 0:
				// Все операции разрешены
				break;
			case 1:
				// Разрешены только некоторые типы документов (по порядковому номеру в DocumentType)
				switch (type.ordinal())
				{
					case 5:
					case 14:
					case 22:
					case 20:
					case 10:
					case 11:
						break;
					default:
						result.errors.add(ValidationError.ENTITY_LOCK);
						break;
				}
				break;
			default:
				if(type != DocumentType.WIZ)
					result.errors.add(ValidationError.ENTITY_LOCK);
				break;
		}
	}
	
	/**
	 * Same rules as checkBuyerLock, but gated on hasPayer and reporting ENTITY_PAYER_LOCK.
	 */
	private void checkPayerLock(DocumentType type, Client payer, ValidationResult result)
	{
		if(!type.hasPayer())
			return;
		
		if(payer != null && payer.blocked)
		{
			switch (profile.getClientLockType())
			{
				case 0:
					// Все операции разрешены
					break;
				case 1:
					// Разрешены только некоторые типы документов
					switch (type)
					{
						case DZ:
						case PO:
						case RE:
							break;
						default:
							result.errors.add(ValidationError.ENTITY_PAYER_LOCK);
							break;
					}
					break;
				default:
					result.errors.add(ValidationError.ENTITY_PAYER_LOCK);
					break;
			}
		}
	}
	
	/**
	 * For the three entity checks, a null id is the only condition that fails.
	 */
	private void checkPrimaryEntity(TransactionDocument transaction, ValidationResult result)
	{
		if(transaction.clientId == null)
			result.errors.add(ValidationError.ENTITY_PRIMARY);
	}
	
	private void checkSecondaryEntity(TransactionDocument transaction, ValidationResult result)
	{
		if(transaction.payerId == null)
			result.errors.add(ValidationError.ENTITY_SECONDARY);
	}
	
	private void checkTertiaryEntity(TransactionDocument transaction, ValidationResult result)
	{
		if(transaction.recipientId == null)
			result.errors.add(ValidationError.ENTITY_TERTIARY);
	}
	
	// Проверка кода ИНН клиента
	
	private void checkTinNumber(DocumentType type, Client client,
		ValidationResult result)
	{
		// Fails only when the document type is listed in the profile's tax-number types and the
		// client's tax number is empty; a null client passes. Both party checks in validate report
		// the code ENTITY_TIN.
		if (client != null && profile.getTaxNumberTypes().contains(type)
			&& TextUtils.isEmpty(client.taxNumber))
			result.errors.add(ValidationError.ENTITY_TIN);
	}
	
	/**
	 * Returns a new, modifiable set whose insertion order is the order in which validate runs the
	 * checks; this order matters when breakOnError stops early. Types not listed here throw.
	 */
	public static Set<ValidationError> requiredChecks(DocumentType type)
	{
		if(type == null)
			throw new IllegalArgumentException("Type is null");
		
		LinkedHashSet<ValidationError> typeChecks = new LinkedHashSet<ValidationError>(14);
		
		switch(type)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
			case WO:
			case WPO:
			{
				// Для продаж проверяем контрагентов, блокировки и лимиты
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_SECONDARY, ValidationError.ENTITY_TERTIARY,
					ValidationError.ENTITY_LOCK, ValidationError.ENTITY_PAYER_LOCK, ValidationError.ENTITY_BUYER_LOCK,
					ValidationError.ENTITY_TIN, ValidationError.ENTITY_BUYER_TIN,
					ValidationError.ENTITY_DEBT_LIMIT, ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT, ValidationError.ENTITY_EXP_ACCOUNTS_TERM,
					ValidationError.ITEM_COUNT, ValidationError.VALUE, ValidationError.MILEAGE, ValidationError.SIGNATURE);
				break;
			}
			case ZD:
			case DZ:
			case PO:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_SECONDARY, ValidationError.ENTITY_TERTIARY,
					ValidationError.ENTITY_LOCK, ValidationError.ENTITY_PAYER_LOCK, ValidationError.ENTITY_BUYER_LOCK,
					ValidationError.ENTITY_TIN, ValidationError.ENTITY_BUYER_TIN,
					ValidationError.ITEM_COUNT, ValidationError.VALUE, ValidationError.MILEAGE);
				break;
			}
			case WG:
			{
				Collections.addAll(typeChecks, 
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_LOCK, ValidationError.ITEM_COUNT,
					ValidationError.VALUE, ValidationError.MILEAGE, ValidationError.SIGNATURE);
				break;
			}
			case OF:
			case RE:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_SECONDARY, ValidationError.ENTITY_TERTIARY,
					ValidationError.ENTITY_LOCK, ValidationError.ENTITY_PAYER_LOCK, ValidationError.ENTITY_BUYER_LOCK,
					ValidationError.ITEM_COUNT, ValidationError.VALUE, ValidationError.MILEAGE);
				break;
			}
			case KP:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_LOCK, ValidationError.ENTITY_TIN, 
					ValidationError.SETTLEMENTS_COUNT, ValidationError.CASH, ValidationError.VALUE, ValidationError.MILEAGE);
				break;
			}
			case KPS:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_LOCK, ValidationError.ENTITY_TIN,
					ValidationError.CASH, ValidationError.VALUE, ValidationError.MILEAGE);
				break;
			}
			case KW:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_LOCK, ValidationError.ENTITY_TIN,
					ValidationError.ENTITY_DEBT_LIMIT, ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT, ValidationError.ENTITY_EXP_ACCOUNTS_TERM,
					ValidationError.SETTLEMENTS_COUNT, ValidationError.CASH, ValidationError.VALUE, ValidationError.MILEAGE, ValidationError.SIGNATURE);
				break;
			}
			case KWS:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_LOCK, ValidationError.ENTITY_TIN,
					ValidationError.ENTITY_DEBT_LIMIT, ValidationError.ENTITY_EXP_ACCOUNTS_LIMIT, ValidationError.ENTITY_EXP_ACCOUNTS_TERM,
					ValidationError.CASH, ValidationError.VALUE, ValidationError.MILEAGE, ValidationError.SIGNATURE);
				break;
			}
			case MP:
			case MW:
			case ZP:
			{
				Collections.addAll(typeChecks,
					ValidationError.ENTITY_PRIMARY, ValidationError.ENTITY_LOCK, ValidationError.ITEM_COUNT,
					ValidationError.VALUE, ValidationError.MILEAGE, ValidationError.SIGNATURE);
				break;
			}
			case IN:
			case LI:
			case WER:
			case PW:
			case RW:
			{
				Collections.addAll(typeChecks, ValidationError.ITEM_COUNT, ValidationError.VALUE);
				break;
			}
			case WIZ:
			{
				Collections.addAll(typeChecks, ValidationError.ENTITY_PRIMARY, ValidationError.MILEAGE);
				break;
			}
			default:
				throw new IllegalArgumentException("Unsupported document type: " + type);
		}
		
		return typeChecks; 
	}
	
	/**
	 * A null enabledChecks means the type's default set, and an empty set returns at once without
	 * recalculating totals. Otherwise totals are recalculated first, so the amount-based checks
	 * see current values.
	 */
	public ValidationResult validate(Set<ValidationError> enabledChecks, boolean breakOnError)
	{
		TransactionDocument transaction = transactionContext.getDocument();
		if(transaction == null)
			throw new IllegalArgumentException("Transaction not initialized");
		
		if(transaction.docType == null)
			throw new IllegalArgumentException("Document type is null");
		
		ValidationResult result = new ValidationResult();
		if(enabledChecks == null)
			enabledChecks = requiredChecks(transaction.docType);
		
		if(enabledChecks == null || enabledChecks.isEmpty())
			return result;
		
		transaction.recalculateTotals(profile);
		
		for(ValidationError code : enabledChecks)
		{
			if(code == null)
				continue;
			
			// The test runs before each check, so the errors of the check that failed are still
			// returned; warnings never stop the loop.
			if(breakOnError && !result.errors.isEmpty())
				return result;
			
			switch(code) {
				case ENTITY_PRIMARY:
					this.checkPrimaryEntity(transaction, result);
					break;
				case ENTITY_SECONDARY:
					this.checkSecondaryEntity(transaction, result);
					break;
				case ENTITY_TERTIARY:
					this.checkTertiaryEntity(transaction, result);
					break;
				case ENTITY_DEBT_LIMIT:
					// The limit checks use getSecondaryParty; the lock checks below pass
					// getContractor, getSecondaryParty and getPayerParty in turn.
					this.checkDebtLimit(transaction, transactionContext.getSecondaryParty(), result);
					break;
				case ENTITY_EXP_ACCOUNTS_LIMIT:
					this.checkExpiredAccountsLimit(transaction, transactionContext.getSecondaryParty(), result);
					break;
				case ENTITY_EXP_ACCOUNTS_TERM:
					this.checkExpiredAccountsTerm(transaction, transactionContext.getSecondaryParty(), result);
					break;
				case ENTITY_LOCK:
					this.checkWarehouseLock(transaction.docType, transactionContext.getContractor(), result);
					break;
				case ENTITY_PAYER_LOCK:
					this.checkPayerLock(transaction.docType, transactionContext.getSecondaryParty(), result);
					break;
				case ENTITY_BUYER_LOCK:
					this.checkBuyerLock(transaction.docType, transactionContext.getPayerParty(), result);
					break;
				case ENTITY_TIN:
					this.checkTinNumber(transaction.docType, transactionContext.getContractorParty(), result);
					break;
				case ENTITY_BUYER_TIN:
					this.checkTinNumber(transaction.docType, transactionContext.getPayerParty(), result);
					break;
				case ITEM_COUNT:
					if(!transaction.hasLines())
						result.errors.add(code);
					break;
				case SETTLEMENTS_COUNT:
					if (!transaction.hasCashPayments())
						result.errors.add(code);
					break;
				case MARGIN:
					if (transaction.docType.isSellingType() && profile.isMarginControl())
					{
						double minMargin = profile.getMinMargin();
						if (transaction.margin < minMargin)
							result.errors.add(code);
					}
					break;
				// Fails only for a cash-type document that has no non-negative status code and a
				// gross amount of exactly zero; a null statusCode counts as -1.
				case CASH: 
				{
					if(!transaction.docType.isCashType())
						continue;
					
					if (Values.firstNonNull(transaction.statusCode, -1) >= 0)
						continue;
					
					if(transaction.grossAmount != 0.0)
						continue;
					
					result.errors.add(code);
					break;
				}
				case VALUE:
					this.checkOrderValue(transaction, result);
					break;
				case MILEAGE:
				{
					// Any positive quantity satisfies the check. Otherwise mileage control 1
					// warns, 2 blocks, and 0 or any unknown value ignores it.
					if (transaction.quantity > 0)
						continue;
					
					switch (profile.getMileageControl())
					{
						default:
						case 0:
							// Контроль отключен
							break;
						case 1:
							result.warnings.add(code);
							break;
						case 2:
							result.errors.add(code);
							break;
					}
					
					break;
				}
				case SIGNATURE:
				{
					if (context == null)
						break;

					// A stored signature under the document type and number satisfies the check.
					// Otherwise starred types make it an error, other listed types a warning, and
					// unlisted types pass.
					if (SignatureDialog.hasSignature(context, "document", transaction.docType + "." + transaction.number))
						continue;

					if (profile.getStarredSignatureTypes().contains(transaction.docType))
						result.errors.add(code);
					else if (profile.getSignatureTypes().contains(transaction.docType))
						result.warnings.add(code);

					break;
				}
				// Codes with no check of their own here, such as EMPTY or PAYMENT, are skipped.
				default:
					continue;
			}
		}
		
		return result;
	}

}
