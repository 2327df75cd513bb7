package testing;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import data.AppDatabase;

/**
 * Shared by the tests: the app's singletons outlive a Robolectric test, so each test starts with
 * {@link #reset()}; plus the database and the "preferences" store the app reads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Closes the database and forgets the singletons that hold the previous test's objects
     * (Analytics is made anew by each test's Application).
     */
    public static void reset() {
        AppDatabase.getInstance().close();
        for (String name : new String[] { "data.AppDatabase", "app.util.LicenseManager",
                "activities.MainActivity", "app.ui.ModulesFragment" }) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** The company database as the app opens it (default.dat, with the schema on first use). */
    public static AppDatabase db() {
        AppDatabase database = AppDatabase.getInstance();
        if (!database.isOpen())
            database.openDefault(context());
        return database;
    }

    /** Runs statements with their values bound, e.g. to seed rows. */
    public static void sql(String sql, Object... args) {
        db().execute(sql, args);
    }

    /** The app's settings store ("preferences"). */
    public static SharedPreferences preferences() {
        return context().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
    }

    /** Lets posted work and loaders on the main looper run. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
