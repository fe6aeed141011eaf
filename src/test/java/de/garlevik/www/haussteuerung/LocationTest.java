/*
 * Robolectric tests of location tracking through the settings screen, ServiceLocation and the
 * location widget, each run against the SymconServer that setUp starts with StandIn.start() and
 * tearDown stops. Location updates come from the FusedLocation shadows, whose listener and request
 * the tests reach through static fields, and address lookups answer from GeocoderAnswer.found,
 * preset in setUp to one address. Results that arrive off the main thread are waited for with
 * await, which keeps idling the main looper. serviceRunning sets which services ActivityManager
 * reports as running, and the tests set it by hand around each start and stop.
 */
package de.garlevik.www.haussteuerung;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.FusedLocation;
import standin.GeocoderAnswer;
import standin.SymconServer;

/**
 * instrumentedPackages lets Robolectric apply the FusedLocation shadows to classes in
 * com.google.android.gms, which it would otherwise load unchanged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FusedLocation.Availability.class, FusedLocation.Builder.class, FusedLocation.Provider.class,
        GeocoderAnswer.class}, instrumentedPackages = "com.google.android.gms")
public class LocationTest {

    private SymconServer server;
    // Built from the test application, so its getters see what the activity and the service store
    // during a test, and its setters prepare values they read.
    private final Application app = RuntimeEnvironment.getApplication();
    private final ThiemoParameter parameter = new ThiemoParameter(app, 2);

    @Before
    public void setUp() throws Exception {
        // Each test gets its own running server, and tearDown stops it.
        server = StandIn.start();
        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, "Hauptstr. 1, Berlin");
        // Every geocoder lookup in these tests answers with this single address; the tests expect
        // its first line followed by ';' in the address text and in variable 33.
        GeocoderAnswer.found = Collections.singletonList(address);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Polls up to 250 times with 20 ms sleeps, about 5 seconds, idling the main looper on each
    // pass so results posted back from other threads get run. It returns quietly when the
    // condition stays false, so callers assert afterwards; the last idle runs anything posted
    // after the final check.
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    // Returns whatever the server holds for id once it appears, or the result of get on a missing
    // key after a timeout, which then fails the caller's assertEquals.
    static String awaitValue(SymconServer server, long id) throws InterruptedException {
        await(() -> server.variables.containsKey(id));
        return server.variables.get(id);
    }

    // The tests expect these two numbers back as text, 52.52 as latitude and 13.405 as longitude.
    private static Location location() {
        Location location = new Location("fused");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        return location;
    }

    // Replaces the list of running services with just ServiceLocation or with nothing; the list
    // stays as set until the next call.
    private void serviceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, ServiceLocation.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    // Focus is requested first, as typing into the field would give it focus.
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void settingsStoreValuesStartStopServiceAndShowLiveLocation() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsLocationActivity activity = Robolectric.buildActivity(SettingsLocationActivity.class).setup().get();
        type(activity.findViewById(R.id.editTextIPIdLatitude), "31");
        type(activity.findViewById(R.id.editTextIPIdLongitude), "32");
        type(activity.findViewById(R.id.editTextIPIdAddress), "33");
        type(activity.findViewById(R.id.editTextIPLocMinDistance), "100");
        type(activity.findViewById(R.id.editTextIPLocUpdateTime), "30");
        // Each click toggles its switch; the assertions below expect both switches on afterwards.
        activity.findViewById(R.id.switchIPLocGpsTracking).performClick();
        activity.findViewById(R.id.switchIPLocationAuto).performClick();

        // The start button stores the typed values and flags, then starts ServiceLocation, which
        // ShadowApplication only records.
        activity.findViewById(R.id.buttonStartLocation).performClick();
        assertEquals(31, parameter.getIpLocIdLatitude());
        assertEquals(33, parameter.getIpLocIdAddress());
        assertEquals(100, parameter.getIpLocMinDistance());
        assertEquals(30, parameter.getIpLocUpdateTime());
        assertTrue(parameter.getIpLocGpsTracking() && parameter.getIpLocationAuto() && parameter.getIpLocationStarted());
        Intent started = shadowApp.getNextStartedService();
        assertEquals(ServiceLocation.class.getName(), started.getComponent().getClassName());

        // Android runs the service: it announces its start and the provider hands it a location
        serviceRunning(true);
        // The recorded start does not run the service, so it is built from that intent and driven
        // through onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<ServiceLocation> service = Robolectric.buildService(ServiceLocation.class, started).create().startCommand(0, 1);
        TextView status = activity.findViewById(R.id.textViewIPLocationStatus);
        // The status text changes on a later looper pass; the assertEquals after await turns a
        // timeout into a failure.
        await(() -> status.getText().toString().equals(app.getString(R.string.textViewIPLocationStatusOn)));
        assertEquals(app.getString(R.string.textViewIPLocationStatusOn), status.getText().toString());
        // Calls the listener the service registered with the FusedLocation shadow, as the provider
        // would.
        FusedLocation.listener.onLocationChanged(location());
        shadowOf(getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.textViewLocation)).getText().toString().contains("13.405"));
        TextView address = activity.findViewById(R.id.textViewAddress);
        // The address is looked up off the main thread and arrives later than the coordinates.
        await(() -> address.getText().toString().contains("Hauptstr. 1, Berlin;"));
        assertTrue(address.getText().toString().contains("Hauptstr. 1, Berlin;"));

        activity.findViewById(R.id.buttonStopLocation).performClick();
        assertEquals(ServiceLocation.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(parameter.getIpLocationStarted());
        // The service is reported gone before it is destroyed, so the screen's next status is the
        // off text.
        serviceRunning(false);
        service.destroy();
        await(() -> status.getText().toString().equals(app.getString(R.string.textViewIPLocationStatus)));
        assertEquals(app.getString(R.string.textViewIPLocationStatus), status.getText().toString());
    }

    @Test
    public void serviceSendsLocationAndGeocodedAddressToServer() throws Exception {
        parameter.setIpLocIdLatitude(31);
        parameter.setIpLocIdLongitude(32);
        parameter.setIpLocIdAddress(33);
        parameter.setIpLocUpdateTime(30);
        Robolectric.buildService(ServiceLocation.class).create().startCommand(0, 1);
        // The update time of 30 seconds appears in the location request as 30000 ms.
        assertEquals(30000, FusedLocation.request.getInterval());

        // Each value is sent to the server variable with the ID stored above: latitude 31,
        // longitude 32, address 33.
        FusedLocation.listener.onLocationChanged(location());
        assertEquals("52.52", awaitValue(server, 31));
        assertEquals("13.405", awaitValue(server, 32));
        assertEquals("Hauptstr. 1, Berlin;", awaitValue(server, 33));
        // the lookup blocks on the network, so it runs off the main thread
        assertNotSame(getMainLooper().getThread(), GeocoderAnswer.askedOn);
    }

    @Test
    public void widgetClickTogglesServiceLocation() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetLocation.class, R.layout.widget_location);
        // A click on the widget opens WidgetLocationActivity, which ShadowApplication records
        // rather than runs.
        widgets.getViewFor(id).findViewById(R.id.imageButtonWidgetLocationOne).performClick();
        shadowOf(getMainLooper()).idle();
        Intent open = shadowApp.getNextStartedActivity();
        assertEquals(WidgetLocationActivity.class.getName(), open.getComponent().getClassName());

        // The activity does its work between onCreate and onDestroy; with no running service
        // reported, it starts ServiceLocation and stores the started flag.
        Robolectric.buildActivity(WidgetLocationActivity.class, open).create().destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(ServiceLocation.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertTrue(parameter.getIpLocationStarted());
        // The view is fetched again after the widget update instead of reusing the one clicked.
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.imageButtonWidgetLocationOne);
        assertEquals(R.drawable.ic_widget_locationon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        serviceRunning(true);
        // With the service now reported running, the same intent toggles the other way and stops
        // it.
        Robolectric.buildActivity(WidgetLocationActivity.class, open).create().destroy();
        shadowOf(getMainLooper()).idle();
        assertEquals(ServiceLocation.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(parameter.getIpLocationStarted());
        icon = widgets.getViewFor(id).findViewById(R.id.imageButtonWidgetLocationOne);
        assertEquals(R.drawable.ic_widget_locationoff, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
