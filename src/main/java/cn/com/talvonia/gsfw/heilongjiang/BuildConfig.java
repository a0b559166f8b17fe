package cn.com.talvonia.gsfw.heilongjiang;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.com.talvonia.gsfw.heilongjiang";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20303;
  public static final String VERSION_NAME = "2.3.3";
}
