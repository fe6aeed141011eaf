/*
 * Drives ServiceSpeech under Robolectric, with the PocketSphinx classes replaced by the shadows
 * named in Config, a SymconServer started for each test, and Robolectric's shadow text-to-speech
 * and Android speech recognizer. Each test writes settings through ThiemoParameter before starting
 * the service. It then hands a wake phrase to the latest PocketSphinx recognizer, or results or
 * errors to the Android recognizer, and checks what was spoken, what reached the server's
 * variables and whether the wake-word recognizer listens again. Work goes on across background
 * threads and the main looper, so checks go through await, which polls while idling the looper.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.PocketSphinx;
import standin.SymconServer;

/**
 * The shadows replace the three PocketSphinx classes; instrumentedPackages makes Robolectric load
 * edu.cmu.pocketsphinx through its instrumenting class loader, which shadows need in order to
 * apply to that package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PocketSphinx.Setup.class, PocketSphinx.Recognizer.class, PocketSphinx.Hyp.class}, instrumentedPackages = "edu.cmu.pocketsphinx")
public class ServiceSpeechTest {
    private Application context;
    // Built fresh in setUp; tests call its setters before start so the settings are already stored
    // when ServiceSpeech is created.
    private ThiemoParameter parameter;
    // Started in setUp and stopped in tearDown; tests seed and read its variables map, keyed by
    // long ids such as StandIn.SEND and StandIn.RECEIVE.
    private SymconServer server;

    /** Idles the main looper until done holds, for at most about 10 s. */
    static void await(BooleanSupplier done) {
        // At most 1000 rounds of idle plus a 10 ms sleep; the sleep gives background threads time
        // between idles, and the condition is checked first, so a condition that already holds
        // costs no round.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than letting it go on with work half done.
                throw new AssertionError(e);
            }
        }
        // Fails the test when all 1000 rounds pass without the condition holding.
        assertTrue(done.getAsBoolean());
    }

    /** The Android recognizer's results as it hands them to its listener. */
    static Bundle heard(String text) {
        // A single match stored under RESULTS_RECOGNITION, the key under which SpeechRecognizer
        // results carry the recognized strings.
        ArrayList<String> matches = new ArrayList<>();
        matches.add(text);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matches);
        return results;
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start();
        parameter = new ThiemoParameter(context, 2);
        // Every test begins from offline voice and a delay of 1; tests add their own settings on
        // top of these.
        parameter.setIpVoiceOffline(true);
        parameter.setIpDelay(1);
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so each test's server is stopped.
        server.stop();
    }

    /** Starts ServiceSpeech with its speech output ready and returns its text-to-speech engine. */
    private ServiceController<ServiceSpeech> start(boolean listens) {
        // Remembers the current recognizer so the wait below can tell a newly built one from one
        // left by an earlier start.
        PocketSphinx.Recognizer before = PocketSphinx.Recognizer.latest();
        ServiceController<ServiceSpeech> controller = Robolectric.buildService(ServiceSpeech.class).create();
        // Creation has built the TextToSpeech instance; its registered init listener is now called
        // with SUCCESS, before startCommand runs.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        controller.startCommand(0, 1);
        // Waits for a new recognizer, for its listening state to equal listens (false where
        // keyword setup fails), and for an idle main looper so no queued callback changes state
        // after return.
        await(() -> PocketSphinx.Recognizer.latest() != before && PocketSphinx.Recognizer.latest().isListening() == listens
                && shadowOf(Looper.getMainLooper()).isIdle());
        return controller;
    }

    private String spoken() {
        // Null until the latest engine has spoken, which tests use to mean nothing has been said
        // yet.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private ShadowSpeechRecognizer androidRecognizer() {
        // Always the most recently created Android recognizer, so each call sees the one from the
        // latest recognition.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void keywordStartsRecognitionWhoseTextGoesToServerAndAnswerIsSpoken() {
        // The answer the server holds under SEND; the test expects exactly this text to be spoken.
        server.variables.put((long) StandIn.SEND, "Licht ist an");
        start(true);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
        PocketSphinx.Recognizer wakeWord = PocketSphinx.Recognizer.latest();
        // With no keyword set, the wake-up search is registered with the phrase upper-cased.
        assertEquals("HELLO PHONE", wakeWord.searches.get(context.getString(R.string.ipVoiceWakeup)));

        wakeWord.hear("hello phone");
        // A recorded recognizer intent shows the Android recognition has started; the wake-word
        // recognizer has stopped by then.
        await(() -> androidRecognizer().getLastRecognizerIntent() != null);
        assertFalse(wakeWord.isListening());
        androidRecognizer().triggerOnResults(heard("licht an"));

        await(() -> "Licht ist an".equals(spoken()));
        // The recognized text lands under RECEIVE, the spoken answer comes from SEND, and the
        // wake-word recognizer listens again.
        assertEquals("licht an", server.variables.get((long) StandIn.RECEIVE));
        assertTrue(wakeWord.isListening());
    }

    @Test
    public void keywordWordMissingFromDictionaryIsSpoken() {
        parameter.setIpVoiceKeyword("hello zebra");
        // start(false) because with an unknown word no search is set up and the recognizer never
        // listens.
        start(false);
        await(() -> spoken() != null);
        // The message is built from wordNotFound, the missing word in upper case, and
        // inDictionary.
        assertEquals(context.getString(R.string.wordNotFound) + " ZEBRA" + context.getString(R.string.inDictionary), spoken());
        assertTrue(PocketSphinx.Recognizer.latest().searches.isEmpty());
    }

    @Test
    public void withStandbyModeScreenOffCancelsListeningAndScreenOnResumesIt() {
        parameter.setIpVoiceStandbyMode(true);
        ServiceSpeech speech = start(true).get();
        // With standby mode on, the service's first recorded start is ServiceSpeechStandby.
        Intent standbyStart = shadowOf(context).getNextStartedService();
        assertEquals(ServiceSpeechStandby.class.getName(), standbyStart.getComponent().getClassName());
        // Routes any bind to ServiceSpeech to this instance's binder, so the standby service
        // reaches the running speech service.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ServiceSpeech.class), speech.onBind(null));
        // Built from the intent the speech service recorded, so the standby service gets the same
        // extras.
        ServiceController<ServiceSpeechStandby> standby = Robolectric.buildService(ServiceSpeechStandby.class, standbyStart).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen-off handling records a new standby start; running it with that intent is what
        // makes the wake-word recognizer stop.
        standby.withIntent(nextStandbyStart()).startCommand(0, 2);
        assertFalse(PocketSphinx.Recognizer.latest().isListening());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        standby.withIntent(nextStandbyStart()).startCommand(0, 3);
        // After screen on and a further standby start, listening resumes on the wake-up search.
        assertTrue(PocketSphinx.Recognizer.latest().isListening());
        assertEquals(context.getString(R.string.ipVoiceWakeup), PocketSphinx.Recognizer.latest().getSearchName());
    }

    /** The next start of ServiceSpeechStandby (its binding to ServiceSpeech is recorded among the starts). */
    private Intent nextStandbyStart() {
        Intent intent;
        do {
            // Skips each recorded start that is not ServiceSpeechStandby, such as the binding
            // noted in the doc comment.
            intent = shadowOf(context).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ServiceSpeechStandby.class.getName()));
        return intent;
    }

    @Test
    public void keywordWithScreenOffWakesItAndRecognizerErrorIsSpoken() {
        parameter.setIpVoiceDeactivateStandby(true);
        // The screen reports non-interactive, so the wake phrase has to start ServiceActivity to
        // turn it on.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        start(true);
        PocketSphinx.Recognizer.latest().hear("hello phone");
        await(() -> androidRecognizer().getLastRecognizerIntent() != null);

        Intent wake = shadowOf(context).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), wake.getComponent().getClassName());
        // The static flag is set while the wake-up activity runs.
        assertTrue(ThiemoRunningActivity.activityDeactivateStandby);
        ActivityController<ServiceActivity> activity = Robolectric.buildActivity(ServiceActivity.class, wake).setup();
        int flags = activity.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);

        // A no-match error is spoken using the errorNoMatch text, and the wake-word recognizer
        // listens again afterwards.
        androidRecognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        await(() -> context.getString(R.string.errorNoMatch).equals(spoken()));
        assertTrue(PocketSphinx.Recognizer.latest().isListening());
        // ServiceActivity's own task runs after the recognition wait on the same serial executor.
        await(() -> activity.get().isFinishing());
        activity.pause().stop().destroy();
        // Destroying the activity clears the static flag again.
        assertFalse(ThiemoRunningActivity.activityDeactivateStandby);
    }

    @Test
    public void busyMicrophoneStartsNoListeningAndNoCrash() {
        // The field is static, so it is cleared to make this start begin with no recognizer held.
        ReflectionHelpers.setStaticField(ServiceSpeech.class, "recognizer", null);
        PocketSphinx.Recognizer before = PocketSphinx.Recognizer.latest();
        // Static flag on the Setup shadow; reset in finally so later tests see a free microphone.
        PocketSphinx.Setup.microphoneBusy = true;
        // AsyncTask work runs inline on the calling thread, so setup is over once startCommand and
        // idle return, with no await needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            Robolectric.buildService(ServiceSpeech.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Still the same recognizer: no new one was built while the microphone was busy.
            assertSame(before, PocketSphinx.Recognizer.latest());
        } finally {
            PocketSphinx.Setup.microphoneBusy = false;
        }
    }

    @Test
    public void withFirstSettingsUndoneKeywordSpeaksSecondAndSendsNothing() {
        // With first settings not done, the wake phrase only makes the service speak the second
        // text.
        parameter.setIpFirst(false);
        start(true);
        PocketSphinx.Recognizer.latest().hear("hello phone");
        await(() -> spoken() != null);
        assertEquals(context.getString(R.string.second), spoken());
        // No Android recognition started and the server received no variable at all.
        assertNull(androidRecognizer().getLastRecognizerIntent());
        assertTrue(server.variables.isEmpty());
    }
}
