/*
 * Wraps the WifiLocation SQLite table that WifiDbHelper creates, turning rows into WifiDbOneEntry
 * objects and back. Callers must call open before any other method, because every query and update
 * goes through the database field that open sets, and close when they are done. Rows are found by
 * the pair of name and wifimac rather than by _id. So updates and deletes act on every row sharing
 * that pair, while lookups read only the first. Lookups strip double quotes from the name so a
 * quoted SSID matches a name stored without them, and they return 0, false or an empty entry when
 * no row matches.
 */
package de.garlevik.www.haussteuerung;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class WifiDbDataSource {
    /**
     * Null until open runs; every method below dereferences it.
     */
    private SQLiteDatabase database;
    private WifiDbHelper dbHelper;
    /**
     * The order here fixes the indices cursorToEntry reads, 0 for _id up to 11 for deviceloc, so
     * reordering or adding a column here needs the same change there.
     */
    private String[] allColumns = {
            "_id",
            "name",
            "wifiid",
            "wifimac",
            "getin",
            "getout",
            "longitude",
            "latitude",
            "inlocdeact",
            "outlocact",
            "symconwifi",
            "deviceloc"};

    WifiDbDataSource(Context context) {
        dbHelper = new WifiDbHelper(context);
    }

    protected void open() throws SQLException {
        // Builds the file and table through WifiDbHelper.onCreate on first use, or runs its
        // onUpgrade or onDowngrade when the stored version differs.
        database = dbHelper.getWritableDatabase();
    }

    protected void close() {
        // Closes the helper's database; open must run again before any further call.
        dbHelper.close();
    }

    // Add a new row to the database and return that row (parsed as a WifiDbOneEntry object)
    WifiDbOneEntry createEntry(String name, int wifiid, String wifimac, int getin, int getout, double longitude, double latitude,
                                int inlocdeact, int outlocact, int symconwifi, int deviceloc) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("wifiid", wifiid);
        values.put("wifimac", wifimac);
        values.put("getin", getin);
        values.put("getout", getout);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("inlocdeact", inlocdeact);
        values.put("outlocact", outlocact);
        values.put("symconwifi", symconwifi);
        values.put("deviceloc", deviceloc);

        // insert returns the new _id, or -1 if the row could not be written, in which case the
        // query below finds nothing.
        long insertId = database.insert("WifiLocation", null, values);

        // Reads the row back by its id so the returned entry carries the generated _id as well as
        // the values just written.
        Cursor cursor = database.query("WifiLocation",
                allColumns, "_id = " + insertId, null,
                null, null, null);
        // With no matching row, moveToFirst returns false and cursorToEntry throws when it reads
        // the cursor.
        cursor.moveToFirst();

        WifiDbOneEntry newEntry = cursorToEntry(cursor);
        cursor.close();
        return newEntry;
    }

    WifiDbOneEntry updateGetIn(String ssidAndMac, boolean getinValue){
        //Namen und Wifimac von dem Name String ermitteln
        StringBuffer sb = new StringBuffer(ssidAndMac);
        sb.insert(0, sb.subSequence(sb.length(), sb.length()));
        // Drops the last 18 characters, the 17-character MAC and the one character before it,
        // leaving the name: "HomeNet aa:bb:cc:dd:ee:ff" has length 25, so deleteCount is 7 and
        // currentName becomes "HomeNet". An input shorter than 18 characters gives a negative
        // start, and delete throws.
        int deleteCount = sb.length() - 18;
        sb.delete(deleteCount, sb.length());
        String currentName = sb.toString();
        String currentWifimac;
        // Takes the last 17 characters as the MAC, which is "aa:bb:cc:dd:ee:ff" in the example
        // above.
        if(ssidAndMac.length() >= 17) {
            currentWifimac = ssidAndMac.substring(ssidAndMac.length() - 17);
        }else {
            currentWifimac = "";
        }

        int tempGetinVar;
        // Stored as 1 or 0 because the column is INTEGER; the check methods treat only 1 as set.
        if (getinValue)
            tempGetinVar = 1;
        else
            tempGetinVar = 0;

        ContentValues newValues = new ContentValues();
        newValues.put("getin", tempGetinVar);

        // Updates every row with this name and MAC, then reads them back, returning only the
        // first.
        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{currentName, currentWifimac});

        Cursor cursor = database.query("WifiLocation", allColumns,
                "name=? and " + "wifimac=?",
                new String[]{currentName, currentWifimac}, null, null, null);

        // If no row has this name and MAC, moveToFirst fails and cursorToEntry throws.
        cursor.moveToFirst();
        WifiDbOneEntry newEntry = cursorToEntry(cursor);
        cursor.close();
        return newEntry;
    }

    /**
     * Same as updateGetIn, for the getout column; the same 18-character rule applies to ssidAndMac.
     */
    WifiDbOneEntry updateGetOut(String ssidAndMac, boolean getoutValue) {
        //Namen und Wifimac von dem Name String ermitteln
        StringBuffer sb = new StringBuffer(ssidAndMac);
        sb.insert(0, sb.subSequence(sb.length(), sb.length()));
        int deleteCount = sb.length() - 18;
        sb.delete(deleteCount, sb.length());
        String currentName = sb.toString();
        String currentWifimac;
        if(ssidAndMac.length() >= 17) {
            currentWifimac = ssidAndMac.substring(ssidAndMac.length() - 17);
        }else {
            currentWifimac = "";
        }

        int tempGetoutVar;
        if (getoutValue)
            tempGetoutVar = 1;
        else
            tempGetoutVar = 0;

        ContentValues newValues = new ContentValues();
        // Writes 1 for true and 0 for false into getout for every row that matches the name and
        // MAC.
        newValues.put("getout", tempGetoutVar);

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{currentName, currentWifimac});

        Cursor cursor = database.query("WifiLocation", allColumns,
                "name=? and " + "wifimac=?",
                new String[]{currentName, currentWifimac}, null, null, null);

        // As in updateGetIn, a missing row makes cursorToEntry throw.
        cursor.moveToFirst();
        WifiDbOneEntry newEntry = cursorToEntry(cursor);
        cursor.close();
        return newEntry;
    }

    /**
     * Copies one field of the entry into every row with the entry's name and wifimac, and the
     * entry's id plays no part in matching. The other updateOnly methods below follow the same
     * pattern, each for its own single column.
     */
    void updateOnlyLatitude(WifiDbOneEntry oneEntry) {
        ContentValues newValues = new ContentValues();
        newValues.put("latitude", oneEntry.getLatitude());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    void updateOnlyLongitude(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("longitude", oneEntry.getLongitude());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    /**
     * Writes symconwifi, the value getIpsVariable returns.
     */
    void updateOnlySymconWifi(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("symconwifi", oneEntry.getSymconwifi());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    void updateOnlyGetin(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("getin", oneEntry.getGetin());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    void updateOnlyGetout(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("getout", oneEntry.getGetout());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    /**
     * Writes inlocdeact, which checkGetinDeactFromSsidBssid tests.
     */
    void updateOnlyLocDeact(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("inlocdeact", oneEntry.getInlocdeact());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    /**
     * Writes outlocact, which checkGetoutActFromSsidBssid tests.
     */
    void updateOnlyLocAct(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("outlocact", oneEntry.getOutlocact());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    void updateOnlyLocDevice(WifiDbOneEntry oneEntry){
        ContentValues newValues = new ContentValues();
        newValues.put("deviceloc", oneEntry.getDeviceloc());

        database.update("WifiLocation", newValues, "name=? and " +
                "wifimac=?", new String[]{oneEntry.getName(), oneEntry.getWifimac()});
    }

    /**
     * Returns true only when the first row matching the unquoted name and the bssid has getout
     * equal to 1; any other value, or no row, gives false. The bssid is matched exactly as given.
     */
    boolean checkGetoutFromSsidBssid(String name, String bssid) {
        Cursor cursor;
        boolean getoutBoolean = false;
        // WifiInfo.getSSID can wrap an SSID in double quotes, so they are removed before comparing
        // with the name column.
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        // An empty result leaves the cursor before the first row, so it is closed and false
        // returned before cursorToEntry could throw.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        if (cursor.getCount() == 0)
            return false;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        if(oneEntry.getGetout() == 1)
            getoutBoolean = true;

        return getoutBoolean;
    }

    /**
     * Works like checkGetoutFromSsidBssid, but tests the outlocact column for 1.
     */
    boolean checkGetoutActFromSsidBssid(String name, String bssid) {
        Cursor cursor;
        boolean getoutactBoolean = false;
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        if (cursor.getCount() == 0)
            return false;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        if(oneEntry.getOutlocact() == 1)
            getoutactBoolean = true;

        return getoutactBoolean;
    }

    /**
     * Tests getin for 1 on the first row matching the unquoted name and the bssid; no row gives
     * false.
     */
    boolean checkGetinFromSsidBssid(String name, String bssid) {
        Cursor cursor;
        boolean getinBoolean = false;
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        if (cursor.getCount() == 0)
            return false;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        if (oneEntry.getGetin() == 1)
            getinBoolean = true;

        return getinBoolean;
    }

    /**
     * Tests inlocdeact for 1, with the same lookup and the same result for no row as the methods
     * above.
     */
    boolean checkGetinDeactFromSsidBssid(String name, String bssid) {
        Cursor cursor;
        boolean getindeactBoolean = false;
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        if (cursor.getCount() == 0)
            return false;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        if (oneEntry.getInlocdeact() == 1)
            getindeactBoolean = true;

        return getindeactBoolean;
    }

    /**
     * Returns the symconwifi value of the first matching row, or 0 when none matches, so a stored
     * 0 and a missing row look the same to callers.
     */
    int getIpsVariable(String name, String bssid) {
        Cursor cursor;
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }

        if (cursor.getCount() == 0)
            return 0;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        return oneEntry.getSymconwifi();
    }

    /**
     * Returns 0.0 when no row matches, which callers cannot tell apart from a stored latitude of
     * 0.0.
     */
    double getSpecificLatitude(String name, String bssid) {
        Cursor cursor;
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0.0;
        }

        if (cursor.getCount() == 0)
            return 0.0;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        return oneEntry.getLatitude();
    }

    /**
     * Same lookup as getSpecificLatitude, returning the longitude or 0.0.
     */
    double getSpecificLongitude(String name, String bssid) {
        Cursor cursor;
        String unquotedName = name.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, bssid}, null, null, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0.0;
        }

        if (cursor.getCount() == 0)
            return 0.0;

        WifiDbOneEntry oneEntry = cursorToEntry(cursor);
        cursor.close();

        return oneEntry.getLongitude();
    }

    /**
     * Unlike the other lookups, strips quotes from the bssid as well as from the name.
     */
    WifiDbOneEntry getAllColumns(String name, String bssid) {
        Cursor cursor;
        String unquotedName = name.replace("\"", "");
        String unquotedBssid = bssid.replace("\"", "");
        cursor = database.query("WifiLocation", allColumns,
                "name = ? AND " + "wifimac = ?",
                new String[]{unquotedName, unquotedBssid}, null, null, null);

        // Returned unchanged when nothing matches, so callers get an entry with id 0, a null name
        // and wifimac, and zero in every number, never null.
        WifiDbOneEntry oneEntry = new WifiDbOneEntry();

        if (!cursor.moveToFirst()) {
            cursor.close();
            return oneEntry;
        }

        if (cursor.getCount() == 0)
            return oneEntry;

        oneEntry = cursorToEntry(cursor);
        cursor.close();

        return oneEntry;
    }

    /**
     * Collects every row in whatever order SQLite returns them, since the query has no ORDER BY;
     * an empty table gives an empty list.
     */
    List<WifiDbOneEntry> getAllEntries() {
        List<WifiDbOneEntry> entries = new ArrayList<>();

        Cursor cursor = database.query("WifiLocation",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            cursor.close();
            return entries;
        }

        // Walks from the first row until past the last, converting each one.
        while(!cursor.isAfterLast()) {
            WifiDbOneEntry entry = cursorToEntry(cursor);
            entries.add(entry);
            cursor.moveToNext();
        }

        cursor.close();

        return entries;
    }

    /**
     * Removes every row with the entry's name and wifimac, ignoring its id, and returns how many
     * were deleted.
     */
    int deleteCurrentEntry(WifiDbOneEntry deleteEntry)  {

        return database.delete("WifiLocation", "name=? and " +
                "wifimac=?",
                new String[]{deleteEntry.getName(), deleteEntry.getWifimac()});
    }

    int deleteAllEntries() {
        // A where clause of "1" matches all rows and makes delete report how many it removed; null
        // would also delete them all but return 0.
        return database.delete("WifiLocation", "1", null);
    }

    /**
     * Reads the current row by position, so the cursor must sit on a row and must have been
     * queried with allColumns in its declared order.
     */
    private WifiDbOneEntry cursorToEntry(Cursor cursor) {
        WifiDbOneEntry entry = new WifiDbOneEntry();

        entry.setId(cursor.getLong(0));
        entry.setName(cursor.getString(1));
        entry.setWifiid(cursor.getInt(2));
        entry.setWifimac(cursor.getString(3));
        entry.setGetin(cursor.getInt(4));
        entry.setGetout(cursor.getInt(5));
        entry.setLongitude(cursor.getDouble(6));
        entry.setLatitude(cursor.getDouble(7));
        entry.setInlocdeact(cursor.getInt(8));
        entry.setOutlocact(cursor.getInt(9));
        entry.setSymconwifi(cursor.getInt(10));
        entry.setDeviceloc(cursor.getInt(11));

        return entry;
    }
}
