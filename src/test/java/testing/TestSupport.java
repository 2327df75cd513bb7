package testing;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.WatchService;
import java.util.Map;

import app.ui.ModulesFragment;
import content.FileWatcher;
import data.AppDatabase;

/**
 * Shared by the tests: the app's singletons outlive a Robolectric test, so each test starts with
 * {@link #reset()}; plus the database and the "preferences" store the app reads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Closes the database and forgets the singletons that hold the previous test's objects
     * (Analytics is made anew by each test's Application).
     */
    public static void reset() {
        AppDatabase.getInstance().close();
        stopFileWatchers();
        for (String name : new String[] { "data.AppDatabase", "app.util.LicenseManager",
                "activities.MainActivity", "app.ui.ModulesFragment" }) {
            try {
                field(Class.forName(name), "instance").set(null, null);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
        // FileProvider keeps the paths of the first test's data folder; each test has its own.
        try {
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * The module list of the previous test still watches its folders (its activity was never
     * destroyed). Robolectric's FileObserver holds a WatchService, one of the system's few inotify
     * instances, that stopWatching leaves open, so it is closed here.
     */
    private static void stopFileWatchers() {
        try {
            Object modules = field(ModulesFragment.class, "instance").get(null);
            if (modules == null)
                return;
            for (String name : new String[] { "databaseWatcher", "messagesWatcher" }) {
                FileWatcher watcher = (FileWatcher) field(ModulesFragment.class, name).get(modules);
                if (watcher == null)
                    continue;
                for (Object observer : ((Map<?, ?>) field(FileWatcher.class, "observers").get(watcher)).values()) {
                    Object shadow = Shadow.extract(observer);
                    ((WatchService) field(ShadowFileObserver.class, "watchService").get(shadow)).close();
                }
                watcher.stopWatching();
            }
        } catch (ReflectiveOperationException | IOException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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
