/*
 * Opens the app-private SharedPreferences file "baseAppConfig", where BaseAppContext keeps its
 * generated app ID.
 */
package com.belretro.androidcore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用程序设置类：主要用于保存一些简单的应用程序设置信息
 */
public class BaseAppConfig {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("baseAppConfig", Context.MODE_PRIVATE);
    }
}
