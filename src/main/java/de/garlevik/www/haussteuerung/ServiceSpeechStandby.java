/*
 * Keeps a foreground service running that binds to ServiceSpeech and turns its listening on or off
 * according to the screen state. onCreate registers ScreenOnOffReceiver for screen on and off
 * broadcasts and binds ServiceSpeech, and the connection callback stores the bound instance in a
 * static field. onStartCommand posts a foreground notification on Android O and later, then reads
 * the "screen_state" extra: false starts listening and true cancels the request, but both do
 * nothing until the binding has delivered the instance. onDestroy unregisters the receiver and
 * unbinds.
 */
package de.garlevik.www.haussteuerung;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ServiceSpeechStandby extends Service {

	/**
	 * Set in onCreate and unregistered in onDestroy.
	 */
	public static BroadcastReceiver mReceiver;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so commands that
	 * arrive before the binding completes leave speech untouched.
	 */
	private static ServiceSpeech mServiceSpeech;
	/**
	 * Controls whether onDestroy calls unbindService; it comes from bindService's result and is
	 * set again on connection.
	 */
	private static boolean mBounded;




	public ServiceSpeechStandby() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Screen on and off broadcasts reach only receivers registered at runtime, so they are
		// registered here rather than in the manifest.
		final IntentFilter theFilter = new IntentFilter();
		/** System Defined Broadcast */
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);

		mReceiver = new ScreenOnOffReceiver();
		registerReceiver(mReceiver, theFilter);

		Intent intent = new Intent(this, ServiceSpeech.class);
		// BIND_AUTO_CREATE creates ServiceSpeech if it is not running; the instance itself arrives
		// later and asynchronously in onServiceConnected.
		mBounded = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public IBinder onBind(final Intent intent) {
		// The service is only started, never bound, so it returns no binder.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// The intent is null when the system restarts this sticky service; then no notification is
		// posted and the speech state is left unchanged.
		if (intent != null) {
			// With the default false, a missing extra counts as screen on and starts listening.
			boolean screen_off = intent.getBooleanExtra("screen_state",false);

			// Channels exist only from O onward; below that no notification is posted and
			// startForeground is not called.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = getText(R.string.notification_title).toString();
				String description = getText(R.string.notification_message_speechStandbyTitle).toString();
				NotificationCompat.Builder mBuilder;
				NotificationChannel mChannel;


				String CHANNEL_ID = "homeControl.thiemo.app.N2";

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				mChannel = new NotificationChannel(CHANNEL_ID, description, NotificationManager.IMPORTANCE_LOW);
				// Configure the notification channel.
				mChannel.setShowBadge(true);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				mChannel.setGroup("homeControl.thiemo.app");


				if(mNotificationManager != null){
					// Creating a group or channel with an existing ID updates it rather than
					// adding a copy, so repeating this on every command keeps a single channel.
					NotificationChannelGroup mChannelGroup = new NotificationChannelGroup("homeControl.thiemo.app", name);
					mNotificationManager.createNotificationChannelGroup(mChannelGroup);
					mNotificationManager.createNotificationChannel(mChannel);
				}
				//Now we create the notification
				Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher);
				mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
						.setLargeIcon(largeIcon)

						.setSmallIcon(R.drawable.ic_message)
						.setContentTitle(getText(R.string.notification_title))
						.setAutoCancel(true)
						.setGroupSummary(true)
						.setContentText(getText(R.string.notification_message_speechStandby));

				Intent resultIntent = new Intent(this, StartStopActivity.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addParentStack(StartStopActivity.class);
				stackBuilder.addNextIntent(resultIntent);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
				// commands.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPendingIntent);
				Notification notif = mBuilder.build();
				if(mNotificationManager != null){
					// The same ID is passed to notify and startForeground, so the foreground
					// notification replaces the posted one instead of adding a second.
					int SERVER_STANDBY_NOTIFICATION_ID = 2;
					mNotificationManager.notify(SERVER_STANDBY_NOTIFICATION_ID, notif);
					startForeground(SERVER_STANDBY_NOTIFICATION_ID, notif);
				}
			}


			if (!screen_off) {
				if (mServiceSpeech != null) {
					mServiceSpeech.startListening();
				}
			} else {
				if (mServiceSpeech != null) {
					mServiceSpeech.cancelRequest();
				}
			}
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		if(mBounded){
			if(mConnection != null){
				try{
					unbindService(mConnection);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			mBounded = false;
		}

		super.onDestroy();
	}


	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// ServiceSpeech is gone, so the reference is dropped to stop onStartCommand from
			// calling into it. The binding itself stays until onDestroy unbinds it.
			mServiceSpeech = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBounded = true;
			// The cast holds only while ServiceSpeech runs in the same process and returns its
			// LocalBinder.
			ServiceSpeech.LocalBinder mLocalBinder = (ServiceSpeech.LocalBinder) service;
			mServiceSpeech = mLocalBinder.getService();
		}
	};
}
