package de.garlevik.www.haussteuerung;

import static de.garlevik.www.haussteuerung.ServiceSpeechTest.await;
import static de.garlevik.www.haussteuerung.ServiceSpeechTest.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadow.api.Shadow;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.SymconServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceServicesTest {
    private Application context;
    private ThiemoParameter parameter;
    private AudioManager audio;

    /**
     * Runs before each test, so every test gets fresh handles to the application, its parameters
     * and the AudioManager.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        parameter = new ThiemoParameter(context, 2);
        audio = context.getSystemService(AudioManager.class);
    }

    /**
     * Uses the most recently created engine, so it must be called after the service under test has
     * been created; it calls onInit with SUCCESS on that engine.
     */
    private static TextToSpeech ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void ttsServiceSpeaksSayBackgroundAtWantedVolumeAndRestoresIt() {
        // The music volume starts at 3 and the wanted volume is 9. The test expects 9 while the
        // service speaks and 3 again once it has finished.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        parameter.setIpAudioWanted(9);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        Intent say = new Intent(context, ServiceTTS.class).putExtra("SayBackground", "Guten Abend");
        ServiceController<ServiceTTS> service = Robolectric.buildService(ServiceTTS.class, say).create().startCommand(0, 1);

        TextToSpeech tts = ttsReady();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Exactly one queued main-looper task is run, and after it the first text has been spoken.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Guten Abend", shadowOf(tts).getLastSpokenText());
        // a second text arriving while the first is spoken is spoken too
        service.withIntent(new Intent(context, ServiceTTS.class).putExtra("SayBackground", "Gute Nacht")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gute Nacht", shadowOf(tts).getLastSpokenText());
        // After the looper is idle the volume is back to its earlier value of 3, and the service
        // has stopped itself.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recognitionServiceSendsTextAndWithAlsoResponseSpeaksAnswer() throws Exception {
        SymconServer server = StandIn.start();
        try {
            // Preloads the answer that the service should read back after sending the recognised
            // text.
            server.variables.put((long) StandIn.SEND, "Licht ist an");
            parameter.setIpDelay(1);
            Intent listen = new Intent(context, ServiceRecognition.class).putExtra("alsoResponse", true);
            ServiceController<ServiceRecognition> service = Robolectric.buildService(ServiceRecognition.class, listen).create().startCommand(0, 1);
            TextToSpeech tts = ttsReady();
            // Results can only be delivered once the recognizer has been asked to listen, which
            // shows as a recorded recognizer intent.
            await(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);

            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("licht an"));
            await(() -> "Licht ist an".equals(shadowOf(tts).getLastSpokenText()));
            // The recognised phrase reaches the server unchanged in the RECEIVE variable.
            assertEquals("licht an", server.variables.get((long) StandIn.RECEIVE));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    @Test
    public void recognitionServiceSpeaksAnErrorAndStops() {
        Intent listen = new Intent(context, ServiceRecognition.class);
        ServiceController<ServiceRecognition> service = Robolectric.buildService(ServiceRecognition.class, listen).create().startCommand(0, 1);
        TextToSpeech tts = ttsReady();
        await(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);

        // An ERROR_NO_MATCH from the recognizer should lead to the errorNoMatch text being spoken
        // and the service stopping itself.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        await(() -> context.getString(R.string.errorNoMatch).equals(shadowOf(tts).getLastSpokenText()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recognitionOverConfiguredHeadsetWithNoWaitListensAndAnswersOnVoiceCallStream() throws Exception {
        SymconServer server = StandIn.start();
        // The watchdog sleeps 20 s and then marks the test as hung and interrupts the test thread,
        // so a wait that never ends fails instead of blocking the run. It is interrupted when
        // listening starts in time.
        Thread test = Thread.currentThread();
        AtomicBoolean hung = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(20000);
                hung.set(true);
                test.interrupt();
            } catch (InterruptedException done) {
            }
        });
        try {
            server.variables.put((long) StandIn.SEND, "Licht ist an");
            parameter.setIpDelay(1);
            // The configured headset name matches the connected device added below, and the
            // Bluetooth wait is set to 0.
            parameter.setIpBluetooth("Headset A");
            parameter.setIpBluetoothWait(0);
            BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
            shadowOf(headset).addConnectedDevice(device("00:11:22:33:44:55", "Headset A"));
            // Makes the shadow adapter hand out the prepared headset proxy, so the service finds
            // the headset named above as connected.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
            Intent listen = new Intent(context, ServiceRecognition.class).putExtra("alsoResponse", true);
            Robolectric.buildService(ServiceRecognition.class, listen).create().startCommand(0, 1);
            TextToSpeech tts = ttsReady();
            watchdog.start();
            await(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
            // The watchdog is stopped and joined before hung is read, so the flag cannot change
            // after the check.
            watchdog.interrupt();
            watchdog.join();
            assertFalse("listening waited for a notify that never comes", hung.get());
            Intent request = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
            // The recognizer request must carry this calling_package extra.
            assertEquals("voice.recognition.thiemo", request.getStringExtra("calling_package"));

            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("licht an"));
            await(() -> "Licht ist an".equals(shadowOf(tts).getLastSpokenText()));
            // With the headset in use, the answer is spoken on the voice-call stream and not on
            // the music stream.
            assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        } finally {
            // Interrupted again here because an earlier failure would skip the interrupt above and
            // leave the watchdog running.
            watchdog.interrupt();
            server.stop();
        }
    }

    @Test
    public void namedHeadsetConnectingRoutesSpeechOverScoAndAnotherDeviceClearsIt() {
        parameter.setIpBluetooth("Headset A");
        // SCO is reported as available off a call, so the shadow AudioManager can switch SCO on.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // The voice settings screen is set up before the broadcasts; the test relies on it
        // reacting to ACL_CONNECTED.
        Robolectric.buildActivity(SettingsVoiceActivity.class).setup();

        context.sendBroadcast(connected("00:11:22:33:44:55", "Headset A"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(parameter.getIpBluetoothOutput());
        assertTrue(audio.isBluetoothScoOn());

        // Any other connecting device, here one named "Car", turns the headset output flag and SCO
        // off again.
        context.sendBroadcast(connected("00:11:22:33:44:66", "Car"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(parameter.getIpBluetoothOutput());
        assertFalse(audio.isBluetoothScoOn());

        // Both broadcasts are queued before one idle. The last connection wins, and a device whose
        // name is still null also clears the output.
        context.sendBroadcast(connected("00:11:22:33:44:55", "Headset A"));
        // a device whose name is not known yet
        context.sendBroadcast(connected("00:11:22:33:44:77", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(parameter.getIpBluetoothOutput());
        assertFalse(audio.isBluetoothScoOn());
    }

    /**
     * Builds a shadow Bluetooth device with the given address and name; the name may be null.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Wraps the device in an ACL_CONNECTED broadcast under EXTRA_DEVICE.
     */
    private static Intent connected(String address, String name) {
        return new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name));
    }
}
