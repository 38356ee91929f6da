package com.alrevio.thewarsiiHOEF;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
