/*
 * Parses a query string into a Bundle of decoded strings.
 */
package com.belretro.androidcore.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL工具类
 */
public class UrlUtils
{
	/**
	 * 将 "a=1&b=2" 形式的查询串解码为Bundle（键和值均按UTF-8解码，没有"="的参数值为空串）
	 */
	public static Bundle decodeUrl(String query) throws UnsupportedEncodingException
	{
		Bundle bundle = new Bundle();
		for (String pair : query.split("&"))
		{
			// The limit of 2 splits only at the first "=", e.g. "a=b=c" gives a → "b=c"; a
			// repeated key keeps its last value.
			String[] kv = pair.split("=", 2);
			bundle.putString(URLDecoder.decode(kv[0], "UTF-8"),
					kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return bundle;
	}
}
