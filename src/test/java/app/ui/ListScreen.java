package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.mayer.esale3.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import activities.ClientCreatorActivity;
import app.ActionModeActivity;
import activities.MainActivity;
import content.ProfileConfig;
import files.CompanyNames;
import files.FileUtils;
import fragments.BaseListFragment;
import testing.Screen;
import testing.TestSupport;
import widget.MultiTextView;

/** What the modules' list screens show, and taps on them and on their menus and dialogs (tests only). */
public final class ListScreen {

    private ListScreen() {
    }

    /** A tap on the module's item in the module list; returns the module's screen with its rows loaded. */
    public static Fragment openModule(MainActivity main, int itemId) {
        assertTrue(main.selectModule(main.navigationView, itemId));
        ShadowLooper.idleMainLooper();
        Fragment module = main.getSupportFragmentManager().findFragmentByTag("fragment:module");
        assertNotNull(module);
        waitForList(module);
        return module;
    }

    /** A tap on an item of the activity's options menu (the module's menu items are in it). */
    public static void menu(MainActivity main, Fragment list, int itemId) {
        assertTrue(main.optionsMenu.performIdentifierAction(itemId, 0));
        waitForList(list);
    }

    /**
     * Sets values of the company's profile (as an exchange leaves them): the general profile the app
     * reads and the company's copy, which wins over it when the next screen opens.
     */
    public static void profile(Object... keysAndValues) {
        Context context = TestSupport.context();
        new ProfileConfig(context);
        SharedPreferences.Editor editor = context.getSharedPreferences("profile", Context.MODE_MULTI_PROCESS).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else
                editor.putString(key, (String) value);
        }
        assertTrue(editor.commit());
        File dir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        assertTrue(FileUtils.copyFileOverwrite(new File(dir, "profile.xml"),
                new File(dir, "profile_" + CompanyNames.withExtension(TestSupport.db().getDatabaseName(), ".xml")), true));
    }

    /** The clients module's "add" button: the client editor it starts, running. */
    public static ClientCreatorActivity openClientEditor(MainActivity main) {
        return openClientEditor(main, null);
    }

    /** The same, with the answer to the modal prompts the editor asks as it starts (posted just before, as DialogHelper reads it). */
    public static ClientCreatorActivity openClientEditor(MainActivity main, Runnable answer) {
        openModule(main, R.id.menu_item_modules_clients);
        main.findViewById(R.id.fab).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(intent.getComponent().getClassName().equals(ClientCreatorActivity.class.getName()));
        if (answer != null)
            new android.os.Handler(android.os.Looper.getMainLooper()).post(answer);
        ClientCreatorActivity editor = Robolectric.buildActivity(ClientCreatorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Waits for the list's loader: its progress view goes when the rows are in. */
    public static void waitForList(Fragment list) {
        // what is posted runs first: a loader restarted by a menu item or a tap shows its progress then
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Screen.waitFor(() -> list.getView().findViewById(R.id.progress1).getVisibility() != View.VISIBLE);
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        // The window's next frames lay the rows out.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        if (list.getWidth() == 0) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
        }
        return list;
    }

    /** The rows the list shows: each row's texts joined with '|'. */
    public static List<String> rows(Fragment fragment) {
        RecyclerView list = list(fragment);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            MultiTextView text = item instanceof MultiTextView ? (MultiTextView) item : (MultiTextView) item.findViewById(R.id.text);
            StringBuilder row = new StringBuilder();
            if (text == null) {
                row.append(Screen.text(item).trim().replace('\n', '|'));
            } else {
                for (int slot = 0; slot < text.getTextCount(); slot++)
                    if (text.getText(slot) != null && text.getText(slot).length() > 0)
                        row.append(row.length() > 0 ? "|" : "").append(text.getText(slot));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The row of the list at the position. */
    public static RecyclerView.ViewHolder row(Fragment fragment, int position) {
        return list(fragment).findViewHolderForAdapterPosition(position);
    }

    /** The row that shows the text. */
    public static RecyclerView.ViewHolder row(Fragment fragment, String text) {
        List<String> rows = rows(fragment);
        RecyclerView list = list(fragment);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(text))
                return list.getChildViewHolder(list.getChildAt(i));
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** A finger's tap on the row that shows the text. */
    public static void tap(Fragment fragment, String text) {
        tap(fragment, text, null);
    }

    /** A tap on the row, with the answer to the modal question it asks (posted just before, as DialogHelper reads it). */
    public static void tap(Fragment fragment, String text, Runnable answer) {
        // A pause as a finger makes: a second tap sooner than 0.5 s after the last would count as a double tap.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The finger scrolls the row into sight first.
        int position = row(fragment, text).getAdapterPosition();
        list(fragment).scrollToPosition(position);
        View row = list(fragment).findViewHolderForAdapterPosition(position).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() - 2, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = row.getRootView();
        if (answer != null)
            new android.os.Handler(android.os.Looper.getMainLooper()).post(answer);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A long tap on the row that shows the text, as the list's touch listener reports it (it starts the selection mode). */
    public static void longTap(Fragment fragment, String text) {
        assertTrue(((BaseListFragment) fragment).onItemLongClick(list(fragment), row(fragment, text)));
        ShadowLooper.idleMainLooper();
    }

    /** The dialog the fragment shows under the tag. */
    public static DialogFragment dialog(Fragment host, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** A tap on a button of the dialog (R.id.button1 is the positive one). */
    public static void click(Fragment host, String tag, int buttonId) {
        dialog(host, tag).getDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps an item of the selection mode's menu (the mode the activity keeps). */
    public static void actionItem(ActionModeActivity activity, int itemId) {
        ShadowLooper.idleMainLooper();
        try {
            java.lang.reflect.Field field = ActionModeActivity.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            ActionMode mode = (ActionMode) field.get(activity);
            assertNotNull("no selection mode", mode);
            assertTrue(mode.getMenu().findItem(itemId).isVisible());
            mode.getMenu().performIdentifierAction(itemId, 0);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        ShadowLooper.idleMainLooper();
    }
}
