package de.garlevik.www.haussteuerung;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.garlevik.www.haussteuerung";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.6.3";
  public static final int VERSION_CODE = 302620200;
}
