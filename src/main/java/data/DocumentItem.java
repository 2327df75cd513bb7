package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.DateFormats;
import app.util.PriceMath;
import sql.StatementBinder;

import java.util.Date;

import static sql.CursorValues.getDouble;
import static sql.CursorValues.getInteger;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getString;

/**
 * Pozycja dokumentu handlowego (wiersz tabeli pozycje). Nie zawiera odwołania do dokumentu, więc
 * dokument z pozycjami może być zapisany jako JSON.
 */
public final class DocumentItem implements Cloneable, Parcelable, FieldAccessor {

	/** Identyfikator wiersza (pozycje._id). */
	public long rowId;
	/** Identyfikator wiersza dokumentu (uiddokumentu). */
	public long documentRowId;
	/** Identyfikator wiersza towaru (uidtowaru). */
	public long merchandiseId;
	/** Identyfikator towaru (idtowaru). */
	public String id;
	/** Nazwa towaru. */
	public String name;
	/** Skrót nazwy towaru. */
	public String shortName;
	/** Grupa towaru, alternatywny klucz dopasowania promocji. */
	public String altCode;
	/** Jednostka miary. */
	public String unitName;

	/** Ilość. */
	public double quantity;
	/** Ilość zwrotów, a przy podziale dokumentu ilość części drugiej. */
	public double returns;
	/** Liczba opakowań. */
	public int packages;
	/** Opakowanie zbiorcze: dodatnie - jednostek w opakowaniu, ujemne - opakowań w jednostce. */
	public double packed;
	/** Liczba jednostek w opakowaniu wyliczona z {@link #packed}. */
	public double packSize;
	/** Ilość w dyspozycji (zarezerwowana dla pozycji). */
	public double totalQuantity;

	/** Numer ceny. */
	public int priceLevel;
	/** Cena z cennika (przed rabatem). */
	public double listPrice;
	/** Cena netto po rabacie. */
	public double unitPrice;
	/** Cena brutto po rabacie. */
	public double grossPrice;
	/** Cena zakupu. */
	public double purchasePrice;
	/** Rabat w procentach. */
	public double discount;
	/** Upust netto na jednostce. */
	public double priceDiff;
	/** Upust brutto na jednostce. */
	public double markup;
	/** Stawka VAT: -1 zwolniona, inne ujemne nieopodatkowana. */
	public double markupRate;
	/** Sposób ustalenia ceny: 0 cennik, 1 cena, 2 upust, 3 rabat. */
	public int priceSource;

	/** Opis pozycji. */
	public String comments;
	/** Wartość cechy towaru. */
	public String feature;
	/** Indeks uzgodnienia. */
	public int agreementIndex;
	/** Identyfikator dokumentu źródłowego w ERP; pozycja z takim źródłem jest zablokowana. */
	public String lockId;
	/** Pozycję ze źródłem w ERP wolno usunąć. */
	public boolean originDetached;
	/** Status weryfikacji pozycji. */
	public Integer status;

	/** Identyfikator partii. */
	public String batchId;
	/** Kod partii. */
	public String batchNumber;
	/** Opis partii. */
	public String batchDescription;
	/** Data partii. */
	public Date batchDate;

	/** Numer kolejny pozycji tego samego towaru (0 gdy towar występuje raz). */
	public Integer position = 0;
	/** Liczba pozycji tego samego towaru (0 gdy towar występuje raz). */
	public Integer count = 0;

	/** Nazwa promocji, z której pochodzi pozycja lub jej cena. */
	public String promotionName;
	/** Nazwa progu promocji. */
	public String thresholdName;
	/** Cena netto sprzed promocji. */
	public double previousPrice;
	/** Pozycja dodana przez promocję. */
	public boolean promotional;

	/** Pozycja, z którą ta pozycja została scalona. */
	public transient DocumentItem original;

	/**
	 * Tworzy pozycję towaru w cenie wg numeru ceny dokumentu.
	 *
	 * @param document
	 * 		dokument, do którego pozycja jest dodawana
	 * @param product
	 * 		towar
	 */
	public DocumentItem(TransactionDocument document, Merchandise product) {
		documentRowId = document.rowId;
		merchandiseId = product.rowId;
		id = product.code;
		name = product.name;
		shortName = product.shortName;
		altCode = product.group;
		unitName = product.unit;
		markupRate = product.vatRate;
		purchasePrice = product.purchasePrice;
		packed = product.packageSize;
		packSize = product.packageQuantity;
		priceLevel = document.numberPrice;
		listPrice = PriceMath.roundToCents(product.priceForLevel(priceLevel)).doubleValue();
		setNetPrice(listPrice);
	}

