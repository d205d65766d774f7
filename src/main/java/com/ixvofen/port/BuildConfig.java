package com.ixvofen.port;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixvofen.port";
    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;
    public static final boolean WOD_TEST      = false;
    public static final int    VERSION_CODE   = 84;
    public static final String VERSION_NAME   = "1.0.1";
}
