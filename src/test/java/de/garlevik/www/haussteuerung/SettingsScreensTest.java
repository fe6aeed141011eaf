/*
 * Checks the settings screens through Robolectric as a user would use them: opening a screen,
 * typing into a field that holds the cursor, toggling switches, swiping a scroll view, pressing
 * back, picking menu items and clicking buttons. Navigation is checked through the application's
 * queue of started activities, one start consumed per check, in order. Storage is checked by
 * reading values back through a new ThiemoParameter, or by opening the screen again and reading
 * its field. Several tests expect the field being edited to be stored when the screen is left, so
 * type asserts that the field really got focus.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import de.garlevik.www.haussteuerung.webcam.SettingsWebCamActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new test instance is made for each test, so each test gets its own ThiemoParameter over
     * the application's stored settings.
     */
    private final ThiemoParameter parameter = new ThiemoParameter(app, 2);

    private static <T extends Activity> T open(Class<T> screen) {
        // setup runs the activity through create, start and resume; idling the looper then runs
        // posted work, so fields are filled before the test reads them.
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user puts the cursor in the field and types, as before leaving the screen. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // The assertion makes sure the field holds the cursor, since the screens are expected to
        // store the field being edited when they are left.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    private static void swipe(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // A horizontal drag at y 300: down at fromX, one move at the midpoint 20 ms later, up at
        // toX after 40 ms; from 600 to 100 the move lands at 350, a swipe to the left.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    private static void back(Activity activity) {
        // Only the key-down of back is dispatched.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void assertStarted(Class<?> screen) {
        // Consumes the next recorded start, so successive calls must match starts in the order
        // they happened.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void infoMenuSwipesAndBackReachTheScreensTheCodeNames() {
        Info info = open(Info.class);
        Toolbar toolbar = info.findViewById(R.id.toolbar);
        // Paired by index with targets: each menu item must start the screen at the same position.
        int[] items = {R.id.action_ipsymcon_settings, R.id.action_voice_settings, R.id.action_nfc_settings,
                R.id.action_app_settings, R.id.action_server_settings, R.id.action_location_settings,
                R.id.action_wear_settings, R.id.action_startstop_settings, R.id.action_webcam_settings};
        Class<?>[] targets = {SettingsIPSymconActivity.class, SettingsVoiceActivity.class, SettingsNFCActivity.class,
                SettingsAppActivity.class, SettingsServerActivity.class, SettingsLocationActivity.class,
                SettingsWatchActivity.class, StartStopActivity.class, SettingsWebCamActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when an item with that id was found and
            // handled.
            assertTrue(toolbar.getMenu().performIdentifierAction(items[i], 0));
            assertStarted(targets[i]);
        }
        // Leaving through any menu item finishes the info screen.
        assertTrue(info.isFinishing());

        // screen, its ScrollView, where a swipe to the left and to the right lead
        Object[][] swipes = {
                {SettingsIPSymconActivity.class, R.id.scrollViewSymcon, SettingsVoiceActivity.class, MainActivity.class},
                {SettingsVoiceActivity.class, R.id.scrollViewVoice, SettingsNFCActivity.class, SettingsIPSymconActivity.class},
                {SettingsNFCActivity.class, R.id.scrollViewNFC, SettingsAppActivity.class, SettingsVoiceActivity.class},
                {SettingsAppActivity.class, R.id.scrollViewApp, SettingsServerActivity.class, SettingsNFCActivity.class},
                {SettingsServerActivity.class, R.id.scrollViewServer, SettingsLocationActivity.class, SettingsAppActivity.class},
                {SettingsWatchActivity.class, R.id.scrollViewWatch, StartStopActivity.class, SettingsLocationActivity.class}};
        // For the first row, a swipe to the left opens the voice screen and a swipe to the right
        // opens MainActivity; the location screen is not a row.
        for (Object[] row : swipes) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) row[0];
            Activity activity = open(screen);
            swipe(activity.findViewById((Integer) row[1]), 600, 100);
            assertStarted((Class<?>) row[2]);
            swipe(activity.findViewById((Integer) row[1]), 100, 600);
            assertStarted((Class<?>) row[3]);
            assertTrue(activity.isFinishing());
            // A new instance is opened because the first one is already finishing; back from it
            // leads to MainActivity.
            back(open(screen));
            assertStarted(MainActivity.class);
        }
    }

    @Test
    public void symconBackStoresTheFieldBeingEditedAndSetsFirst() {
        // Starts with first cleared so the check below shows that leaving the screen sets it.
        parameter.setIpFirst(false);
        SettingsIPSymconActivity activity = open(SettingsIPSymconActivity.class);
        type(activity, R.id.editTextIPServer, "10.1.2.3");
        ((SwitchCompat) activity.findViewById(R.id.switchIPSSL)).toggle();
        // Back alone has to store the focused server field and the toggled SSL switch, then start
        // MainActivity.
        back(activity);

        // A new ThiemoParameter reads what is stored, not what the earlier object holds.
        ThiemoParameter readBack = new ThiemoParameter(app, 2);
        assertEquals("10.1.2.3", readBack.getIpServer());
        assertTrue(readBack.getIpFirst());
        // The stored SSL value differs from its default, so the toggle was stored.
        assertFalse(Boolean.valueOf(app.getString(R.string.ipSslDefault)).equals(readBack.getIpSsl()));
        assertStarted(MainActivity.class);
    }

    @Test
    public void appSwipeStoresTypedDelayAndSwitchedDebug() {
        SettingsAppActivity activity = open(SettingsAppActivity.class);
        type(activity, R.id.editTextIPDelay, "750");
        SwitchCompat debug = activity.findViewById(R.id.switchIPDebug);
        debug.toggle();
        // Only the swipe leaves the screen; both the typed delay and the debug switch must be
        // stored by it.
        swipe(activity.findViewById(R.id.scrollViewApp), 600, 100);

        assertEquals(750, new ThiemoParameter(app, 2).getIpDelay());
        assertEquals(debug.isChecked(), new ThiemoParameter(app, 2).getIpDebug());
    }

    @Test
    public void serverButtonsStoreThePortStartAndStopTheSocketServerAndShowItsStatus() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceSocketServer.class);
        // Reports ServiceSocketServer as running to the activity manager, so the status check
        // finds it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        SettingsServerActivity activity = open(SettingsServerActivity.class);
        type(activity, R.id.editTextIPSocketPort, "4711");
        // The start button has to store the typed port and start the socket server.
        activity.findViewById(R.id.buttonStartSocketServer).performClick();

        assertEquals("4711", new ThiemoParameter(app, 2).getIpSocketPort());
        assertEquals(ServiceSocketServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TextView status = activity.findViewById(R.id.textViewIPSocketServerStatus);
        String on = app.getString(R.string.textViewIPSocketServerStatusOn);
        // Up to 200 steps of 10 ms of looper time, two seconds in all; idleFor moves the clock so
        // delayed posts run, until the status shows the on text.
        for (int i = 0; i < 200 && !on.equals(status.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        assertEquals(on, status.getText().toString());

        // The stop button stops the same service.
        activity.findViewById(R.id.buttonStopSocketServer).performClick();
        assertEquals(ServiceSocketServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void watchSwitchStoresItAndTheQuickTextBeingEdited() {
        SettingsWatchActivity activity = open(SettingsWatchActivity.class);
        // No button or navigation follows: toggling the keep switch alone has to store both the
        // switch and the quick text being edited.
        type(activity, R.id.editTextIPWearQuick1, "light on");
        ((SwitchCompat) activity.findViewById(R.id.switchIPWearKeep)).toggle();

        ThiemoParameter readBack = new ThiemoParameter(app, 2);
        assertEquals("light on", readBack.getIpWearQuick1());
        assertFalse(Boolean.valueOf(app.getString(R.string.ipWearKeepDefault)).equals(readBack.getIpWearKeep()));
    }

    @Test
    public void voiceButtonStoresTypedKeywordAndSwitchedSpeech() {
        SettingsVoiceActivity activity = open(SettingsVoiceActivity.class);
        type(activity, R.id.editTextIPVoiceKeyword, "hello house");
        SwitchCompat speech = activity.findViewById(R.id.switchIPSpeech);
        speech.toggle();
        // The Symcon button stores the keyword and the speech switch, then opens the Symcon
        // settings screen.
        activity.findViewById(R.id.imageButtonSymcon).performClick();

        assertEquals("hello house", new ThiemoParameter(app, 2).getIpVoiceKeyword());
        assertEquals(speech.isChecked(), new ThiemoParameter(app, 2).getIpSpeech());
        assertStarted(SettingsIPSymconActivity.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void menuEntriesAndHomeArrowStoreTheFieldBeingEdited() {
        // screen, a field, the menu item picked while the field still has the cursor
        Object[][] rows = {
                {SettingsAppActivity.class, R.id.editTextIPWebFrontUser, R.id.action_nfc_settings},
                {SettingsIPSymconActivity.class, R.id.editTextIPUser, R.id.action_nfc_settings},
                {SettingsServerActivity.class, R.id.editTextIPSocketPw, R.id.action_nfc_settings},
                {SettingsServerActivity.class, R.id.editTextIPSocketPort, android.R.id.home},
                {SettingsWatchActivity.class, R.id.editTextIPWearQuick2, R.id.action_nfc_settings},
                {SettingsLocationActivity.class, R.id.editTextIPLocMinDistance, R.id.action_nfc_settings},
                {SettingsVoiceActivity.class, R.id.editTextIPVoiceKeyword, R.id.action_nfc_settings}};
        // For each row, types 42, picks the menu item while the field has focus, expects the
        // screen to finish, and expects a newly opened screen to show 42.
        for (Object[] row : rows) {
            Class<? extends Activity> screen = (Class<? extends Activity>) row[0];
            Activity activity = open(screen);
            type(activity, (Integer) row[1], "42");
            shadowOf(activity).clickMenuItem((Integer) row[2]);
            assertTrue(activity.isFinishing());
            // The screen's simple name is the failure message, so a failing row names its screen.
            assertEquals(screen.getSimpleName(), "42", ((EditText) open(screen).findViewById((Integer) row[1])).getText().toString());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void numberTheFieldCannotHoldKeepsTheStoredValue() {
        // 3000000000 is larger than the int maximum of 2147483647, and a lone dot is no number;
        // each field should fall back to its stored value.
        Object[][] rows = {
                {SettingsLocationActivity.class, R.id.editTextIPIdLatitude, "3000000000"},
                {SettingsAppActivity.class, R.id.editTextIPDelay, "3000000000"},
                {SettingsAppActivity.class, R.id.editTextIPWebFrontScale, "."},
                {SettingsVoiceActivity.class, R.id.editTextIPBluetoothWait, "3000000000"},
                {SettingsVoiceActivity.class, R.id.editTextIPVoiceThreshold, "."}};
        for (Object[] row : rows) {
            Activity activity = open((Class<? extends Activity>) row[0]);
            EditText field = activity.findViewById((Integer) row[1]);
            // The value shown before typing, which the field should show again afterwards.
            String stored = field.getText().toString();
            type(activity, (Integer) row[1], (String) row[2]);
            // Losing focus is what makes the screen check the typed text.
            field.clearFocus();
            assertEquals(stored, field.getText().toString());
        }
    }

    @Test
    @Config(qualifiers = "de")
    public void voiceLanguageSpinnerChangesStoredLanguageAndRestartsScreen() {
        SettingsVoiceActivity activity = open(SettingsVoiceActivity.class);
        Spinner language = activity.findViewById(R.id.spinnerIPLanguage);
        assertEquals(app.getString(R.string.ipLanguageDefault), language.getSelectedItem());
        // Position 1 picks the second entry; after idling, English is stored and the screen
        // restarts itself.
        language.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.english), new ThiemoParameter(app, 2).getIpLanguage());
        assertStarted(SettingsVoiceActivity.class);
        assertTrue(activity.isFinishing());
        // The application now returns the English label, even though the test runs under the de
        // qualifier.
        assertEquals("Speech output", app.getString(R.string.label_switchIPSpeech));
    }

    @Test
    public void nfcSwitchesAreStoredAndShownAgain() {
        SettingsNFCActivity activity = open(SettingsNFCActivity.class);
        ((SwitchCompat) activity.findViewById(R.id.switchIPNfcMode)).toggle();
        ((SwitchCompat) activity.findViewById(R.id.switchIPNfcActive)).toggle();

        // A new screen shows both switches opposite to their defaults, so each toggle was stored
        // right away.
        SettingsNFCActivity again = open(SettingsNFCActivity.class);
        assertEquals(!Boolean.valueOf(app.getString(R.string.ipNfcModeDefault)), ((SwitchCompat) again.findViewById(R.id.switchIPNfcMode)).isChecked());
        assertEquals(!Boolean.valueOf(app.getString(R.string.ipNfcActiveDefault)), ((SwitchCompat) again.findViewById(R.id.switchIPNfcActive)).isChecked());
    }
}
