package com.selrilio.feedfinder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
