/*
 * Content URIs for the reminders provider: its authority and its reminders table.
 */
package content;

import android.net.Uri;

public final class ReminderUris
{
	public static final Uri REMINDERS_AUTHORITY_URI = Uri.parse("content://com.mayer.esale3.reminders");
	public static final Uri REMINDERS_TABLE_URI = Uri.parse("content://com.mayer.esale3.reminders/reminders");
}
