/*
 * An intent service that takes print and test-page requests, builds a PrintJob for each through
 * PrintJobFactory and executes it, while a foreground notification and local broadcasts report
 * progress. onStartCommand counts requested jobs in pendingJobs and onHandleIntent counts each one
 * down as it takes it. broadcastState sends a state number with its data, keeps it as
 * lastStateIntent, halts the service on failure or cancel and refreshes the notification. The
 * notification's Cancel and Continue actions send broadcasts that ControlReceiver turns into
 * cancelPrint and resumePrint on the current job.
 */
package print;

import activities.MainActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mayer.esale3.R;

import data.DocumentType;

import java.lang.ref.WeakReference;

public final class PrintingService extends app.BaseIntentService {

  private static final String TAG = PrintingService.class.getSimpleName();

  /**
   * Static, so clients can read the newest state through getLastStateIntent even if they missed
   * the broadcast; volatile, so a write is visible to readers on other threads.
   */
  private static volatile Intent lastStateIntent;

  private NotificationCompat.Action continueAction;
  private NotificationCompat.Action cancelAction;
  private ControlReceiver controlReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Incremented in onStartCommand for each PRINT or TEST_PAGE intent and decremented when
   * onHandleIntent accepts one, so while a job runs it counts the jobs still queued behind it.
   */
  private int pendingJobs;
  /**
   * Set by the failed and cancelled states; nothing in this class clears it, so after that
   * onHandleIntent ignores every later intent on this instance, queued ones included.
   */
  private boolean halted;
  /**
   * The intent being handled; the failed state uses it for the retry PendingIntent and the INTENT
   * extra.
   */
  private Intent currentIntent;
  /**
   * Holds only PRINT and TEST_PAGE; onHandleIntent drops any other action.
   */
  private IntentFilter actionFilter = new IntentFilter();
  private NotificationManagerCompat notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private PrintJob printJob;

  public PrintingService() {
    super(TAG);
    actionFilter.addAction("esale.intent.action.printer.PRINT");
    actionFilter.addAction("esale.intent.action.printer.TEST_PAGE");
  }

  public static Intent getLastStateIntent() {
    return lastStateIntent;
  }

