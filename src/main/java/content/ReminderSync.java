/*
 * Copies dated rows from an AppDatabase's plan_list table into a reminders content provider, keyed
 * by the database name. updateReminders replaces the stored reminders for one task or for a whole
 * database in a single batch. deleteReminders removes reminders by database and task, and
 * deleteReminder removes one by its agenda_uid. updateReminders always sends the SET action to
 * ReminderService afterwards, deleteReminders sends it only when rows were removed, and
 * deleteReminder never does.
 */
package content;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import app.util.FileLogger;
import data.AppDatabase;
import data.ReminderService;

import java.util.ArrayList;

public final class ReminderSync {
	public static void updateReminders(Context context, AppDatabase db, String taskId) {
		ContentResolver cr = context.getContentResolver();
		String db_name = db.getDatabaseName();
		ContentProviderOperation op;
		Cursor cur = null;
		int count;
		try {
			if (taskId != null) {
				// The fourth column reads dataprzypomnienia as local time, shifts it to UTC with
				// the 'utc' modifier and turns it into epoch milliseconds, so a value 90 seconds
				// past the epoch gives 90 * 1000 = 90000.
				cur = db.query("SELECT _id, id, nazwa, CAST(strftime('%s', dataprzypomnienia, 'utc') * 1000 AS INTEGER) FROM plan_list WHERE id = ? AND dataprzypomnienia IS NOT NULL", taskId);
				// The delete is scoped like the query, so only this task's old reminders in this
				// database are replaced.
				op = ContentProviderOperation
						.newDelete(ReminderUris.REMINDERS_TABLE_URI)
						.withSelection("database = ? AND task_id = ?", new String[] {db_name, taskId})
						.build();
			}
			else {
				// Without a task id every dated row is read, and every reminder stored under this
				// database name is dropped.
				cur = db.query("SELECT _id, id, nazwa, CAST(strftime('%s', dataprzypomnienia, 'utc') * 1000 AS INTEGER) FROM plan_list WHERE dataprzypomnienia IS NOT NULL");
				op = ContentProviderOperation
						.newDelete(ReminderUris.REMINDERS_TABLE_URI)
						.withSelection("database = ?", new String[] {db_name})
						.build();
			}
			// With no matching rows only the delete runs, so reminders whose date was cleared go
			// as well.
			count = cur.getCount();
			if (count > 0) {
				// Capacity is one delete plus one insert per row; the delete goes first so old
				// entries are removed before the new ones are added in the same batch.
				ArrayList<ContentProviderOperation> ops = new ArrayList<>(count + 1);
				ops.add(op);
				// One ContentValues serves all rows: database is set once, and the other four keys
				// are overwritten on each row, five keys in all.
				ContentValues cv = new ContentValues(5);
				cv.put("database", db_name);
				while (cur.moveToNext()) {
					// Column indexes follow the SELECT order: _id, id, nazwa, then the computed
					// trigger in milliseconds.
					cv.put("agenda_uid", cur.getLong(0));
					cv.put("task_id", cur.getString(1));
					cv.put("message", cur.getString(2));
					cv.put("trigger", cur.getLong(3));
					ops.add(
							ContentProviderOperation
									.newInsert(ReminderUris.REMINDERS_TABLE_URI)
									.withValues(cv)
									.build()
					);
				}
				cr.applyBatch("com.mayer.esale3.reminders", ops);
			}
			else {
				ArrayList<ContentProviderOperation> ops = new ArrayList<>(1);
				ops.add(op);
				cr.applyBatch("com.mayer.esale3.reminders", ops);
			}
		}
		catch (RemoteException | OperationApplicationException e) {
			// Batch failures are only logged; the finally block still closes the cursor and the
			// service is still started below.
			e.printStackTrace();
			FileLogger.logError(e);
		}
		finally {
			if (cur != null)
				cur.close();
		}
		startSetService(context);
	}

	/**
	 * Removes the single reminder with this agenda_uid under the given database name and, unlike
	 * deleteReminders, does not start the service.
	 */
	public static void deleteReminder(Context context, String db_name, long uid) {
		context.getContentResolver().delete(ReminderUris.REMINDERS_TABLE_URI,
				"database = ? AND agenda_uid = " + uid,
				new String[] {db_name}
		);
	}

	public static int deleteReminders(Context context, String db_name, String taskId) {
		ContentResolver cr = context.getContentResolver();
		String selection;
		String[] selArgs;
		// A null db_name sends a null selection, so the delete is not limited by database or task
		// and taskId is ignored; a null taskId alone widens it to the whole database.
		if (db_name != null) {
			if (taskId != null) {
				selection = "database = ? AND task_id = ?";
				selArgs = new String[] {db_name, taskId};
			}
			else {
				selection = "database = ?";
				selArgs = new String[] {db_name};
			}
		}
		else {
			selection = null;
			selArgs = null;
		}
		int rows = cr.delete(ReminderUris.REMINDERS_TABLE_URI, selection, selArgs);
		if (rows > 0)
			startSetService(context);
		return rows;
	}

	public static void startSetService(Context context) {
		// Explicit intent to ReminderService with the SET action; any exception from startService,
		// such as the IllegalStateException newer Android versions raise for background starts, is
		// swallowed, so callers never fail here.
		final Intent service = new Intent("esale.intent.action.reminder.SET", null, context, ReminderService.class);
		try {
			context.startService(service);
		} catch (Exception ignore) {}
	}

	public static void startShowService(Context context) {
		// Same as startSetService but with the SHOW action.
		final Intent service = new Intent("esale.intent.action.reminder.SHOW", null, context, ReminderService.class);
		try {
			context.startService(service);
		} catch (Exception ignore) {}
	}
}
