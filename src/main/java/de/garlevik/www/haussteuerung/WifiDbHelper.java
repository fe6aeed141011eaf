/*
 * Creates and versions the HomeWifiDb.db SQLite file that WifiDbDataSource reads and writes.
 * Android calls onCreate the first time the database is opened, which builds the single
 * WifiLocation table. It calls onUpgrade or onDowngrade when DATABASE_VERSION differs from the
 * stored version, and both of them drop the table and rebuild it, so any version change discards
 * every saved row.
 */
package de.garlevik.www.haussteuerung;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class WifiDbHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String COMMA_SEP = ",";
    /**
     * Names and order must match allColumns in WifiDbDataSource, whose cursorToEntry reads by
     * index; AUTOINCREMENT keeps ids of deleted rows from being reused.
     */
    private static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + "WifiLocation" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "wifiid" + INTEGER_TYPE + COMMA_SEP +
                    "wifimac" + TEXT_TYPE + COMMA_SEP +
                    "getin" + INTEGER_TYPE + COMMA_SEP +
                    "getout" + INTEGER_TYPE + COMMA_SEP +
                    "longitude" + REAL_TYPE + COMMA_SEP +
                    "latitude" + REAL_TYPE + COMMA_SEP +
                    "inlocdeact" + INTEGER_TYPE + COMMA_SEP +
                    "outlocact" + INTEGER_TYPE + COMMA_SEP +
                    "symconwifi" + INTEGER_TYPE + COMMA_SEP +
                    "deviceloc" + INTEGER_TYPE +
                    " )";

    private static final String SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + "WifiLocation";

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "HomeWifiDb.db";

    WifiDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Dropping before recreating lets onCreate run its CREATE TABLE without a clash, at the
        // cost of every stored row.
        database.execSQL(SQL_DROP_TABLE);
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Handles a downgrade like an upgrade, rebuilding an empty table where SQLiteOpenHelper's
        // default would throw.
        onUpgrade(database, oldVersion, newVersion);
    }
}
