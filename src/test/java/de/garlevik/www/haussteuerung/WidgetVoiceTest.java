/*
 * Robolectric tests for the voice, voice-one, lock and text home-screen widgets and the activities
 * they start. A widget click starts an activity; the input comes from a recognizer activity
 * result, a SpeechRecognizer or a text dialog, and is sent to the server variable RECEIVE. The
 * answer preloaded in SEND is then shown on the widget and spoken, and the activity finishes.
 * Further tests cover when onDestroy releases speech relative to the spoken answer, a back press
 * that drops a late result, and pausing ServiceSpeech's offline listening. Text-to-speech never
 * initialises by itself here: tests call ttsReady() after creating each activity, and a finished
 * release shows up as an ACTION_FROM_ACTIVITY broadcast counted by refreshes().
 */
package de.garlevik.www.haussteuerung;

import static de.garlevik.www.haussteuerung.ServiceSpeechTest.await;
import static de.garlevik.www.haussteuerung.ServiceSpeechTest.heard;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.PocketSphinx;
import standin.ProviderWidgetUpdates;
import standin.SymconServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderWidgetUpdates.class)
public class WidgetVoiceTest {
    /**
     * setUp stores this in the SEND variable, so it is the server's answer that each test expects
     * to see shown and spoken.
     */
    private static final String ANSWER = "Licht ist an";
    private Application context;
    private ThiemoParameter parameter;
    private SymconServer server;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = StandIn.start();
        server.variables.put((long) StandIn.SEND, ANSWER);
        parameter = new ThiemoParameter(context, 2);
        parameter.setIpDelay(1);
        // This shadow creates widgets and renders their views so tests can click them like a home
        // screen.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Clicks the view of a widget as the home screen does and returns the activity it starts. */
    private Intent click(int widgetId, int view) {
        widgets.getViewFor(widgetId).findViewById(view).performClick();
        // The activity start may arrive asynchronously, so peek until one exists, then consume it
        // with getNextStartedActivity.
        ServiceSpeechTest.await(() -> shadowOf(context).peekNextStartedActivity() != null);
        return shadowOf(context).getNextStartedActivity();
    }

