package com.zalvotra.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalvotra.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 603;
    public static final String VERSION_NAME = "6.0.3";
    public static final String UPDATE_CHECK_URL = "https://updates.example/app/latest.json";
    public static final String UPDATE_CHECK_URL_BETA = "https://updates.example/app/latest-beta.json";
}
