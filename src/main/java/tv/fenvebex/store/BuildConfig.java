package tv.fenvebex.store;

public final class BuildConfig {
    public static final String APPLICATION_ID = "tv.fenvebex.store";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.2.9";
    public static final int VERSION_CODE = 11;
    public static final String API_BASE = "https://store-api.example";
}
