/*
 * Holds the table and column names for the stored WiFi location entries, so queries and schema
 * code share one spelling.
 */
package de.garlevik.www.haussteuerung;

import android.provider.BaseColumns;

final class WifiDb {
    public WifiDb() {
    }

    /**
     * Implementing BaseColumns also gives the entry class the standard _ID and _COUNT column
     * names.
     */
    static abstract class WifiDbEntry implements BaseColumns {
        static final String TABLE_NAME = "WifiLocation";
        static final String COLUMN_NAME_WIFI_ID = "wifiid";
        static final String COLUMN_NAME_WIFI_NAME = "name";
        static final String COLUMN_NAME_WIFI_MAC = "wifimac";
        static final String COLUMN_NAME_LATITUDE = "latitude";
        static final String COLUMN_NAME_LONGITUDE = "longitude";
        static final String COLUMN_NAME_GET_OUT_ACTIVE = "getout";
        static final String COLUMN_NAME_GET_IN_ACTIVE = "getin";
        static final String COLUMN_NAME_SYMCON_WIFI = "symconwifi";
        static final String COLUMN_NAME_GET_OUT_LOCACT = "outlocact";
        static final String COLUMN_NAME_GET_IN_LOCDEACT = "inlocdeact";
        static final String COLUMN_NAME_DEVICE_LOCATION = "deviceloc";
    }
}
