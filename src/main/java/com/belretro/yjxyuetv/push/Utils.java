/*
 * Keeps push state in the private "pushInfo" preferences file and reads values from the manifest's
 * application meta-data. Every setter opens its own editor and commits at once, so the value is on
 * disk when the call returns. Getters fall back to null, or to 0 for the status, when a key was
 * never written. The push test runs as setStatusInit to start, setStatus to move it on, and
 * getStatus with getPushMsg to check it. setStatusInit writes the status and the message in one
 * commit, so the two are always saved together.
 */
package com.belretro.yjxyuetv.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 推送工具类：读取manifest中的meta-data，保存推送绑定信息和推送测试的状态
 */
public class Utils {
	private static final String PREFERENCES_NAME = "pushInfo";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 获取application中的meta-data值，如api_key；没有时返回null
	 */
	public static String getMetaValue(Context context, String metaKey) {
		// Stays null when the package is not found, when the application has no meta-data, or when
		// the key is absent. A meta-data value that the manifest parses as a number is not a
		// String, so getString also gives null for it.
		String value = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				value = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 保存是否已绑定
	 */
	public static void setBind(Context context, boolean isBind) {
		getPreferences(context).edit().putBoolean("bind", isBind).commit();
	}

	public static void setAppId(Context context, String appId) {
		getPreferences(context).edit().putString("appId", appId).commit();
	}

	/**
	 * 保存channelId，即发给服务器的deviceToken
	 */
	public static void setChannelId(Context context, String channelId) {
		getPreferences(context).edit().putString("channelId", channelId).commit();
	}

	public static String getChannelId(Context context) {
		return getPreferences(context).getString("channelId", null);
	}

	public static void setUserId(Context context, String userId) {
		getPreferences(context).edit().putString("userId", userId).commit();
	}

	public static String getUserId(Context context) {
		return getPreferences(context).getString("userId", null);
	}

	public static void setRequestId(Context context, String requestId) {
		getPreferences(context).edit().putString("requestId", requestId).commit();
	}

	/**
	 * 开始推送测试：保存状态和本次测试的消息内容
	 */
	public static void setStatusInit(Context context, int status, String pushMsg) {
		getPreferences(context).edit().putInt("status", status)
				.putString("pushMsg", pushMsg).commit();
	}

	/**
	 * 推送测试的消息内容
	 */
	public static String getPushMsg(Context context) {
		return getPreferences(context).getString("pushMsg", null);
	}

	/**
	 * 推送测试的状态：1 测试中，2 已收到测试推送
	 */
	public static int getStatus(Context context) {
		return getPreferences(context).getInt("status", 0);
	}

	public static void setStatus(Context context, int status) {
		getPreferences(context).edit().putInt("status", status).commit();
	}
}
