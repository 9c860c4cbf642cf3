package dev.translator;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dev.translator";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    /** Built-in default server URL */
    public static final String DEFAULT_SERVER = "wss://relay.example/ws";
}
