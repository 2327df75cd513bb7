package data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.AppApplication;
import com.mayer.esale3.R;
import content.AppPreferences;
import content.ProfileConfig;
import sql.StatementBinder;
import print.Printable;
import app.util.DateFormats;
import app.util.PriceMath;
import app.util.Values;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Dokument handlowy.
 * Zawiera dane o dokumencie oraz listę jego pozycji i płatności.
 */
public final class TransactionDocument implements Cloneable, Parcelable, Printable, FieldAccessor {

	public TransactionDocument() {
		// These defaults mark values as unset: numberPrice -1 means no price number, and NaN
		// coordinates mean no GPS position, which bindValues stores as NULL.
		createdDate = new Date();
		numberPrice = -1;
		gpsLongitude = Double.NaN;
		gpsLatitude = Double.NaN;
		priceType = null;
		// The user name comes from the stored preferences. The full cursor constructor overwrites
		// it from column 35; the summary constructor keeps it.
		userName = new AppPreferences(AppApplication.getInstance()).getUser();
	}

	/**
	 * Zwraca podpis statusu transakcji
	 *
	 * @param code
	 * 		kod statusu
	 * @return podpis lub {@code null} dla nieznanego kodu
	 */
	public static String statusText(Integer code, Resources r) {
		// A null code is replaced by Integer.MAX_VALUE so that the switch does not unbox null.
		// That value falls to the default branch and yields null. Negative codes denote templates;
		// 0 to 3 and 9 denote verification states.
		switch (Values.firstNonNull(code, Integer.MAX_VALUE)) {
			case -2:
				return r.getString(R.string.transaction_status_template_reusable);
			case -1:
				return r.getString(R.string.transaction_status_template_disposable);
			case 0:
				return r.getString(R.string.transaction_status_verify_none);
			case 1:
				return r.getString(R.string.transaction_status_verify_added);
			case 2:
				return r.getString(R.string.transaction_status_verify_deleted);
			case 3:
				return r.getString(R.string.transaction_status_verify_partial);
			case 9:
				return r.getString(R.string.transaction_status_verify_full);
			default:
				return null;
		}
	}

	/** Zwraca listę pól dla dokumentu podanego typu. */
	public static String fieldList(final DocumentType type) {
		// These 22 base columns are shared by every type. Their order must match the first 22
		// values added in bindValues and the 22 base placeholders. Each type then appends its own
		// suffix, e.g. FK and PR add 12 columns for a total of 34.
		String fields = "id, idklienta, oidpodmiotu, idplatnika, idnabywcy, idakwizytora, idadresu, " +
				"typ, numer, flagi, utworzony, zmodyfikowany, zatwierdzony, licznik, komentarz, " +
				"gpsszerokosc, gpsdlugosc, gpsczasutc, iderp, status, uzytkownik, kodwiz";
		switch (type) {
			case FK:
			case PR:
				return fields +
						", typplat, dniplat, dnireal, numerceny, rabat, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
			case PO:
				return fields +
						", typplat, dniplat, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
			case WO:
				return fields +
						", typplat, dniplat, dnireal, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
			case ZA:
			case ZD:
				return fields +
						", typplat, dniplat, typreal, dnireal, numerceny, rabat, podmiotwarhandl, vat, netto, brutto, marza, odbrutta";
			case DD:
			case DZ:
				return fields +
						", typplat, dniplat, numerceny, rabat, podmiotwarhandl, vat, netto, brutto, marza, kasa, odbrutta";
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case WG:
			case RE:
			case WER:
			case PW:
			case RW:
				return fields +
						", numerceny, vat, netto, brutto";
			case KP:
			case KPS:
			case KW:
			case KWS:
				return fields +
						", kasa, brutto, typplat";
			case OF:
				return fields +
						", numerceny, rabat, podmiotwarhandl, odbrutta";
			default:
				return fields;
		}
	}

	/** Zwraca znaki zastępcze dla pól dokumentu podanego typu. */
	public static String placeholders(DocumentType type) {
		// Each count must equal the column count from fieldList: 34 for FK, PR, ZA and ZD, 31 for
		// PO, 32 for WO, 33 for DD and DZ, 26 for the MP to RW group and for OF, 25 for the cash
		// types and 22 for any other type.
		switch (type) {
			case FK:
			case PR:
			case ZA:
			case ZD:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
			case PO:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?, ?, ?, ?, ?, ?, ?";
			case WO:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
			case DD:
			case DZ:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case WG:
			case RE:
			case WER:
			case PW:
			case RW:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?, ?";
			case KP:
			case KPS:
			case KW:
			case KWS:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?";
			case OF:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
						" ?, ?, ?, ?";
			default:
				return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		}
	}

	/**
	 * Czy dokument zawiera transakcję rozliczoną na miejscu.
	 */
	public boolean isPaidOnSpot() {
		// Both G and C count, but only with zero payment days.
		return (paymentType == PaymentType.G || paymentType == PaymentType.C) && paymentDays == 0;
	}

	/**
	 * Czy dokument oznaczony jako zatwierdzony.
	 */
	public boolean isApproved() {
		// Flag bits: 0x0001 approved, 0x0002 closed, 0x0008 deleted. Each test looks only at its
		// own bit.
		return (flags & 0x0001) == 0x0001;
	}

