package com.milelia.roadrecorder;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
