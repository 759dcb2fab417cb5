package lannedor.ubs_serial_token;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "lannedor.ubs_serial_token";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "pl2303";
  public static final int VERSION_CODE = 2;
}
