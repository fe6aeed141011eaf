/*
 * Starts ServiceSocketServer on a free local port and sends it command lines over real TCP
 * sockets, one connection per line. Effects are checked through Robolectric shadows: the greeting
 * on the socket, vibration, music volume, started and stopped services and activities, broadcasts,
 * toasts and a SymconServer's variables. Text the server wants spoken goes to a ServiceTTS start;
 * spoken builds that service and completes its engine init to read what it said. setUp stores the
 * port in the settings before any test creates the service, and tearDown destroys whatever the
 * test started.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import de.garlevik.www.haussteuerung.webcam.ServiceWebCam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import standin.SymconServer;

/** The TCP command server: each command line sent through a real socket on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {

    private Application app;
    private ShadowApplication shadowApp;
    private ThiemoParameter parameter;
    private int port;
    private ServiceController<ServiceSocketServer> server;
    private SymconServer symcon;
    /**
     * Music volume read in spoken right after engine init, while the text is being spoken.
     */
    private int volumeWhileSpeaking;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        parameter = new ThiemoParameter(app, 2);
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        parameter.setIpSocketPort(String.valueOf(port));
    }

    @After
    public void tearDown() {
        // Only what the test started is torn down; symcon is set only by the battery test.
        if (server != null) server.destroy();
        if (symcon != null) symcon.stop();
    }

    private void startServer() {
        // Only create is run; send retries connecting until the server listens.
        server = Robolectric.buildService(ServiceSocketServer.class).create();
    }

    /** Sends one command line and returns the reply, "" when none came. */
    private String send(String line) throws Exception {
        Socket socket = null;
        // Retries refused connects every 50 ms; the attempt with i equal to 41 rethrows, so 42
        // tries over about two seconds.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 40) throw e;
                Thread.sleep(50);
            }
        }
        try {
            // After 1.5 s without data the read times out and the method returns "", which tests
            // take as no reply.
            socket.setSoTimeout(1500);
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            // Closing the output side ends the line's stream, and the reply is read until the
            // server closes the connection.
            socket.shutdownOutput();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            try {
                // Bytes are collected one at a time until end of stream; any bytes received before
                // a timeout are dropped.
                for (int b = in.read(); b != -1; b = in.read()) reply.write(b);
            } catch (SocketTimeoutException e) {
                return "";
            }
            return reply.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    private Intent nextService(Class<?> service) {
        // Consumes the next recorded start and fails if it is of any other class.
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the ServiceTTS start the server asked for and returns what it spoke. */
    private String spoken() {
        Intent intent = nextService(ServiceTTS.class);
        // Built with the server's intent, so the text and settings it carries reach ServiceTTS.
        Robolectric.buildService(ServiceTTS.class, intent).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // German and English are made available before the init callback, so the language chosen
        // at init is found.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        volumeWhileSpeaking = app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
        // 300 ms of looper time lets the spoken text and the work after it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The voice flag is cleared again once speaking is over.
        assertFalse(ThiemoRunningActivity.activityVoice);
        return shadowOf(tts).getLastSpokenText();
    }

    private void install(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        // The label is set on the application and on the activity, since launch by name goes by
        // label.
        application.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.applicationInfo = application;
        activity.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN and LAUNCHER filter on the activity package plus .Main, so a launcher query finds
        // the app.
        packages.addIntentFilterForActivity(new ComponentName(packageName, activity.name), launcher);
    }

    @Test
    public void answersEachConnectionAndEnforcesPassword() throws Exception {
        parameter.setIpSocketPw("secret");
        startServer();

        // A wrong password still gets the greeting, numbered by connection count, but runs
        // nothing; the second line with the right password vibrates for 120 ms.
        assertEquals("Hello from Android, you are #1", send("password wrong vibrate 120"));
        assertEquals("Hello from Android, you are #2", send("password secret vibrate 120"));
        assertEquals(120, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());

        // Without the password word the line is refused: no reply, nothing run.
        assertEquals("", send("vibrate 300"));
        assertEquals(120, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // The refused line dropped its client alone: the server still answers the next one.
        assertEquals("Hello from Android, you are #4", send("password secret vibrate 200"));
    }

    @Test
    public void sayWordsSpeakAndSetVolumeStep() throws Exception {
        startServer();
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        send("say hello there");
        // The spoken text keeps the space that followed the command word.
        assertEquals(" hello there", spoken());
        // Fresh settings ask for no volume change: a plain say keeps the music volume.
        assertEquals(4, volumeWhileSpeaking);
        // The command word inside the text does not cut it.
        send("say Das Essay ist fertig");
        assertEquals(" Das Essay ist fertig", spoken());

        // Three fifths of the maximum music volume with integer division; with a maximum of 15
        // this is 15 / 5 * 3 = 9.
        int step = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5 * 3;
        send("sayVolumeThree loud");
        // The wanted volume is stored while speaking is pending and set back to 0 once it is done.
        assertEquals(step, parameter.getIpAudioWanted());
        assertEquals(" loud", spoken());
        assertEquals(0, parameter.getIpAudioWanted());
    }

    @Test
    public void standbyWordsFollowScreenAndActivation() throws Exception {
        install("org.example.radio", "Radio");
        startServer();
        // The screen stays non-interactive for the rest of the test, so the later success follows
        // from deactivateStandby.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        send("sayWithoutStandby quiet");
        assertEquals(" quiet", spoken());
        send("sayAfterStandby early");
        send("startAfterStandbyApplication radio");
        // While in standby, the two after-standby words start no service and no activity.
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStartedActivity());

        send("deactivateStandby");
        Intent wake = shadowApp.getNextStartedActivity();
        // deactivateStandby starts ServiceActivity and sets the static flag while it runs.
        assertEquals(ServiceActivity.class.getName(), wake.getComponent().getClassName());
        assertTrue(ThiemoRunningActivity.activityDeactivateStandby);
        Robolectric.buildActivity(ServiceActivity.class, wake).setup().destroy();

        send("sayAfterStandby welcome");
        assertEquals(" welcome", spoken());
        send("startAfterStandbyApplication radio");
        // The launch goes by label regardless of case: radio finds the app labelled Radio.
        assertEquals("org.example.radio", shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void startAppLaunchesByLabelOrSaysNotFound() throws Exception {
        install("org.example.radio", "Radio");
        startServer();

        send("startApplication radio");
        Intent launched = shadowApp.getNextStartedActivity();
        assertEquals("org.example.radio.Main", launched.getComponent().getClassName());

        send("startApplication kettle");
        // An unknown label is spoken as this text, followed by the notFound string.
        assertEquals("App  kettle " + app.getString(R.string.notFound), spoken());
    }

    @Test
    public void waitHoldsTheLineThenRecognitionStarts() throws Exception {
        startServer();
        long start = System.nanoTime();
        send("wait 300");
        // send returns only once the server closes the connection, so the wait command holds it
        // for at least 300 ms.
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertFalse(ThiemoRunningActivity.activityWait);

        send("voiceRecognition");
        // Each default passed to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails.
        assertFalse(nextService(ServiceRecognition.class).getBooleanExtra("alsoResponse", true));
        send("voiceRecognitionAndAnswer");
        // voiceRecognitionAndAnswer differs from voiceRecognition only in alsoResponse being true.
        assertTrue(nextService(ServiceRecognition.class).getBooleanExtra("alsoResponse", false));
    }

    @Test
    public void batterySetsPercentOnServer() throws Exception {
        symcon = StandIn.start();
        parameter.setIpBattery(33);
        // A level of 21 on a scale of 50 gives 21 * 100 / 50 = 42 percent, which is written to
        // variable 33 set by setIpBattery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        startServer();

        send("battery");
        // Polls up to 100 times, 20 ms apart, idling the looper each time, until variable 33
        // arrives.
        for (int i = 0; i < 100 && !symcon.variables.containsKey(33L); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("42", symcon.variables.get(33L));
    }

    @Test
    public void openUrlViewsTheUrl() throws Exception {
        startServer();
        // The spaces around the URL are trimmed before it is opened.
        send("openUrl  http://127.0.0.1/front ");
        Intent open = shadowApp.getNextStartedActivity();
        assertEquals(UrlOpenActivity.class.getName(), open.getComponent().getClassName());

        UrlOpenActivity activity = Robolectric.buildActivity(UrlOpenActivity.class, open).setup().get();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/front", view.getDataString());
        // UrlOpenActivity passes the URL on as a VIEW intent and finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void taskerToastsWhenBlockedAndBroadcastsWhenOpen() throws Exception {
        install(TaskerIntent.TASKER_PACKAGE, "Tasker");
        startServer();

        send("tasker Lights Off");
        shadowOf(Looper.getMainLooper()).idle();
        // With only the Tasker package installed and no receiver for its task action, a toast with
        // the taskerSetting text appears.
        assertEquals(app.getString(R.string.taskerSetting), ShadowToast.getTextOfLatestToast());

        ComponentName receiver = new ComponentName(TaskerIntent.TASKER_PACKAGE, TaskerIntent.TASKER_PACKAGE + ".Run");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addReceiverIfNotPresent(receiver);
        // Adding a receiver that takes ACTION_RUN_TASK lets the second command be broadcast.
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(TaskerIntent.ACTION_RUN_TASK));
        send("tasker Lights Off");
        Intent broadcast = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
        assertEquals(TaskerIntent.ACTION_RUN_TASK, broadcast.getAction());
        // The whole rest of the line, with its space, becomes the task name.
        assertEquals("Lights Off", broadcast.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
    }

    @Test
    public void webcamWordsNeedRemoteControl() throws Exception {
        startServer();
        send("startWebcam");
        // With remote control off, startWebcam starts nothing.
        assertNull(shadowApp.getNextStartedService());

        // Set after the server was created; the next command already sees the new value.
        parameter.setIpWebCamRemoteControl(true);
        send("startWebcam");
        nextService(ServiceWebCam.class);
        send("stopWebcam");
        assertEquals(ServiceWebCam.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }
}
