package com.garmenix.printer.agent;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garmenix.viewer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEFAULT_BOOTSTRAP_KEY = "YOUR_BOOTSTRAP_KEY";
    public static final String DEFAULT_GARMENIX_URL = "";
    public static final boolean ENABLE_AGENT = false;
    public static final String FLAVOR = "viewer";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "2.9.0-viewer";
}
