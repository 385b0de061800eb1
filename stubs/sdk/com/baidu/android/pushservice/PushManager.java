/*
 * Stand-in for the Baidu push service, written for this project from its callers.
 * startWork binds with the replacement push server (http://localhost/push/, stubs/server),
 * keeps the channel in its own SharedPreferences so it stays the same across restarts, and
 * then long-polls the server on a daemon thread. The bind result and every message are sent,
 * in order, as broadcasts to the app's own package, where FrontiaPushMessageReceiver turns
 * them into its callbacks.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushManager {
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
	/** ACTION_RECEIVE: which call the result belongs to (only METHOD_BIND here) and its fields. */
	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "bind";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	/** ACTION_MESSAGE: the message text and its custom content. */
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	/** ACTION_NOTIFICATION_CLICK. */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";

	private static final String TAG = "PushManager";
	private static final String PUSH_URL = "http://localhost/push/";
	private static final String PREFS = "pushservice_stub";
	private static final int POLL_WAIT = 25000;
	private static final int RETRY_DELAY = 5000;

	private static boolean sPolling = false;

	/** Binds (on a background thread) and delivers onBind; the first successful call also starts the poller. */
	public static void startWork(Context context, int loginType, final String apiKey) {
		final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread worker = new Thread("PushManager") {
			@Override
			public void run() {
				String channelId = bind(app, apiKey);
				synchronized (PushManager.class) {
					if (channelId == null || sPolling) {
						return;
					}
					sPolling = true;
				}
				poll(app, apiKey, channelId);
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	/** POST /push/bind, retried while the server can't be reached. Returns the channel, or null when refused. */
	private static String bind(Context context, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		while (true) {
			try {
				String form = "apiKey=" + encode(apiKey);
				String oldChannel = prefs.getString("channelId", null);
				if (oldChannel != null) {
					form += "&channelId=" + encode(oldChannel);
				}
				JSONObject json = new JSONObject(http(PUSH_URL + "bind", form, 15000));
				int errorCode = json.optInt("error_code", -1);
				String channelId = json.optString("channelId", null);
				if (errorCode == 0) {
					prefs.edit().putString("channelId", channelId).commit();
				}
				Intent intent = newIntent(context, ACTION_RECEIVE);
				intent.putExtra(EXTRA_METHOD, METHOD_BIND);
				intent.putExtra(EXTRA_ERROR_CODE, errorCode);
				intent.putExtra(EXTRA_APP_ID, json.optString("appId", null));
				intent.putExtra(EXTRA_USER_ID, json.optString("userId", null));
				intent.putExtra(EXTRA_CHANNEL_ID, channelId);
				intent.putExtra(EXTRA_REQUEST_ID, json.optString("requestId", null));
				context.sendBroadcast(intent);
				return errorCode == 0 ? channelId : null;
			} catch (Exception e) {
				Log.w(TAG, "bind failed, retrying: " + e);
				sleep(RETRY_DELAY);
			}
		}
	}

	/** GET /push/poll forever; every message becomes one ACTION_MESSAGE broadcast, in order. */
	private static void poll(Context context, String apiKey, String channelId) {
		while (true) {
			try {
				JSONObject json = new JSONObject(http(PUSH_URL + "poll?channelId=" + encode(channelId)
						+ "&wait=" + POLL_WAIT, null, POLL_WAIT + 15000));
				JSONArray messages = json.optJSONArray("messages");
				if (messages == null) {
					// the server no longer knows this channel: bind it again
					Log.w(TAG, "poll refused: " + json);
					channelId = bind(context, apiKey);
					if (channelId == null) {
						synchronized (PushManager.class) {
							sPolling = false;
						}
						return;
					}
					continue;
				}
				for (int i = 0; i < messages.length(); i++) {
					JSONObject message = messages.getJSONObject(i);
					Intent intent = newIntent(context, ACTION_MESSAGE);
					intent.putExtra(EXTRA_MESSAGE, message.optString("message"));
					intent.putExtra(EXTRA_CUSTOM_CONTENT, message.optString("customContent"));
					context.sendBroadcast(intent);
				}
			} catch (Exception e) {
				Log.w(TAG, "poll failed, retrying: " + e);
				sleep(RETRY_DELAY);
			}
		}
	}

	private static Intent newIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		return intent;
	}

	/** GET (form null) or form POST; returns the body, also of an error answer. */
	private static String http(String url, String form, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(readTimeout);
			if (form != null) {
				byte[] data = form.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// go on
		}
	}
}
