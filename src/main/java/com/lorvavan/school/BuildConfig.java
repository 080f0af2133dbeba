package com.lorvavan.school;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lorvavan.school";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String ORIGIN = "https://learning-portal.example";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.2.0";
}
