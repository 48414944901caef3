package app.lorsaza.calendar.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://www.calendar-service.example";
  public static final String LIBRARY_PACKAGE_NAME = "app.lorsaza.calendar.core";
  public static final String HARDWARE_SERVICE_CERT_SHA256 =
      "";
  public static final boolean CALENDAR_EMBEDDED = false;
  public static final boolean CALENDAR_STAGING = false;
}
