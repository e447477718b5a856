package com.zalneren.safedrivingsmsautoreplyfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