  private void updateNotification(int state, Object arg1) {
    // Actions are cleared on each update so buttons from the previous state do not pile up on the
    // shared builder.
    notificationBuilder.mActions.clear();
    switch (state) {
      case 6: // failed
        // On failure the progress notification is removed and an error notification with a Retry
        // action is posted under its own id.
        notificationManager.cancel(R.id.notify_printing);

        Exception error = (Exception) arg1;
        // Retry restarts this service with the same intent, whose COPIES extra broadcastState has
        // already set to the copies still left. FLAG_UPDATE_CURRENT puts the new extras into an
        // existing PendingIntent with request code 0.
        final PendingIntent retryIntent =
            PendingIntent.getService(PrintingService.this, 0, currentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0));
        notificationBuilder
            .setContentTitle(getString(R.string.title_print_error))
            .setContentText(error != null ? error.toString() : null)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setSmallIcon(R.drawable.ic_stat_print_error)
            .setDefaults(3)
            .addAction(0, getString(R.string.button_retry), retryIntent);
        notificationManager.notify(R.id.notify_printing_error, notificationBuilder.build());
        break;
      case 3: // printing started
        notificationBuilder
            .setContentTitle(getString(R.string.title_print))
            .setContentText(getString(R.string.notify_print_started))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setDefaults(0)
            .addAction(cancelAction);
        notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
        break;
      case 4: // waiting before the next copy or document
        // arg1 must be a Boolean here or the cast fails; true means more copies of the same
        // document follow.
        boolean isMultiCopy = (boolean) arg1;
        int contentTextResId;
        if (isMultiCopy) {
          contentTextResId = R.string.notify_print_next_copy;
        } else {
          // For a single copy the text depends on the queue, e.g. pendingJobs 0 gives the finish
          // text and 2 gives the next-document text.
          contentTextResId = pendingJobs > 0 ? R.string.notify_print_next_document
              : R.string.notify_print_finish;
        }
        notificationBuilder
            .setContentTitle(getString(R.string.title_print))
            .setContentText(getString(contentTextResId))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setDefaults(1)
            .addAction(continueAction);
        // Continue is always offered, Cancel only when something would still follow, so the last
        // copy of the last job shows Continue alone.
        if (isMultiCopy || pendingJobs > 0) {
          notificationBuilder.addAction(cancelAction);
        }

        notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
        break;
      case 2: // queued
        notificationBuilder
            .setContentTitle(getString(R.string.title_print))
            .setContentText(getString(R.string.notify_print_queued))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setDefaults(0)
            .addAction(cancelAction);
        notificationManager.notify(R.id.notify_printing, notificationBuilder.build());
        break;
      default:
        break;
    }
  }

  /**
   * Called by ControlReceiver; does nothing between intents, because onHandleIntent sets printJob
   * to null after each one.
   */
  public void cancelPrint() {
    if (printJob == null) return;
    printJob.cancel();
  }

  /**
   * Sends the state as a local broadcast, keeps it as lastStateIntent, then updates the
   * notification; states 5 and 7 leave the notification as it was.
   */
  protected void broadcastState(int state, Object data) {
    Intent intent = new Intent("esale.intent.action.printer.STATE_CHANGED");
    intent.putExtra("esale.intent.extra.STATE", state);

    switch (state) {
      case 6: // failed
        halted = true;
        // The copies still to print are taken back from the job state, so a retry, or the INTENT
        // extra, re-runs with that count. The fiscal text is rendered before the job is assigned.
        if (printJob != null) {
          currentIntent.putExtra("esale.intent.extra.COPIES", printJob.getState().pagesLeft);
        }
        intent.putExtra("esale.intent.extra.INTENT", currentIntent);
        // For state 6, data must be an Exception or null.
        intent.putExtra("esale.intent.extra.ERROR", (Exception) data);
        break;
      case 5: // finished
        // True when no queued jobs remain after this one.
        intent.putExtra("esale.intent.extra.FINISHED", pendingJobs <= 0);
        break;
      case 4: // waiting before the next copy or document
        intent.putExtra("esale.intent.extra.NEXT_COPY", (boolean) data);
        intent.putExtra("esale.intent.extra.FINISHED", pendingJobs <= 0);
        break;
      case 7: // cancelled
        halted = true;
        break;
      default:
        break;
    }

    localBroadcastManager.sendBroadcast(intent);
    lastStateIntent = intent;
    updateNotification(state, data);
  }

  /**
   * Forwards the Continue action to the current job's cleanup.
   */
  public void resumePrint() {
    if (printJob == null) return;
    printJob.cleanup();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // setPackage and FLAG_RECEIVER_REGISTERED_ONLY keep the Cancel and Continue broadcasts to
    // receivers registered at runtime in this package, which ControlReceiver is.
    final Intent cancelIntent = new Intent("esale.intent.action.printer.CANCEL");
    cancelIntent.setPackage(getPackageName()).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    final Intent continueIntent = new Intent("esale.intent.action.printer.RESUME");
    continueIntent.setPackage(getPackageName()).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    Intent mainIntent = Intent.makeMainActivity(
            new ComponentName(this, MainActivity.class))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    controlReceiver = new ControlReceiver(this);
    notificationManager = NotificationManagerCompat.from(this);
    // The channel id matches the channel created below on API 26 and later.
    notificationBuilder = new NotificationCompat.Builder(this, "com.mayer.esale3");
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    cancelAction = new NotificationCompat.Action.Builder(
        R.drawable.ic_stat_action_abort,
        getString(R.string.button_cancel),
        PendingIntent.getBroadcast(
            PrintingService.this, 0, cancelIntent,
            Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0)).build();
    continueAction = new NotificationCompat.Action.Builder(
        R.drawable.ic_stat_action_print,
        getString(R.string.button_continue),
        PendingIntent.getBroadcast(
            PrintingService.this, 0, continueIntent,
            Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0)).build();

    // Removes any error notification left by an earlier failed run when a new service instance
    // starts.
    notificationManager.cancel(R.id.notify_printing_error);
    notificationBuilder
        .setContentTitle(getString(R.string.title_print))
        .setContentText(getString(R.string.notify_print_created))
        .setContentIntent(PendingIntent.getActivity(
            PrintingService.this, 0, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0)))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(R.drawable.ic_stat_print)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setWhen(0L)
        .setShowWhen(false)
        .setLocalOnly(true);

    // On API 26 and later the channel must exist before startForeground posts the notification;
    // older versions have no channels.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel chan = new NotificationChannel("com.mayer.esale3",
          "eSale Print Service", NotificationManager.IMPORTANCE_DEFAULT);
      chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(chan);
      startForeground(R.id.notify_printing, notificationBuilder.build());
    } else {
      startForeground(R.id.notify_printing, notificationBuilder.build());
    }

    // On API 34 and later the receiver is registered as not exported, so only broadcasts from this
    // app reach it.
    if (Build.VERSION.SDK_INT >= 34) {
      registerReceiver(controlReceiver, controlReceiver.filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(controlReceiver, controlReceiver.filter);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (controlReceiver != null) {
      unregisterReceiver(controlReceiver);
    }

    // Any running job is cancelled and the queue count is reset with the service.
    if (printJob != null) {
      printJob.cancel();
    }

    pendingJobs = 0;
    stopForeground(true);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The halted check comes before the count-down, so intents dropped after a halt leave
    // pendingJobs unchanged.
    if (halted) {
      return;
    }
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (!actionFilter.hasAction(action)) {
      return;
    }
    // Counted down before the job runs, so the waiting-state texts and the FINISHED extra see only
    // the jobs still behind it.
    pendingJobs--;

    // Set before the job executes, so a failure reported during execute can build the retry intent
    // from it.
    currentIntent = intent;
    switch (action) {
      case "esale.intent.action.printer.PRINT":
        Parcelable parcelExtra = intent.getParcelableExtra("esale.intent.extra.PRINTABLE");
        if (parcelExtra instanceof Printable) {
          DocumentType printoutType = (DocumentType) intent.getSerializableExtra("esale.intent.extra.PRINTOUT_TYPE");
          PrintType printerType = (PrintType) intent.getSerializableExtra("esale.intent.extra.PRINTER_TYPE");
          // Without an explicit PRINTER_TYPE the type is derived from the printable; if neither
          // gives one, the intent is skipped with no broadcast.
          if (printerType == null) {
            printerType = PrintType.forPrintable(parcelExtra);
          }
          if (printerType != null) {
            String title = intent.getStringExtra("esale.intent.extra.JOB_TITLE");
            // COPIES defaults to 1, and FISCALIZATION counts as false when absent.
            int copies = intent.getIntExtra("esale.intent.extra.COPIES", 1);
            boolean fiscalize = intent.getSerializableExtra("esale.intent.extra.FISCALIZATION") == null ? false :
                (Boolean) intent.getSerializableExtra("esale.intent.extra.FISCALIZATION");
            printJob = PrintJobFactory.create(printoutType, printerType, this,
                (Printable) parcelExtra, title, copies, fiscalize);
            printJob.execute();
          }
        }
        break;
      case "esale.intent.action.printer.TEST_PAGE":
        PrintType printerType = (PrintType) intent.getSerializableExtra("esale.intent.extra.PRINTER_TYPE");
        if (printerType != null) {
          // A test page has no document type, printable or title, and uses one copy without
          // fiscalization.
          printJob = PrintJobFactory.create(null, printerType, this, null, null, 1, false);
          printJob.execute();
        }
        break;
    }
    // Cleared after each intent, so cancel or continue broadcasts arriving later find no job.
    printJob = null;
    currentIntent = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action != null) {
      // Only the two job actions are counted, the same ones onHandleIntent counts down.
      if (action.equals("esale.intent.action.printer.PRINT") || action.equals("esale.intent.action.printer.TEST_PAGE")) {
        pendingJobs++;
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Holds the service through a WeakReference and ignores broadcasts once the service has been
   * collected.
   */
  private static final class ControlReceiver extends BroadcastReceiver {

    /**
     * Used both for registration in onCreate and to filter actions again in onReceive.
     */
    public final IntentFilter filter = new IntentFilter();
    private WeakReference<PrintingService> serviceRef;

    public ControlReceiver(PrintingService service) {
      filter.addAction("esale.intent.action.printer.CANCEL");
      filter.addAction("esale.intent.action.printer.RESUME");
      this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }
      String action = intent.getAction();
      if (!filter.hasAction(action)) {
        return;
      }
      PrintingService service = serviceRef.get();
      if (service == null) {
        return;
      }
      switch (action) {
        case "esale.intent.action.printer.CANCEL":
          service.cancelPrint();
          break;
        case "esale.intent.action.printer.RESUME":
          service.resumePrint();
          break;
      }
    }
  }
}
