/*
 * Gets the application-wide instance by casting the given context's application context to this
 * type.
 */
package com.belretro.yjxyuecore;

import android.content.Context;

import com.belretro.androidcore.BaseAppContext;

public abstract class YueAppContext extends BaseAppContext {

    public static YueAppContext getInstance(Context context) {
        return (YueAppContext)context.getApplicationContext();
    }
}
