package app.aldebex.family;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "app.aldebex.family";

  public static final String BUILD_TYPE = "debug";

  public static final String EDITION = "";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "0.1.0";

  public static final String API_BASE_URL = "https://backend.example";
}
