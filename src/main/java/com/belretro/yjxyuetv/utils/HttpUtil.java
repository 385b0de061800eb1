/*
 * Runs a request on the calling thread through AppContext and routes the answer. Both request
 * methods take their parameters from task.obj when it holds a Bundle. handleResult then turns the
 * raw text into an error code: the relogin code goes to MainService together with the original
 * task, and every other code goes to the caller's Custom. The same Message therefore serves as the
 * request description and as what MainService receives for a relogin.
 */
package com.belretro.yjxyuetv.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.service.MainService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步的网络请求：参数取自task.obj(Bundle)，按返回的errorCode分别处理
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	/**
	 * 登录已过期，需要重新登录
	 */
	private static final int ERROR_CODE_RELOGIN = 110;
	/**
	 * 没有返回数据
	 */
	private static final int ERROR_CODE_EMPTY = -1;
	/**
	 * 返回的数据无法解析
	 */
	private static final int ERROR_CODE_PARSE = -2;

	/**
	 * 请求结果的处理
	 */
	public static abstract class Custom {
		/**
		 * 除重新登录以外的结果；请求失败时errorCode不为0，body为null
		 */
		public abstract void defaultCase(int errorCode, JSONObject body, Message task);
	}

	/**
	 * 成功时通知当前页面刷新(refresh的类型为task.what)
	 */
	public static class SimpleCustom extends Custom {
		@Override
		public void defaultCase(int errorCode, JSONObject body, Message task) {
			// Failures are dropped here; only a success posts a refresh that carries the parsed
			// body.
			if (errorCode == 0) {
				Message msg = Message.obtain();
				msg.what = MainService.UITYPE_REFRESH;
				msg.arg1 = task.what;
				msg.obj = body;
				MainService.HANDLER.sendMessage(msg);
			}
		}
	}

	/**
	 * POST请求
	 */
	public static void postDataToUrl(Context context, String url, Message task, Custom custom) throws JSONException {
		Bundle params = getParams(task);
		// POST always gets a Bundle, an empty one when task.obj holds none, whereas GET below
		// passes null through.
		String json = AppContext.getAppInstance(context).postDataToUrl(url, params != null ? params : new Bundle());
		handleResult(json, task, custom);
	}

	/**
	 * GET请求
	 */
	public static void getDataFromUrl(Context context, String url, Message task, Custom custom) throws JSONException {
		String json = AppContext.getAppInstance(context).getDataFromUrl(url, getParams(task));
		handleResult(json, task, custom);
	}

	private static Bundle getParams(Message task) {
		return task.obj instanceof Bundle ? (Bundle) task.obj : null;
	}

	/**
	 * 解析errorCode(没有时为0)：110交给MainService重新登录后再执行该任务，其他交给custom
	 */
	private static void handleResult(String json, Message task, Custom custom) {
		int errorCode;
		JSONObject body = null;
		// Worked cases: null or blank text gives -1 with body null; "oops" fails to parse and
		// gives -2 with body null; {"a":1} has no errorCode, so it counts as 0, which is success.
		if (StringUtils.isTrimedEmpty(json)) {
			errorCode = ERROR_CODE_EMPTY;
		} else {
			try {
				body = new JSONObject(json);
				errorCode = body.optInt("errorCode", 0);
			} catch (JSONException e) {
				LogUtil.e(TAG, "handleResult", "json = " + json, e);
				errorCode = ERROR_CODE_PARSE;
			}
		}
		// On relogin the custom handler is not called at all, and with a null custom handler every
		// other result is silently dropped.
		if (errorCode == ERROR_CODE_RELOGIN) {
			Message msg = Message.obtain();
			msg.what = MainService.UITYPE_AUTO_LOGIN;
			msg.obj = task;
			MainService.HANDLER.sendMessage(msg);
		} else if (custom != null) {
			custom.defaultCase(errorCode, body, task);
		}
	}
}
