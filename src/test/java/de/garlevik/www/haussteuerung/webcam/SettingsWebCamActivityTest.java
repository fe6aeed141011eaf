/*
 * Robolectric tests of the web cam settings screen. setUp gives the app one back camera with two
 * output sizes, the camera feature and the CAMERA permission. Each test builds the activity, types
 * into its fields and reads the stored values back through a fresh ThiemoParameter(app, 2). The
 * first test also clicks the start and stop buttons and waits, through waitForText, for the status
 * and address text that the screen fills in asynchronously.
 */
package de.garlevik.www.haussteuerung.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.garlevik.www.haussteuerung.R;
import de.garlevik.www.haussteuerung.SettingsServerActivity;
import de.garlevik.www.haussteuerung.ThiemoParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsWebCamActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric reports neither the camera feature nor the CAMERA permission by default, so
        // both are set before the activity is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The later setSelection(1) on the size spinner is expected to store "1280x720", the
        // second size added here.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).build());
        // The camera is registered under id "0" in the CameraManager shadow, so the screen's
        // camera2 lookup finds exactly this one back camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @Test
    public void settingsAreStoredButtonsStartAndStopServiceStatusAndAddressesShow() throws Exception {
        SettingsWebCamActivity activity = Robolectric.buildActivity(SettingsWebCamActivity.class).setup().get();
        ThiemoParameter parameter = new ThiemoParameter(app, 2);

        EditText port = activity.findViewById(R.id.editTextIPWebCamPort);
        EditText quality = activity.findViewById(R.id.editTextIPWebCamQuality);
        EditText delay = activity.findViewById(R.id.editTextIPWebCamDelay);
        // Each field is focused before it is typed into, as a user would do it; the delay test
        // shows that a value is checked and stored when its field loses focus.
        port.requestFocus();
        port.setText("8123");
        quality.requestFocus();
        // 150 is above the accepted range: the assertions below expect both the stored value and
        // the field itself to read "100".
        quality.setText("150");
        delay.requestFocus();
        delay.setText("250");
        // All four switches are turned on, and one combined assertion later expects all four
        // stored flags to be true.
        int[] switches = {R.id.switchIPWebCamAuto, R.id.switchIPWebCamFront, R.id.switchIPWebCamRemoteControl, R.id.switchIPWebCamSsl};
        for (int id : switches) {
            ((SwitchCompat) activity.findViewById(id)).setChecked(true);
        }
        ((Spinner) activity.findViewById(R.id.spinnerIPWebCamBackSize)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinnerIPWebCamAngle)).setSelection(2);
        // Spinner selection callbacks are posted rather than run at once, so the main looper must
        // run before their values are stored.
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = activity.findViewById(R.id.textViewIPWebCamStatus);
        // This waits for the initial status text before the test pretends the service is running.
        waitForText(status, app.getString(R.string.textViewIPWebCamStatus));
        // Robolectric does not list a started service as running, so ServiceWebCam is entered into
        // the ActivityManager shadow by hand; after the click, the status is then expected to
        // change to the "on" text.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceWebCam.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        activity.findViewById(R.id.buttonStartWebCam).performClick();
        // getNextStartedService returns the intent that startService recorded, so this proves that
        // the button started ServiceWebCam.
        assertEquals(ServiceWebCam.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals("8123", parameter.getIpWebCamPort());
        assertEquals("100", parameter.getIpWebCamQuality());
        assertEquals("100", quality.getText().toString());
        // The delay is stored as an int, unlike port and quality, which are read back as strings.
        assertEquals(250, parameter.getIpWebCamDelay());
        assertTrue(parameter.getIpWebCamAuto() && parameter.getIpWebCamFront() && parameter.getIpWebCamRemoteControl() && parameter.getIpWebCamSsl());
        assertEquals("1280x720", parameter.getIpWebCamBackSize());
        // Spinner position 2 is expected to store the angle as the string "180".
        assertEquals("180", parameter.getIpWebCamAngle());

        waitForText(status, app.getString(R.string.textViewIPSocketServerStatusOn));
        String addresses = ((TextView) activity.findViewById(R.id.textViewYourIPResult)).getText().toString();
        // Every site-local address of the machine that runs the test must appear in the shown
        // list; loopback, link-local and public addresses are not checked.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                assertTrue(!address.isSiteLocalAddress() || addresses.contains(address.getHostAddress()));
            }
        }

        activity.findViewById(R.id.buttonStopWebCam).performClick();
        // Stopping is checked the same way as starting, through the next stopped-service intent
        // recorded by the shadow.
        assertEquals(ServiceWebCam.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serverSettingsMenuItemSavesTypedPortAndOpensServerSettings() {
        SettingsWebCamActivity activity = Robolectric.buildActivity(SettingsWebCamActivity.class).setup().get();
        EditText port = activity.findViewById(R.id.editTextIPWebCamPort);
        port.requestFocus();
        port.setText("8124");
        // The port field still has focus here, so the saved "8124" must come from the menu handler
        // itself and not from a focus change.
        shadowOf(activity).clickMenuItem(R.id.action_server_settings);
        assertEquals(SettingsServerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the server settings also finishes this screen.
        assertTrue(activity.isFinishing());
        assertEquals("8124", new ThiemoParameter(app, 2).getIpWebCamPort());
    }

    @Test
    public void delayTooLargeForAnIntKeepsTheStoredDelay() {
        SettingsWebCamActivity activity = Robolectric.buildActivity(SettingsWebCamActivity.class).setup().get();
        EditText delay = activity.findViewById(R.id.editTextIPWebCamDelay);
        // The current value is captured before typing, because the rejected input must restore
        // exactly this value.
        String stored = delay.getText().toString();
        delay.requestFocus();
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so it cannot be parsed as an
        // int.
        delay.setText("99999999999");
        // Taking focus away makes the screen check the value; both the stored delay and the field
        // text must fall back to the captured value.
        delay.clearFocus();
        assertEquals(stored, String.valueOf(new ThiemoParameter(app, 2).getIpWebCamDelay()));
        assertEquals(stored, delay.getText().toString());
    }

    /** The screen's lookups run as AsyncTasks: idles the main looper until the text shows (bounded). */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        // The loop makes at most 500 tries 10 ms apart, about 5 s. The sleep lets the background
        // task finish, and idle then runs the result it posted to the main thread.
        for (int i = 0; i < 500 && !view.getText().toString().equals(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout, this assertion fails and shows the text that is actually on screen.
        assertEquals(text, view.getText().toString());
    }
}