	/**
	 * Czy dokument oznaczony jako zamknięty.
	 */
	public boolean isClosed() {
		return (flags & 0x0002) == 0x0002;
	}

	/**
	 * Czy dokument oznaczony jako usunięty.
	 */
	public boolean isDeleted() {
		return (flags & 0x0008) == 0x0008;
	}

	/**
	 * Scala pozycję z istniejącymi pozycjami dokumentu. Jeśli istnieje pozycja równa danej, to
	 * dodawana jest do niej ilość danej pozycji. Dana pozycja jest usuwana z listy i zawiera referencję do pozycji, z
	 * którą została scalona.
	 *
	 * @param item
	 * 		pozycja do scalenia
	 * @return {@code false} gdy scalenie nie zostało przeprowadzone, {@code true} gdy scalenie miało miejsce
	 */
	public boolean mergeLine(DocumentItem item) {
		if (item == null) return false;
		int mergeIndex = -1;
		int count = lines.size();
		DocumentItem test;
		int removeIndex = -1;
		// The loop stops only once both the item itself and an equal line have been seen. Until
		// then each later equal line replaces the merge target. If the item is not in the list,
		// the last equal line is used and nothing is removed.
		for (int i = 0; i < count; ++i) {
			test = lines.get(i);
			if (item == test) {
				removeIndex = i;
			}
			else if (item.equals(test)) {
				mergeIndex = i;
			}
			if (mergeIndex != -1 && removeIndex != -1) break;
		}
		if (mergeIndex != -1) {
			// The merge target is read before the removal because removing an earlier index shifts
			// the later lines. The reference stays valid either way.
			test = lines.get(mergeIndex);
			if (removeIndex != -1) {
				lines.remove(removeIndex);
			}
			test.quantity += item.quantity;
			// The pack count is recalculated from the merged quantity and rounded down, e.g. 25
			// units with a pack size of 10 give 2 packs.
			test.packages = (int) Math.floor(test.quantity / test.packSize);
			// The merged item keeps a link to the line that absorbed its quantity.
			item.original = test;
			return true;
		}
		return false;
	}

	@Override
	public Object getField(final String field) {
		if (field == null) return null;
		else if ("id".equalsIgnoreCase(field)) return id;
		else if ("idklienta".equalsIgnoreCase(field)) return clientId;
		else if ("oidpodmiotu".equalsIgnoreCase(field)) return ownerId;
		else if ("idplatnika".equalsIgnoreCase(field)) return payerId;
		else if ("idnabywcy".equalsIgnoreCase(field)) return recipientId;
		else if ("idakwizytora".equalsIgnoreCase(field)) return agentId;
		else if ("idadresu".equalsIgnoreCase(field)) return addressId;
		else if ("typ".equalsIgnoreCase(field)) return docType;
		else if ("numer".equalsIgnoreCase(field)) return number;
		else if ("flagi".equalsIgnoreCase(field)) return flags;
		else if ("utworzony".equalsIgnoreCase(field)) return DateFormats.formatDate(createdDate, "yyyy-MM-dd HH:mm:ss");
		else if ("zmodyfikowany".equalsIgnoreCase(field)) return DateFormats.formatDate(modifiedDate, "yyyy-MM-dd HH:mm:ss");
		else if ("zatwierdzony".equalsIgnoreCase(field)) return DateFormats.formatDate(approvedDate, "yyyy-MM-dd HH:mm:ss");
		else if ("podmiotwarhandl".equalsIgnoreCase(field)) return wholesaleFlag;
		else if ("typplat".equalsIgnoreCase(field)) return paymentType;
		else if ("dniplat".equalsIgnoreCase(field)) return paymentDays;
		else if ("typreal".equalsIgnoreCase(field)) return realType;
		else if ("dnireal".equalsIgnoreCase(field)) return realDays;
		else if ("numerceny".equalsIgnoreCase(field)) return numberPrice;
		else if ("rabat".equalsIgnoreCase(field)) return discount;
		else if ("vat".equalsIgnoreCase(field)) return vat;
		else if ("netto".equalsIgnoreCase(field)) return netAmount;
		else if ("brutto".equalsIgnoreCase(field)) return grossAmount;
		else if ("marza".equalsIgnoreCase(field)) return margin;
		else if ("kodwiz".equalsIgnoreCase(field)) return dealerCode;
		else if ("licznik".equalsIgnoreCase(field)) return quantity;
		else if ("odbrutta".equalsIgnoreCase(field)) return withoutVat;
		else if ("komentarz".equalsIgnoreCase(field)) return comment;
		else if ("kasa".equalsIgnoreCase(field)) return cashAmount;
		else if ("gpsszerokosc".equalsIgnoreCase(field)) return gpsLatitude;
		else if ("gpsdlugosc".equalsIgnoreCase(field)) return gpsLongitude;
		else if ("gpsczasutc".equalsIgnoreCase(field)) return DateFormats.formatDate(deliveryDate, "yyyy-MM-dd HH:mm:ss");
		else if ("iderp".equalsIgnoreCase(field)) return erpId;
		else if ("status".equalsIgnoreCase(field)) return statusCode;
		else if ("uzytkownik".equalsIgnoreCase(field)) return userName;
		return null;
	}

