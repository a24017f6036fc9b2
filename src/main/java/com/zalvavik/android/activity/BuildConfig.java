package com.zalvavik.android.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