	/**
	 * Tworzy pozycję z wiersza widoku pozycje_list. Kolumny są odczytywane po nazwach.
	 *
	 * @param cursor
	 * 		kursor ustawiony na wierszu pozycji
	 */
	public DocumentItem(Cursor cursor) {
		rowId = getLong(cursor, "_id", 0L);
		documentRowId = getLong(cursor, "uiddokumentu", 0L);
		merchandiseId = getLong(cursor, "uidtowaru", 0L);
		id = getString(cursor, "idtowaru");
		name = getString(cursor, "nazwatowaru");
		shortName = getString(cursor, "skrottowaru");
		altCode = getString(cursor, "grupatowaru");
		unitName = getString(cursor, "jm");
		quantity = getDouble(cursor, "ilosc", 0.0);
		returns = getDouble(cursor, "zwroty", 0.0);
		packages = (int) getLong(cursor, "opakowan", 0L);
		packed = getDouble(cursor, "pakowany", 1.0);
		packSize = Merchandise.toPackageQuantity(packed);
		totalQuantity = getDouble(cursor, "dyspozycja", 0.0);
		priceLevel = (int) getLong(cursor, "numerceny", 0L);
		listPrice = getDouble(cursor, "cena", 0.0);
		unitPrice = getDouble(cursor, "cenan", 0.0);
		grossPrice = getDouble(cursor, "cenab", 0.0);
		purchasePrice = getDouble(cursor, "cenaz", 0.0);
		discount = getDouble(cursor, "rabat", 0.0);
		priceDiff = getDouble(cursor, "upustn", 0.0);
		markup = getDouble(cursor, "upustb", 0.0);
		markupRate = getDouble(cursor, "vatstawka", -1.0);
		priceSource = unitPrice == listPrice ? 0 : 1;
		comments = getString(cursor, "opis");
		feature = getString(cursor, "wartosccechy");
		agreementIndex = (int) getLong(cursor, "uzgodnienie", 0L);
		lockId = getString(cursor, "iderpdok");
		originDetached = getLong(cursor, "zmiana", 0L) != 0;
		status = getInteger(cursor, "status");
		batchId = getString(cursor, "idpartii");
		batchNumber = getString(cursor, "kodpartii");
		batchDescription = getString(cursor, "opispartii");
		batchDate = DateFormats.parseDateWith(getString(cursor, "datapartii"), "yyyy-MM-dd");
	}

	/** Ustawia cenę netto; cena brutto i rabat są przeliczane. */
	public void setNetPrice(double price) {
		unitPrice = PriceMath.roundToCents(price).doubleValue();
		grossPrice = PriceMath.applyMarkup(unitPrice, markupRate).doubleValue();
		discount = PriceMath.percentDifference(unitPrice, listPrice).doubleValue();
		updateReduction();
	}

	/** Ustawia cenę brutto; cena netto i rabat są przeliczane. */
	public void setGrossPrice(double price) {
		grossPrice = PriceMath.roundToCents(price).doubleValue();
		unitPrice = PriceMath.removeMarkup(grossPrice, markupRate).doubleValue();
		discount = PriceMath.percentDifference(unitPrice, listPrice).doubleValue();
		updateReduction();
	}

	/** Ustawia rabat w procentach od ceny z cennika; ceny są przeliczane. */
	public void setPercent(double percent) {
		discount = percent;
		unitPrice = PriceMath.applyDiscount(percent, listPrice).doubleValue();
		grossPrice = PriceMath.applyMarkup(unitPrice, markupRate).doubleValue();
		updateReduction();
	}

	private void updateReduction() {
		priceDiff = PriceMath.nonNegativeDifference(unitPrice, listPrice).doubleValue();
		markup = PriceMath.addMarkup(priceDiff, markupRate).doubleValue();
	}

	/** Wartość netto pozycji. */
	public double netTotal() {
		return PriceMath.roundToCents(unitPrice * quantity).doubleValue();
	}

	/** Wartość brutto pozycji. */
	public double grossTotal() {
		return PriceMath.roundToCents(grossPrice * quantity).doubleValue();
	}

