package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import activities.MainActivity;
import app.ActionModeActivity;
import fragments.BaseListFragment;
import widget.MultiTextView;

/** The agenda and confirmations modules as a user sees and taps them (tests of issue 9). */
final class ModuleScreen {

    private ModuleScreen() {
    }

    /** A tap on the module's item in the module menu; returns the module with its rows loaded. */
    static Fragment open(MainActivity main, int itemId) {
        assertTrue(main.selectModule(main.navigationView, itemId));
        ShadowLooper.idleMainLooper();
        Fragment module = main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        assertNotNull(module);
        waitForList(module);
        return module;
    }

    /** A tap on an item of the activity's options menu (the module's menu items are in it). */
    static void menu(MainActivity main, Fragment list, int itemId) {
        assertTrue(main.optionsMenu.performIdentifierAction(itemId, 0));
        waitForList(list);
    }

    /** Waits for the list's loader: its progress view goes when the rows are in. */
    static void waitForList(Fragment list) {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (list.getView().findViewById(R.id.progress1).getVisibility() != View.VISIBLE)
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the list did not load");
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        // all rows in view, as wide as the window
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getRootView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + list.getRootView().getWidth(), list.getTop() + 2000);
        return list;
    }

    /** The rows the list shows: each row's texts joined with '|'. */
    static List<String> rows(Fragment fragment) {
        RecyclerView list = list(fragment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            MultiTextView text = item instanceof MultiTextView ? (MultiTextView) item : (MultiTextView) item.findViewById(R.id.text);
            StringBuilder row = new StringBuilder();
            if (text == null)
                row.append(text(item).trim().replace('\n', '|'));
            else
                for (int slot = 0; slot < text.getTextCount(); slot++)
                    if (text.getText(slot) != null && text.getText(slot).length() > 0)
                        row.append(row.length() > 0 ? "|" : "").append(text.getText(slot));
            rows.add(row.toString());
        }
        return rows;
    }

    /** The row that shows the text. */
    static RecyclerView.ViewHolder row(Fragment fragment, String text) {
        List<String> rows = rows(fragment);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(text))
                return list(fragment).getChildViewHolder(list(fragment).getChildAt(i));
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** A tap on the row that shows the text. */
    static void tap(Fragment fragment, String text) {
        // not so soon after the last tap that the two make a double tap
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View row = row(fragment, text).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A long tap on the row that shows the text, as the list's touch listener reports it (it starts the selection mode). */
    static void longTap(Fragment fragment, String text) {
        assertTrue(((BaseListFragment) fragment).onItemLongClick(list(fragment), row(fragment, text)));
        ShadowLooper.idleMainLooper();
    }

    /** The dialog the fragment shows under the tag. */
    static DialogFragment dialog(Fragment host, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** A tap on a button of the dialog (R.id.button1 is the positive one). */
    static void click(Fragment host, String tag, int buttonId) {
        dialog(host, tag).getDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps an item of the selection mode's menu (the mode the activity keeps). */
    static void actionItem(MainActivity main, int itemId) {
        ShadowLooper.idleMainLooper();
        try {
            Field field = ActionModeActivity.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            ActionMode mode = (ActionMode) field.get(main);
            assertNotNull("no selection mode", mode);
            assertTrue(mode.getMenu().findItem(itemId).isVisible());
            mode.getMenu().performIdentifierAction(itemId, 0);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts under a view, one a line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, out);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), out);
    }
}
