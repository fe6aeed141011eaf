/*
 * Keeps a socket server thread alive inside a sticky service, which on Android O and later also
 * runs in the foreground. onCreate collects the launcher apps into a list, starts a
 * SocketServerThread with that list and starts a ten-second timer. Each tick posts to the main
 * thread, which runs an AsyncTask that starts a new socket thread if the current one has ended.
 * onDestroy and that check both lock the service instance and look at timer, so once onDestroy has
 * cancelled the timer no tick starts another thread. onStartCommand only sets up the notification.
 */
package de.garlevik.www.haussteuerung;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceSocketServer extends Service {
    /**
     * Replaced by PerformBackgroundTask once the running thread has ended. It is read and written
     * under the service's monitor in both the watchdog and onDestroy.
     */
    private Thread socketServerThread;
    /**
     * Filled once in onCreate and passed to every SocketServerThread, restarted ones included. It
     * is cleared in onDestroy.
     */
    private List<Applications> applicationsArrayList = new ArrayList<>();
    /**
     * Non-null only while the watchdog runs. stopTimer sets it to null, and doInBackground uses
     * that as its stop signal.
     */
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()  {
        super.onCreate();
        // Reset the running activity flags
        ThiemoRunningActivity.activityDeactivateStandby = false;
        ThiemoRunningActivity.activityVoice = false;
        ThiemoRunningActivity.activityWait = false;
        // The list is filled before the first SocketServerThread receives it.
        getAllApps();
        socketServerThread = new Thread(new SocketServerThread(getApplicationContext(), applicationsArrayList));
        socketServerThread.start();
        startTimerAsynchronousTask();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
            // Below Android O no channel or foreground notification is set up, and the service is
            // only started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "homeControl.thiemo.app";
                String CHANNEL_NAME = getText(R.string.notification_title).toString();
                String CHANNEL_DESCRIPTION = getText(R.string.notification_message_socketTitle).toString();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel id is the group id plus .N4, and the builder below uses the same
                // suffixed id. On Android O and later the two must match, or the notification is
                // not shown.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID + ".N4", CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setGroup(CHANNEL_ID);
                if (notificationManager != null) {
                    NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(CHANNEL_ID, CHANNEL_NAME);
                    notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID + ".N4")
                        .setLargeIcon(bitmap)
                        .setSmallIcon(R.drawable.ic_message)
                        .setContentTitle(getText(R.string.notification_title))
                        .setAutoCancel(true)
                        .setGroupSummary(true)
                        .setContentText(getText(R.string.notification_message_socket));
                Intent resultIntent = new Intent(this, StartStopActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds the parent activities declared for StartStopActivity, so back navigation
                // from it follows that chain.
                stackBuilder.addParentStack(StartStopActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // With FLAG_UPDATE_CURRENT an existing pending intent with
                // request code 0 is reused with the new intent's extras.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                Notification notification = mBuilder.build();
                if (notificationManager != null) {
                    // notify and startForeground share id 4, so both refer to the same
                    // notification.
                    notificationManager.notify(4, notification);
                    startForeground(4, notification);
                }
            }
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        socketServerThread.interrupt();
        applicationsArrayList.clear();
        stopTimer();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void startTimerAsynchronousTask() {
        // Create a handler to post messages to the main thread
        final Handler handler = new Handler();
        // Cancels any earlier timer, so repeated calls never leave two watchdogs running.
        stopTimer();
        timer = new Timer();
        // TimerTask repeated by timer
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                // The tick runs on the Timer thread, so it posts to the handler and the AsyncTask
                // is started from the main thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            new PerformBackgroundTask().execute();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first check runs at once, then one runs every 10000 ms.
        timer.schedule(doAsyncTask, 0 ,10000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class PerformBackgroundTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            // A tick queued or running when the service is destroyed (timer gone) starts nothing.
            synchronized (ServiceSocketServer.this) {
                // Only an ended thread is replaced; a live one is left running.
                if (timer != null && !socketServerThread.isAlive())  {
                    try {
                        socketServerThread.interrupt();
                        socketServerThread = new Thread(new SocketServerThread(getApplicationContext(), applicationsArrayList));
                        socketServerThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * Builds one entry per launcher activity, with the lowercased label and its package. A package
     * with several launcher activities therefore appears more than once.
     */
    private void getAllApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = getApplicationContext().getPackageManager().queryIntentActivities(intent,0);
        for (ResolveInfo resolveInfo : resolveInfos) {
                Applications applications = new Applications();
                applications.setLabelName(resolveInfo.loadLabel(getApplicationContext().getPackageManager()).toString().toLowerCase());
                applications.setPackageName(resolveInfo.activityInfo.packageName);
                applicationsArrayList.add(applications);
        }
    }

}
