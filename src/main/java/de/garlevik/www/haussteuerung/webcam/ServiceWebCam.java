/*
 * Keeps a camera worker thread, built from ServiceWebCamThread, running inside a started Android
 * service. onCreate picks a camera id by lens facing from the ThiemoParameter setting, starts the
 * worker on it and starts a Timer. Every 10 seconds the timer posts to a main-thread Handler,
 * which runs an AsyncTask that replaces the worker with a new one when it is no longer alive. On
 * Android O and later, onStartCommand shows a low-importance notification and puts the service in
 * the foreground. onDestroy interrupts the worker and cancels the timer.
 */
package de.garlevik.www.haussteuerung.webcam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.garlevik.www.haussteuerung.R;
import de.garlevik.www.haussteuerung.StartStopActivity;
import de.garlevik.www.haussteuerung.ThiemoParameter;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceWebCam extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs through start requests and
        // onStartCommand.
        return null;
    }

    /**
     * Written in onCreate and replaced from PerformBackgroundTask's background thread. Read by
     * onDestroy and by the timer runnable.
     */
    private Thread serviceWebCamThread;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before getCamera, which reads the front/back setting from it.
        thiemoParameter = new ThiemoParameter(getApplicationContext().getApplicationContext(), 2);

        CameraManager manager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        // May be null when no camera matches or the lookup throws. The worker receives it
        // unchanged.
        String cameraId = getCamera(manager);

        serviceWebCamThread = new Thread(new ServiceWebCamThread(getApplicationContext(), cameraId));
        serviceWebCamThread.start();

        startTimerAsynchronousTask();
    }


    /**
     * Chooses the front lens when getIpWebCamFront is true and the back lens otherwise, then
     * returns the first id in getCameraIdList order whose LENS_FACING matches. For example, with
     * ids "0" (back) and "1" (front) and the setting true, it returns "1".
     */
    private String getCamera(CameraManager manager) {
        int cameraLens = CameraCharacteristics.LENS_FACING_FRONT;
        if(!thiemoParameter.getIpWebCamFront())
            cameraLens = CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (final String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == cameraLens) {
                    return cameraId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No matching camera or error
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Below O no notification is shown and the service stays in the background, yet
        // START_STICKY is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getText(R.string.notification_title).toString();
            CharSequence notificationChannelName = getText(R.string.notification_message_webcamTitle).toString();

            // This block runs again on every start command. Creating a channel with an existing id
            // does not reset the settings the user changed.
            String NOTIFICATION_CHANNEL_ID = "homeControl.thiemo.app.N5";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setGroup("homeControl.thiemo.app");

            // Without a NotificationManager, neither the channel nor the foreground state is set
            // up.
            if (notificationManager != null) {
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("homeControl.thiemo.app", name));
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setLargeIcon(bm)
                    .setSmallIcon(R.drawable.ic_message)
                    .setContentTitle(getText(R.string.notification_title))
                    .setAutoCancel(true).setGroupSummary(true)
                    .setContentText(getText(R.string.notification_message_webcam));

            Intent onClick = new Intent(this, StartStopActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(StartStopActivity.class);
            stackBuilder.addNextIntent(onClick);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
            // starts, refreshing its extras.
            PendingIntent onClickPending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(onClickPending);

            Notification notification = notificationBuilder.build();
            if (notificationManager != null) {
                // The same id 5 for notify and startForeground keeps this a single notification
                // entry.
                notificationManager.notify(5, notification);
                this.startForeground(5, notification);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // then starts a new worker and timer.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupting only sets the worker's interrupt flag. The worker must check it to actually
        // stop.
        serviceWebCamThread.interrupt();
        stopTimer();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private Timer timer;

    private ThiemoParameter thiemoParameter;


    /**
     * Inner, non-static class so it reads and replaces the service's serviceWebCamThread field;
     * context and settings come in through MyTaskParams.
     */
    private class PerformBackgroundTask extends AsyncTask<MyTaskParams, Void, String> {

        @Override
        protected String doInBackground(MyTaskParams... param) {
            // Only the first parameter object is read.
            Context ctx = param[0].context;
            ThiemoParameter thiemoParams = param[0].thiemoParameter;


            // Reads the service field directly because this inner class shares it, rather than
            // using the copy in MyTaskParams.
            boolean isAlive = serviceWebCamThread.isAlive();

            if (!isAlive) {
                try {
                    serviceWebCamThread.interrupt();
                    CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
                    // The camera id is looked up again through the passed settings object each
                    // time a restart happens.
                    String cameraId = getCamera(manager, thiemoParams);

                    serviceWebCamThread = new Thread(new ServiceWebCamThread(ctx, cameraId));
                    serviceWebCamThread.start();
                } catch (Exception e) {
                    // If the lookup or thread creation throws, the field keeps the dead thread,
                    // and the next timer tick tries again.
                    e.printStackTrace();
                }
            }
            return "";
        }


        /**
         * Copy of the service's getCamera, taking the settings as a parameter; keep both in sync.
         */
        private String getCamera(CameraManager manager, ThiemoParameter thiemoParameter) {
            int cameraLens = CameraCharacteristics.LENS_FACING_FRONT;
            if(!thiemoParameter.getIpWebCamFront())
                cameraLens = CameraCharacteristics.LENS_FACING_BACK;
            try {
                for (final String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == cameraLens) {
                        return cameraId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No matching camera or error
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * The Handler binds to the calling thread's Looper. Called from onCreate, that is the main
     * thread, where AsyncTask.execute must be called. stopTimer runs first so a repeated call
     * leaves only one Timer.
     */
    public void startTimerAsynchronousTask() {
        final Handler handler = new Handler();

        stopTimer();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Moves the work from the Timer's own thread onto the handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            MyTaskParams myParams = new MyTaskParams(serviceWebCamThread, getApplicationContext(), thiemoParameter);
                            // An AsyncTask instance can execute only once, so each tick builds a
                            // new one.
                            PerformBackgroundTask performBackgroundTask = new PerformBackgroundTask();
                            performBackgroundTask.execute(myParams);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The delay of 0 runs the first check at once. After that, fixed-delay scheduling repeats
        // it about every 10 seconds.
        timer.schedule(doAsynchronousTask, 0, 10000); //execute every 10000 ms
    }

    /**
     * Cancelling drops all pending timer runs. Nulling the field makes a later call with no timer
     * do nothing.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Static holder passing the context and settings into PerformBackgroundTask.doInBackground.
     */
    private static class MyTaskParams {
        Thread serviceWebCamThread;
        Context context;
        ThiemoParameter thiemoParameter;

        MyTaskParams(Thread serviceWebCamThread, Context context, ThiemoParameter thiemoParameter) {
            this.serviceWebCamThread = serviceWebCamThread;
            this.context = context;
            this.thiemoParameter = thiemoParameter;
        }
    }

}
