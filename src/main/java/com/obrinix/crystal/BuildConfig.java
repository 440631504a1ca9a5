package com.obrinix.crystal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
