/*
 * Holds one user row read from a cursor and checks a login attempt against it.
 */
package data;

import android.database.Cursor;

public final class UserAccount
{
	public String userId;
	public String surname;
	public String firstName;
	public String password;
	public boolean blocked;
	
	public UserAccount(Cursor cursor)
	{
		this.userId = cursor.getString(0);
		this.surname = cursor.getString(1);
		this.firstName = cursor.getString(2);
		this.password = cursor.getString(3);
		// Any nonzero value in column 4 marks the account as blocked.
		this.blocked = cursor.getInt(4) != 0;
	}
	
	/**
	 * A match needs both arguments non-null, the user id equal ignoring case, the password equal
	 * exactly, and the account not blocked.
	 */
	public boolean matchesCredentials(String userId, String password)
	{
		return userId != null && password != null &&
			   this.userId.equalsIgnoreCase(userId) &&
			   password.equals(this.password) &&
			   !this.blocked;
	}
	
	/**
	 * Lists the columns in the order the cursor constructor reads them by index, so both must
	 * change together.
	 */
	public static String getColumnList()
	{
		return "id, nazwisko, imie, haslo, blokada";
	}
}
