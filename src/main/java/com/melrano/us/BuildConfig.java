package com.melrano.us;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
