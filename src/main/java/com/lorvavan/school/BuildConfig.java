package com.lorvavan.school;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lorvavan.school";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String ORIGIN = "https://learning-portal.example";
    public static final String OFFLINE_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEG4LWDuq5wrrTijlm/V2Pj7BhtkzKyUIT9uWg3hNLexfXeaBQH3cv4F5Wn5HL5jDd/WjR5ywr9dJer0FSEcZOOw==";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.2.0";
}
