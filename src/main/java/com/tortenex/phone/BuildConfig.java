package com.tortenex.phone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tortenex.phone";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "01.08.2026 06:41";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
}
