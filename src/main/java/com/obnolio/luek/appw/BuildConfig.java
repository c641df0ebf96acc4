package com.obnolio.luek.appw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obnolio.luek.appw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleLuekapp";
  public static final int VERSION_CODE = 202110180;
  public static final String VERSION_NAME = "3.1.35000";
  // Fields from the variant
  public static final String FLAVOR_appstore = "google";
  // Fields from the variant
  public static final String FLAVOR_default = "luekapp";
}
