package com.torrelio.quironsalud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torrelio.quironsalud";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.18";
  public static final int VERSION_CODE = Integer.parseInt("4180001");
}
