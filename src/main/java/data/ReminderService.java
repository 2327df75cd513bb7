/*
 * Runs reminder work in a background intent service driven by three actions, with trigger times
 * stored as epoch milliseconds in the reminders table. SET finds the earliest future trigger and
 * arms a single wake-up alarm that later sends SHOW with those reminders attached. SHOW clears the
 * triggers of the given reminders, or of all overdue ones when none arrive, and posts one
 * notification per company. SNOOZE dismisses one notification and moves its reminders one hour
 * ahead. Every handled action ends with scheduleNextAlarm, so the armed alarm follows the table
 * after each change.
 */
package data;

import activities.MainActivity;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import app.AlarmUtils;
import app.BaseIntentService;
import files.CompanyNames;
import content.ContentQueries;
import app.util.FileLogger;
import app.util.ParcelUtils;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import static content.ReminderUris.REMINDERS_TABLE_URI;

public final class ReminderService extends BaseIntentService {

    private static final String TAG = ReminderService.class.getSimpleName();

    /**
     * Used as the notification id and as the snooze request code. It is seeded from the clock in
     * seconds when the process starts, so ids from an earlier process are not reused.
     */
    private static int notificationId = (int)(System.currentTimeMillis() / 1000);

    /**
     * Used only as the set of accepted actions in onHandleIntent.
     */
    private IntentFilter actionFilter = new IntentFilter();


    public ReminderService() {
        super(TAG);

        actionFilter.addAction("esale.intent.action.reminder.SET");
        actionFilter.addAction("esale.intent.action.reminder.SHOW");
        actionFilter.addAction("esale.intent.action.reminder.SNOOZE");
    }


