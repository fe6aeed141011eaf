package de.garlevik.www.haussteuerung.webcam;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Web cam service below API 21 (ServiceWebCam from 21 on). Runs ServiceWebCamThreadOld, which
 * streams the legacy camera through CameraStreamer, and interrupts it on destroy. The legacy
 * camera needs a preview surface, so a 1x1 SurfaceView is shown in an overlay window; its
 * surfaceCreated starts the streaming. Below API 26 no notification or foreground start is needed.
 */
public class ServiceWebCamOld extends Service {
    private final static String TAG = "ServiceWebCamOld";

    private ServiceWebCamThreadOld serviceWebCamThreadOld;
    private SurfaceView surfaceView;

    /**
     * Started service only; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A second start while streaming leaves the running worker alone, since it holds the port.
        if (serviceWebCamThreadOld == null || !serviceWebCamThreadOld.isAlive()) {
            stopWorker();

            surfaceView = new SurfaceView(this);
            serviceWebCamThreadOld = new ServiceWebCamThreadOld(getApplicationContext(), surfaceView);
            // Started before the window is added, so the worker's holder callback is registered
            // before the surface is created on a later pass of the main looper.
            serviceWebCamThreadOld.start();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            try {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(surfaceView, params);
            } catch (Exception e) {
                Log.w(TAG, "Preview window failed", e);
            }
        }
        // Asks the system to recreate the service after it is killed; the intent is never read, so
        // a null redelivery is harmless.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        super.onDestroy();
    }

    /**
     * Interrupts the worker, which then stops CameraStreamer (freeing the port), and removes the
     * preview window.
     */
    private void stopWorker() {
        if (serviceWebCamThreadOld != null) {
            serviceWebCamThreadOld.interrupt();
            serviceWebCamThreadOld = null;
        }
        if (surfaceView != null) {
            try {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(surfaceView);
            } catch (Exception e) {
                Log.w(TAG, "Removing the preview window failed", e);
            }
            surfaceView = null;
        }
    }
}
