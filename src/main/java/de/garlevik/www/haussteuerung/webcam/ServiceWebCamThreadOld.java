/*
 * Runs a camera stream tied to a SurfaceView's lifetime. run() registers this object as the
 * surface callback, then blocks the thread until it is interrupted. A CameraStreamer starts only
 * once both the running flag and the surface-created flag are true, using camera, port and quality
 * settings read through ThiemoParameter. Destroying the surface or ending the thread stops the
 * streamer.
 */
package de.garlevik.www.haussteuerung.webcam;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.garlevik.www.haussteuerung.ThiemoParameter;

class ServiceWebCamThreadOld extends Thread implements SurfaceHolder.Callback {
    private final static String TAG = "ServiceWebCamThreadOld";
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ThiemoParameter thiemoParameter;

    private Context context;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed and onDestroy; tryStartCameraStreamer
     * needs this and mRunning both true.
     */
    private boolean mPreviewDisplayCreated;
    private boolean mRunning;

    private CameraStreamer mCameraStreamer = null;

    ServiceWebCamThreadOld(Context context, SurfaceView surfaceView) {
        mPreviewDisplayCreated = false;
        mRunning = false;

        this.context = context;
        this.surfaceView = surfaceView;
        this.thiemoParameter = new ThiemoParameter(this.context.getApplicationContext(), 2);
    }

    public void run() {
        // Set before addCallback so that a later surfaceCreated passes the check in
        // tryStartCameraStreamer.
        mRunning = true;

        Log.d("ImageTakin", "StartCommand()");

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        while (!Thread.currentThread().isInterrupted()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            try {
                // Wait until interrupted; interrupted() clears the flag, so it is set again below
                while (!interrupted()) {
                }
                // The throw lands in the catch below, which sets the interrupt flag again, so the
                // outer loop ends after this pass and onDestroy runs.
                throw new InterruptedException();
            } catch (InterruptedException e) {
                try {
                    Thread.currentThread().interrupt();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            } catch (Exception e) {
                try {
                    Thread.currentThread().interrupt();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mPreviewDisplayCreated = true;
        tryStartCameraStreamer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mPreviewDisplayCreated = false;
        ensureCameraStreamerStopped();
    }

    private void tryStartCameraStreamer() {
        if ((mRunning) && (mPreviewDisplayCreated)) {
            boolean front = thiemoParameter.getIpWebCamFront().booleanValue();
            // Non-numeric port or quality text throws NumberFormatException here, before any
            // streamer is built.
            int port = Integer.parseInt(thiemoParameter.getIpWebCamPort());
            int quality = Integer.parseInt(thiemoParameter.getIpWebCamQuality());

            // A front setting of true selects camera index 1, false selects 0.
            mCameraStreamer = new CameraStreamer(front? 1 : 0, false, port, quality, surfaceHolder, thiemoParameter, context);
            mCameraStreamer.start();
        }
    }

    private void ensureCameraStreamerStopped() {
        try {
            if (mCameraStreamer != null) {
                // If stop throws, the exception is only printed and the field keeps the old
                // streamer.
                mCameraStreamer.stop();
                mCameraStreamer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Clearing both flags keeps a later surfaceCreated from starting a new streamer.
        mRunning = false;
        mPreviewDisplayCreated = false;
        ensureCameraStreamerStopped();
    }
}
