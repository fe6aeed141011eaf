/*
 * Robolectric tests of MainActivity's voice and text commands against the SymconServer started for
 * each test; its variables map holds the command that arrived under StandIn.RECEIVE and the reply
 * under StandIn.SEND. setUp stores speech and result settings before building the activity and
 * then reports the TextToSpeech engine ready. say feeds a recognizer result back, and await polls
 * with looper idles until the answer reaches the screen, the speech shadow or the toasts. The
 * other tests vary credentials, port, encryption, reply text and the HTTP scheme.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SymconServer;

/** The main screen's jobs against the IP-Symcon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SymconServer server;
    private MainActivity activity;
    private TextToSpeech tts;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Every command gets this reply unless a test replaces it.
        server.variables.put((long) StandIn.SEND, "Light is on");
        ThiemoParameter parameter = new ThiemoParameter(context, 1);
        // Stored before the activity is built, so it starts with these settings.
        parameter.setIpDelay(1);
        parameter.setIpSpeech(true);
        parameter.setIpResult(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine is reported ready by calling the activity's init listener with SUCCESS by
        // hand, so spoken text reaches the shadow.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks the voice button, takes the intent the activity started for a result, and returns the
     * text as the only recognition result with RESULT_OK, as the recognizer would.
     */
    private void say(String text) {
        activity.findViewById(R.id.buttonVoice).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<String> said = new ArrayList<>();
        said.add(text);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
    }

    /**
     * Unlike LocationTest.await, this one fails the test itself when the condition is still false
     * after about 5 seconds, 250 passes of 20 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String receiveText() {
        return ((TextView) activity.findViewById(R.id.textViewReceive)).getText().toString();
    }

    @Test
    public void voiceCommandReachesServerAndAnswerIsShownAndSpoken() throws Exception {
        say("light on");
        await(() -> receiveText().endsWith("Light is on"));
        // The server holds the command under RECEIVE once the answer is on screen.
        assertEquals("light on", server.variables.get((long) StandIn.RECEIVE));
        assertEquals("Light is on", shadowOf(tts).getLastSpokenText());
        // A toast with the server's version is expected alongside the answer.
        assertEquals("IP-Symcon Version: " + SymconServer.VERSION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textCommandTakesTheSameWay() throws Exception {
        activity.findViewById(R.id.buttonText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the input field, so setting its text stands in for typing.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("heating off");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> receiveText().endsWith("Light is on"));
        assertEquals("heating off", server.variables.get((long) StandIn.RECEIVE));
    }

    @Test
    public void answerOverHeadsetTakesVoiceCallStreamAndEngineThreadShowsEndCallHint() throws Exception {
        ThiemoParameter parameter = new ThiemoParameter(context, 1);
        parameter.setIpBluetooth("Headset A");
        parameter.setIpBluetoothOutput(true);
        parameter.setIpBluetoothEndCall(true);
        // Gives the Bluetooth adapter a headset profile proxy, which a headset answer needs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        // With the rationale for CALL_PHONE set, the hint at the end of speech is the phone-access
        // message.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        activity.findViewById(R.id.buttonText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("heating off");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Light is on".equals(shadowOf(tts).getLastSpokenText()));
        // With Bluetooth output on, the answer is spoken on the voice call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        // the engine reports the end of speech on a thread of its own
        ShadowToast.reset();
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // Anything thrown on the engine thread would not fail the test, so it is kept and checked
        // after join.
        Thread engine = new Thread(() -> {
            try {
                shadowOf(tts).getUtteranceProgressListener().onDone("MessageID");
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        engine.start();
        engine.join();
        assertNull(failed.get());
        // The hint toast is posted to the main looper and appears only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.accessPhoneNeeded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textTheDialogRejectsKeepsItOpen() {
        // onOkClicked returning false tells the dialog to reject the input, so OK must leave it
        // showing.
        new PromptDialog(activity, R.string.textInput, R.string.textInputText) {
            @Override
            public boolean onOkClicked(String input) {
                return false;
            }
        }.show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void ipFirstOffSendsNothingAndAsksForSettings() throws Exception {
        // With ipFirst off, nothing is sent; the app speaks the R.string.second text instead.
        new ThiemoParameter(context, 2).setIpFirst(false);
        say("light on");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.variables.get((long) StandIn.RECEIVE));
        assertEquals(context.getString(R.string.second), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void encryptedSettingsStillReachTheServer() throws Exception {
        // The stored server setting differs from the plain address the app connects to, so it is
        // kept in another form.
        String stored = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.ipServer), "");
        assertNotEquals("127.0.0.1", stored);
        // A second start encrypts again from the decoded values.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("light on");
        await(() -> "light on".equals(server.variables.get((long) StandIn.RECEIVE)));
    }

    @Test
    public void wrongPasswordIsRefusedAndClearsTheAnswer() throws Exception {
        // The server now requires these credentials; the first request uses a wrong password.
        server.setCredentials("user", "secret");
        ThiemoParameter parameter = new ThiemoParameter(context, 2);
        parameter.setIpUser("user");
        parameter.setIpPassword("wrong");
        ((TextView) activity.findViewById(R.id.textViewReceive)).setText("old");
        say("light on");
        // A refused request clears the answer that was shown before.
        await(() -> receiveText().isEmpty());
        assertFalse(server.variables.containsKey((long) StandIn.RECEIVE));

        // The same command with the right password gets through.
        parameter.setIpPassword("secret");
        say("light on");
        await(() -> receiveText().endsWith("Light is on"));
    }

    @Test
    public void unreachableServerTakesTheErrorPath() throws Exception {
        int port;
        // Binding port 0 gets a free port; once the socket is closed, nothing listens there, so
        // the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new ThiemoParameter(context, 2).setIpPort(String.valueOf(port));
        ShadowToast.reset();
        say("light on");
        // Waits for a toast and for an answer that lacks the reply text.
        await(() -> ShadowToast.shownToastCount() > 0 && !receiveText().contains("Light"));
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("IP-Symcon Version"));
        // The failed check shows why it failed, not an empty toast.
        assertNotEquals("", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyReplyBlanksTheAnswer() throws Exception {
        server.variables.put((long) StandIn.SEND, "");
        ((TextView) activity.findViewById(R.id.textViewReceive)).setText("old");
        say("light on");
        // Both conditions are awaited: the command reached the server, and the screen has changed
        // from "old".
        await(() -> "light on".equals(server.variables.get((long) StandIn.RECEIVE)) && !receiveText().equals("old"));
        // An empty reply leaves only the answer label and a newline.
        assertEquals(context.getString(R.string.ipSymconAnswer) + "\n", receiveText());
    }

    @Test
    public void sslSettingChoosesHttps() {
        ThiemoParameter parameter = new ThiemoParameter(context, 2);
        // generateHttp reads the current settings each time, so the same ThiemoJson serves both
        // cases.
        ThiemoJson json = new ThiemoJson(parameter);
        parameter.setIpSsl(true);
        json.generateHttp();
        // SSL on chooses https, with the port taken from the stored setting.
        assertEquals("https://127.0.0.1:" + server.getPort() + "/api/", json.getHttp());
        parameter.setIpPort("");
        parameter.setIpSsl(false);
        json.generateHttp();
        // An empty port drops the ":port" part, and SSL off chooses http.
        assertEquals("http://127.0.0.1/api/", json.getHttp());
    }
}