	/**
	 * Przekazuje argumenty dokumentu do listy argumentów zapytania.
	 *
	 * @param stmt
	 * 		lista argumentów zapytania
	 */
	public void bindValues(StatementBinder stmt) {
		// With no document type, stmt is returned as it was, without being cleared.
		if (docType == null) return;
		// Values are added in exactly the column order of fieldList. Reordering either side shifts
		// every later argument into the wrong column without any error.
		stmt.clear()
				.add(id)
				.add(clientId)
				.add(ownerId)
				.add(payerId)
				.add(recipientId)
				.add(agentId)
				.add(addressId)
				.add(docType)
				.add(number)
				.add(flags)
				.add(DateFormats.formatDate(createdDate, "yyyy-MM-dd HH:mm:ss"))
				.add(DateFormats.formatDate(modifiedDate, "yyyy-MM-dd HH:mm:ss"))
				.add(DateFormats.formatDate(approvedDate, "yyyy-MM-dd HH:mm:ss"))
				.add(quantity)
				.add(comment)
				.add(Double.isNaN(gpsLatitude) ? null : gpsLatitude)
				.add(Double.isNaN(gpsLongitude) ? null : gpsLongitude)
				.add(DateFormats.formatDate(deliveryDate, "yyyy-MM-dd HH:mm:ss"))
				.add(erpId)
				.add(statusCode)
				.add(userName)
				.add(dealerCode);
		// Each branch appends values in the order of that type's fieldList suffix, e.g. KP binds
		// cash, gross and payment form for "kasa, brutto, typplat". Types without a case bind only
		// the 22 base values, which matches the default placeholders.
		switch (docType) {
			case FK:
			case PR:
				stmt.add(paymentType)
						.add(paymentDays)
						.add(realDays)
						.add(numberPrice)
						.add(discount)
						.add(wholesaleFlag)
						.add(vat)
						.add(netAmount)
						.add(grossAmount)
						.add(margin)
						.add(cashAmount)
						.add(withoutVat);
				break;
			case PO:
				stmt.add(paymentType)
						.add(paymentDays)
						.add(wholesaleFlag)
						.add(vat)
						.add(netAmount)
						.add(grossAmount)
						.add(margin)
						.add(cashAmount)
						.add(withoutVat);
				break;
			case WO:
				stmt.add(paymentType)
						.add(paymentDays)
						.add(realDays)
						.add(wholesaleFlag)
						.add(vat)
						.add(netAmount)
						.add(grossAmount)
						.add(margin)
						.add(cashAmount)
						.add(withoutVat);
				break;
			case ZA:
			case ZD:
				stmt.add(paymentType)
						.add(paymentDays)
						.add(realType)
						.add(realDays)
						.add(numberPrice)
						.add(discount)
						.add(wholesaleFlag)
						.add(vat)
						.add(netAmount)
						.add(grossAmount)
						.add(margin)
						.add(withoutVat);
				break;
			case DD:
			case DZ:
				stmt.add(paymentType)
						.add(paymentDays)
						.add(numberPrice)
						.add(discount)
						.add(wholesaleFlag)
						.add(vat)
						.add(netAmount)
						.add(grossAmount)
						.add(margin)
						.add(cashAmount)
						.add(withoutVat);
				break;
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case WG:
			case RE:
			case WER:
			case PW:
			case RW:
				stmt.add(numberPrice)
						.add(vat)
						.add(netAmount)
						.add(grossAmount);
				break;
			case KP:
			case KPS:
			case KW:
			case KWS:
				stmt.add(cashAmount);
				stmt.add(grossAmount).add(paymentType);
				break;
			case OF:
				stmt.add(numberPrice)
						.add(discount)
						.add(wholesaleFlag)
						.add(withoutVat);
				break;
		}
	}

