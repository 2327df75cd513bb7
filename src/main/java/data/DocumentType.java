package data;

import android.content.res.Resources;

import com.mayer.esale3.R;

import content.ProfileConfig;

import java.util.Locale;

public enum DocumentType
{
	ZA,  // order
	FK,  // invoice
	PR,  // receipt
	ZP,  // stock requisition
	DD,  // delivery note
	DZ,  // return note
	DDZ, // delivery wizard
	MP,  // inventory receipt
	MW,  // inventory transfer
	LI,  // scrap report
	KP,  // cash receipt
	KPS, // cash receipt, free form
	KW,  // cash payment
	KWS, // cash payment, free form
	PO,  // package receipt
	WO,  // package delivery
	WPO, // package wizard
	IN,  // physical inventory
	WG,  // freebie delivery note
	OF,  // offer
	RE,  // reclamation
	WER, // verification
	WIZ, // visit
	ZAM, // realization order
	OFE, // realization offer
	REK, // realization reclamation
	INN, // realization other
	ZD,  // supplier order
	PW,  // internal revenue
	RW;  // internal expenditure

	/**
	 * Parsuje ³añcuch i zwaraca odpowiadaj¹cy mu obiekt 
	 * reprezentuj¹cy typ dokumentu
	 * @param value ³añcuch zawieraj¹cy nazwê typu
	 * @param defaultType domyœlny typ dokumentu zwracany
	 * w razie niepowodzenia
	 * @return obiekt reprezentuj¹cy typ dokumentu
	 */
	public static DocumentType parse(String value, DocumentType defaultType)
	{
		if (value == null || value.length() == 0)
			return defaultType;
		
		try
		{
			return DocumentType.valueOf(value.toUpperCase(Locale.US));
		}
		catch (IllegalArgumentException ex)
		{
			return defaultType;
		}
	}
	
	/**
	 * Zwraca typ nadrzêdny wskazanego dokumentu, dziêki
	 * czemu mo¿na rozró¿niæ wirtualne dokumenty na ich
	 * regularne odpowiedniki 
	 * @return typ bazowy dokumentu
	 */
	public DocumentType getBaseType()
	{
		switch (this)
		{
			case DDZ:
				return DD;

			case KPS:
				return KP;
				
			case KWS:
				return KW;
				
			case WPO:
				return WO;
			
			default:
				return this;
		}
	}
	
	/**
	 * Zwraca odpowiednik nazwy enumeracji w postaci obiektu
	 * klasy <code>String</code>
	 * @param r zasoby zawieraj¹ce kody tekstów
	 * @return nazwa typu dokumentu
	 */
	public String getName(Resources r)
	{
		switch (this)
		{
			case ZA:
				return r.getString(R.string.document_order);
			
			case FK:
				return r.getString(R.string.document_invoice);
				
			case PR:
				return r.getString(R.string.document_receipt);
				
			case DD:
				return r.getString(R.string.document_delivery_note);
				
			case DDZ:
				return r.getString(R.string.document_delivery_wizard);
				
			case WIZ:
				return r.getString(R.string.document_visit);
				
			case KP:
				return r.getString(R.string.document_cash_receipt);
				
			case KPS:
				return r.getString(R.string.document_cash_receipt_free_form);
				
			case KW:
				return r.getString(R.string.document_cash_payment);
				
			case KWS:
				return r.getString(R.string.document_cash_payment_free_form);
				
			case MP:
				return r.getString(R.string.document_inventory_receipt);
				
			case MW:
				return r.getString(R.string.document_inventory_transfer);
				
			case ZP:
				return r.getString(R.string.document_stock_requisition);
				
			case LI:
				return r.getString(R.string.document_scrap_report);
				
			case IN:
				return r.getString(R.string.document_physical_inventory);
				
			case PW:
				return r.getString(R.string.document_internal_revenue);
				
			case RW:
				return r.getString(R.string.document_internal_expenditure);
				
			case PO:
				return r.getString(R.string.document_package_receipt);
				
			case WO:
				return r.getString(R.string.document_package_delivery);
				
			case WPO:
				return r.getString(R.string.document_package_wizard);
				
			case WG:
				return r.getString(R.string.document_freebie_delivery_note);
				
			case RE:
				return r.getString(R.string.document_reclamation);
				
			case WER:
				return r.getString(R.string.document_verification);
				
			case ZD:
				return r.getString(R.string.document_supplier_order);
				
			case OF:
				return r.getString(R.string.document_offer);
				
			case DZ:
				return r.getString(R.string.document_return_note);
				
			case ZAM:
				return r.getString(R.string.document_realization_order);
				
			case OFE:
				return r.getString(R.string.document_realization_offer);
				
			case REK:
				return r.getString(R.string.document_realization_reclamation);
				
			case INN:
				return r.getString(R.string.document_realization_other);
			
			default:
				return null;
		}
	}
	
