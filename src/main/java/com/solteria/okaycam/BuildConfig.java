package com.solteria.okaycam;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solteria.okaycam";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "premium";
  public static final long VERSION_CODE = 1L;
  public static final String VERSION_NAME = "null";
}
