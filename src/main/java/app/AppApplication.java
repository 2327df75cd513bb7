/*
 * The application entry point, which defers setup until the user's storage is unlocked. If the
 * user is already unlocked, onCreate runs initialize directly; otherwise it registers a receiver
 * for USER_UNLOCKED that unregisters itself and then initializes. initialize installs this object
 * as the default uncaught exception handler, starts analytics, and registers an ActivityTracker
 * seeded with the saved theme and font scale. The static instance, set in onCreate, is how the
 * receiver reaches the application. Configuration changes reapply the stored font scale, and on a
 * crash the error is logged and the database closed before the previous handler runs.
 */
package app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import content.AppPreferences;
import data.AppDatabase;
import app.util.Analytics;
import app.util.FileLogger;

public final class AppApplication extends Application implements java.lang.Thread.UncaughtExceptionHandler {

   private static AppApplication instance;

   static {
      // This runs once when the class loads, before any activity exists, so every activity can
      // inflate vector drawables from resources.
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
   }

   private ActivityTracker activityTracker;
   private java.lang.Thread.UncaughtExceptionHandler previousHandler;

    public static AppApplication getInstance() {
        return instance;
     }

     public ActivityTracker getActivityTracker() {
      return this.activityTracker;
   }

   public void initialize() {
      // The existing default handler is saved so that uncaughtException can pass each crash on to
      // it. initialize must run only once per process; otherwise the saved handler would be this
      // object, and it would forward to itself.
      this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
      Analytics.init(this);
      AppPreferences preferences = new AppPreferences(this);
      this.activityTracker = new ActivityTracker(this);
      this.activityTracker.setTheme(preferences.getTheme());
      this.activityTracker.setFontScale(preferences.getFontScale());
      this.registerActivityLifecycleCallbacks(this.activityTracker);
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      // Preferences are read only once the user is unlocked, which matches the deferred setup in
      // onCreate.
      if(android.support.v4.os.UserManagerCompat.isUserUnlocked(this)) {
         AppPreferences preferences = new AppPreferences(this);
         float percent = (float)preferences.getFontScale();
         // The preference holds a percentage, so 115 becomes 1.15. A zero or negative result is
         // skipped, and resources are updated only when the scale differs from the one in the
         // configuration.
         float scale = percent / 100.0F;
         if(scale > 0.0F && configuration.fontScale != scale) {
            Configuration updated = new Configuration(configuration);
            updated.fontScale = scale;
            this.getResources().updateConfiguration(updated, null);
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
      if(android.support.v4.os.UserManagerCompat.isUserUnlocked(this)) {
         this.initialize();
      } else {
         UserUnlockReceiver receiver = new UserUnlockReceiver();
         // From API 34, a context-registered receiver must declare whether it is exported, and the
         // flag 4 is Context.RECEIVER_NOT_EXPORTED.
         if(Build.VERSION.SDK_INT >= 34) {
            this.registerReceiver(receiver, receiver.filter, 4);
         } else {
            this.registerReceiver(receiver, receiver.filter);
         }
      }

   }

   @Override
   public void uncaughtException(Thread thread, Throwable throwable) {
      // Logging and closing are best effort: an Exception from either step is dropped, and any
      // other Throwable is rethrown after the handoff. On every path, the previous handler, if
      // there is one, receives the original throwable.
      try {
         FileLogger.logError(throwable);
         AppDatabase.getInstance().close();
      } catch (Exception ignored) {
         if(this.previousHandler != null) {
            this.previousHandler.uncaughtException(thread, throwable);
         }

         return;
      } catch (Throwable error) {
         if(this.previousHandler != null) {
            this.previousHandler.uncaughtException(thread, throwable);
         }

         throw error;
      }

      if(this.previousHandler != null) {
         this.previousHandler.uncaughtException(thread, throwable);
      }
   }

   @TargetApi(24)
   private static final class UserUnlockReceiver extends BroadcastReceiver {
      public final IntentFilter filter = new IntentFilter("android.intent.action.USER_UNLOCKED");

      public UserUnlockReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         if(intent != null) {
            String action = intent.getAction();
            if(this.filter.hasAction(action)) {
               if("android.intent.action.USER_UNLOCKED".equals(action)) {
                  // The instance is non-null here, because onCreate assigns it before registering
                  // this receiver.
                  AppApplication application = AppApplication.getInstance();
                  // The receiver is unregistered before initialize runs, so no later unlock
                  // broadcast reaches it.
                  application.unregisterReceiver(this);
                  application.initialize();
               }

            }
         }
      }
   }
}
