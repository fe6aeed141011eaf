/*
 * Captures frames from an Android camera, encodes them as JPEG and hands them to an MJPEG HTTP
 * streamer on the configured port. start() launches a daemon HandlerThread whose WorkHandler opens
 * the camera, retrying every second while opening throws, applies preview size, torch and
 * frame-rate settings, and starts the streamer. The preview callback throttles frames with a
 * configurable delay and posts each kept frame back to the work thread, where it is optionally
 * rotated, compressed into a reused memory buffer and streamed. mLock guards the running flag,
 * camera and streamer, which the caller's stop() and the work thread both touch.
 */
package de.garlevik.www.haussteuerung.webcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import de.garlevik.www.haussteuerung.ThiemoParameter;

import java.io.IOException;
import java.util.List;

final class CameraStreamer {
  private static final String TAG = "CameraStreamer";
  private static final int MESSAGE_TRY_START_STREAMING = 0;
  private static final int MESSAGE_SEND_PREVIEW_FRAME = 1;
  private static final long OPEN_CAMERA_POLL_INTERVAL_MS = 1000L;
  /**
   * Guards mRunning, mCamera and mMJpegHttpStreamer between start()/stop() callers and the work
   * thread.
   */
  private final Object mLock = new Object();
  private final MovingAverage mAverageSpf = new MovingAverage(50);
  private final int mCameraIndex;
  private final boolean mUseFlashLight;
  private final int mPort;
  private final int mJpegQuality;
  private final SurfaceHolder mPreviewDisplay;
  private final ThiemoParameter mThiemoParameter;
  private final Context mContext;
  private boolean mRunning = false;
  /**
   * True while a frame is waiting out the configured delay; frames arriving meanwhile are dropped.
   */
  private boolean mDelay = false;

