/*
 * Holds one WifiLocation row in memory, with one field per column. WifiDbDataSource fills it
 * through the setters in cursorToEntry and reads it back in its updateOnly and delete methods. A
 * new instance keeps Java defaults of 0, 0.0 and null until set, and getAllColumns returns it in
 * that state when no row matches.
 */
package de.garlevik.www.haussteuerung;

class WifiDbOneEntry {
    /**
     * Copied from the _id column; the data source matches rows by name and wifimac, not by this
     * value.
     */
    private long id;
    private String name;
    private int wifiid;
    private String wifimac;
    /**
     * getin, getout, inlocdeact and outlocact hold INTEGER flags, and the data source's check
     * methods count only 1 as set.
     */
    private int getin;
    private int getout;
    private double longitude;
    private double latitude;
    private int inlocdeact;
    private int outlocact;
    /**
     * WifiReceiver treats any nonzero value here as a variable id to send and skips 0.
     */
    private int symconwifi;
    private int deviceloc;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWifiid() {
        return wifiid;
    }

    void setWifiid(int wifiid) {
        this.wifiid = wifiid;
    }

    String getWifimac() {
        return wifimac;
    }

    void setWifimac(String wifimac) {
        this.wifimac = wifimac;
    }

    int getGetin() {
        return getin;
    }

    void setGetin(int getin) {
        this.getin = getin;
    }

    int getGetout() {
        return getout;
    }

    void setGetout(int getout) {
        this.getout = getout;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    int getInlocdeact() {
        return inlocdeact;
    }

    void setInlocdeact(int inlocdeact) {
        this.inlocdeact = inlocdeact;
    }

    int getOutlocact() {
        return outlocact;
    }

    void setOutlocact(int outlocact) {
        this.outlocact = outlocact;
    }

    int getSymconwifi() {
        return symconwifi;
    }

    void setSymconwifi(int symconwifi) {
        this.symconwifi = symconwifi;
    }

    int getDeviceloc() {
        return deviceloc;
    }

    void setDeviceloc(int deviceloc) {
        this.deviceloc = deviceloc;
    }

}
