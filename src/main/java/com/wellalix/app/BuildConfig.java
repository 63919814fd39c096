package com.wellalix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.wellalix.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 934;

  public static final String VERSION_NAME = "1.0.934";

  public static final String API_BASE_URL = "https://api.example";

  public static final String WS_BASE_URL = "wss://api.example/ws";

  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

  public static final String TENOR_API_KEY = "";
}
