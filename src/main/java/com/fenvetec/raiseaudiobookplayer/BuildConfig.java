package com.fenvetec.raiseaudiobookplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvetec.raiseaudiobookplayer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 217;
  public static final String VERSION_NAME = "1.10.7";
  public static final String CONTACT_GOOGLE_FORM = "https://contact-form.example/viewform";
}
