package data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.DateFormats;
import sql.StatementBinder;

import java.util.Date;

import static sql.CursorValues.getDouble;
import static sql.CursorValues.getInteger;
import static sql.CursorValues.getLong;
import static sql.CursorValues.getString;

/**
 * Rozliczenie należności na dokumencie kasowym (wiersz tabeli rozliczenia). Nie zawiera
 * odwołania do dokumentu, więc dokument z rozliczeniami może być zapisany jako JSON.
 */
public final class Settlement implements Cloneable, Parcelable {

	/** Identyfikator wiersza (rozliczenia._id). */
	public long rowId;
	/** Identyfikator wiersza dokumentu kasowego (uiddokumentu). */
	public long documentRowId;
	/** Identyfikator wiersza rozliczanej należności (uidroz), 0 gdy brak. */
	public long receivableRowId;
	/** Kwota wpłaty. */
	public double amount;
	/** Tytuł wpłaty. */
	public String label;
	/** Kwota należności w dyspozycji. */
	public double dueAmount;
	/** Status weryfikacji rozliczenia. */
	public Integer status;
	/** Kolejność na liście. */
	public int sortOrder;

	/** Identyfikator dokumentu należności. */
	public String documentId;
	/** Typ dokumentu należności. */
	public String typeName;
	/** Numer dokumentu należności. */
	public int number;
	/** Data wystawienia dokumentu należności. */
	public Date date;

	/**
	 * Tworzy rozliczenie należności na całą kwotę do zapłaty.
	 *
	 * @param document
	 * 		dokument kasowy
	 * @param bill
	 * 		rozliczana należność lub {@code null} dla wpłaty bez należności
	 */
	public Settlement(TransactionDocument document, Document bill) {
		documentRowId = document.rowId;
		if (bill != null) {
			receivableRowId = bill.id;
			amount = Math.abs(bill.amountDue);
			dueAmount = bill.disposition;
			documentId = bill.documentId;
			typeName = bill.type;
			number = bill.number;
			date = bill.issueDate;
		}
	}

	/**
	 * Tworzy rozliczenie z wiersza widoku rozliczenia_list. Kolumny są odczytywane po nazwach.
	 *
	 * @param cursor
	 * 		kursor ustawiony na wierszu rozliczenia
	 */
	public Settlement(Cursor cursor) {
		rowId = getLong(cursor, "_id", 0L);
		documentRowId = getLong(cursor, "uiddokumentu", 0L);
		receivableRowId = getLong(cursor, "uidroz", 0L);
		amount = getDouble(cursor, "kwota", 0.0);
		label = getString(cursor, "tytulem");
		dueAmount = getDouble(cursor, "dyspozycja", 0.0);
		status = getInteger(cursor, "status");
		documentId = getString(cursor, "idroz");
		typeName = getString(cursor, "typroz");
		number = (int) getLong(cursor, "numerroz", 0L);
		date = DateFormats.parseDateWith(getString(cursor, "datawystroz"), "yyyy-MM-dd");
	}

	/** Zwraca listę kolumn tabeli rozliczenia zapisywanych przez {@link #bindValues(StatementBinder)}. */
	public static String columnNames() {
		return "uiddokumentu, uidroz, kwota, tytulem, dyspozycja, status";
	}

	/** Zwraca znaki zastępcze dla 6 kolumn z {@link #columnNames()}. */
	public static String placeholders() {
		return "?, ?, ?, ?, ?, ?";
	}

	/**
	 * Przekazuje wartości rozliczenia w kolejności {@link #columnNames()}. Wpłata bez należności
	 * zapisuje NULL jako uidroz.
	 *
	 * @param stmt
	 * 		lista argumentów zapytania
	 */
	public void bindValues(StatementBinder stmt) {
		stmt.clear()
				.add(documentRowId)
				.add(receivableRowId != 0L ? receivableRowId : null)
				.add(amount)
				.add(label)
				.add(dueAmount)
				.add(status);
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

	protected Settlement(Parcel in) {
		rowId = in.readLong();
		documentRowId = in.readLong();
		receivableRowId = in.readLong();
		amount = in.readDouble();
		label = in.readString();
		dueAmount = in.readDouble();
		status = (Integer) in.readValue(Integer.class.getClassLoader());
		sortOrder = in.readInt();
		documentId = in.readString();
		typeName = in.readString();
		number = in.readInt();
		date = (Date) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(rowId);
		parcel.writeLong(documentRowId);
		parcel.writeLong(receivableRowId);
		parcel.writeDouble(amount);
		parcel.writeString(label);
		parcel.writeDouble(dueAmount);
		parcel.writeValue(status);
		parcel.writeInt(sortOrder);
		parcel.writeString(documentId);
		parcel.writeString(typeName);
		parcel.writeInt(number);
		parcel.writeSerializable(date);
	}

	/** Tworzy obiekty {@link Settlement} z parceli. */
	public static final Parcelable.Creator<Settlement> CREATOR = new Parcelable.Creator<Settlement>() {
		@Override
		public Settlement createFromParcel(Parcel in) {
			return new Settlement(in);
		}

		@Override
		public Settlement[] newArray(int size) {
			return new Settlement[size];
		}
	};
}
