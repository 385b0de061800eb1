/*
 * Stand-in for the Baidu mobile statistics service, written for this project from its callers.
 * Sends nothing anywhere; the calls are only written to the log.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "onEvent " + eventId + " " + label);
	}

	public static void setSessionTimeOut(int seconds) {
		Log.d(TAG, "setSessionTimeOut " + seconds);
	}

	public static void setLogSenderDelayed(int seconds) {
		Log.d(TAG, "setLogSenderDelayed " + seconds);
	}
}
