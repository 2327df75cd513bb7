/*
 * Runs a data exchange as a foreground intent service. onCreate posts a queued notification with a
 * cancel action and registers CancelReceiver. onHandleIntent turns the intent extras into
 * ExchangeParams and starts an ExchangeSession, stored in task. broadcastState sends each state as
 * a local broadcast, keeps it in lastStateIntent and refreshes the notification. A cancel
 * broadcast reaches cancel through CancelReceiver, which reports state 4, releases task and stops
 * the service; broadcastState needs task to be set.
 */
package net.solsalio;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import app.BaseIntentService;
import app.util.FileLogger;

import com.mayer.esale3.R;

import java.lang.ref.WeakReference;

public final class ExchangeService extends BaseIntentService {
	
	private final static String TAG = ExchangeService.class.getSimpleName();
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Holds the only action onHandleIntent accepts; the constructor adds it before any intent
	 * arrives.
	 */
	private IntentFilter actionFilter = new IntentFilter();
    private CancelReceiver receiver;
	
	private NotificationManagerCompat notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.Action cancelAction;
	private ExchangeSession task;
	/**
	 * Static and volatile so any thread sees the latest state through getLastStateIntent, even
	 * after this instance is gone.
	 */
	private static volatile Intent lastStateIntent;
	
	
	public ExchangeService(){
		super(TAG);
		actionFilter.addAction("esale.intent.action.exchange.EXCHANGE");
		
	}
	public static Intent getLastStateIntent(){	return lastStateIntent; }
	
	private void updateNotification(int state, Object stateDescriptor){
		
		// Clears the actions of the previous build, so repeated progress updates do not stack one
		// cancel button per call; for states 2 and 4 the actions are cleared but nothing is
		// reposted.
		notificationBuilder.mActions.clear();
		switch (state) {
		// States 0 and 1 show progress with a cancel button under notify_exchange; state 3 shows
		// an error under its own id; other states change nothing.
		case 0 :
		case 1 :
			notificationBuilder
			.setContentText((String)stateDescriptor)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon( R.drawable.ic_stat_sync)
			.setDefaults(0)
			.addAction(cancelAction)
			;
			notificationManager.notify(R.id.notify_exchange, notificationBuilder.build());
			break;
		case 3 :
			notificationManager.cancel(R.id.notify_exchange);//in case we have not dismissed yet
			notificationBuilder
			.setContentText((String)stateDescriptor)
			.setCategory(NotificationCompat.CATEGORY_ERROR)
			.setSmallIcon(R.drawable.ic_stat_sync_error )
			.setDefaults(3)
			;
			// A separate id lets the error notification stay after onDestroy's
			// stopForeground(true) removes the ongoing one; onCreate cancels it on the next start.
			notificationManager.notify(R.id.notify_exchange_error, notificationBuilder.build());
			break;
		}
		
	}
	