  private Looper mLooper = null;
  private Handler mWorkHandler = null;
  private Camera mCamera = null;
  /**
   * Integer.MIN_VALUE marks "not yet known" until startStreamingIfRunning reads the real preview
   * settings.
   */
  private int mPreviewFormat = Integer.MIN_VALUE;
  private int mPreviewWidth = Integer.MIN_VALUE;
  private int mPreviewHeight = Integer.MIN_VALUE;
  private Rect mPreviewRect = null;
  private MemoryOutputStream mJpegOutputStream = null;
  private MJpegHttpStreamer mMJpegHttpStreamer = null;
  private long mNumFrames = 0;
  /**
   * Long.MIN_VALUE means no frame has been sent yet, so the first frame adds no interval to the
   * average.
   */
  private long mLastTimestamp = Long.MIN_VALUE;
  private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
      if(!mDelay)
      {
          mDelay = true;
          // The timestamp is taken on arrival, so measured intervals include the delay that
          // follows.
          final Long timestamp = SystemClock.elapsedRealtime();
          // new Handler() binds to the looper of the thread running this callback, and the frame
          // is later handed to mWorkHandler.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
                                  public void run() {
                                      Message msg = mWorkHandler.obtainMessage();
                                      msg.what = MESSAGE_SEND_PREVIEW_FRAME;
                                      msg.obj = new Object[]{data, camera, timestamp};
                                      msg.sendToTarget();
                                      mDelay = false;
                                  }
                              }
                  , mThiemoParameter.getIpWebCamDelay());
      }
    }
  };

  CameraStreamer(int cameraIndex, boolean useFlashLight, int port, int jpegQuality, SurfaceHolder previewDisplay, ThiemoParameter parameter, Context context) {
    if (previewDisplay == null) {
      throw new IllegalArgumentException("previewDisplay must not be null");
    }
    mCameraIndex = cameraIndex;
    mUseFlashLight = useFlashLight;
    mPort = port;
    mJpegQuality = jpegQuality;
    mPreviewDisplay = previewDisplay;
    mThiemoParameter = parameter;
    mContext = context;
  }

  /**
   * Throws if already running; after stop() the same instance can be started again.
   */
  void start() {
    synchronized(mLock) {
      if (mRunning) {
        throw new IllegalStateException("CameraStreamer is already running");
      }
      mRunning = true;
    }
    HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_MORE_FAVORABLE);
    thread.setDaemon(true);
    thread.start();
    // mWorkHandler must exist before the start message is sent, because the preview callback posts
    // frames through it.
    mLooper = thread.getLooper();
    mWorkHandler = new WorkHandler(mLooper);
    mWorkHandler.obtainMessage(MESSAGE_TRY_START_STREAMING).sendToTarget();
  }

  void stop() {
    synchronized(mLock) {
      if (!mRunning) {
        // Even when not running, a leftover streamer or camera is released before the exception is
        // thrown.
        if (mMJpegHttpStreamer != null) {
          mMJpegHttpStreamer.stop();
        }
        if (mCamera != null) {
          mCamera.release();
          mCamera = null;
        }
        throw new IllegalStateException("CameraStreamer is already stopped");
      }
      mRunning = false;
      if (mMJpegHttpStreamer != null) {
        mMJpegHttpStreamer.stop();
      }
      if (mCamera != null) {
        mCamera.release();
        mCamera = null;
      }
        if(mDelay)
        {
            mDelay = false;
        }
    }
    // Quitting outside the lock ends the work thread after the camera and streamer are already
    // released.
    mLooper.quit();
  }

  private void tryStartStreaming() {
    // Runs on the work thread and blocks it, so no frame messages are handled while retries
    // continue.
    while (true) {
      try {
        startStreamingIfRunning();
        break;
      } catch (RuntimeException e) {
        Log.d(TAG, "Open camera failed, retying in 1000ms", e);
        try {
          Thread.sleep(OPEN_CAMERA_POLL_INTERVAL_MS);
        } catch (InterruptedException interrupted) {
          Log.w(TAG, "Failed to start camera preview", interrupted);
          break;
        }
      } catch (Exception e) {
        Log.w(TAG, "Failed to start camera preview", e);
        break;
      }
    }
  }

  private void startStreamingIfRunning() throws IOException
  {
    Camera camera = Camera.open(mCameraIndex);
    int previewSize;
    MJpegHttpStreamer streamer;
    try {
      Camera.Parameters parameters = camera.getParameters();

      if (mThiemoParameter.getIpWebCamFront()) {
        // The size string is split on "x" as width then height, for example "640x480" gives 640
        // and 480; a malformed value throws and is retried.
        String[] values = mThiemoParameter.getIpWebCamFrontSize().split("x");
        parameters.setPreviewSize(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
      } else {
        String[] values = mThiemoParameter.getIpWebCamBackSize().split("x");
        parameters.setPreviewSize(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
      }

      if (mUseFlashLight) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      }

      List<int[]> fps = parameters.getSupportedPreviewFpsRange();
      if (fps != null) {
        int[] range = fps.get(0);
        parameters.setPreviewFpsRange(range[0], range[1]);
        // setParameters is called only in this branch, so preview size and torch take effect only
        // when the camera reports fps ranges.
        camera.setParameters(parameters);
      }

      int previewFormat = parameters.getPreviewFormat();
      Camera.Size size = parameters.getPreviewSize();
      int previewWidth = size.width;
      int previewHeight = size.height;
      int bytesPerPixel = ImageFormat.getBitsPerPixel(previewFormat) / 8;
      // For a 12-bit format such as NV21, 12/8 is 1, so a 640x480 preview gives 307200*3/2+1 =
      // 460801 bytes.
      previewSize = previewWidth * previewHeight * bytesPerPixel * 3 / 2 + 1;
      // Only this one buffer is queued, so the camera holds further frames until sendPreviewFrame
      // gives it back.
      camera.addCallbackBuffer(new byte[previewSize]);
      mPreviewRect = new Rect(0, 0, previewWidth, previewHeight);
      mPreviewFormat = previewFormat;
      mPreviewWidth = previewWidth;
      mPreviewHeight = previewHeight;
      camera.setPreviewCallbackWithBuffer(mPreviewCallback);
      mJpegOutputStream = new MemoryOutputStream(previewSize);
      streamer = new MJpegHttpStreamer(mPort, previewSize, mContext);
      streamer.start();
    } catch (IOException | RuntimeException e) {
      // Released here, or the camera stays held and every retry fails to open it.
      camera.release();
      throw e;
    }
    // stop() may have run during setup; in that case the new camera and streamer are released here
    // instead of being published.
    synchronized(mLock) {
      if (!mRunning) {
        streamer.stop();
        camera.release();
        return;
      }
      try {
        camera.setPreviewDisplay(mPreviewDisplay);
      } catch (IOException e) {
        streamer.stop();
        camera.release();
        throw e;
      }

      mMJpegHttpStreamer = streamer;
      camera.startPreview();
      // mCamera is set last, so sendPreviewFrame requeues buffers only once preview has fully
      // started.
      mCamera = camera;
    }
  }

  /**
   * Writes the rotated NV21 frame into output with the same width and height; for 90 and 270
   * coordinates are scaled, not transposed, and any other angle copies the frame unchanged.
   */
  private void rotateNV21(byte[] input, byte[] output, int width, int height, int angle){

    boolean rotate90 = (angle == 90 || angle == 270);
    // For 180 both flags hold, so output pixel (x, y) of a 640x480 frame reads input (639-x,
    // 479-y).
    boolean flip = (angle == 90 || angle == 180);
    boolean flop = (angle == 180 || angle == 270);

    for (int x = 0; x < width; x++){
      for (int y = 0; y < height; y++){
        int sourceX;
        int sourceY;
        if (rotate90){
          sourceX = width*y/height;
          sourceY = height*x/width;
        } else {
          sourceX = x;
          sourceY = y;
        }
        if (flip){
          sourceY = height - sourceY - 1;
        }
        if (flop){
          sourceX = width - sourceX - 1;
        }

        output[width*y + x] = input[width*sourceY + sourceX];

        // interleaved VU plane follows the Y plane at half resolution
        int frameSize = width*height;
        int halfWidth = width >> 1;
        int sourceUv = ((sourceY >> 1)*halfWidth + (sourceX >> 1))*2 + frameSize;
        // Each 2x2 pixel block shares one VU pair; with width 640, x=3 and y=5 give 307200 +
        // (320*2 + 1)*2 = 308482.
        int targetUv = frameSize + (halfWidth*(y >> 1) + (x >> 1))*2;
        output[targetUv] = input[sourceUv];
        output[targetUv + 1] = input[sourceUv + 1];
      }
    }
  }

  private final class WorkHandler extends Handler {
    private WorkHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message message) {
      switch(message.what) {
        case MESSAGE_SEND_PREVIEW_FRAME:
          Object[] objects = (Object[])message.obj;
          // The array order is data, camera, timestamp, as built in the preview callback.
          sendPreviewFrame((byte[])objects[0], (Camera)objects[1], (Long)objects[2]);
          break;
        case MESSAGE_TRY_START_STREAMING:
          tryStartStreaming();
          break;
        default:
          // Only the two message codes posted by this class are expected here.
          throw new IllegalArgumentException("cannot handle message");
      }

    }
  }

  private void sendPreviewFrame(byte[] data, Camera camera, long timestampMillis)
  {
    mNumFrames += 1;
    if (mLastTimestamp != Long.MIN_VALUE) {
      mAverageSpf.update(timestampMillis - mLastTimestamp);
      // Logs FPS on frames 9, 19, 29 and so on; an average interval of 500 ms logs 2.0.
      if (mNumFrames % 10 == 9) {
        Log.d(TAG, "FPS: " + 1000.0 / mAverageSpf.getAverage());
      }
    }
    mLastTimestamp = timestampMillis;

    // Any angle other than "0" must parse as an integer, or Integer.parseInt throws on this
    // thread.
    if (mThiemoParameter.getIpWebCamAngle().equals("0")) {
      YuvImage image = new YuvImage(data, mPreviewFormat, mPreviewWidth, mPreviewHeight, null);
      image.compressToJpeg(mPreviewRect, mJpegQuality, mJpegOutputStream);
    } else {
      // A fresh buffer is allocated for every rotated frame, so the camera's own buffer stays
      // unchanged for requeueing.
      byte[] rotate = new byte[data.length];
      rotateNV21(data, rotate, mPreviewWidth, mPreviewHeight, Integer.parseInt(mThiemoParameter.getIpWebCamAngle()));
      YuvImage image = new YuvImage(rotate,mPreviewFormat, mPreviewWidth, mPreviewHeight, null);
      image.compressToJpeg(mPreviewRect, mJpegQuality, mJpegOutputStream);
    }

    mMJpegHttpStreamer.streamJpeg(mJpegOutputStream.getBuffer(), mJpegOutputStream.getLength(), timestampMillis);
    // Rewinding lets the next frame overwrite the same memory buffer instead of appending to it.
    mJpegOutputStream.seek(0);
    // Requeues the only callback buffer. The camera delivers no further frame until this runs.
    // Under the lock, and only while stop() has not released the camera.
    synchronized(mLock) {
      if (mCamera == camera) {
        camera.addCallbackBuffer(data);
      }
    }
  }
}
