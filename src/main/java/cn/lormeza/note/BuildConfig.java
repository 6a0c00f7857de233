package cn.lormeza.note;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.lormeza.note";
  public static final String FLAVOR = "wizArm";
  public static final String FLAVOR_abi = "arm";
  public static final String FLAVOR_oem = "wiz";
  public static final int VERSION_CODE = 8200;
  public static final String VERSION_NAME = "8.2.0";
  public static final String BUILD_TYPE = "release";
  public static final String OEM_SERVER_ADDRESS = "";
  public static final String TARGET_CPU_TYPE = "ARM";
}