	/**
	 * Zwraca odpowiednik typu dokumentu w postaci prefiksu, który stosuje siê w numerach
	 * tworzonych dokumentów
	 * @param r zasoby zawieraj¹ce kody tekstów
	 * @return prefiks numerów dokumentów
	 */
	public String getPrefix(Resources r)
	{
		switch (this)
		{
			case ZA:
				return r.getString(R.string.document_prefix_order);
			
			case FK:
				return r.getString(R.string.document_prefix_invoice);
				
			case PR:
				return r.getString(R.string.document_prefix_receipt);
				
			case DD:
				return r.getString(R.string.document_prefix_delivery_note);
				
			case DDZ:
				return r.getString(R.string.document_prefix_delivery_wizard);
			
			case WIZ:
				return r.getString(R.string.document_prefix_visit);
				
			case KP:
				return r.getString(R.string.document_prefix_cash_receipt);
				
			case KPS:
				return r.getString(R.string.document_prefix_cash_receipt_free_form);
				
			case KW:
				return r.getString(R.string.document_prefix_cash_payment);
				
			case KWS:
				return r.getString(R.string.document_prefix_cash_payment_free_form);

			case MP:
				return r.getString(R.string.document_prefix_inventory_receipt);
			
			case MW:
				return r.getString(R.string.document_prefix_inventory_transfer);
				
			case ZP:
				return r.getString(R.string.document_prefix_stock_requisition);
				
			case LI:
				return r.getString(R.string.document_prefix_scrap_report);

			case IN:
				return r.getString(R.string.document_prefix_physical_inventory);
				
			case PW:
				return r.getString(R.string.document_prefix_internal_revenue);
				
			case RW:
				return r.getString(R.string.document_prefix_internal_expenditure);
				
			case PO:
				return r.getString(R.string.document_prefix_package_receipt);
				
			case WO:
				return r.getString(R.string.document_prefix_package_delivery);
				
			case WPO:
				return r.getString(R.string.document_prefix_package_wizard);
				
			case WG:
				return r.getString(R.string.document_prefix_freebie_delivery_note);
				
			case RE:
				return r.getString(R.string.document_prefix_reclamation);
				
			case WER:
				return r.getString(R.string.document_prefix_verification);
				
			case ZD:
				return r.getString(R.string.document_prefix_supplier_order);
				
			case OF:
				return r.getString(R.string.document_prefix_offer);
			
			case DZ:
				return r.getString(R.string.document_prefix_return_note);
				
			case ZAM:
				return r.getString(R.string.document_realization_prefix_order);
				
			case OFE:
				return r.getString(R.string.document_realization_prefix_offer);
				
			case REK:
				return r.getString(R.string.document_realization_prefix_reclamation);
				
			case INN:
				return r.getString(R.string.document_realization_prefix_other);
			
			default:
				return null;
		}
	}
	
	/**
	 * Pozwala sprawdziæ, czy typ dokumentu jest zgodny ze wskazanym typem
	 * @param other obce typ dokumentu
	 * @return wartoœæ logiczna oznaczaj¹ca, czy typy s¹ to¿same
	 */
	public boolean isType(DocumentType other)
	{
		return this == other;
	}
	
	/**
	 * Pobiera nazwê typu dokumentu z narzuceniem formatu
	 * o nacechowaniu opcjonalnym prefiksem
	 * @param r zasoby zawieraj¹ce kody tekstowe
	 * @param prefixed wartoœæ logiczna decyduj¹ca, czy nazwa
	 * dokumentu ma byæ nacechowana jego prefiksem; wczeœniej
	 * warto jednak upewniæ siê, czy dokument takowy prefiks ma
	 * @return nazwa dokumentu
	 */
	public String getName(Resources r, boolean prefixed)
	{
		if (prefixed)
			return getPrefix(r) + " - " + getName(r);
		
		return getName(r);
	}
	
	/**
	 * Okreœla, czy dokument wymaga wartoœci pieniê¿nych
	 * @return wartoœæ logiczna
	 */
	public boolean isValueType()
	{
		switch (this)
		{
			case WIZ:
			case KP:
			case KPS:
			case KW:
			case KWS:
				return false;
				
			default:
				return true;
		}
	}
	
	/**
	 * Sprawdza, czy typ dokumentu posiada modyfikowalne kwoty
	 * @return wartoœæ logiczna
	 */
	public boolean isChangableType()
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
				return true;
				
