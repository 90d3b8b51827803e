package de.syvorix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.syvorix.oberhausen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oberhausen";
  public static final int VERSION_CODE = 32300;
  public static final String VERSION_NAME = "3.2.3";
}
