package com.galmevan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
