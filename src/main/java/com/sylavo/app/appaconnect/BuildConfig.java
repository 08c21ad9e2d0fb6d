package com.sylavo.app.appaconnect;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylavo.app.appaconnect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "APPA_Connect";
  public static final int VERSION_CODE = 18000038;
  public static final String VERSION_NAME = "1.7.8";
}
