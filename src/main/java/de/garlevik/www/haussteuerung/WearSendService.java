/*
 * Publishes a text to the wearable Data Layer as an IntentService that is started with that text
 * in an extra. On each start it checks Google Play Services, where a failure only shows a toast.
 * On Android 8.0 and later it also registers a notification channel, posts a notification that
 * opens StartStopActivity and moves the service to the foreground. super.onStartCommand then
 * queues the intent, and onHandleIntent on the worker thread writes the text as an urgent data
 * item under "/haussteuerung/SpeakResult".
 */
package de.garlevik.www.haussteuerung;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class WearSendService extends IntentService
{
    public final class Constants
    {
        /**
         * Extra key under which callers put the text to publish; onHandleIntent reads it.
         */
        static final String RECEIVER = "de.garlevik.www.haussteuerung.SEND";
        static final String PACKAGE_NAME = "de.garlevik.www.haussteuerung";
    }

    private static final String TAG = "WearSendService";

    public WearSendService()
    {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void setIntentRedelivery(boolean enabled)
    {
        super.setIntentRedelivery(enabled);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }

    //Fehlerbehandlung
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // The check does not stop the service: the intent is still queued and handled even when
        // Play Services are missing.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            Toast.makeText(this, "There was a problem with the Google Play Services", Toast.LENGTH_LONG).show();
        }

        //Wenn diese Versionen erreicht wurde, dann muss ein entsprechender Kanal erstellt werden für die Benachrichtigungen
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            //Id für diesen Kanal
            final String NotificationChannelId = "homeControl.thiemo.app.N1";

            //NotificationChannelName
            final String channelName= getText(R.string.notification_title).toString();
            final String notificationChannelName = getText(R.string.notification_title).toString();

            //Importance
            final int importance = NotificationManager.IMPORTANCE_LOW;

            //NotificationManager
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            //Erstelle Channel
            NotificationChannel notificationChannel = new NotificationChannel(NotificationChannelId, channelName, importance);
            notificationChannel.setShowBadge(true);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            //GroupId
            final String groupId = "homeControl.thiemo.app";
            notificationChannel.setGroup(groupId);

            //Channel deklarieren
            if(notificationManager != null)
            {
                // The group is created before the channel that refers to it; repeated starts use
                // the same ids, so group and channel are registered again rather than added a
                // second time.
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(groupId, notificationChannelName));
                notificationManager.createNotificationChannel(notificationChannel);
            }

            //Bildmatrix erstellen
            Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);

            //Notification direkt anzeigen
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannelId)
                    .setLargeIcon(bmp)
                    .setSmallIcon(R.drawable.ic_message)
                    .setContentTitle(getText(R.string.notification_title))
                    .setAutoCancel(true)
                    .setGroupSummary(true)
                    .setContentText(getText(R.string.notification_message_wearsend));

            //Benachrichtigung anzeigen
            final Intent resultIntent = new Intent(this, StartStopActivity.class);
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            //Der Stack muss erst erstellt werden (Intent)
            stackBuilder.addParentStack(StartStopActivity.class);
            // The parents declared for StartStopActivity are added before it, so back navigation
            // from the opened activity passes through them.
            stackBuilder.addNextIntent(resultIntent);

            //Content Button aktualisieren
            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and replaces its
            // extras on each start.
            builder.setContentIntent(resultPendingIntent);

            //Benachrichtigung erzeugen und Dienst im Vordergrund starten
            final Notification notification = builder.build();
            if(notificationManager != null)
            {
                notificationManager.notify(1, notification);
                // Posting and startForeground share id 1, so the foreground notification is the
                // one just posted and later starts replace it. Below Android 8.0, or without a
                // NotificationManager, the service never enters the foreground.
                this.startForeground(1, notification);
            }
        }
        // The base call hands the intent to the worker queue, and IntentService stops itself once
        // that queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // IntentService returns null here, so the service can only be started, not bound.
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        //Google Play Services
        final DataClient  mDataClient = Wearable.getDataClient(this);
        final String message =
                intent.getStringExtra(Constants.RECEIVER);
        // Without the extra nothing is sent.
        if(message == null)
        {
            return;
        }
        //Send the message to the data layer
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/haussteuerung/SpeakResult");
        // Add data to the request
        putDataMapReq.getDataMap().putString("thiemohausspeakresult", message);
        // setUrgent asks the Data Layer to deliver the item right away rather than batching it.
        PutDataRequest request = putDataMapReq.asPutDataRequest()
                                              .setUrgent();
        putDataMapReq.setUrgent();
        //Send the message
        mDataClient.putDataItem(request);
    }
}
