package com.evrinix.android.evrinix2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrinix.android.evrinix2";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_APPLICATION_ID = "com.evrinix.android.evrinix2";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "2.1.12";
  // Fields from build type: release
  public static final String HOST = "backend.example";
  public static final int PORT = 443;
  public static final String S3_PREFIX = "evrinix2/";
  public static final String SCHEME = "https";
}
