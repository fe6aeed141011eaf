/*
 * Robolectric tests for the start/stop screen and the boot receiver. The first test fakes a
 * running socket-server service through the shadow ActivityManager, lets the screen show it, and
 * then flips its switches. It reads the shadow application's started and stopped service queues to
 * check each toggle, including the location permission request. The second test turns auto-start
 * on for several services and sends BOOT_COMPLETED to see which ones start.
 */
package de.garlevik.www.haussteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartStopAndBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * Takes the next entry off the shadow queue of started services and returns its class name, or
     * null once the queue is empty; each call consumes one entry, so the order of calls must match
     * the order of starts.
     */
    private String nextStarted() {
        Intent intent = shadowApp.getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void switchesShowRunningStateAndStartOrStopServices() throws Exception {
        // A RunningServiceInfo naming ServiceSocketServer is registered as the only running
        // service, so the activity should read the socket server as on and location as off.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceSocketServer.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        StartStopActivity activity = Robolectric.buildActivity(StartStopActivity.class).setup().get();
        SwitchCompat socket = activity.findViewById(R.id.switchIPSSSocketServer);
        SwitchCompat location = activity.findViewById(R.id.switchIPSSLocation);
        // The socket switch is not checked right after setup, so the main looper is idled for up
        // to 100 rounds with a 20 ms sleep each (about 2 s) until it is.
        for (int i = 0; i < 100 && !socket.isChecked(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(socket.isChecked());
        assertFalse(location.isChecked());
        // Drops starts from setup so later nextStarted calls see only starts caused by the
        // switches.
        shadowApp.clearStartedServices();

        socket.setChecked(false);
        assertEquals(ServiceSocketServer.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // Location without permission asks for it; a denial unchecks the switch and stops the service.
        location.setChecked(true);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertNull(nextStarted());
        // The permission result is delivered by hand as a denial, since the shadow never answers
        // the request itself.
        activity.onRequestPermissionsResult(3333, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(location.isChecked());
        assertEquals(ServiceLocation.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // With both location permissions granted, checking the switch starts the service at once
        // instead of asking again.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location.setChecked(true);
        assertEquals(ServiceLocation.class.getName(), nextStarted());
        assertTrue(new ThiemoParameter(app, 2).getIpLocationStarted());

        shadowOf(Looper.getMainLooper()).idle();
        // Pending main-looper work is run first so the options menu exists before the item is
        // clicked.
        shadow.clickMenuItem(R.id.action_voice_settings);
        assertEquals(SettingsVoiceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsServicesWhoseAutoStartIsOn() {
        ThiemoParameter parameter = new ThiemoParameter(app, 2);
        parameter.setIpSocketAuto(true);
        parameter.setIpLocationAuto(true);
        parameter.setIpVoiceAuto(true);
        parameter.setIpVoiceStandbyMode(true);

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ServiceSocketServer.class.getName(), nextStarted());
        assertEquals(ServiceLocation.class.getName(), nextStarted());
        // Only two services start, although voice auto-start and standby mode are on too.
        assertNull(nextStarted());
    }
}
