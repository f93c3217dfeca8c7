package com.weldalia.shellynb;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.weldalia.shellynb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20121301;
  public static final String VERSION_NAME = "1.2.5-99e6245";
}
