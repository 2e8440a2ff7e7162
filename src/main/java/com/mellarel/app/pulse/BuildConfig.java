package com.mellarel.app.pulse;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mellarel.app.pulse";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3321;
  public static final String VERSION_NAME = "3.2.4";
}
