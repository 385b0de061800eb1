/*
 * Small Activity helpers: a network check and a simulated key press.
 */
package com.belretro.androidcore.utils;

import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Activity相关工具类
 */
public class ActivityUtils
{
	/**
	 * 网络是否已连接
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * 模拟按下并松开一个按键（如返回键）。Instrumentation不允许在主线程发送按键，所以在新线程中发送，
	 * 调用者不会等待按键处理完成
	 */
	public static void sendKeyDownUpSync(final int keyCode)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Runs after start() has returned, so the key arrives some time after
				// sendKeyDownUpSync has finished.
				new Instrumentation().sendKeyDownUpSync(keyCode);
			}
		}.start();
	}
}
