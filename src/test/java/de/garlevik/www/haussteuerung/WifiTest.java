/*
 * Robolectric tests for WiFi tracking: the settings list that scans, stores and flags networks;
 * the detail screen that edits one stored entry; the receiver that reacts to connection changes;
 * and WifiDbDataSource's lookups by SSID and BSSID. Each test gets a fresh instance, whose
 * database is opened in setUp and closed in tearDown. The receiver test also sends values to the
 * local server started per test.
 */
package de.garlevik.www.haussteuerung;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import standin.SymconServer;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private static final String MAC = "aa:bb:cc:dd:ee:01";
    private static final String OTHER_MAC = "aa:bb:cc:dd:ee:02";

    private SymconServer server;
    /**
     * Field initialisers run once per test, because JUnit builds a new test instance for every
     * test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ThiemoParameter parameter = new ThiemoParameter(app, 2);
    private final WifiDbDataSource db = new WifiDbDataSource(app);

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
        server.stop();
    }

    /**
     * Builds each row through the adapter with no view to reuse and matches the label "name MAC";
     * an AssertionError names a missing key.
     */
    private View row(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(key)) {
                return row;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    @Test
    public void wifiListScansStoresFlagsOpensDetailAndDeletes() {
        ShadowApplication shadowApp = shadowOf(app);
        // Scan results on Android require location permission, so both permissions are granted up
        // front.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", MAC, "", -50, 2412),
                ShadowScanResult.newInstance("Office", OTHER_MAC, "", -60, 2437)));
        SettingsWifiActivity activity = Robolectric.buildActivity(SettingsWifiActivity.class).setup().get();

        activity.findViewById(R.id.buttonWifiScan).performClick();
        // Idling the looper delivers the scan-results broadcast, after which both networks are
        // stored and listed.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, db.getAllEntries().size());
        ListView list = activity.findViewById(R.id.listViewWifiSSID);
        assertEquals(2, list.getAdapter().getCount());

        View home = row(list, "Home " + MAC);
        home.findViewById(R.id.checkboxLogon).performClick();
        home.findViewById(R.id.checkboxLogoff).performClick();
        // Each checkbox click writes its flag straight to the database as 1.
        assertEquals(1, db.getAllColumns("Home", MAC).getGetin());
        assertEquals(1, db.getAllColumns("Home", MAC).getGetout());
        // A freshly built row reads the flags back from the stored data, so both boxes come up
        // checked.
        View rebound = row(list, "Home " + MAC);
        assertTrue(((CheckBox) rebound.findViewById(R.id.checkboxLogon)).isChecked());
        assertTrue(((CheckBox) rebound.findViewById(R.id.checkboxLogoff)).isChecked());

        home.findViewById(R.id.label).performLongClick();
        Intent detail = shadowApp.getNextStartedActivity();
        assertEquals(SettingsWifiDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra carries the same "name MAC" key the list shows, and the detail screen looks
        // the entry up by it.
        assertEquals("Home " + MAC, detail.getStringExtra("ssidAndMac"));

        activity.findViewById(R.id.buttonDeleteDB).performClick();
        assertEquals(0, db.getAllEntries().size());
        // Deleting empties both the database and the list adapter.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void scanPressedTwiceLeavesNoReceiverListening() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", MAC, "", -50, 2412)));
        SettingsWifiActivity activity = Robolectric.buildActivity(SettingsWifiActivity.class).setup().get();
        activity.findViewById(R.id.buttonWifiScan).performClick();
        activity.findViewById(R.id.buttonWifiScan).performClick();
        shadowOf(getMainLooper()).idle();
        // After two scan clicks no scan-results receiver may stay registered, so each registration
        // must be undone.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void wifiDetailStoresCoordinatesVariableSwitchesAndDeletesEntry() {
        db.createEntry("Home", 9999, MAC, 0, 0, 0, 0, 1, 1, 0, 0);
        SettingsWifiDetailActivity activity = Robolectric.buildActivity(SettingsWifiDetailActivity.class,
                new Intent(app, SettingsWifiDetailActivity.class).putExtra("ssidAndMac", "Home " + MAC)).setup().get();
        assertEquals("Home", ((TextView) activity.findViewById(R.id.textViewIPWifiName)).getText().toString());

        EditText latitude = activity.findViewById(R.id.editTextIPFixLatitude);
        EditText longitude = activity.findViewById(R.id.editTextIPFixLongitude);
        EditText variable = activity.findViewById(R.id.editTextIPWifiVariable);
        latitude.requestFocus();
        latitude.setText("52.12345678");
        // The latitude field rejects a ninth decimal and a comma once a decimal point is present,
        // so the text keeps its eight decimals.
        latitude.append("9");
        latitude.append(",");
        assertEquals("52.12345678", latitude.getText().toString());
        longitude.requestFocus();
        // A comma as decimal separator is accepted; the stored value below is 13.405.
        longitude.setText("13,405");
        variable.requestFocus();
        variable.setText("44");
        activity.findViewById(R.id.switchIPLogon).performClick();
        activity.findViewById(R.id.switchIPLogoff).performClick();
        activity.findViewById(R.id.switchIPLogonDetail).performClick();
        // Moving focus between fields and finally clearing it is what commits the edits checked
        // below.
        variable.clearFocus();

        WifiDbOneEntry stored = db.getAllColumns("Home", MAC);
        assertEquals(52.12345678, stored.getLatitude(), 0);
        assertEquals(13.405, stored.getLongitude(), 0);
        assertEquals(44, stored.getSymconwifi());
        assertEquals(1, stored.getGetin());
        assertEquals(1, stored.getGetout());
        // Each switch click flips its flag, so the detail switch clears the flag the entry was
        // created with set.
        assertEquals(0, stored.getInlocdeact());

        activity.findViewById(R.id.buttonDeleteDbEntry).performClick();
        assertEquals(0, db.getAllEntries().size());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a WiFi network-state broadcast, then idles the looper so the receiver handles it.
     */
    private void networkChange(NetworkInfo.DetailedState state, NetworkInfo.State plain) {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, plain)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void wifiReceiverLogsOnAndOffAtMarkedNetwork() throws Exception {
        parameter.setIpWifiTracking(true);
        parameter.setIpLocIdLatitude(31);
        parameter.setIpLocIdLongitude(32);
        // The entry is marked for logon and logoff with coordinates and variable 44; the
        // connection info below reports the same SSID and MAC.
        db.createEntry("Home", 9999, MAC, 1, 1, 13.405, 52.52, 1, 1, 44, 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(MAC);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowApplication shadowApp = shadowOf(app);

        // On connecting, latitude goes to variable 31, longitude to 32 and true to 44, and
        // ServiceLocation is stopped.
        networkChange(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertEquals("52.52", LocationTest.awaitValue(server, 31));
        assertEquals("13.405", LocationTest.awaitValue(server, 32));
        assertEquals("true", LocationTest.awaitValue(server, 44));
        assertEquals(ServiceLocation.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // Cleared so the following wait sees the new "false" instead of the earlier "true".
        server.variables.clear();
        networkChange(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        // On disconnecting, ServiceLocation is started again and variable 44 gets false.
        assertEquals(ServiceLocation.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("false", LocationTest.awaitValue(server, 44));
    }

    @Test
    public void databaseSplitsNameAndMacAndChecksQuotedSsid() {
        db.createEntry("My Home", 9999, MAC, 0, 0, 0, 0, 1, 0, 7, 0);
        // The name contains a space, so the MAC must be split off the end of the key while "My
        // Home" stays whole.
        WifiDbOneEntry entry = db.updateGetIn("My Home " + MAC, true);
        assertEquals("My Home", entry.getName());
        assertEquals(MAC, entry.getWifimac());
        assertEquals(1, db.updateGetOut("My Home " + MAC, true).getGetout());

        // SSIDs are passed with surrounding quotes, as WifiInfo reports them; the lookups still
        // match the unquoted stored name.
        assertTrue(db.checkGetinFromSsidBssid("\"My Home\"", MAC));
        assertTrue(db.checkGetoutFromSsidBssid("\"My Home\"", MAC));
        assertTrue(db.checkGetinDeactFromSsidBssid("\"My Home\"", MAC));
        assertFalse(db.checkGetoutActFromSsidBssid("\"My Home\"", MAC));
        assertEquals(7, db.getIpsVariable("\"My Home\"", MAC));
        // A wrong MAC or SSID finds no entry: flag checks give false and the variable lookup gives
        // 0.
        assertFalse(db.checkGetinFromSsidBssid("\"My Home\"", OTHER_MAC));
        assertFalse(db.checkGetoutFromSsidBssid("\"Home\"", MAC));
        assertEquals(0, db.getIpsVariable("\"Home\"", MAC));
    }
}
