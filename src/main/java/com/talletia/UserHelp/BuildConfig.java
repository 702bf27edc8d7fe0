package com.talletia.UserHelp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