    private String widgetText(int widgetId, int view) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(view)).getText().toString();
    }

    private static void ttsReady() {
        // Must run after the activity has created its TextToSpeech, because only the most recently
        // created instance receives SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static String spoken() {
        // Null when nothing has been spoken, which the speech-off path relies on.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** The recognizer activity answers the request the widget activity started. */
    private static void recognizerAnswers(Activity activity, String... said) {
        ShadowActivity shadow = shadowOf(activity);
        // Consumes the pending recognizer request; with no words given, the activity receives
        // RESULT_OK with an empty list.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        ArrayList<String> results = new ArrayList<>();
        for (String s : said) results.add(s);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    }

    private int refreshes() {
        // The broadcast list only grows, so callers compare the count before and after an action
        // rather than expecting an exact number.
        int n = 0;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ("ACTION_FROM_ACTIVITY".equals(sent.getAction())) n++;
        }
        return n;
    }

    /** Destroys the activity and waits for the widget refresh it sends once its speech engine is released. */
    private void destroy(ActivityController<? extends Activity> controller) {
        int before = refreshes();
        controller.pause().stop().destroy();
        await(() -> refreshes() > before);
    }

    /**
     * Destroys the activity while its speech is still to come: onDestroy returns at once. Were it to wait on the
     * main thread, a watchdog ends the speech after 10 s, so the test fails instead of hanging.
     */
    static void destroyReturnsWhileSpeechRuns(ActivityController<? extends Activity> controller, Runnable speechEnds) throws InterruptedException {
        // The watchdog waits up to 10 s for the latch. If destroy has not returned by then, it
        // records that destroy waited and runs speechEnds to unblock it. A quick destroy counts
        // down the latch and lets the watchdog exit silently. join() ensures the flag is final
        // before it is read.
        CountDownLatch returned = new CountDownLatch(1);
        AtomicBoolean waited = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                if (!returned.await(10, TimeUnit.SECONDS)) {
                    waited.set(true);
                    speechEnds.run();
                }
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        controller.pause().stop().destroy();
        returned.countDown();
        watchdog.join();
        assertFalse("onDestroy waited on the main thread for speech", waited.get());
    }

    private <T extends Activity> ActivityController<T> startFromWidget(Class<? extends AppWidgetProvider> provider, int layout, int view, Class<T> activity) {
        Intent start = click(widgets.createWidget(provider, layout), view);
        assertEquals(activity.getName(), start.getComponent().getClassName());
        // setup() creates the activity's TextToSpeech, so ttsReady() only works after it.
        ActivityController<T> controller = Robolectric.buildActivity(activity, start).setup();
        ttsReady();
        return controller;
    }

    private void assertAnsweredAndClosed(ActivityController<? extends Activity> controller, int widgetId, int textView) {
        // Waiting on the spoken answer ensures the round trip has finished. RECEIVE holds the
        // recognised text as sent, and the widget text view shows the answer.
        await(() -> ANSWER.equals(spoken()));
        assertEquals("licht an", server.variables.get((long) StandIn.RECEIVE));
        assertEquals(ANSWER, widgetText(widgetId, textView));
        assertTrue(controller.get().isFinishing());
        destroy(controller);
    }

    @Test
    public void voiceWidgetClickSendsRecognizedTextAndShowsAndSpeaksAnswer() {
        int id = widgets.createWidget(WidgetVoice.class, R.layout.widget_voice);
        Intent start = click(id, R.id.imageButtonWidgetVoice);
        ActivityController<WidgetVoiceActivity> controller = Robolectric.buildActivity(WidgetVoiceActivity.class, start).setup();
        // Before any input arrives, starting the activity already sets the widget text to the
        // widgetResultSymcon string.
        assertEquals(context.getString(R.string.widgetResultSymcon), widgetText(id, R.id.textViewWidgetVoice));
        ttsReady();
        recognizerAnswers(controller.get(), "licht an");
        assertAnsweredAndClosed(controller, id, R.id.textViewWidgetVoice);
    }

    @Test
    public void voiceOneWidgetClickOpensVoiceActivity() {
        Intent start = click(widgets.createWidget(WidgetVoiceOne.class, R.layout.widget_voiceone), R.id.imageButtonWidgetVoiceOne);
        assertEquals(WidgetVoiceActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void lockWidgetClickSendsRecognizedTextAndShowsAndSpeaksAnswer() {
        int id = widgets.createWidget(WidgetVoiceLock.class, R.layout.widget_voicelock);
        Intent start = click(id, R.id.imageButtonWidgetVoiceLock);
        assertEquals(WidgetVoiceLockActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<WidgetVoiceLockActivity> controller = Robolectric.buildActivity(WidgetVoiceLockActivity.class, start).setup();
        ttsReady();
        // The lock activity listens through a SpeechRecognizer instead of starting a recognizer
        // activity, so results are injected with the heard() bundle.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("licht an"));
        assertAnsweredAndClosed(controller, id, R.id.textViewWidgetVoiceLock);
    }

    @Test
    public void textWidgetClickSendsTypedTextAndShowsAndSpeaksAnswer() {
        int id = widgets.createWidget(WidgetText.class, R.layout.widget_text);
        Intent start = click(id, R.id.textViewWidgetText);
        assertEquals(WidgetTextActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<WidgetTextActivity> controller = Robolectric.buildActivity(WidgetTextActivity.class, start).setup();
        ttsReady();
        // The text widget asks for input in an AlertDialog whose view is an EditText; confirming
        // it sends the text.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("licht an");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAnsweredAndClosed(controller, id, R.id.textViewWidgetText);
    }

    @Test
    public void nothingRecognizedSpeaksNoVoiceDetected() {
        parameter.setIpReadResponse(true);
        ActivityController<WidgetVoiceActivity> controller = Robolectric.buildActivity(WidgetVoiceActivity.class).setup();
        ttsReady();
        // An empty result list stands for nothing recognised; idling the looper lets the posted
        // reply speak the noVoiceDetection string.
        recognizerAnswers(controller.get());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.noVoiceDetection), spoken());
        assertTrue(controller.get().isFinishing());
        destroy(controller);
    }

    /** onDestroy waits on the main thread until the activity's speech reports finished. */
    private void assertClosesWithoutWaiting(ActivityController<? extends Activity> controller, String voiceField) {
        assertTrue(controller.get().isFinishing());
        // voiceField names the activity's private ThiemoVoice field, read by reflection.
        ThiemoVoice voice = ReflectionHelpers.getField(controller.get(), voiceField);
        assertTrue("onDestroy would wait forever", voice.isSpeakHasFinished());
        destroy(controller);
    }

    @Test
    public void silentPathsCloseWithoutWaitingForSpeech() {
        // ipFirst off: the activity closes before its speech engine is ready.
        parameter.setIpFirst(false);
        assertClosesWithoutWaiting(Robolectric.buildActivity(WidgetVoiceLockActivity.class).setup(), "thiemoVoice");
        // The first broadcast sent is the widget refresh, even though the activity closed before
        // its speech engine was ready.
        assertEquals("ACTION_FROM_ACTIVITY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // ipSpeech off: the server's reply closes the activity and nothing speaks.
        parameter.setIpFirst(true);
        parameter.setIpSpeech(false);
        ActivityController<WidgetVoiceActivity> speechOff = Robolectric.buildActivity(WidgetVoiceActivity.class).setup();
        ttsReady();
        recognizerAnswers(speechOff.get(), "licht an");
        // The server reply finishes the activity asynchronously, so the test waits for it; nothing
        // may be spoken.
        await(() -> speechOff.get().isFinishing());
        assertNull(spoken());
        assertClosesWithoutWaiting(speechOff, "thiemoVoice");
    }

    /** The speech engine gets ready only after the activity is gone: the answer is spoken, then the voice released. */
    private void answeredBeforeSpeechIsReleasedAfterIt(ActivityController<? extends Activity> controller, String voiceField) throws InterruptedException {
        // Captured before destroy, since this instance is initialised only after the activity is
        // gone.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        await(() -> controller.get().isFinishing());
        ThiemoVoice voice = ReflectionHelpers.getField(controller.get(), voiceField);
        int before = refreshes();
        // destroy must return at once; the watchdog's fallback marks speech finished so a blocking
        // onDestroy fails the test instead of hanging.
        destroyReturnsWhileSpeechRuns(controller, () -> voice.setSpeakHasFinished(true));
        // Initialising the engine only now forces the pending answer to be spoken after
        // destruction, followed by the refresh broadcast that marks the release.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> refreshes() > before);
        assertEquals(ANSWER, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void destroyedBeforeTheAnswerIsSpokenReturnsAndReleasesAfterSpeech() throws InterruptedException {
        parameter.setIpReadResponse(true);
        // No ttsReady() call here: the engine stays uninitialised until the helper runs after
        // destroy.
        ActivityController<WidgetVoiceActivity> voice = Robolectric.buildActivity(WidgetVoiceActivity.class).setup();
        recognizerAnswers(voice.get(), "licht an");
        answeredBeforeSpeechIsReleasedAfterIt(voice, "thiemoVoice");

        ActivityController<WidgetVoiceLockActivity> lock = Robolectric.buildActivity(WidgetVoiceLockActivity.class).setup();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("licht an"));
        answeredBeforeSpeechIsReleasedAfterIt(lock, "thiemoVoice");

        ActivityController<WidgetTextActivity> text = Robolectric.buildActivity(WidgetTextActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("licht an");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answeredBeforeSpeechIsReleasedAfterIt(text, "thiemoVoice");
    }

    private static void asyncTasksDone() throws InterruptedException {
        // SERIAL_EXECUTOR runs one task at a time in order, so this marker runs only after every
        // task queued before it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(90, TimeUnit.SECONDS));
    }

    @Test
    public void lockBackWhileWaitingForInputLeavesALateResultUnsent() throws InterruptedException {
        ActivityController<WidgetVoiceLockActivity> lock = Robolectric.buildActivity(WidgetVoiceLockActivity.class).setup();
        ttsReady();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("licht an"));
        // The back key arrives right after the result, before any send has run.
        lock.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        destroy(lock);
        // The executor is drained, then the looper, then the executor again, so work either side
        // posts to the other is finished; RECEIVE must still be empty.
        asyncTasksDone();
        shadowOf(getMainLooper()).idle();
        asyncTasksDone();
        assertNull(server.variables.get((long) StandIn.RECEIVE));
    }

    @Test
    @Config(shadows = {PocketSphinx.Setup.class, PocketSphinx.Recognizer.class, PocketSphinx.Hyp.class}, instrumentedPackages = "edu.cmu.pocketsphinx")
    public void widgetRecognitionPausesPermanentListeningUntilItsResult() {
        parameter.setIpVoiceOffline(true);
        // Remembered so the wait below can tell the recognizer the service creates from any left
        // by an earlier test.
        PocketSphinx.Recognizer before = PocketSphinx.Recognizer.latest();
        ServiceController<ServiceSpeech> speech = Robolectric.buildService(ServiceSpeech.class).create();
        ttsReady();
        speech.startCommand(0, 1);
        await(() -> PocketSphinx.Recognizer.latest() != before && PocketSphinx.Recognizer.latest().isListening());
        // Registers this service's binder so activities that bind to ServiceSpeech reach this
        // instance.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ServiceSpeech.class), speech.get().onBind(null));

        ActivityController<WidgetVoiceActivity> voice = Robolectric.buildActivity(WidgetVoiceActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // Creating the widget activity pauses the permanent listening.
        assertFalse(PocketSphinx.Recognizer.latest().isListening());
        ttsReady();
        recognizerAnswers(voice.get(), "licht an");
        // Listening resumes as soon as the recognizer result is delivered, before the activity
        // finishes.
        assertTrue(PocketSphinx.Recognizer.latest().isListening());
        await(() -> voice.get().isFinishing());
        destroy(voice);

        ActivityController<WidgetVoiceLockActivity> lock = Robolectric.buildActivity(WidgetVoiceLockActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertFalse(PocketSphinx.Recognizer.latest().isListening());
        ttsReady();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("licht an"));
        // For the lock activity resumption is asynchronous, so the test waits for it.
        await(() -> PocketSphinx.Recognizer.latest().isListening());
        await(() -> lock.get().isFinishing());
        destroy(lock);
    }
}
