/*
 * Turns date, time and time-zone change broadcasts into at most one onDateChanged callback per
 * calendar day. The caller registers it with the public filter. The listener is held weakly, so
 * this receiver does not keep it alive.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import java.lang.ref.WeakReference;

public final class DateChangeReceiver extends BroadcastReceiver
{
    public final IntentFilter filter = new IntentFilter();
    private WeakReference<DateChangeListener> listener;
    private long lastUpdateMillis;

    public interface DateChangeListener
    {
        void onDateChanged();
    }

    public DateChangeReceiver(DateChangeListener listener)
    {
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        lastUpdateMillis = System.currentTimeMillis();
        this.listener = new WeakReference<>(listener);
    }

    private void ping()
    {
        // Comparing the last notification time with today ignores a clock or zone change that
        // stays within the same day, while one that moves into another day notifies once.
        if (DateUtils.isToday(lastUpdateMillis)) return; // Notify only when the day has changed

        lastUpdateMillis = System.currentTimeMillis();

        DateChangeListener l = listener.get();
        if (l != null) l.onDateChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || intent.getAction() == null)
            return;

        switch (intent.getAction())
        {
            case Intent.ACTION_DATE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:

                ping();
        }
    }
}