	/** Zwraca listę kolumn tabeli pozycje zapisywanych przez {@link #bindValues(StatementBinder)}. */
	public static String columnNames() {
		return "uiddokumentu, uidtowaru, idtowaru, ilosc, cena, cenan, cenab, cenaz, numerceny, rabat, " +
				"upustn, upustb, wartoscn, wartoscb, zwroty, opakowan, opis, wartosccechy, uzgodnienie, zmiana, " +
				"vatstawka, jm, dyspozycja, iderpdok, status, idpartii, kodpartii, opispartii, datapartii, pakowany";
	}

	/** Zwraca znaki zastępcze dla 30 kolumn z {@link #columnNames()}. */
	public static String placeholders() {
		return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
	}

	/**
	 * Przekazuje wartości pozycji w kolejności {@link #columnNames()}.
	 *
	 * @param stmt
	 * 		lista argumentów zapytania
	 */
	public void bindValues(StatementBinder stmt) {
		stmt.clear()
				.add(documentRowId)
				.add(merchandiseId)
				.add(id)
				.add(quantity)
				.add(listPrice)
				.add(unitPrice)
				.add(grossPrice)
				.add(purchasePrice)
				.add(priceLevel)
				.add(discount)
				.add(priceDiff)
				.add(markup)
				.add(netTotal())
				.add(grossTotal())
				.add(returns)
				.add(packages)
				.add(comments)
				.add(feature)
				.add(agreementIndex)
				.add(originDetached)
				.add(markupRate)
				.add(unitName)
				.add(totalQuantity)
				.add(lockId)
				.add(status)
				.add(batchId)
				.add(batchNumber)
				.add(batchDescription)
				.add(DateFormats.formatDate(batchDate, "yyyy-MM-dd"))
				.add(packed);
	}

	@Override
	public Object getField(String field) {
		if (field == null) return null;
		else if ("_id".equalsIgnoreCase(field)) return rowId;
		else if ("uiddokumentu".equalsIgnoreCase(field)) return documentRowId;
		else if ("uidtowaru".equalsIgnoreCase(field)) return merchandiseId;
		else if ("idtowaru".equalsIgnoreCase(field)) return id;
		else if ("nazwatowaru".equalsIgnoreCase(field)) return name;
		else if ("skrottowaru".equalsIgnoreCase(field)) return shortName;
		else if ("grupatowaru".equalsIgnoreCase(field)) return altCode;
		else if ("jm".equalsIgnoreCase(field)) return unitName;
		else if ("ilosc".equalsIgnoreCase(field)) return quantity;
		else if ("zwroty".equalsIgnoreCase(field)) return returns;
		else if ("opakowan".equalsIgnoreCase(field)) return packages;
		else if ("pakowany".equalsIgnoreCase(field)) return packed;
		else if ("dyspozycja".equalsIgnoreCase(field)) return totalQuantity;
		else if ("numerceny".equalsIgnoreCase(field)) return priceLevel;
		else if ("cena".equalsIgnoreCase(field)) return listPrice;
		else if ("cenan".equalsIgnoreCase(field)) return unitPrice;
		else if ("cenab".equalsIgnoreCase(field)) return grossPrice;
		else if ("cenaz".equalsIgnoreCase(field)) return purchasePrice;
		else if ("rabat".equalsIgnoreCase(field)) return discount;
		else if ("upustn".equalsIgnoreCase(field)) return priceDiff;
		else if ("upustb".equalsIgnoreCase(field)) return markup;
		else if ("wartoscn".equalsIgnoreCase(field)) return netTotal();
		else if ("wartoscb".equalsIgnoreCase(field)) return grossTotal();
		else if ("vatstawka".equalsIgnoreCase(field)) return markupRate;
		else if ("opis".equalsIgnoreCase(field)) return comments;
		else if ("wartosccechy".equalsIgnoreCase(field)) return feature;
		else if ("uzgodnienie".equalsIgnoreCase(field)) return agreementIndex;
		else if ("iderpdok".equalsIgnoreCase(field)) return lockId;
		else if ("zmiana".equalsIgnoreCase(field)) return originDetached;
		else if ("status".equalsIgnoreCase(field)) return status;
		else if ("idpartii".equalsIgnoreCase(field)) return batchId;
		else if ("kodpartii".equalsIgnoreCase(field)) return batchNumber;
		else if ("opispartii".equalsIgnoreCase(field)) return batchDescription;
		else if ("datapartii".equalsIgnoreCase(field)) return DateFormats.formatDate(batchDate, "yyyy-MM-dd");
		return null;
	}