	/** Przelicza wartości dokumentu i ustawia je w polach. */
	public void recalculateTotals(ProfileConfig config) {
		if (docType == null) return;
		BigDecimal totalGross = BigDecimal.ZERO;
		BigDecimal totalNet = BigDecimal.ZERO;
		BigDecimal paidTotal = BigDecimal.ZERO;
		if (docType.isValueType() && lines != null) {
			// The tax-rate summary is created once and refilled by every recalculation.
			if (payableSet == null) payableSet = new TaxGroups();
			payableSet.fill(this);
			BigDecimal vat;
			for (final Map.Entry<Double, TaxGroups.TaxGroupTotals> entry : payableSet.entrySet()) {
				final TaxGroups.TaxGroupTotals subtotals = entry.getValue();
				totalNet = totalNet.add(subtotals.netSum);
				totalGross = totalGross.add(subtotals.grossSum);
			}
			// VAT is taken from the unrounded totals, and each value is rounded separately. So VAT
			// can differ by a cent from rounded gross minus rounded net. For example, net 10.004
			// and gross 12.305 give VAT 2.30, while the rounded amounts 12.31 and 10.00 differ by
			// 2.31.
			vat = totalGross.subtract(totalNet);
			switch (docType) {
				case FK:
				case PR:
				case PO:
				case WO:
					// Only payment form G with zero payment days, on FK, PR, PO or WO, counts as
					// paid. In every other case the paid total stays 0.
					if (isPaidOnSpot() && paymentType == PaymentType.G) {
						paidTotal = totalGross;
					}
			}

			final BigDecimal discountTotal = sumDiscounted();
			final BigDecimal marginTotal = sumMarginBase();
			BigDecimal margin;
			// Any margin setting other than 1 divides by the discount total; setting 1 divides by
			// the net total. Both keep two decimals, e.g. a margin base of 25 over a net of 200
			// gives 12.50.
			if (config.getMargin() != 1) {
				// wariant wg udziału w cenie rabatowej
				if (discountTotal.signum() != 0) {
					margin = marginTotal.multiply(PriceMath.HUNDRED).divide(discountTotal, 2, BigDecimal.ROUND_HALF_UP);
				}
				else {
					// Without discounted lines the margin is 0.
					margin = BigDecimal.ZERO;
				}
			}
			else {
				// wariant wg udziału w cenie pierwotnej
				if (totalNet.signum() != 0) {
					margin = marginTotal.multiply(PriceMath.HUNDRED).divide(totalNet, 2, BigDecimal.ROUND_HALF_UP);
				}
				else {
					// A zero net total gives a margin of 100, not 0 as in the other variant.
					margin = PriceMath.HUNDRED;
				}
			}

			netAmount = totalNet.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			grossAmount = totalGross.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			this.vat = vat.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			this.margin = margin.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			this.marginBase = marginTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		// For cash types the gross is the sum of the payments, each rounded to cents. A missing
		// payment form is set to G, so the whole sum counts as paid.
		if (docType.isCashType()) {
			if (paymentType == null) paymentType = PaymentType.G;
			totalGross = sumCashPayments();
			if (paymentType == PaymentType.G) paidTotal = totalGross;
		}
		// This runs for every type. Types that are neither value nor cash types end with gross and
		// cash amounts of 0. For value types it repeats the rounding done above.
		grossAmount = totalGross.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		cashAmount = paidTotal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		// Change is computed from the already rounded doubles and is not rounded again.
		changeAmount = grossAmount - cashAmount;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies fields shallowly, so only lines and settlements are copied item
			// by item. linkedIds and the dates remain the same objects as in the original. The
			// clone gets no payableSet, so recalculating it builds its own tax summary.
			TransactionDocument clone = (TransactionDocument) super.clone();
			clone.payableSet = null;
			if (this.lines != null) {
				ArrayList<DocumentItem> tmp = new ArrayList<>(this.lines.size());
				for (final DocumentItem item : this.lines) {
					tmp.add((DocumentItem) item.clone());
				}
				clone.lines = tmp;
			}
			if (this.settlements != null) {
				ArrayList<Settlement> tmp = new ArrayList<>(this.settlements.size());
				for (final Settlement item : this.settlements) {
					tmp.add((Settlement) item.clone());
				}
				clone.settlements = tmp;
			}
			return clone;
		}
		catch (CloneNotSupportedException e) {
			// klasa implementuje Cloneable
			throw new AssertionError();
		}
	}


	// DANE OGÓLNE DOKUMENTU

	/** Unikalny identyfikator. */
	public String id = null;
	/** Identyfikator w systemie ERP. */
	public String erpId;
	/** Identyfikator wiersza. */
	public long rowId;
	/** Identyfikator kontrahenta. */
	public String clientId;
	/** Identyfikator adresu. */
	public String addressId;
	/** Identyfikator podmiotu w systemie. */
	public long ownerId;
	/** Identyfikator płatnika. */
	public String payerId;
	/** Identyfikator nabywcy. */
	public String recipientId;
	/** Identyfikator akwizytora. */
	public String agentId;
	/** Typ dokumentu. */
	public DocumentType docType;
	/** Numer dokumentu. */
	public int number;
	/** Flagi stanu dokumentu. */
	public int flags;
	/** Data i czas utworzenia. */
	public Date createdDate;
	/** Data i czas ostatniej modyfikacji. */
	public Date modifiedDate;
	/** Data i czas zatwierdzenia. */
	public Date approvedDate;
	/** Czas UTC odczytu pozycji GPS (kolumna gpsczasutc). */
	public Date deliveryDate;
	/** Komentarz ogólny. */
	public String comment;
	/** Wartość licznika. */
	public double quantity;
	/** Kod użytkownika. */
	public String userName;
	/** Wartość kolumny kodwiz. */
	public String dealerCode;


	// USTAWIENIA PŁATNOŚCI

