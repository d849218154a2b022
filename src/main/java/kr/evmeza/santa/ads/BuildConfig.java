package kr.evmeza.santa.ads;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "kr.evmeza.santa.ads";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "http://dev.adserver.example:81";
  public static final String MEDIATION_URL = "http://203.0.113.10:8400";
  public static final String UID20_URL = "https://uid.adnetwork.example";
  public static final String VERSION = "2.0.0";
}
