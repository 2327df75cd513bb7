package data;

/**
 * Dostęp do wartości obiektu po nazwie kolumny bazy danych.
 */
public interface FieldAccessor {

	/**
	 * Zwraca wartość pola o podanej nazwie kolumny.
	 *
	 * @param name
	 * 		nazwa kolumny (wielkość liter bez znaczenia)
	 * @return wartość lub {@code null} dla nieznanej nazwy
	 */
	Object getField(String name);
}
