package net.syratec;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.syratec.nwood_kensett";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nwood_kensett";
  public static final int VERSION_CODE = 230;
  public static final String VERSION_NAME = "2.30";
}
