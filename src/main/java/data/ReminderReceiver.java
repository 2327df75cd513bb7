/*
 * Reacts to system broadcasts so that reminder alarms stay correct across boots, clock changes and
 * app updates. The first boot-like broadcast in a process records the 24-hour setting and the time
 * zone, then starts the show service. Later time and time-zone broadcasts compare against those
 * cached values and ask ReminderSync to reschedule only when trigger times can actually move. The
 * static fields are shared by every receiver instance in the process and reset when the process
 * restarts.
 */
package data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.os.UserManagerCompat;
import android.text.format.DateFormat;

import content.ReminderSync;
import app.util.FileLogger;

import java.util.TimeZone;

public final class ReminderReceiver extends BroadcastReceiver {

    private static final String TAG = ReminderReceiver.class.getSimpleName();

    private static boolean bootHandled;
    private static boolean is24HourFormat;
    private static String timeZoneId;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case "com.htc.intent.action.QUICKBOOT_POWERON":
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.mayer.esale3.action.PACKAGE_STARTED":
                // One boot can deliver several of these actions, for example a locked boot
                // followed by the normal boot completion, so only the first one in the process
                // acts.
                if (bootHandled)
                    break;

                bootHandled = true;
                is24HourFormat = DateFormat.is24HourFormat(context);
                timeZoneId = TimeZone.getDefault().getID();

                // The app's own start action is not a system boot, so it is not logged as one.
                if (!"com.mayer.esale3.action.PACKAGE_STARTED".equals(action)) {
                    FileLogger.appendWorkLog("System boot completed; locked = " +
                            !UserManagerCompat.isUserUnlocked(context));
                }

                ReminderSync.startShowService(context);
                break;

            case Intent.ACTION_TIME_CHANGED:
                // A time-change broadcast also arrives when the 24-hour setting is toggled; a
                // changed format only updates the cache and skips rescheduling.
                boolean is24HourFormatNew = DateFormat.is24HourFormat(context);
                if (is24HourFormatNew != is24HourFormat) {
                    is24HourFormat = is24HourFormatNew;
                    break;
                }

                // Until the boot path has run, nothing is rescheduled from here.
                if (bootHandled)
                    ReminderSync.startSetService(context);

                break;

            case Intent.ACTION_TIMEZONE_CHANGED:
                String timeZoneIdNew = intent.getStringExtra("time-zone");
                String timeZoneIdOld = timeZoneId;

                if (timeZoneIdNew != null && !timeZoneIdNew.equals(timeZoneIdOld)) {
                    timeZoneId = timeZoneIdNew;

                    // Two zone ids with the same rules give the same local times, so the stored
                    // triggers stay valid and rescheduling is skipped; the new id is still cached.
                    if (timeZoneIdOld != null && TimeZone.getTimeZone(timeZoneIdNew)
                            .hasSameRules(TimeZone.getTimeZone(timeZoneIdOld)))
                        break;

                    if (bootHandled)
                        ReminderSync.startSetService(context);
                }
                break;

            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // After an app update the alarm is rescheduled whether or not the boot path has
                // run.
                ReminderSync.startSetService(context);
                break;
        }
    }
}