	public void cancel(){
		FileLogger.appendWorkLog("Exchange canceled");
		// Must run before task is cleared, because broadcastState returns without sending anything
		// when task is null.
		broadcastState(4, getString(R.string.exchange_error));
		if(task != null ){//may already finished by itself
			task.release();
			task = null;
		}
		stopSelf();
		
	}
	    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if( intent == null) return;
    	String action = intent.getAction();
        if( !actionFilter.hasAction(action))return;
    	switch (action) {
		case "esale.intent.action.exchange.EXCHANGE":
			ExchangeParams params = new ExchangeParams();
			// Missing extras fall back to -1 for the ints, null for the strings and false for
			// incremental.
			params.actionType = intent.getIntExtra("esale.intent.extra.ACTION", -1);
			params.dataType = intent.getIntExtra("esale.intent.extra.CONTENT_TYPE", -1);
			params.trace = intent.getStringExtra("esale.intent.extra.TRACE");
			params.className = intent.getStringExtra("esale.intent.extra.CLASS");
			params.incremental = intent.getBooleanExtra("esale.intent.extra.INCREMENTAL", false);
			task = new ExchangeSession(this, params);
			// Only the presence of the autorun extra matters; any value, even an empty string,
			// sets resultFlag.
			if( intent.getStringExtra( "com.mayer.esale3esale.intent.extra.AUTORUN") != null)task.resultFlag= true;
			task.execute();
		
			
			break;

		}
	
 	}
	
	
	
        
	@Override
	public void onCreate (){
		
    	super.onCreate();
    /*
     * We initialize a navigation intent so that the user can come back to the main
     * activity by the service notification
     */
    Intent cancelIntent = new Intent("esale.intent.action.exchange.CANCEL");
    // setPackage keeps the broadcast inside this app, and FLAG_RECEIVER_REGISTERED_ONLY delivers
    // it only to runtime-registered receivers such as CancelReceiver.
    cancelIntent.setPackage(getPackageName()).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
	Intent navIntent = Intent.makeMainActivity(new ComponentName(this, MainActivity.class));
	navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	receiver = new CancelReceiver(this);
	notificationManager = NotificationManagerCompat.from(this);
	notificationBuilder = new NotificationCompat.Builder(this, "com.mayer.esale3");
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	//Build the notification action
	cancelAction = new NotificationCompat.Action.Builder(R.drawable.ic_stat_action_abort, getString(R.string.button_cancel),
	                PendingIntent.getBroadcast(this, 0, cancelIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
	                	PendingIntent.FLAG_IMMUTABLE : 0)).build();
	notificationManager.cancel(R.id.notify_exchange_error);//in case we have not dismissed yet
	notificationBuilder
		.setContentTitle( getString(R.string.title_exchange) )
		.setContentText( getString( R.string.notify_exchange_queued ))
		.setContentIntent( PendingIntent.getActivity(this, 0, navIntent , PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				PendingIntent.FLAG_IMMUTABLE : 0)))
		.setSmallIcon( R.drawable.ic_stat_sync  )
		.setCategory(NotificationCompat.CATEGORY_SERVICE)
		.setVisibility(Notification.PRIORITY_HIGH)
		.setWhen(0L)
		.setShowWhen(false)
		.setLocalOnly(true);
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		//we have to build a channel, otherwise we don't get a notification..
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id must match the one passed to the builder, or the foreground notification
		// has no channel to post to.
		NotificationChannel channel = new NotificationChannel("com.mayer.esale3", "eSale Print Service", NotificationManager.IMPORTANCE_HIGH);
    	channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		mNotificationManager.createNotificationChannel(channel);
		startForeground(R.id.notify_exchange, notificationBuilder.build());
	}else{
		startForeground(R.id.notify_exchange, notificationBuilder.build());
	}
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		// RECEIVER_NOT_EXPORTED keeps other apps from sending the cancel action to this receiver
		// on the newest versions.
		registerReceiver(receiver, receiver.filter, RECEIVER_NOT_EXPORTED);
	} else {
		registerReceiver(receiver, receiver.filter);
	}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// receiver is null only if onCreate did not get that far, in which case it was never
		// registered.
		if( receiver != null)unregisterReceiver(receiver);
		stopForeground(true);
	}
	
	protected void broadcastState(int state, Object stateDescriptor){
		// Without a session there is nothing to report, so neither the broadcast nor the
		// notification changes.
		if( task == null)return;
		Intent intent = new Intent( "esale.intent.action.exchange.STATE_CHANGED" );
		intent.putExtra("esale.intent.extra.STATE", state);
		if( state == 0 || state == 1 || 
			state == 3 || state == 4){
			intent.putExtra("esale.intent.extra.STATE_DESCRIPTOR", (String)stateDescriptor);
		}
		// For state 2 the descriptor object is reduced to the string "true" when present; a null
		// descriptor leaves the extra unset.
		if( state == 2 && stateDescriptor != null ){
			intent.putExtra("esale.intent.extra.STATE_DESCRIPTOR", Boolean.TRUE.toString());
		}
		localBroadcastManager.sendBroadcast(intent);
		// Saved after sending so late subscribers can read the current state from
		// getLastStateIntent.
		lastStateIntent = intent;
		updateNotification( state, stateDescriptor );

	}
	
	private static final class CancelReceiver extends BroadcastReceiver {
		/**
		 * A weak reference so the registered receiver does not keep a destroyed service reachable;
		 * a cleared reference makes onReceive do nothing.
		 */
		private WeakReference<ExchangeService> serviceRef;
		public final IntentFilter filter = new IntentFilter();
		public CancelReceiver(ExchangeService service){
			filter.addAction("esale.intent.action.exchange.CANCEL");
			serviceRef = new WeakReference<ExchangeService>(service);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent == null)return;
			String action = intent.getAction();
	        if( !filter.hasAction(action))return;
			switch (action) {
			case "esale.intent.action.exchange.CANCEL" :
				ExchangeService service = serviceRef.get();
				if(service != null){
					service.cancel();
				}
			}

		}
	}
}
