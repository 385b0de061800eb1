/*
 * Builds server endpoint URLs by appending a fixed endpoint name to a base address read from the
 * app's preferences, with a built-in default as the fallback. Each getter is a one-line call to
 * get with its own endpoint name. The public string constants let other code pass an endpoint name
 * to get directly.
 */
package com.belretro.yjxyuetv.net;

import android.content.Context;

import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuetv.AppConfig;

public class URLs {

	/**
	 * Returns the stored base address. It falls back to the built-in default when reading
	 * preferences throws or when the stored value is null, empty or only whitespace, so callers
	 * never receive a blank base.
	 */
	public static String getBaseUrl(Context context){
		String baseUrl = null;
		try {
			baseUrl = AppConfig.getPreferences(context).getString("baseUrl", "http://api.tvapp.example/puty/");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(StringUtils.isTrimedEmpty(baseUrl)){
			baseUrl = "http://api.tvapp.example/puty/";
		}
		return baseUrl;
	}
	
	/**
	 * Joins base and name with no separator, so the base must end with a slash, as the default
	 * does. With the default base, the name "logout" gives that address followed directly by
	 * logout. A null name is appended as the text "null".
	 */
	public static String get(Context context,String name){
		String baseUrl = getBaseUrl(context);
		StringBuilder sb = new StringBuilder(baseUrl);
		sb.append(name);
		return sb.toString();
	}
	
	public static String getLoginUrl(Context context){
		return get(context,"elderLogin");
	}
	public static String getUpdateCursor(Context context){
		return get(context,"updatepscoauth");
	}
	public static String getCollectedUrl(Context context){
		return get(context,"pscollect");
	}
	public static String getUpdateSettingUrl(Context context){
		return get(context,"updateeldersetting");
	}
	public static String getUploadOpeLogUrl(Context context){
		return get(context,"elderdetailopelog");
	}
	public static String getCloudDiskInfoUrl(Context context){
		return get(context,"getdiskinfo");
	}
	public static String getMsgTJ(Context context){
		return get(context,"msgStatis");
	}
	public static String updateMsgUrl(Context context){
		return get(context,"eldermsgRead");
	}
	public static final String GET_TMP_ID = "getTmpId";
	public static final String LOGOUT = "logout";
	public static final String ELDER_MSG_GET = "eldermsgGet";
	public static final String E_APP_CONFIG = "eAppConfig";
	public static String logOutUrl(Context context){
		return get(context,LOGOUT);
	}
	public static String tdcLoginTV(Context context){
		return get(context,"tdcLoginTV");
	}
	public static final String MSG_LIST_READ = "eldermsgListRead";
	public static final String PUSH_TEST = "pushTest";
	public static String elderMsgListRead(Context context){
		return get(context,MSG_LIST_READ);
	}
	public static String elderMsgListUnRead(Context context){
		return get(context,"eldermsgListUnRead");
	}
}
