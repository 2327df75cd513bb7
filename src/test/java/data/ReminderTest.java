/*
 * Follows agenda reminders under Robolectric, from task rows to shown notifications. Tasks are
 * inserted, scheduleAllTasks builds the plan, and ReminderSync starts ReminderService. Each test
 * then runs that service by hand through runStartedService, and afterwards fires the shadow alarm
 * it set, sends a notification action or starts MainActivity. The shadow alarm and notification
 * managers expose trigger times and shown texts for direct checks. Started-service intents are
 * taken off the app shadow one at a time, so each check consumes the start before it.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import activities.MainActivity;
import content.ReminderSync;
import testing.TestSupport;

/**
 * Agenda reminders: set from the tasks' plan as the data exchange sets them, the alarm that shows
 * them, their snooze, and the due ones shown when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Application app;
    /**
     * alarms reads and fires scheduled alarms; notifications lists what has been shown.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // bootHandled is a static flag that outlives a single test, so it is set back to false to
        // let each test see a first app start again.
        TestSupport.reset();
        // the receiver keeps in the process that it has seen the app start
        Field started = ReminderReceiver.class.getDeclaredField("bootHandled");
        started.setAccessible(true);
        started.set(null, false);
        app = (Application) TestSupport.context();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A one-off task starting at the time, with a reminder the minutes before. */
    private static void task(String id, String name, Calendar start, int minutes) {
        // The start is stored as yyyy-MM-dd and HH:mm:ss in two columns, and przypomienie holds
        // the minutes before it.
        TestSupport.sql("INSERT INTO zadania (id, nazwa, datarozpoczecia, godzinarozpoczecia, przypomienie) VALUES (?, ?, ?, ?, ?)", id, name,
                new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()), new SimpleDateFormat("HH:mm:ss").format(start.getTime()), minutes);
    }

    private static Calendar hoursAhead(int hours) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, hours);
        // Seconds and milliseconds are zeroed because HH:mm:ss keeps no milliseconds; without this
        // the expected trigger times would not equal the alarm's.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** Runs the reminder service on the intent the app started it with. */
    private void runStartedService() {
        // getNextStartedService removes the intent it returns, so the next call sees the following
        // start or null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(ReminderService.class.getName(), intent.getComponent().getClassName());
        // The service is built, and its work is run by calling onHandleIntent directly with the
        // same intent.
        Robolectric.buildService(ReminderService.class, intent).create().get().onHandleIntent(intent);
    }

    private String shownText() {
        List<Notification> shown = notifications.getAllNotifications();
        // Exactly one notification must be shown; its title and text are joined by " | ".
        assertEquals(1, shown.size());
        return shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void aReminderSetFromATaskShowsItsNotificationAtItsTime() {
        Calendar start = hoursAhead(2);
        task("Z1", "Visit Alfa", start, 30);
        // Both tasks have a 30-minute lead, 2 and 3 hours ahead, so Alfa's alarm comes first.
        task("Z2", "Visit Beta", hoursAhead(3), 30);
        // what the exchange runs when tasks have come
        TestSupport.db().scheduleAllTasks();
        ReminderSync.updateReminders(app, TestSupport.db(), null);
        runStartedService();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger is the start minus 30 x 60000 ms, set as an RTC_WAKEUP alarm.
        assertEquals(start.getTimeInMillis() - 30 * 60000L, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Setting the alarm shows nothing yet.
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Firing the alarm starts the service again, and that run shows the notification.
        alarms.fireAlarm(alarm);
        runStartedService();
        assertEquals("1 task (Default company) | Visit Alfa", shownText());
        // the next alarm is Beta's
        assertEquals(hoursAhead(3).getTimeInMillis() - 30 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    /** Snooze takes the notification away and shows it again an hour later. */
    @Test
    public void snoozeShowsTheReminderAnHourLater() throws Exception {
        task("Z1", "Visit Alfa", hoursAhead(2), 30);
        TestSupport.db().scheduleAllTasks();
        ReminderSync.updateReminders(app, TestSupport.db(), null);
        runStartedService();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService();

        // Taken before the snooze is sent, so the new alarm must fall within a minute of this time
        // plus 60 minutes.
        Calendar later = Calendar.getInstance();
        // Sending the first action's intent starts the service that handles the snooze.
        notifications.getAllNotifications().get(0).actions[0].actionIntent.send();
        runStartedService();

        assertTrue(notifications.getAllNotifications().isEmpty());
        long next = alarms.getNextScheduledAlarm().triggerAtTime;
        later.add(Calendar.MINUTE, 60);
        assertTrue(next + " vs " + later.getTimeInMillis(), Math.abs(next - later.getTimeInMillis()) <= 60000);
    }

    /** A reminder whose time passed while the app was not running shows when the app starts. */
    @Test
    public void aDueReminderShowsWhenTheAppStarts() {
        TestSupport.sql("INSERT INTO zadania (id, nazwa) VALUES ('Z1', 'Visit Alfa')");
        // The plan row fell due 10 minutes ago in local time, so no alarm is left to set for it.
        TestSupport.sql("INSERT INTO plan (idzadania, dataprzypomnienia) VALUES ('Z1', strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime', '-10 minutes'))");
        ReminderSync.updateReminders(app, TestSupport.db(), null);
        runStartedService();
        assertNull(alarms.getNextScheduledAlarm());

        // Starting MainActivity and idling the looper queues the service run that shows the due
        // reminder.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        runStartedService();

        assertEquals("1 task (Default company) | Visit Alfa", shownText());
    }

    /** Once the app has started, a clock change or a time zone with other rules sets the alarm again. */
    @Test
    public void aClockOrTimeZoneChangeSetsTheAlarmAgain() {
        // The two zones have different rules; picking the one that is not the default makes the
        // broadcast a real change.
        String zone = TimeZone.getDefault().getID().equals("Pacific/Kiritimati") ? "Pacific/Chatham" : "Pacific/Kiritimati";
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        // The app start queues the SHOW service first.
        assertEquals("esale.intent.action.reminder.SHOW", shadowOf(app).getNextStartedService().getAction());

        // The first broadcast of the new zone starts the SET service.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        TestSupport.idle();
        assertEquals("esale.intent.action.reminder.SET", shadowOf(app).getNextStartedService().getAction());
        // Sending the same zone again starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedService());
        // A clock change starts SET with no zone given.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestSupport.idle();
        assertEquals("esale.intent.action.reminder.SET", shadowOf(app).getNextStartedService().getAction());
    }
}
