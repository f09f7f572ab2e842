package com.bratevan.diary;

public final class BuildConfig {

    public final static boolean DEBUG = true;
}
