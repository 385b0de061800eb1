/*
 * Returns the app-private SharedPreferences named "appConfig", so every call from this app reaches
 * the same file.
 */
package com.belretro.yjxyuetv;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
	/**
	 * 获取本地的配置信息
	 */
	public static SharedPreferences getPreferences(Context context){
		return context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
	}
}