    private void clearTriggers(ItemGroup group) {
        if (group == null || group.entries == null || group.entries.isEmpty())
            return;

        ContentResolver resolver = getContentResolver();
        ContentValues v = new ContentValues(1);
        // A null trigger takes a reminder out of both the due and the next queries, so it is not
        // shown again.
        v.putNull("trigger");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(group.entries.size());

        for (Label label : group.entries)
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                    REMINDERS_TABLE_URI, label.id)).withValues(v).build());

        try {
            // All updates go in one batch; a failure is only logged, leaving the triggers in
            // place.
            resolver.applyBatch("com.mayer.esale3.reminders", ops);
        }
        catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(e);
        }
    }


    private ItemGroup loadDueReminders() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;
        ItemGroup group = null;

        try {
            // strftime('%s', 'now') gives SQLite's current time in seconds; multiplying by 1000
            // matches the millisecond triggers. Only triggers strictly in the past count as due,
            // with the lowest priority value first.
            cursor = resolver.query(REMINDERS_TABLE_URI,
                    new String[] { "_id", "database", "message" },
                    "trigger IS NOT NULL AND trigger < " +
                            "CAST(strftime('%s', 'now') * 1000 AS INTEGER)",
                    null, "priority ASC");

            // Returns null rather than an empty group when nothing is due.
            if (cursor != null && cursor.getCount() > 0) {
                group = new ItemGroup();
                while (cursor.moveToNext())
                    group.entries.add(new Label(cursor));
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return group;
    }


    private ItemGroup loadNextReminder() {
        ContentResolver resolver = getContentResolver();
        // Earliest upcoming trigger time, 0 when nothing is pending
        long timestamp = ContentQueries.queryLongOrDefault(resolver, REMINDERS_TABLE_URI,
                new String[] { "min(trigger)" }, "trigger IS NOT NULL AND " +
                        "trigger >= CAST(strftime('%s', 'now') * 1000 AS INTEGER)", null, null, 0L);

        if (timestamp == 0)
            return null;

        Cursor cursor = null;
        ItemGroup group = null;

        try {
            // Every reminder sharing the earliest trigger is loaded, so reminders set for the same
            // millisecond arrive in one alarm and one SHOW.
            cursor = resolver.query(REMINDERS_TABLE_URI,
                    new String[] { "_id", "database", "message" }, "trigger = " + timestamp,
                    null, "priority ASC");

            if (cursor != null && cursor.getCount() > 0) {
                group = new ItemGroup();
                // lastSync carries the trigger time, which becomes the alarm time.
                group.lastSync = timestamp;

                while (cursor.moveToNext())
                    group.entries.add(new Label(cursor));
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return group;
    }


    public void scheduleNextAlarm() {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;

        ItemGroup group = loadNextReminder();
        boolean hasNext = group != null && group.isSynced();

        Intent intent = new Intent("esale.intent.action.reminder.SHOW", null, this, ReminderService.class);
        if (hasNext)
            intent.putExtra("esale.intent.extra.REMINDER", ParcelUtils.marshall(group));

        // With the fixed request code 0 and CANCEL_CURRENT, each call replaces the earlier pending
        // intent, so at most one reminder alarm exists.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent callback = PendingIntent.getService(this, 0, intent, flags);

        // Cancelling first also removes a stale alarm when nothing is left to schedule.
        alarmManager.cancel(callback);
        if (hasNext)
            AlarmUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, group.lastSync, callback);
    }


    public void showNotifications(ItemGroup group) {
        if (group == null)
            group = loadDueReminders();

        if (group == null || group.entries == null || group.entries.isEmpty())
            return;

        // Triggers are cleared before posting, even when the return below skips posting because
        // notifications are disabled.
        clearTriggers(group);

        NotificationManagerCompat compatManager = NotificationManagerCompat.from(this);
        int totalCount = group.count();

        if (totalCount <= 0 || !compatManager.areNotificationsEnabled())
            return;

        // One notification is posted for each partition key from groupByName.
        Set<Map.Entry<String, ItemGroup>> groups = group.groupByName().entrySet();
        for (Map.Entry<String, ItemGroup> partition : groups) {
            ItemGroup pgroup = partition.getValue();
            // Each company's title and overflow count use that company's reminders only.
            int count = pgroup.count();

            // Each notification takes the next id, which also serves as its snooze request code.
            int id = notificationId;
            notificationId++;

            Intent showReminderIntent = Intent.makeMainActivity(
                    new ComponentName(this, MainActivity.class));

            showReminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent snoozeIntent = new Intent("esale.intent.action.reminder.SNOOZE", null, this,
                    ReminderService.class);
            snoozeIntent.setPackage(getPackageName());
            // The whole partition rides along so that snoozing moves exactly these reminders, and
            // the id lets SNOOZE cancel this notification.
            snoozeIntent.putExtra("esale.intent.extra.REMINDER", pgroup);
            snoozeIntent.putExtra("esale.intent.extra.NOTIFICATION_ID", id);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags |= PendingIntent.FLAG_IMMUTABLE;

            // Request code per notification, so each snooze action keeps its own extras
            PendingIntent snoozePendingIntent =
                    PendingIntent.getService(this, id, snoozeIntent, flags);

            NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_action_snooze, getString(R.string.button_snooze),
                    snoozePendingIntent).build();

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            StringBuilder content = new StringBuilder(60);
            ArrayList<String> names = pgroup.previewNames();

            for (String name : names) {
                if (content.length() > 0)
                    content.append(", ");

                content.append(name);
                style.addLine(name);
            }

            // With a count of 7 and 3 preview names, the text is "a, b, c…" and the summary
            // reports 4 more.
            int notShown = count - names.size();
            // Text and summary are built only from the preview names; the ellipsis and summary
            // mark any remainder.
            if (notShown > 0) {
                content.append('\u2026');

                style.setSummaryText(getResources().getQuantityString(R.plurals.notify_agenda_summary,
                        notShown, notShown));
            }

            // The default.dat key shows the localized default company name; any other key is
            // looked up by name.
            String partitionName = "default.dat".equals(partition.getKey())
                    ? getString(R.string.companies_default)
                    : CompanyNames.getName(partition.getKey(), null);

            String title = getResources().getQuantityString(R.plurals.notify_agenda_title,
                    count, count, partitionName);

            NotificationCompat.Builder builder;

            // From Android 8 a notification needs a channel; creating one that already exists
            // leaves its importance as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "Msc_Task_Id";
                String channelName = "Msc_Task_Name";
                String description = "Msc_Task_Description";

                NotificationChannel channel = new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_HIGH);

                channel.setDescription(description);

                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(this, channelId);
            }
            else
                builder = new NotificationCompat.Builder(this);

            builder.setContentTitle(title).setContentText(content.toString());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            else
                flags = PendingIntent.FLAG_UPDATE_CURRENT;

            // Tapping opens the main activity; the shared request code 0 is harmless because this
            // intent carries no extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, showReminderIntent, flags));
            builder.setTicker(title);
            builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setSmallIcon(R.drawable.ic_stat_default);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // -1 sets every default: sound, vibration and lights.
            builder.setDefaults(-1);
            builder.setColor(ContextCompat.getColor(this, R.color.primary));
            builder.setStyle(style);
            builder.setAutoCancel(true);
            builder.addAction(snoozeAction);

            // The TAG and id pair identifies the notification, and snoozeReminders cancels with
            // the same pair.
            compatManager.notify(TAG, id, builder.build());
        }
    }


    public void snoozeReminders(ItemGroup group, int notificationId) {
        NotificationManagerCompat compatManager = NotificationManagerCompat.from(this);
        // The notification is cancelled before the empty check, so it goes away even when nothing
        // is left to snooze.
        compatManager.cancel(TAG, notificationId);

        if (group == null || group.entries == null || group.entries.isEmpty())
            return;

        // Snoozing at 14:23:45, for example, gives a trigger of 15:23:00.000: seconds and
        // milliseconds are zeroed, then 60 minutes are added.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 60);

        ContentResolver resolver = getContentResolver();
        ContentValues v = new ContentValues(1);
        // Every entry gets the same trigger, so loadNextReminder brings the snoozed reminders back
        // together in one alarm.
        v.put("trigger", calendar.getTimeInMillis());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(group.entries.size());

        for (Label label : group.entries)
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                    REMINDERS_TABLE_URI, label.id)).withValues(v).build());

        try {
            resolver.applyBatch("com.mayer.esale3.reminders", ops);
        }
        catch (Exception e) {
            e.printStackTrace();
            FileLogger.logError(e);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        // Unknown and null actions are ignored.
        if (!actionFilter.hasAction(action))
            return;

        switch (action) {
            case "esale.intent.action.reminder.SET":
                scheduleNextAlarm();
                break;

            case "esale.intent.action.reminder.SHOW":
                ItemGroup group = ParcelUtils.unmarshall(
                        intent.getByteArrayExtra("esale.intent.extra.REMINDER"), ItemGroup.CREATOR);

                showNotifications(group);
                scheduleNextAlarm();
                break;

            case "esale.intent.action.reminder.SNOOZE":
                // Unlike SHOW, SNOOZE carries the group as a Parcelable extra; a missing id reads
                // as 0.
                snoozeReminders((ItemGroup)intent.getParcelableExtra("esale.intent.extra.REMINDER"),
                        intent.getIntExtra("esale.intent.extra.NOTIFICATION_ID", 0));

                scheduleNextAlarm();
                break;
        }
    }
}
