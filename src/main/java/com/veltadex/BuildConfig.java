package com.veltadex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