	/** Forma płatności. */
	public PaymentType paymentType;
	/** Liczba dni na płatność. */
	public int paymentDays;
	/** Typ realizacji. */
	public DocumentType realType;
	/** Liczba dni realizacji. */
	public int realDays;
	/** Numer ceny. */
	public int numberPrice;
	/** Wysokość rabatu. */
	public double discount;
	/** Wartość kolumny podmiotwarhandl. */
	public int wholesaleFlag;
	/** Wartość podatku VAT. */
	public double vat;
	/** Wartość netto (bez VATu). */
	public double netAmount;
	/** Wartość brutto (z VATem). */
	public double grossAmount;
	/** Marża w procentach. */
	public double margin;
	/** Wartość porównawcza do obliczania marży. */
	public double marginBase;
	/** Gotówka. */
	public double cashAmount;
	/** Różnica między wartością brutto a kwotą gotówki. */
	public double changeAmount;
	public DocumentType priceType;

	/** Ceny liczone od brutto. */
	public boolean withoutVat;


	// OZNACZNIKI

	public int sequenceNo = -1;
	/** Kod statusu dokumentu. */
	public Integer statusCode = null;
	/** Szerokość geograficzna. */
	public double gpsLatitude;
	/** Długość geograficzna. */
	public double gpsLongitude;
	/** Tablica identyfikatorów. */
	public long[] linkedIds;


	// LISTA POZYCJI DOKUMENTU

	private ArrayList<DocumentItem> lines;
	private ArrayList<Settlement> settlements;
	private TaxGroups payableSet;

	/**
	 * Sprawdza czy dany produkt znajduje się na dokumencie.
	 *
	 * @param productId
	 * 		identyfikator sprawdzanego produktu
	 * @return {@code true} gdy istnieje produkt w dokumencie o podanym identyfikatorze, {@code false} w przeciwnym wypadku
	 */
	public boolean hasLineWithId(long productId) {
		if (lines == null) return false;
		for (DocumentItem item : lines) {
			if (item.merchandiseId == productId) return true;
		}
		return false;
	}

	/**
	 * Sprawdza czy dokument zawiera pozycję równą danej ({@link DocumentItem#equals(Object)}).
	 *
	 * @param item
	 * 		sprawdzana pozycja
	 * @return {@code true} gdy dokument zawiera taką pozycję
	 */
	public boolean containsLine(DocumentItem item) {
		return lines != null && lines.contains(item);
	}

	/**
	 * Sprawdza liczbę pozycji dokumentu.
	 *
	 * @return liczba pozycji
	 */
	public int lineCount() {
		return lines != null ? lines.size() : 0;
	}

	/**
	 * Sprawdza czy jakiekolwiek pozycje zostały dodane.
	 *
	 * @return prawda gdy jest przynajmniej jedna pozycja
	 */
	public boolean hasLines() {
		return lines != null && !lines.isEmpty();
	}

	/** Zwraca listę pozycji dokumentu. */
	public ArrayList<DocumentItem> getLines() {
		// Cash types keep payments instead of lines, so they get null here, as does a document
		// without a type. Otherwise the list is created on the first call and the same list is
		// returned after that.
		if (docType == null || docType.isCashType()) return null;
		if (lines == null) {
			lines = new ArrayList<>(30);
		}
		return lines;
	}

	/** Sumuje liczbę opakowań we wszystkich pozycjach dokumentu. */
	public int totalItems() {
		if (lines == null) return 0;
		int sum = 0;
		for (final DocumentItem line : lines) {
			// This sums packs, not quantity.
			sum += line.packages;
		}
		return sum;
	}

	/**
	 * Sprawdza, czy którakolwiek pozycja dokumentu ma ustawiony kod ({@link DocumentItem#batchNumber}).
	 *
	 * @return {@code true} gdy przynajmniej jedna pozycja ma kod
	 */
	public boolean hasCodes() {
		if (lines != null && !lines.isEmpty()) {
			for (DocumentItem item : lines) {
				if (item.batchNumber != null) return true;
			}
		}
		return false;
	}

	/** Czy identyfikator kontrahenta zaczyna się i kończy znakiem U+00FF. */
	public boolean hasMarkedClientId() {
		// A one-character id consisting of U+00FF also counts, since the same character is both
		// first and last.
		return clientId != null && clientId.startsWith("\u00ff") && clientId.endsWith("\u00ff");
	}

