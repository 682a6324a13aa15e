package fenvalin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.inventory.store";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "romania_store";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.3.3";
}
