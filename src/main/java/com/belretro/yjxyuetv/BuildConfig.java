package com.belretro.yjxyuetv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