	/**
	 * Pozycje są równe, gdy dotyczą tego samego towaru i partii w tej samej cenie, z tym samym
	 * opisem i cechą, i pochodzą z tej samej promocji. Ilości nie są porównywane, więc równe pozycje
	 * można scalić.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DocumentItem)) return false;
		final DocumentItem other = (DocumentItem) o;
		return merchandiseId == other.merchandiseId
				&& priceLevel == other.priceLevel
				&& listPrice == other.listPrice
				&& unitPrice == other.unitPrice
				&& grossPrice == other.grossPrice
				&& promotional == other.promotional
				&& TextUtils.equals(batchNumber, other.batchNumber)
				&& TextUtils.equals(feature, other.feature)
				&& TextUtils.equals(comments, other.comments)
				&& TextUtils.equals(promotionName, other.promotionName)
				&& TextUtils.equals(thresholdName, other.thresholdName);
	}

	@Override
	public int hashCode() {
		return (int) (merchandiseId ^ (merchandiseId >>> 32));
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			// klasa implementuje Cloneable
			throw new AssertionError();
		}
	}


	// IMPLEMENTACJA INTERFEJSU PARCELABLE

	protected DocumentItem(Parcel in) {
		rowId = in.readLong();
		documentRowId = in.readLong();
		merchandiseId = in.readLong();
		id = in.readString();
		name = in.readString();
		shortName = in.readString();
		altCode = in.readString();
		unitName = in.readString();
		quantity = in.readDouble();
		returns = in.readDouble();
		packages = in.readInt();
		packed = in.readDouble();
		packSize = in.readDouble();
		totalQuantity = in.readDouble();
		priceLevel = in.readInt();
		listPrice = in.readDouble();
		unitPrice = in.readDouble();
		grossPrice = in.readDouble();
		purchasePrice = in.readDouble();
		discount = in.readDouble();
		priceDiff = in.readDouble();
		markup = in.readDouble();
		markupRate = in.readDouble();
		priceSource = in.readInt();
		comments = in.readString();
		feature = in.readString();
		agreementIndex = in.readInt();
		lockId = in.readString();
		originDetached = in.readInt() != 0;
		status = (Integer) in.readValue(Integer.class.getClassLoader());
		batchId = in.readString();
		batchNumber = in.readString();
		batchDescription = in.readString();
		batchDate = (Date) in.readSerializable();
		position = (Integer) in.readValue(Integer.class.getClassLoader());
		count = (Integer) in.readValue(Integer.class.getClassLoader());
		promotionName = in.readString();
		thresholdName = in.readString();
		previousPrice = in.readDouble();
		promotional = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(rowId);
		parcel.writeLong(documentRowId);
		parcel.writeLong(merchandiseId);
		parcel.writeString(id);
		parcel.writeString(name);
		parcel.writeString(shortName);
		parcel.writeString(altCode);
		parcel.writeString(unitName);
		parcel.writeDouble(quantity);
		parcel.writeDouble(returns);
		parcel.writeInt(packages);
		parcel.writeDouble(packed);
		parcel.writeDouble(packSize);
		parcel.writeDouble(totalQuantity);
		parcel.writeInt(priceLevel);
		parcel.writeDouble(listPrice);
		parcel.writeDouble(unitPrice);
		parcel.writeDouble(grossPrice);
		parcel.writeDouble(purchasePrice);
		parcel.writeDouble(discount);
		parcel.writeDouble(priceDiff);
		parcel.writeDouble(markup);
		parcel.writeDouble(markupRate);
		parcel.writeInt(priceSource);
		parcel.writeString(comments);
		parcel.writeString(feature);
		parcel.writeInt(agreementIndex);
		parcel.writeString(lockId);
		parcel.writeInt(originDetached ? 1 : 0);
		parcel.writeValue(status);
		parcel.writeString(batchId);
		parcel.writeString(batchNumber);
		parcel.writeString(batchDescription);
		parcel.writeSerializable(batchDate);
		parcel.writeValue(position);
		parcel.writeValue(count);
		parcel.writeString(promotionName);
		parcel.writeString(thresholdName);
		parcel.writeDouble(previousPrice);
		parcel.writeInt(promotional ? 1 : 0);
	}

	/** Tworzy obiekty {@link DocumentItem} z parceli. */
	public static final Parcelable.Creator<DocumentItem> CREATOR = new Parcelable.Creator<DocumentItem>() {
		@Override
		public DocumentItem createFromParcel(Parcel in) {
			return new DocumentItem(in);
		}

		@Override
		public DocumentItem[] newArray(int size) {
			return new DocumentItem[size];
		}
	};

}