			default:
				return false;
		}
	}
	
	public boolean isPayableType()
	{
		switch (this)
		{
			case FK:
			case PR:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Sprawdza, czy typ dokumentu jest sprzeda¿owy
	 * @return wartoœæ logiczna
	 */
	public boolean isSellingType()
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Okreœla, czy typ dokumentu jest typem magazynowym
	 * @return wartoœæ logiczna
	 */
	public boolean isWarehouseType()
	{
		switch (this)
		{
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case PW:
			case RW:
				return true;
				
			default:
				return false;
		}
	}

	/**
	 * Okreœla, czy typ dokumentu jest oparty na iloœci towaru
	 * @return wartoœæ logiczna
	 */
	public boolean isQuantityBased()
	{
		switch (this)
		{
			case MP:
			case MW:
			case ZP:
			case LI:
			case IN:
			case PW:
			case RW:
			case WG:
			case RE:
			case WER:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Sprawdza, czy typ dokumentu dotyczy opakowañ
	 * @return wartoœæ logiczna
	 */
	public boolean isDepositType()
	{
		switch (this)
		{
			case PO:
			case WO:
			case WPO:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Informuje, czy typ dokumentu posiada nabywcê
	 * @return wartoœæ logiczna
	 */
	public boolean hasBuyer()
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
			case RE:
			case PO:
			case WO:
			case WPO:
			case ZD:
			case OF:
			case DZ:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Informuje, czy typ dokumentu posiada p³atnika
	 * @return wartoœæ logiczna
	 */
	public boolean hasPayer()
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
            case DDZ:
			case RE:
			case PO:
			case WO:
			case WPO:
			case ZD:
			case OF:
			case DZ:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Okreœla, czy dokument wymaga okreœlenia obiektu, co
	 * oznacza, czy on na to pozwala
	 * @return wartoœæ logiczna
	 */
	public boolean hasEntity()
	{
		switch (this)
		{
			case WER:
			case LI:
			case IN:
			case PW:
			case RW:
				return false;
				
			default:
				return true;
		}
	}
	
	/**
	 * Okreœla, czy dokument wyra¿a trwa³y rodzaj wyliczenia
	 * @return wartoœæ logiczna
	 */
	public boolean hasPermanentCalculationType()
	{
		switch (this)
		{
			case PR:
			case PO:
			case WO:
			case WPO:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Sprawdza, czy typ dokumentu wymaga œcis³ego dopasowania cech
	 * @return wartoœæ logiczna
	 */
	public boolean hasStrictFeatures()
	{
		switch (this)
		{
			case ZA:
			case ZP:
			case ZD:
			case OF:
			case WIZ:
			case KP:
			case KPS:
			case KW:
			case KWS:
				return false;
				
			default:
				return true;
		}
	}
	
	/**
	 * Sprawdza, czy typ dokumentu wymaga œcis³ego dopasowania partii
	 * @return wartoœæ logiczna
	 */
	public boolean hasStrictBatches()
	{
		switch (this)
		{
			case ZA:
			case ZP:
			case ZD:
			case OF:
			case WIZ:
			case KP:
			case KPS:
			case KW:
			case KWS:
				return false;
				
			default:
				return true;
		}
	}
	
	/**
	 * Informuje, czy typ dokumentu posiada jak¹kolwiek transakcjê
	 * @return wartoœæ logiczna
	 */
	public boolean hasTransactions()
	{
		switch (this)
		{
			case WIZ:
			case KPS:
			case KWS:
				return false;
				
			default:
				return true;
		}
	}
	
	/**
	 * Sprawdza, czy dla danego rodzaju dokumentów stosuje siê limity
	 * @return wartoœæ logiczna
	 */
	public boolean hasLimits()
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
			case KW:
			case KWS:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Sprawdza, czy dany rodzaj dokumentu posiada repozytorium
	 * @return wartoœæ logiczna
	 */
	public boolean hasRepository()
	{
		switch (this)
		{
			case DDZ:
			case WIZ:
			case OF:
			case ZP:
			case LI:
			case IN:
			case WPO:
			case WG:
			case RE:
			case WER:
				return false;

			default:
				return true;
		}
	}
	
	/**
	 * Sprawdza, czy dany rodzaj dokumentów posiada historiê
	 * @return wartoœæ logiczna
	 */
	public boolean hasHistory()
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
			case DZ:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Informuje, czy wybrany rodzaj dokumentu posiada mo¿liwoœci
	 * linkowania dokumentów powi¹zanych
	 * @return wartoœæ logiczna
	 */
	public boolean hasLinkedDocuments()
	{
		switch (this)
		{
			case FK:
				return true;
				
			default:
				return false;
		}
	}
	
	/**
	 * Okreœla, czy typ dokumentu zezwala na zmianê iloœci podczas
	 * rezerwowania, bez uwzglêdnienia blokad z konfiguracji
	 * @param config konfiguracja klienta
	 * @return wartoœæ logiczna
	 */
	private boolean isQuantityChangeAllowed(ProfileConfig config)
	{
		switch (this)
		{
			case IN:
				return true;
				
			case ZA:
				return config.isOrderReservation();
				
			case ZP:
			case KP:
			case KPS:
			case KW:
			case KWS:
			case OF:
			case WER:
			case WIZ:
				return false;
				
			case PO:
			case WO:
			case WPO:
				return config.isDepositReservation();

			case ZD:
				return config.isOrderReservation();
				
			default:
				return config.isAmountReservation();
		}
	}
	
	/**
	 * Informuje, czy dla wskazanego dokumentu system powinien zezwoliæ
	 * na zmianê iloœci podczas czynnoœci rezerwacji
	 * @param config konfiguracja u¿ytkownika
	 * @return wartoœæ logiczna
	 */
	public boolean isChangingQuantities(ProfileConfig config)
	{
		return isQuantityChangeAllowed(config) && !config.isVerificationReservationBlocked();
	}
	
	/**
	 * Okreœla, czy dokument ma zezwoliæ na zmianê iloœci podczas rezerwowania,
	 * co oprócz globalnej zale¿noœci obejmuje równie¿ okreœlony magazyn
	 * @param config konfiguracja u¿ytkownika
	 * @param warehouseId opcjonalny identyfikator magazynu
	 * @return wartoœæ logiczna
	 */
	public boolean isChangingQuantities(ProfileConfig config, Integer warehouseId)
	{
		return isQuantityChangeAllowed(config) && !config.isReservationBlockAllowed(warehouseId);
	}
	
	public boolean hasLimitedQuantities(ProfileConfig config)
	{
		switch (this)
		{
			case ZA:
				return !config.isOrderNegativeAmounts();
				
			case WIZ:
			case KP:
			case KPS:
			case KW:
			case KWS:
			case MP:
			case ZP:
			case IN:
			case PW:
			case PO:
			case RE:
			case WER:
			case ZD:
			case OF:
			case DZ:
				return false;
				
			case WO:
			case WPO:
				return !config.isDepositNegativeAmounts();
				
			default:
				return !config.isNegativeAmounts();
		}
	}
	
	/**
	 * Okreœla, czy wybrany rodzaj dokumentu mo¿e zostaæ zweryfikowany
	 * ze stanem magazynu wed³ug konfiguracji
	 * @param config konfiguracja u¿ytkownika
	 * @return wartoœæ logiczna
	 */
	public boolean isStockVerifiable(ProfileConfig config)
	{
		switch (this)
		{
			case ZA:
			case FK:
			case PR:
			case DD:
			case DDZ:
			case MW:
			case LI:
			case RW:
			case WO:
			case WPO:
			case WG:
				return config.getStockVerifiableTypes().contains(this);
				
			default:
				return false;
		}
	}
	
	public boolean isStockSynchronizable(ProfileConfig config)
	{
		switch (this)
		{
			case WIZ:
			case KP:
			case KPS:
			case KW:
			case KWS:
				return false;
			
			default:
				return config.getStockSynchronizableTypes().contains(this);
		}
	}
	
	public boolean isFiscalPrintable()
	{
		switch (this)
		{
			case FK:
			case PR:
			case PO:
			case WO:
            case KP:
            case KPS:
            case KW:
            case KWS:
                return true;

			default:
                return false;
		}
	}
	
	public boolean hasCash()
	{
		switch (this)
		{
			case FK:
			case PR:
			case PO:
			case WO:
            case KP:
            case KPS:
            case KW:
            case KWS:
                return true;

			default:
                return false;
		}
	}
	
	public boolean isCashType()
	{
		switch (this)
		{
			case KP:
			case KPS:
			case KW:
			case KWS:
				return true;
				
			default:
                return false;
		}
	}
	
	public boolean isVirtual()
	{
		switch (this)
		{
			case DDZ:
			case WPO:
				return true;
			
			default:
				return false;
		}
	}
	
	public boolean isPrintable()
	{
		switch (this)
		{
			case WIZ:
				return false;
				
			default:
				return true;
		}
	}
	
	/**
	 * Informuje, czy dany rodzaj dokumentu posiada dostêpn¹ 
	 * edycjê tablicy pozycji
	 * @return wartoœæ logiczna
	 */
	public boolean hasEditableBatches()
	{
		switch (this)
		{
			case MP:
			case IN:
			case PW:
			case PO:
			case RE:
			case ZD:
			case DZ:
				return true;
				
			default:
				return false;
		}
	}
}
