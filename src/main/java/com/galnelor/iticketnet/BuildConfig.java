package com.galnelor.iticketnet;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
