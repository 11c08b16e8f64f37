package app.elsalor.messenger.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "app.elsalor.messenger.native";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.3.3";
  public static final String FLAVOR = "prod";
  public static final String API_BASE_URL = "https://messenger.example/api";
  public static final String SOCKET_BASE_URL = "wss://messenger.example/socket.io";
  public static final String ENVIRONMENT_NAME = "prod";
  public static final boolean IS_INTERNAL_BUILD = false;
  public static final boolean ENABLE_PUSH = true;
  public static final boolean ENABLE_CALLS = true;
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String UPDATE_MANIFEST_URL = "https://messenger.example/downloads/version.json";
}
