/*
 * Shows a toast from text or a string resource; duration is Toast.LENGTH_SHORT or LENGTH_LONG.
 */
package com.belretro.androidcore.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类，须在有Looper的线程（UI线程）调用
 */
public class ToastUtils
{
	public static void showToast(Context context, String msg, int duration)
	{
		Toast.makeText(context, msg, duration).show();
	}

	public static void showToast(Context context, int resId, int duration)
	{
		Toast.makeText(context, resId, duration).show();
	}
}
