package com.sylato.fleksy.config;

public final class BuildConfig {
    private static boolean DEBUG;
    private static String APPLICATION_ID = "com.sylato.fleksy.kb";
    private static String BUILD_TYPE = "release";
    private static String FLAVOR = "googleFree";
    private static int VERSION_CODE = 294;
    private static String VERSION_NAME = "7.0.5.t";
}
