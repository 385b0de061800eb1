/*
 * Converts dp to pixels by the screen density.
 */
package com.belretro.androidcore.utils;

import android.content.Context;

/**
 * 界面工具类
 */
public class UiUtils
{
	/**
	 * dp转换为px，四舍五入
	 */
	public static int dip2px(Context context, float dpValue)
	{
		// Adding 0.5 before truncating rounds positive values, e.g. 10.3 dp at density 1.5 gives
		// 15.45 + 0.5, truncated to 15.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
