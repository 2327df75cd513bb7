package app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Schedules alarms as exactly as the platform allows.
 */
public final class AlarmUtils {

    private AlarmUtils() {
    }

    /**
     * Sets a one-shot alarm. It is exact and fires even in doze mode where the platform allows it;
     * on API 31+ without the exact-alarm permission it falls back to an inexact alarm.
     *
     * @param manager alarm manager
     * @param type alarm type, e.g. {@link AlarmManager#RTC_WAKEUP}
     * @param time trigger time in the clock of the given type
     * @param operation intent to run when the alarm goes off
     */
    public static void setAlarm(AlarmManager manager, int type, long time, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms())
            manager.setAndAllowWhileIdle(type, time, operation);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            manager.setExactAndAllowWhileIdle(type, time, operation);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact(type, time, operation);
        else
            manager.set(type, time, operation);
    }
}
