package de.garlevik.www.haussteuerung;

import static de.garlevik.www.haussteuerung.ServiceSpeechTest.await;
import static de.garlevik.www.haussteuerung.ServiceSpeechTest.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;

import standin.ProviderWidgetUpdates;
import standin.SymconServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderWidgetUpdates.class)
public class WidgetVoiceTest {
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
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Clicks the view of a widget as the home screen does and returns the activity it starts. */
    private Intent click(int widgetId, int view) {
        widgets.getViewFor(widgetId).findViewById(view).performClick();
        ServiceSpeechTest.await(() -> shadowOf(context).peekNextStartedActivity() != null);
        return shadowOf(context).getNextStartedActivity();
    }

    private String widgetText(int widgetId, int view) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(view)).getText().toString();
    }

    private static void ttsReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** The recognizer activity answers the request the widget activity started. */
    private static void recognizerAnswers(Activity activity, String... said) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        ArrayList<String> results = new ArrayList<>();
        for (String s : said) results.add(s);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    }

    private <T extends Activity> ActivityController<T> startFromWidget(Class<? extends AppWidgetProvider> provider, int layout, int view, Class<T> activity) {
        Intent start = click(widgets.createWidget(provider, layout), view);
        assertEquals(activity.getName(), start.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, start).setup();
        ttsReady();
        return controller;
    }

    private void assertAnsweredAndClosed(ActivityController<? extends Activity> controller, int widgetId, int textView) {
        await(() -> ANSWER.equals(spoken()));
        assertEquals("licht an", server.variables.get((long) StandIn.RECEIVE));
        assertEquals(ANSWER, widgetText(widgetId, textView));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void voiceWidgetClickSendsRecognizedTextAndShowsAndSpeaksAnswer() {
        int id = widgets.createWidget(WidgetVoice.class, R.layout.widget_voice);
        Intent start = click(id, R.id.imageButtonWidgetVoice);
        ActivityController<WidgetVoiceActivity> controller = Robolectric.buildActivity(WidgetVoiceActivity.class, start).setup();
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
        recognizerAnswers(controller.get());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.noVoiceDetection), spoken());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** onDestroy waits on the main thread until the activity's speech reports finished. */
    private static void assertClosesWithoutWaiting(ActivityController<? extends Activity> controller, String voiceField) {
        assertTrue(controller.get().isFinishing());
        ThiemoVoice voice = ReflectionHelpers.getField(controller.get(), voiceField);
        assertTrue("onDestroy would wait forever", voice.isSpeakHasFinished());
        controller.pause().stop().destroy();
    }

    @Test
    public void silentPathsCloseWithoutWaitingForSpeech() {
        // ipFirst off: the activity closes before its speech engine is ready.
        parameter.setIpFirst(false);
        assertClosesWithoutWaiting(Robolectric.buildActivity(WidgetVoiceLockActivity.class).setup(), "thiemoVoice");
        assertEquals("ACTION_FROM_ACTIVITY", shadowOf(context).getBroadcastIntents().get(0).getAction());

        // ipSpeech off: the server's reply closes the activity and nothing speaks.
        parameter.setIpFirst(true);
        parameter.setIpSpeech(false);
        ActivityController<WidgetVoiceActivity> speechOff = Robolectric.buildActivity(WidgetVoiceActivity.class).setup();
        ttsReady();
        recognizerAnswers(speechOff.get(), "licht an");
        await(() -> speechOff.get().isFinishing());
        assertNull(spoken());
        assertClosesWithoutWaiting(speechOff, "th");
    }
}
