/*
 * Each test starts a web cam service, or a CameraStreamer directly, on the free port picked in
 * setUp. It then talks to it over loopback HTTP through open and readPart, and, where a service
 * was built, destroys it and asserts that the port refuses connections. Private state such as
 * worker threads, the camera and the work looper is read by reflection through field. The watchdog
 * test counts checks with the checks semaphore, and the size test records every Camera.open
 * through the OpenedCameras shadow.
 */
package de.garlevik.www.haussteuerung.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.garlevik.www.haussteuerung.ThiemoParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.ShadowYuvImage;

/**
 * Both web cam services serve the camera's frames as MJPEG over real HTTP on a free local port.
 * Robolectric's camera shadows stand in for the camera (ShadowYuvImage for its JPEG encoder);
 * camera2 gives no frames here, so the camera2 test hands a JPEG to the worker's frame path itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class WebCamStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The semaphore starts with no permits, and each watchdog check run by the overridden executor
     * releases one, so watchdogTick can wait for a check to happen.
     */
    private final Semaphore checks = new Semaphore(0);
    private int port;

    @Before
    public void setUp() throws IOException {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // service can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The service reads its listen port from the stored parameters, so storing the port here
        // decides where open connects.
        new ThiemoParameter(context, 2).setIpWebCamPort(String.valueOf(port));
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Unlike the settings test, this camera gets no stream configuration map; the tests give
        // frames directly instead.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @Test
    public void serviceWebCamServesGivenFrameAsJpegPartAndStopFreesPort() throws Exception {
        ServiceController<ServiceWebCam> controller = Robolectric.buildService(ServiceWebCam.class).create().startCommand(0, 1);
        // The worker Thread is read from the service, and its Runnable from Thread's private
        // target field, so that the test can call sendFrame on the worker itself.
        Thread thread = (Thread) field(controller.get(), "serviceWebCamThread");
        ServiceWebCamThread worker = (ServiceWebCamThread) field(thread, "target");
        HttpURLConnection http = open();
        assertTrue(http.getContentType().startsWith("multipart/x-mixed-replace"));

        // The array holds eight bytes: FF D8, three payload bytes, FF D9 and a trailing 9. Because
        // length 7 is passed to sendFrame, the part body must end at FF D9 and leave out the 9.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9, 9};
        worker.sendFrame(jpeg, 7, 1000L);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9}, readPart(http.getInputStream()));

        // destroy must end the worker, and the bounded join gives it up to 5 s to release the port
        // before assertPortClosed checks it.
        controller.destroy();
        thread.join(5000);
        assertPortClosed();
    }

    @Test
    public void legacyServiceStreamsPreviewFrameAsJpegPartAndStopFreesPort() throws Exception {
        ServiceController<ServiceWebCamOld> controller = Robolectric.buildService(ServiceWebCamOld.class).create().startCommand(0, 1);
        Thread worker = (Thread) field(controller.get(), "serviceWebCamThreadOld");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) field(controller.get(), "surfaceView")).getFakeSurfaceHolder();
        // The worker registers its surface callback on its own thread, so the test polls the
        // callback list for up to about 5 s.
        for (int i = 0; i < 500 && holder.getCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric never creates a surface, so the test calls surfaceCreated itself; the
            // test then waits for the streamer's mCamera to be set.
            callback.surfaceCreated(holder);
        }
        Object streamer = field(worker, "mCameraStreamer");
        Camera camera = null;
        for (int i = 0; i < 500 && (camera = (Camera) field(streamer, "mCamera")) == null; i++) {
            Thread.sleep(10);
        }
        HttpURLConnection http = open();
        assertTrue(http.getContentType().startsWith("multipart/x-mixed-replace"));

        // 640 * 480 * 3 / 2 = 460800 bytes is one 12-bit-per-pixel YUV preview frame of 640x480;
        // the buffer passed here holds 460801 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2 + 1]);
        // This advances the paused main looper's clock by the stored delay and runs every task
        // that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new ThiemoParameter(context, 2).getIpWebCamDelay()));
        // The part is decoded with ImageIO, and the decoded image must be 640x480.
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(readPart(http.getInputStream())));
        assertEquals(640, jpeg.getWidth());
        assertEquals(480, jpeg.getHeight());

        controller.destroy();
        worker.join(5000);
        assertPortClosed();
    }

    @Test
    public void watchdogRestartsDeadWorkerOnceAndStopReachesTheRestartedOne() throws Exception {
        ServiceController<ServiceWebCam> controller;
        Thread dead;
        // Each watchdog check runs at once, on the thread that executes it, and is counted.
        ShadowPausedAsyncTask.overrideExecutor(check -> {
            check.run();
            checks.release();
        });
        // The port is taken, so the first worker ends at once.
        try (ServerSocket blocker = new ServerSocket(port)) {
            controller = Robolectric.buildService(ServiceWebCam.class).create();
            dead = (Thread) field(controller.get(), "serviceWebCamThread");
            // The join waits up to 5 s, while the blocker still holds the port, so the first
            // worker is proven dead before the port is freed.
            dead.join(5000);
        }
        assertFalse(dead.isAlive());

        // The first tick must replace the dead worker with a new, live thread.
        Thread restarted = watchdogTick(controller.get());
        assertNotSame(dead, restarted);
        assertTrue(restarted.isAlive());
        // A second tick with a live worker must keep the same thread and not start another one.
        assertSame(restarted, watchdogTick(controller.get()));
        assertTrue(open().getContentType().startsWith("multipart/x-mixed-replace"));

        controller.destroy();
        restarted.join(5000);
        assertPortClosed();
    }

    @Test
    @Config(shadows = OpenedCameras.class)
    public void malformedSizeReleasesTheOpenedCameraBeforeTheRetry() throws Exception {
        // OPENED is static and shared across tests, so cameras left over from an earlier test are
        // removed first.
        OpenedCameras.OPENED.clear();
        ThiemoParameter parameter = new ThiemoParameter(context, 2);
        // "bogus" cannot be read as a size.
        parameter.setIpWebCamBackSize("bogus");
        CameraStreamer streamer = new CameraStreamer(0, false, port, 80, new SurfaceView(context).getHolder(), parameter, context);
        streamer.start();
        // The poll waits up to 10 s for each open. Getting a second open proves that the retry
        // began, so the first camera's release can be checked.
        Camera first = OpenedCameras.OPENED.poll(10, TimeUnit.SECONDS);
        // The second open is the retry, so the first attempt has ended.
        assertNotNull(OpenedCameras.OPENED.poll(10, TimeUnit.SECONDS));
        assertTrue(shadowOf(first).isReleased());

        streamer.stop();
        // Stopping the streamer alone is not relied on to end its work thread; the test interrupts
        // that thread and joins it for up to 5 s.
        Thread work = ((Looper) field(streamer, "mLooper")).getThread();
        work.interrupt();
        work.join(5000);
    }

    @Test
    public void memoryOutputStreamRefusesWritesPastItsCapacity() throws IOException {
        // The stream has a capacity of 4. After three bytes, a two-byte write would need 5 and
        // must throw. A one-byte write then fills the stream to exactly 4, and a further single
        // byte must throw. Length 4 proves the refused write added nothing. After seek(0), four
        // new bytes fit, and getBuffer must equal exactly those four bytes.
        MemoryOutputStream stream = new MemoryOutputStream(4);
        stream.write(new byte[]{1, 2, 3});
        try {
            stream.write(new byte[]{4, 5});
            fail();
        } catch (IOException expected) {
        }
        stream.write(4);
        try {
            stream.write(5);
            fail();
        } catch (IOException expected) {
        }
        assertEquals(4, stream.getLength());
        stream.seek(0);
        stream.write(new byte[]{7, 8, 9, 10});
        assertArrayEquals(new byte[]{7, 8, 9, 10}, stream.getBuffer());
    }

    /**
     * Restarts the watchdog timer and runs the main looper until a watchdog check has run since;
     * returns the worker thread the service then holds.
     */
    private Thread watchdogTick(ServiceWebCam service) throws Exception {
        // Draining first means that only checks run after this call can end the wait.
        checks.drainPermits();
        service.startTimerAsynchronousTask();
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // The loop makes up to 100 rounds, each waiting up to 100 ms for messages posted from
        // other threads and then running them, before the test fails.
        for (int i = 0; !checks.tryAcquire(); i++) {
            assertTrue("no watchdog check ran", i < 100);
            main.poll(100);
            main.idle();
        }
        // The field is read again after the check, because a restart replaces the service's
        // thread.
        return (Thread) field(service, "serviceWebCamThread");
    }

    /** Robolectric's camera, keeping each camera opened so a test can see whether it was released. */
    @Implements(Camera.class)
    public static class OpenedCameras extends ShadowCamera {
        /**
         * The queue is blocking so that a test can wait with a timeout for an open that happens on
         * another thread.
         */
        static final BlockingQueue<Camera> OPENED = new LinkedBlockingQueue<>();

        @Implementation
        protected static Camera open(int cameraId) {
            // Opening is delegated to Robolectric's ShadowCamera, so the recorded camera keeps the
            // normal shadow state, including isReleased.
            Camera camera = ShadowCamera.open(cameraId);
            OPENED.add(camera);
            return camera;
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // A plain Thread's fields are looked up on Thread.class. Any other object is searched only
        // in its exact runtime class and not in its superclasses.
        Field field = owner.getClass() == Thread.class ? Thread.class.getDeclaredField(name) : owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Connects once the service has bound the port (bounded wait). */
    private HttpURLConnection open() throws Exception {
        // The loop makes up to 101 attempts 50 ms apart, about 5 s, before the last
        // ConnectException is rethrown.
        for (int i = 0; ; i++) {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // The read timeout makes a stream that stops sending fail after 5 s instead of
            // blocking the test.
            http.setReadTimeout(5000);
            try {
                http.connect();
                return http;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Reads one part of the multipart stream: checks its headers and returns its body. */
    private static byte[] readPart(InputStream input) throws IOException {
        // The first line of a part is its boundary, which starts with "--".
        assertTrue(readLine(input).startsWith("--"));
        int length = -1;
        boolean jpeg = false;
        // Header lines are read until the blank line that ends them.
        for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
            jpeg |= line.equalsIgnoreCase("Content-Type: image/jpeg");
            if (line.startsWith("Content-Length: ")) {
                // 16 is the length of "Content-Length: ". Without this header, length stays -1 and
                // creating the array throws NegativeArraySizeException.
                length = Integer.parseInt(line.substring(16));
            }
        }
        assertTrue(jpeg);
        byte[] body = new byte[length];
        // read may return fewer bytes than asked for, so reading repeats until the body is full; n
        // > 0 asserts that the stream did not end early.
        for (int read = 0; read < length; ) {
            int n = input.read(body, read, length - read);
            assertTrue(n > 0);
            read += n;
        }
        return body;
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Bytes are read up to LF, and CR is dropped, so both CRLF and LF line endings work; -1
        // means the stream ended and fails the test.
        for (int b = input.read(); b != '\n'; b = input.read()) {
            assertTrue(b >= 0);
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("US-ASCII");
    }

    private void assertPortClosed() throws IOException {
        // Only a refused connection passes; a successful connect means the port is still bound.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still open");
        } catch (ConnectException expected) {
        }
    }
}
