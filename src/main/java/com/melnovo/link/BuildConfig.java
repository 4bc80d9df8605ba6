package com.melnovo.link;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.melnovo.link";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String SERVER_URL = "https://link.server.example";
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "0.1.25";
}
