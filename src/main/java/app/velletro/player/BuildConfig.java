package app.velletro.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.velletro.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1003;
    public static final String VERSION_NAME = "0.3.0";
    public static final String LICENSE_API = "https://license-server.example";
}
