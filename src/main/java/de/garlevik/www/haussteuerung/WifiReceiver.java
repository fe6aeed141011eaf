/*
 * Reacts to Wi-Fi network state broadcasts by starting or stopping ServiceLocation and sending
 * position and Wi-Fi values through LocationSendVariables, driven by per-network settings in the
 * WifiLocation table. It acts only when Wi-Fi tracking is enabled in ThiemoParameter, which also
 * keeps the SSID and BSSID of the last connected network between broadcasts. On connect it records
 * the network and applies its join settings; on disconnect it applies the leave settings of the
 * recorded network and then clears it. The database is opened on each broadcast and closed on both
 * the normal and the caught-exception path.
 */
package de.garlevik.www.haussteuerung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

//ohne Google Play Services
//erstelle Location aktivieren und deaktiveren + ssid des alten netwerkes

//Receiver for Wifi connection changes
public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        ThiemoParameter ipsParameter = new ThiemoParameter(context, 2);

        //mit DB verbindung
        if(ipsParameter.getIpWifiTracking()) {
            //Datenbank Verbindung initialisieren
            WifiDbDataSource wifiDb = new WifiDbDataSource(context);

            // Any exception in here, such as a null action, extra or BSSID, is printed and the
            // database closed; steps already done are not undone.
            try {
                wifiDb.open();

                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    if (netInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {

                        // An empty old SSID means no connection was recorded since the last
                        // disconnect, so no leave action runs.
                        if(!ipsParameter.getIpOldWifiSsid().equals("")) {
                            // The global always-logoff setting overrides the per-network rows and
                            // restarts tracking only if location was marked as started.
                            if (ipsParameter.getIpAlwaysLogoff()) {
                                if (ipsParameter.getIpLocationStarted()) {
                                    activateLocationTracking(context);
                                }
                            } else if (wifiDb.checkGetoutFromSsidBssid(ipsParameter.getIpOldWifiSsid(), ipsParameter.getIpOldWifiBssid())) {
                                // Reached only when the recorded network's row has getout set;
                                // outlocact then decides whether tracking starts.
                                if (wifiDb.checkGetoutActFromSsidBssid(ipsParameter.getIpOldWifiSsid(), ipsParameter.getIpOldWifiBssid())) {
                                    activateLocationTracking(context);
                                }

                                // A nonzero symconwifi value is sent with false to report leaving
                                // this network.
                                int idIpsVar = wifiDb.getIpsVariable(ipsParameter.getIpOldWifiSsid(), ipsParameter.getIpOldWifiBssid());
                                if (idIpsVar != 0) {
                                    try {
                                        synchronized (this) {
                                            // wait needs this object's monitor, hence the
                                            // synchronized block; nothing here calls notify, so it
                                            // blocks the receiving thread for the full five
                                            // seconds unless interrupted.
                                            wait(5000);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    LocationSendVariables.send(context, "wifisymcon", idIpsVar, 0.0, "", false, ipsParameter);
                                }
                            }
                        }
                        // Cleared on every disconnect, so a second disconnect without a connect in
                        // between skips the leave actions.
                        ipsParameter.setIpOldWifiSsid("");
                        ipsParameter.setIpOldWifiBssid("");

                    } else if (netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        String ssid = wifiInfo.getSSID();
                        String bssid = wifiInfo.getBSSID();

                        // An empty BSSID skips the join actions, but the SSID and empty BSSID are
                        // still stored below.
                        if (!bssid.equals("")) {
                            ipsParameter.setIpOldWifiBssid(bssid);

                            // Always-logon overrides the per-network rows: tracking stops and each
                            // fixed Wi-Fi coordinate is sent only if it is not 0.0.
                            if (ipsParameter.getIpAlwaysLogon()) {
                                deactivateLocationTracking(context);
                                if (ipsParameter.getIpFixLatitudeWifi() != 0.0 ) {
                                    LocationSendVariables.send(context, "latitude", ipsParameter.getIpLocIdLatitude(), ipsParameter.getIpFixLatitudeWifi(), "", false, ipsParameter);
                                }
                                if(ipsParameter.getIpFixLongitudeWifi() != 0.0 ) {
                                    LocationSendVariables.send(context, "longitude", ipsParameter.getIpLocIdLongitude(), ipsParameter.getIpFixLongitudeWifi(), "", false, ipsParameter);
                                }
                            } else if (wifiDb.checkGetinFromSsidBssid(ssid, bssid)) {
                                // Stops tracking only when the joined network's row has inlocdeact
                                // set.
                                if (wifiDb.checkGetinDeactFromSsidBssid(ssid, bssid)) {
                                    deactivateLocationTracking(context);
                                }

                                // A stored latitude of 0.0, or no row, falls back to the fixed
                                // Wi-Fi latitude, and if that is also 0.0 nothing is sent.
                                double latitude = wifiDb.getSpecificLatitude(ssid, bssid);
                                if (latitude != 0.0) {
                                    LocationSendVariables.send(context, "latitude", ipsParameter.getIpLocIdLatitude(), latitude, "", false, ipsParameter);
                                } else if (ipsParameter.getIpFixLatitudeWifi() != 0.0) {
                                    LocationSendVariables.send(context, "latitude", ipsParameter.getIpLocIdLatitude(), ipsParameter.getIpFixLatitudeWifi(), "", false, ipsParameter);
                                }

                                // Same fallback order as the latitude above.
                                double longitude = wifiDb.getSpecificLongitude(ssid, bssid);
                                if (longitude != 0.0) {
                                    LocationSendVariables.send(context, "longitude", ipsParameter.getIpLocIdLongitude(), longitude, "", false, ipsParameter);
                                } else if (ipsParameter.getIpFixLongitudeWifi() != 0.0) {
                                    LocationSendVariables.send(context, "longitude", ipsParameter.getIpLocIdLongitude(), ipsParameter.getIpFixLongitudeWifi(), "", false, ipsParameter);
                                }

                                int idIpsVar = wifiDb.getIpsVariable(ssid, bssid);
                                if (idIpsVar != 0) {
                                    // Sent with true on connect, paired with the false sent on
                                    // disconnect.
                                    LocationSendVariables.send(context, "wifisymcon", idIpsVar, 0.0, "", true, ipsParameter);
                                }
                            }
                        }
                        // Stores the SSID as returned, quotes included; the data source strips
                        // them again when the disconnect branch looks it up.
                        ipsParameter.setIpOldWifiSsid(ssid);
                        ipsParameter.setIpOldWifiBssid(bssid);
                    }
                }
                wifiDb.close();

            } catch (Exception e) {
                e.printStackTrace();
                wifiDb.close();
            }
        }
    }

    private void activateLocationTracking(final Context c) {
        // From Android 8.0 (API 26) a background start needs startForegroundService, after which
        // the service must call startForeground promptly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            c.startService(new Intent(c, ServiceLocation.class));
        } else {
            c.startForegroundService(new Intent(c, ServiceLocation.class));
        }
    }

    private void deactivateLocationTracking(final Context c) {
        // Stops the service whichever of the two start calls launched it.
        c.stopService(new Intent(c, ServiceLocation.class));
    }
}