	/** Zwraca termin płatności {@link Date} liczony od daty wystawienia i zdefiniowanej liczby dni. */
	public Date getDueDate() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(createdDate);
		// For ZA, payment days are counted from the end of realisation, e.g. 3 realisation days
		// plus 14 payment days put the due date 17 days after creation. Other types add only
		// paymentDays. The calendar uses the default time zone.
		if (docType == DocumentType.ZA) {
			calendar.add(Calendar.DATE, realDays + paymentDays);
		}
		else {
			calendar.add(Calendar.DATE, paymentDays);
		}
		return calendar.getTime();
	}

	/** Zwraca termin realizacji {@link Date} liczony od daty wystawienia i ustawionej liczby dni. */
	public Date getRealDate() {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(createdDate);
		calendar.add(Calendar.DATE, realDays);
		return calendar.getTime();
	}


	// LISTA PŁATNOŚCI DOKUMENTU

	/**
	 * Sprawdza czy jakiekolwiek płatności zostały dodane.
	 *
	 * @return prawda gdy istnieje przynajmniej jedna płatność
	 */
	public boolean hasCashPayments() {
		return settlements != null && !settlements.isEmpty();
	}

	/**
	 * Sprawdza czy istnieje płatność o podanym identyfikatorze.
	 *
	 * @param paymentId
	 * 		identyfikator sprawdzanej płatności
	 * @return {@code true} gdy istnieje płatność o podanym identyfikatorze, {@code false} w przeciwnym wypadku
	 */
	public boolean hasPaymentWithId(long paymentId) {
		if (settlements == null) return false;
		for (final Settlement item : settlements) {
			if (item.receivableRowId == paymentId) return true;
		}
		return false;
	}

	/** Sprawdza liczbę płatności. */
	public int paymentCount() {
		return settlements != null ? settlements.size() : 0;
	}

	/**
	 * Zwraca listę płatności.
	 *
	 * @return lista płatności
	 */
	public ArrayList<Settlement> getCashPayments() {
		// This is the reverse of getLines: only cash types get the payment list.
		if (docType == null || !docType.isCashType()) return null;
		if (settlements == null) {
			settlements = new ArrayList<>(5);
		}
		return settlements;
	}

	/**
	 * Zwraca zestawienie wg stawek VAT, w razie potrzeby przeliczając dokument.
	 *
	 * @return zestawienie stawek VAT
	 */
	public TaxGroups getPayableSet(ProfileConfig config) {
		if (docType == null || !docType.isPayableType()) return null;
		// Totals are recalculated only when no summary exists yet, so line changes made later need
		// an explicit recalculateTotals call. If recalculation does not create the summary (not a
		// value type, or no line list), null is returned.
		if (payableSet == null) {
			recalculateTotals(config);
		}
		return payableSet;
	}

	/**
	 * Sumuje kwoty płatności.
	 *
	 * @return suma płatności
	 */
	public BigDecimal sumCashPayments() {
		if (settlements == null) return BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		for (final Settlement item : settlements) {
			total = total.add(PriceMath.roundToCents(item.amount));
		}
		return total;
	}

	/**
	 * Sumuje wartości marży we wszystkich pozycjach.
	 *
	 * @return suma
	 */
	public BigDecimal sumMarginBase() {
		if (lines == null) return BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		for (final DocumentItem item : lines) {
			// Only lines with a positive price and a positive purchase price contribute.
			// sumDiscounted uses the same filter, so both sums cover the same lines.
			if (item.unitPrice > 0 && item.purchasePrice > 0)
				total = total.add(PriceMath.weightedDifference(item.unitPrice - item.purchasePrice, item.quantity, item.returns));
		}
		return total;
	}

	/**
	 * Sumuje kwoty rabatów we wszystkich pozycjach.
	 *
	 * @return suma
	 */
	public BigDecimal sumDiscounted() {
		if (lines == null) return BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		for (final DocumentItem item : lines) {
			if (item.unitPrice > 0 && item.purchasePrice > 0) {
				total = total.add(PriceMath.weightedDifference(item.purchasePrice, item.quantity, item.returns));
			}
		}
		return total;
	}

	/**
	 * Zwraca sumy wartości we wszystkich pozycjach dokumentu w kolejności:
	 * <ul>
	 * 	<li>ilość</li>
	 * 	<li>liczba opakowań</li>
	 * 	<li>suma wartości pozycji z rabatem</li>
	 * 	<li>suma kwot rabatów</li>
	 * 	<li>suma wartości pozycji z narzutem</li>
	 * 	<li>suma kwot narzutów</li>
	 * 	<li>różnica wartości pozycji z rabatem i kwot rabatów</li>
	 * 	<li>różnica kwot narzutów i wartości pozycji z narzutem</li>
	 * 	<li>różnica z poprzedniego punktu w procentach kwot narzutów</li>
	 * </ul>
	 *
	 * @return lista dziewięciu sum
	 */
	public ArrayList<Double> getTotals() {
		// Nine slots are always returned, all 0 when there are no lines.
		final ArrayList<Double> totals = new ArrayList<>(Arrays.asList(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
		if (lines == null) return totals;
		for (final DocumentItem line : lines) {
			totals.set(0, totals.get(0) + line.quantity);
			totals.set(1, totals.get(1) + line.packages);
			// A line with both a discount and a surcharge is counted in both groups.
			if (line.unitPrice > 0) { // kwoty liczymy tylko dla pozycji ze wskazaną ceną
				if (line.purchasePrice > 0) { // kwoty obliczone wg rabatu
					totals.set(2, totals.get(2) + line.netTotal());
					totals.set(3, totals.get(3) + PriceMath.roundToCents(line.purchasePrice * line.quantity).doubleValue());
				}
				if (line.listPrice > 0) { // kwoty obliczone wg narzutu
					totals.set(4, totals.get(4) + line.netTotal());
					totals.set(5, totals.get(5) + PriceMath.roundToCents(line.listPrice * line.quantity).doubleValue());
				}
			}
		}

		totals.set(6, PriceMath.roundToCents(totals.get(2) - totals.get(3)).doubleValue());
		totals.set(7, PriceMath.roundToCents(totals.get(5) - totals.get(4)).doubleValue());
		// Slot 8 stays 0 unless the surcharge total is positive, which avoids a division by zero.
		// For example, surcharges of 40 and line values of 30 give 10 in slot 7 and 25.00 in slot
		// 8.
		if (totals.get(5) > 0) {
			totals.set(8, PriceMath.roundToCents((totals.get(5) - totals.get(4)) / totals.get(5) * 100.0).doubleValue());
		}
		return totals;
	}

	@Override
	public String toString() {
		// This returns null when no id is set.
		return id;
	}


	// IMPLEMENTACJA INTERFEJSU PARCELABLE

	protected TransactionDocument(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so any change must be
		// made on both sides. This constructor does not call the default one. userName therefore
		// comes only from the parcel. changeAmount is not written, so it keeps its default of 0.
		id = in.readString();
		clientId = in.readString();
		payerId = in.readString();
		recipientId = in.readString();
		agentId = in.readString();
		addressId = in.readString();
		dealerCode = in.readString();
		comment = in.readString();
		paymentType = (PaymentType) in.readSerializable();
		docType = (DocumentType) in.readSerializable();
		realType = (DocumentType) in.readSerializable();
		createdDate = (Date) in.readSerializable();
		modifiedDate = (Date) in.readSerializable();
		approvedDate = (Date) in.readSerializable();
		deliveryDate = (Date) in.readSerializable();
		rowId = in.readLong();
		ownerId = in.readLong();
		number = in.readInt();
		numberPrice = in.readInt();
		paymentDays = in.readInt();
		realDays = in.readInt();
		wholesaleFlag = in.readInt();
		flags = in.readInt();
		netAmount = in.readDouble();
		grossAmount = in.readDouble();
		vat = in.readDouble();
		margin = in.readDouble();
		marginBase = in.readDouble();
		cashAmount = in.readDouble();
		discount = in.readDouble();
		quantity = in.readDouble();
		gpsLatitude = in.readDouble();
		gpsLongitude = in.readDouble();
		withoutVat = in.readInt() != 0;
		linkedIds = in.createLongArray();
		erpId = in.readString();
		try {
			// Any unparsable text, including "null", restores a null status.
			statusCode = Integer.parseInt(in.readString());
		}
		catch (Exception e) {
			statusCode = null;
		}
		userName = in.readString();
		payableSet = (TaxGroups) in.readSerializable();
		lines = in.createTypedArrayList(DocumentItem.CREATOR);
		settlements = in.createTypedArrayList(Settlement.CREATOR);
		sequenceNo = in.readInt();
		priceType = (DocumentType) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(id);
		parcel.writeString(clientId);
		parcel.writeString(payerId);
		parcel.writeString(recipientId);
		parcel.writeString(agentId);
		parcel.writeString(addressId);
		parcel.writeString(dealerCode);
		parcel.writeString(comment);
		parcel.writeSerializable(paymentType);
		parcel.writeSerializable(docType);
		parcel.writeSerializable(realType);
		parcel.writeSerializable(createdDate);
		parcel.writeSerializable(modifiedDate);
		parcel.writeSerializable(approvedDate);
		parcel.writeSerializable(deliveryDate);
		parcel.writeLong(rowId);
		parcel.writeLong(ownerId);
		parcel.writeInt(number);
		parcel.writeInt(numberPrice);
		parcel.writeInt(paymentDays);
		parcel.writeInt(realDays);
		parcel.writeInt(wholesaleFlag);
		parcel.writeInt(this.flags);
		parcel.writeDouble(netAmount);
		parcel.writeDouble(grossAmount);
		parcel.writeDouble(vat);
		parcel.writeDouble(margin);
		parcel.writeDouble(marginBase);
		parcel.writeDouble(cashAmount);
		parcel.writeDouble(discount);
		parcel.writeDouble(quantity);
		// NaN coordinates pass through the parcel unchanged and keep their meaning of "no
		// position".
		parcel.writeDouble(gpsLatitude);
		parcel.writeDouble(gpsLongitude);
		parcel.writeInt(withoutVat ? 1 : 0);
		parcel.writeLongArray(linkedIds);
		parcel.writeString(erpId);
		// String.valueOf turns a null status into the text "null".
		parcel.writeString(String.valueOf(statusCode));
		parcel.writeString(userName);
		parcel.writeSerializable(payableSet);
		parcel.writeTypedList(lines);
		parcel.writeTypedList(settlements);
		parcel.writeInt(sequenceNo);
		parcel.writeSerializable(priceType);
	}

	/**
	 * Sprawdza czy tablica identyfikatorów jest niepusta.
	 *
	 * @return {@code true} gdy tablica zawiera przynajmniej jeden identyfikator
	 */
	public boolean hasLinkedIds() {
		return linkedIds != null && linkedIds.length > 0;
	}

	/** Accounts belong to selling types and to the free-form cash types KPS and KWS. */
	public boolean hasNoAccounts() {
		return !docType.isSellingType() && docType != DocumentType.KPS && docType != DocumentType.KWS;
	}

	/** Tworzy obiekty {@link TransactionDocument} z parceli. */
	public static final Parcelable.Creator<TransactionDocument> CREATOR = new Parcelable.Creator<TransactionDocument>() {
		@Override
		public TransactionDocument createFromParcel(Parcel in) {
			return new TransactionDocument(in);
		}

		@Override
		public TransactionDocument[] newArray(int size) {
			return new TransactionDocument[size];
		}
	};


	// KONSTRUKTORY KLASY

	/**
	 * Konstruktor klasy. Tworzy obiekt na podstawie zawartości danego kursora zawierającego wszystkie pola dokumentu. Pomija listę pozycji.
	 *
	 * @param cursor
	 * 		kursor pobranych informacji o dokumencie
	 * @see #TransactionDocument(Cursor, boolean)
	 */
	public TransactionDocument(Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * Konstruktor klasy. Tworzy obiekt na podstawie zawartości danego kursora.
	 * <p>
	 * W trybie podsumowania kursor musi zawierać kolejno: identyfikator, identyfikator kontrahenta, typ,
	 * datę utworzenia, datę modyfikacji, wartość netto, wartość brutto, gotówkę oraz resztę.
	 * W przeciwnym wypadku kursor zawiera wszystkie pola dokumentu.
	 *
	 * @param cursor
	 * 		kursor pobranych informacji o dokumencie
	 * @param isSummary
	 * 		{@code true} jeśli zawiera podsumowanie, {@code false} domyślnie dla obiektu głównego
	 */
	public TransactionDocument(final Cursor cursor, final boolean isSummary) {
		this();
		if (isSummary) {
			// Summary cursors are read from fixed positions 0 to 8 as listed above, so the query's
			// column order must match.
			id = cursor.getString(0);
			clientId = cursor.getString(1);
			docType = DocumentType.parse(cursor.getString(2), null);
			// The creation date also accepts a date without a time.
			createdDate = DateFormats.parseDateWith(cursor.getString(3), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
			modifiedDate = DateFormats.parseDateWith(cursor.getString(4), "yyyy-MM-dd HH:mm:ss");
			// Null amounts become 0.
			netAmount = cursor.isNull(5) ? 0 : cursor.getDouble(5);
			grossAmount = cursor.isNull(6) ? 0 : cursor.getDouble(6);
			cashAmount = cursor.isNull(7) ? 0 : cursor.getDouble(7);
			changeAmount = cursor.isNull(8) ? 0 : cursor.getDouble(8);
		}
		else {
			// Full cursors are read by position, starting with the row id at 0, in an order
			// different from fieldList. The query's column order must match these indexes.
			rowId = cursor.getLong(0);
			id = cursor.getString(1);
			clientId = cursor.getString(2);
			agentId = cursor.getString(3);
			docType = DocumentType.parse(cursor.getString(4), null);
			number = cursor.getInt(5);
			flags = cursor.getInt(6);
			createdDate = DateFormats.parseDateWith(cursor.getString(7), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
			modifiedDate = DateFormats.parseDateWith(cursor.getString(8), "yyyy-MM-dd HH:mm:ss");
			paymentType = PaymentType.parse(cursor.getString(9), null);
			paymentDays = cursor.isNull(10) ? 0 : cursor.getInt(10);
			realType = DocumentType.parse(cursor.getString(11), null);
			realDays = cursor.isNull(12) ? 0 : cursor.getInt(12);
			// A null price number becomes 0 here, not the -1 set by the default constructor.
			numberPrice = cursor.isNull(13) ? 0 : cursor.getInt(13);
			discount = cursor.isNull(14) ? 0 : cursor.getDouble(14);
			vat = cursor.isNull(15) ? 0 : cursor.getDouble(15);
			netAmount = cursor.isNull(16) ? 0 : cursor.getDouble(16);
			grossAmount = cursor.isNull(17) ? 0 : cursor.getDouble(17);
			margin = cursor.isNull(18) ? 0 : cursor.getDouble(18);
			dealerCode = cursor.getString(19);
			quantity = cursor.getDouble(20);
			withoutVat = cursor.getInt(21) == 0 ? false : true;
			comment = cursor.getString(22);
			cashAmount = cursor.isNull(23) ? 0 : cursor.getDouble(23);

			// Null coordinates become NaN, the same "no position" value that bindValues turns back
			// into NULL.
			gpsLatitude = cursor.isNull(24) ? Double.NaN : cursor.getDouble(24);
			gpsLongitude = cursor.isNull(25) ? Double.NaN : cursor.getDouble(25);
			deliveryDate = DateFormats.parseDateWith(cursor.getString(26), "yyyy-MM-dd HH:mm:ss");
			ownerId = cursor.getLong(27);
			approvedDate = DateFormats.parseDateWith(cursor.getString(28), "yyyy-MM-dd HH:mm:ss");
			payerId = cursor.getString(29);
			wholesaleFlag = cursor.getInt(30);
			recipientId = cursor.getString(31);
			addressId = cursor.getString(32);
			erpId = cursor.getString(33);
			try {
				// A null or non-numeric status column leaves statusCode null, because parseInt
				// throws in both cases.
				statusCode = Integer.parseInt(cursor.getString(34));
			}
			catch (Exception e) {
				statusCode = null;
			}
			userName = cursor.getString(35);
		}
	}
}
