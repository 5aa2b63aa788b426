package com.callavan.cake;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
