package com.gartaria.alt.fuel.stations;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.gartaria.cng";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "cng";

  public static final int VERSION_CODE = 15202430;

  public static final String VERSION_NAME = "3.3.1-15202430";
}
