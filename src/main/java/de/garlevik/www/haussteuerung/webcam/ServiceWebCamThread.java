package de.garlevik.www.haussteuerung.webcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import de.garlevik.www.haussteuerung.ThiemoParameter;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Worker of ServiceWebCam (API 21 and later). Opens the camera2 camera cameraId, takes JPEG frames
 * from an ImageReader of the stored size and serves them through MJpegHttpStreamer on the stored
 * port, with the stored quality and angle, at most one frame per delay. It ends, releasing camera
 * and port, when its thread is interrupted, or when the camera or the port cannot be had;
 * ServiceWebCam's watchdog then starts a new one.
 */
class ServiceWebCamThread implements Runnable {
    private final static String TAG = "ServiceWebCamThread";

    private final Object lock = new Object();
    private final Context context;
    private final String cameraId;
    private final ThiemoParameter thiemoParameter;

    private int quality;
    private int angle;
    private int delay;
    private byte[] jpeg = null;

    // Guarded by lock.
    private long lastFrameTimestamp = Long.MIN_VALUE;
    private boolean failed = false;
    private boolean closed = false;
    private MJpegHttpStreamer mJpegHttpStreamer = null;
    private ImageReader imageReader = null;
    private CameraDevice cameraDevice = null;
    private CameraCaptureSession captureSession = null;

    private HandlerThread handlerThread = null;
    private Handler handler = null;

    ServiceWebCamThread(Context context, String cameraId) {
        this.context = context;
        this.cameraId = cameraId;
        this.thiemoParameter = new ThiemoParameter(context.getApplicationContext(), 2);
    }

    @Override
    public void run() {
        // ServiceWebCam hands over null when no camera faces the configured way.
        if (cameraId == null) {
            Log.w(TAG, "No camera found");
            return;
        }
        try {
            int port = Integer.parseInt(thiemoParameter.getIpWebCamPort());
            quality = Integer.parseInt(thiemoParameter.getIpWebCamQuality());
            angle = Integer.parseInt(thiemoParameter.getIpWebCamAngle());
            delay = thiemoParameter.getIpWebCamDelay();
            // The size string is "WIDTHxHEIGHT", for example "640x480".
            String[] values;
            if (thiemoParameter.getIpWebCamFront()) {
                values = thiemoParameter.getIpWebCamFrontSize().split("x");
            } else {
                values = thiemoParameter.getIpWebCamBackSize().split("x");
            }
            int width = Integer.parseInt(values[0]);
            int height = Integer.parseInt(values[1]);

            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            synchronized (lock) {
                imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
                imageReader.setOnImageAvailableListener(onImageAvailableListener, handler);

                // A JPEG is far smaller than the raw frame, so the raw size bounds the streamer's
                // buffer, as in CameraStreamer. Throws when the port cannot be bound.
                MJpegHttpStreamer streamer = new MJpegHttpStreamer(port, width * height * 3 / 2 + 1, context);
                streamer.start();
                mJpegHttpStreamer = streamer;
            }

            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            manager.openCamera(cameraId, stateCallback, handler);

            // Everything else happens in the callbacks on handlerThread. This thread waits for an
            // interrupt or for the camera to fail.
            synchronized (lock) {
                while (!failed) {
                    lock.wait();
                }
            }
            Log.w(TAG, "Camera failed");
        } catch (InterruptedException e) {
            Log.d(TAG, "Interrupted");
        } catch (Exception e) {
            // Covers a malformed setting, a port in use, a missing permission and a camera that
            // cannot be opened.
            Log.w(TAG, "Web cam failed", e);
        }
        release();
    }

    /**
     * Sends one JPEG frame to the client, unless it comes sooner than the delay after the last
     * frame sent, in which case it is dropped. The ImageReader's callback calls this with each
     * frame; the streamer copies the bytes before this returns.
     */
    void sendFrame(byte[] jpeg, int length, long timestamp) {
        synchronized (lock) {
            if (mJpegHttpStreamer == null) {
                return;
            }
            if (lastFrameTimestamp != Long.MIN_VALUE && timestamp - lastFrameTimestamp < delay) {
                return;
            }
            lastFrameTimestamp = timestamp;
            mJpegHttpStreamer.streamJpeg(jpeg, length, timestamp);
        }
    }

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Under the lock, so release() cannot close the reader while its image is read.
            synchronized (lock) {
                if (closed) {
                    return;
                }
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    // A JPEG image has a single plane holding the compressed bytes.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    int length = buffer.remaining();
                    if (jpeg == null || jpeg.length < length) {
                        jpeg = new byte[length];
                    }
                    buffer.get(jpeg, 0, length);
                    sendFrame(jpeg, length, SystemClock.elapsedRealtime());
                } catch (Exception e) {
                    Log.w(TAG, "Frame failed", e);
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (lock) {
                // release() may have run while the camera was opening.
                if (closed) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                try {
                    camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()), sessionCallback, handler);
                } catch (Exception e) {
                    Log.w(TAG, "Capture session failed", e);
                    fail();
                }
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            fail();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.w(TAG, "Camera error " + error);
            camera.close();
            fail();
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            synchronized (lock) {
                if (closed) {
                    session.close();
                    return;
                }
                captureSession = session;
                try {
                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(imageReader.getSurface());
                    builder.set(CaptureRequest.JPEG_QUALITY, (byte) quality);
                    builder.set(CaptureRequest.JPEG_ORIENTATION, angle);
                    session.setRepeatingRequest(builder.build(), null, handler);
                } catch (Exception e) {
                    Log.w(TAG, "Capture request failed", e);
                    fail();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.w(TAG, "Capture session configuration failed");
            fail();
        }
    };

    private void fail() {
        synchronized (lock) {
            failed = true;
            lock.notifyAll();
        }
    }

    /**
     * Closes streamer (which frees the port), session, camera and image reader, then ends the
     * callback thread. Callbacks that come later see closed and release what they are handed.
     */
    private void release() {
        synchronized (lock) {
            closed = true;
            // The streamer goes first, so the port is free even if closing the camera fails.
            if (mJpegHttpStreamer != null) {
                mJpegHttpStreamer.stop();
                mJpegHttpStreamer = null;
            }
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
