package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.ShadowWearable;
import standin.SymconServer;
import standin.WatchDataEvents;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWearable.class, instrumentedPackages = "com.google.android.gms.wearable.Wearable")
public class WearQuickTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SymconServer server;
    private ThiemoParameter parameter;

    @Before
    public void setUp() throws Exception {
        // PUT is static, so it is cleared here; otherwise puts from earlier tests would change the
        // counts checked below.
        ShadowWearable.PUT.clear();
        server = StandIn.start();
        parameter = new ThiemoParameter(context, 2);
        parameter.setIpDelay(10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 10 ms each round (about 4 s),
     * then asserts, so a condition that never holds fails rather than hangs.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * One shared key-down event for back, passed to onKeyDown to leave the settings screens.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void leavingSymconAndWatchSettingsPutsConfigWearWithTypedValues() {
        SettingsIPSymconActivity symcon = Robolectric.buildActivity(SettingsIPSymconActivity.class).setup().get();
        EditText server = symcon.findViewById(R.id.editTextIPServer);
        server.requestFocus();
        server.setText("192.0.2.7");
        // Leaving the screen with back is expected to save the typed server and put it under
        // /CONFIGWEAR.
        symcon.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals("192.0.2.7", ShadowWearable.lastPut("/CONFIGWEAR").getString(context.getString(R.string.ipServer)));

        SettingsWatchActivity watch = Robolectric.buildActivity(SettingsWatchActivity.class).setup().get();
        EditText quick = watch.findViewById(R.id.editTextIPWearQuick2);
        quick.requestFocus();
        quick.setText("garage open");
        watch.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        DataMap map = ShadowWearable.lastPut("/CONFIGWEAR");
        assertEquals("garage open", map.getString(context.getString(R.string.ipWearQuick2)));
        // The second put, from the watch screen, carries the server typed on the first screen as
        // well, and exactly two puts were made.
        assertEquals("192.0.2.7", map.getString(context.getString(R.string.ipServer)));
        assertEquals(2, ShadowWearable.PUT.size());
    }

    @Test
    public void watchConfigStoresSwitchesAndVoiceAnswerGoesBackToWatch() throws Exception {
        server.variables.put((long) StandIn.SEND, "Garage is open");
        DataMap config = new DataMap();
        config.putBoolean(context.getString(R.string.ipWearStart), true);
        config.putBoolean(context.getString(R.string.ipWearKeep), true);
        config.putBoolean(context.getString(R.string.ipWearExit), true);
        config.putBoolean(context.getString(R.string.ipWearOffline), true);
        config.putBoolean(context.getString(R.string.ipWearSpeech), true);
        DataMap voice = new DataMap();
        // The watch text ends in a three-character tail: "garage openXyz" has 14 characters and
        // should reach the server as the first 11, "garage open".
        voice.putString("de.ipsymcon.www.haussteuerung.send", "garage openXyz");

        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();
        // One change event carries both the config map and the voice map; the five switches should
        // be stored before any waiting.
        listener.onDataChanged(new WatchDataEvents().add("/CONFIGWEAR", config).add("/haussteuerung/messageVoice", voice));
        assertTrue(parameter.getIpWearStart() && parameter.getIpWearKeep() && parameter.getIpWearExit()
                && parameter.getIpWearOffline() && parameter.getIpWearSpeech());

        // A started service is the sign that sending has finished, so the RECEIVE value can be
        // checked next.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals("garage open", server.variables.get((long) StandIn.RECEIVE));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WearSendService.class.getName(), started.getComponent().getClassName());

        // The send service is run with the exact intent that was started, to push the answer back
        // to the watch.
        Robolectric.buildService(WearSendService.class, started).create().startCommand(0, 1);
        waitFor(() -> ShadowWearable.lastPut("/haussteuerung/SpeakResult") != null);
        String result = ShadowWearable.lastPut("/haussteuerung/SpeakResult").getString("thiemohausspeakresult");
        // The result goes back with a three-character tail, which is cut off here before comparing
        // it to the server answer.
        assertEquals("Garage is open", result.substring(0, result.length() - 3));
    }

    @Test
    public void watchSecondVoicePathSendsTextWithoutTail() throws Exception {
        DataMap voice = new DataMap();
        // The second voice path also cuts the last three characters: "hall lightAbc" becomes "hall
        // light".
        voice.putString("de.ipsymcon.www.haussteuerung.send2", "hall lightAbc");
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();
        listener.onDataChanged(new WatchDataEvents().add("/haussteuerung/messageVoice2", voice));
        waitFor(() -> "hall light".equals(server.variables.get((long) StandIn.RECEIVE)));
    }

    /**
     * Sends the widget's click broadcast for the given position, checks that it opened
     * WidgetStackActivity, and returns that intent so a test can build the activity from it.
     */
    private Intent tapQuick(int position) {
        new WidgetStackQuick().onReceive(context, new Intent(context, WidgetStackQuick.class)
                .setAction(WidgetStackQuick.TOAST_ACTION).putExtra(WidgetStackQuick.EXTRA_ITEM, position));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetStackActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void quickStackTapSendsTheTextShownAfterAnEmptySlot() {
        // Empty quick slots are skipped. With slots 1 and 3 empty, the factory lists two items,
        // and position 1 is "garage open" and not "light on".
        parameter.setIpWearQuick1("");
        parameter.setIpWearQuick2("light on");
        parameter.setIpWearQuick3("");
        parameter.setIpWearQuick4("garage open");
        Intent bind = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(bind);
        factory.onCreate();
        assertEquals(2, factory.getCount());
        TextView shown = (TextView) factory.getViewAt(1).apply(context, new FrameLayout(context));
        assertEquals("garage open", shown.getText().toString());
        // A second widget's factory made after a quick text is added keeps its own count.
        parameter.setIpWearQuick5("door open");
        RemoteViewsService.RemoteViewsFactory later =
                Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(bind);
        later.onCreate();
        assertEquals(3, later.getCount());
        assertEquals(2, factory.getCount());
        // A tap on position 1 passes the same text that the list shows there in the IpWearQuick
        // extra.
        assertEquals("garage open", tapQuick(1).getStringExtra("IpWearQuick"));
    }

    @Test
    public void quickTapSendsTextAndSpeaksAnswer() throws Exception {
        server.variables.put((long) StandIn.SEND, "Light is on");
        parameter.setIpWearQuick1("light on");
        WidgetStackActivity activity = Robolectric.buildActivity(WidgetStackActivity.class, tapQuick(0)).setup().get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The activity finishing is the signal that the send and the spoken answer are done.
        waitFor(activity::isFinishing);
        assertEquals("light on", server.variables.get((long) StandIn.RECEIVE));
        assertEquals("Light is on", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void quickTapDestroyedBeforeTheAnswerIsSpokenReturnsAndReleasesAfterSpeech() throws Exception {
        server.variables.put((long) StandIn.SEND, "Light is on");
        parameter.setIpWearQuick1("light on");
        ActivityController<WidgetStackActivity> controller = Robolectric.buildActivity(WidgetStackActivity.class, tapQuick(0)).setup();
        waitFor(controller.get()::isFinishing);
        // Reads the activity's private voice service by reflection, so the callback below can mark
        // speech as finished.
        ThiemoVoiceService voice = ReflectionHelpers.getField(controller.get(), "thiemoVoiceService");
        // The shared WidgetVoiceTest helper destroys the activity while speech is still running;
        // the lambda is what marks speech as finished.
        WidgetVoiceTest.destroyReturnsWhileSpeechRuns(controller, () -> voice.setSpeakHasFinished(true));
        // The engine gets ready after the activity is gone: the answer is spoken, then the voice released.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The first app broadcast is used as the sign that cleanup after speech has run.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals("Light is on", shadowOf(tts).getLastSpokenText());
        // The engine is shut down only after the answer was spoken, although the activity was
        // already destroyed.
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void quickTapWithSpeechOffFinishesAndDestroys() throws Exception {
        parameter.setIpSpeech(false);
        parameter.setIpWearQuick1("light on");
        ActivityController<WidgetStackActivity> controller = Robolectric.buildActivity(WidgetStackActivity.class, tapQuick(0)).setup();
        waitFor(controller.get()::isFinishing);
        // onDestroy waits until this holds; asserted first so a fault fails instead of hanging.
        ThiemoVoiceService voice = ReflectionHelpers.getField(controller.get(), "thiemoVoiceService");
        // This is asserted before destroy so a fault fails the test instead of leaving onDestroy
        // waiting.
        assertTrue(voice.isSpeakHasFinished());
        controller.destroy();
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // The first broadcast after destroy must be the widget refresh action sent by the
        // activity.
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(WidgetText.ACTION_FROM_ACTIVITY, refresh.getAction());
    }
}
