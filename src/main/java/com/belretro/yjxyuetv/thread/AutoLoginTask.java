/*
 * Logs in again in the background with the account and password saved in LoginUserInfo
 * preferences, then passes the caller's Message to MainService once the login succeeds.
 * doInBackground sends the credentials with loginType 3 and checks every required field of the
 * reply. Only then does it fill the static AppContext session, rewrite the saved login record,
 * apply the server's settings and record the clock offset to the server. A missing field returns
 * false before AppContext is touched. onPostExecute queues the Message with HANDLE_TASK_TYPE_ADD
 * only on true.
 */
package com.belretro.yjxyuetv.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.OauthPlatform;
import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.bean.Setting;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoLoginTask extends AsyncTask<Message, Void, Boolean> {

	private static final String TAG = "AutoLoginTask";
	private Context mContext = null;

	/**
	 * The Message to run after login; kept in doInBackground so onPostExecute can queue it.
	 */
	private Message task = null;

	public AutoLoginTask(Context c) {
		super();
		this.mContext = c;
	}

	/**
	 * Missing or blank stored credentials give false without a network call.
	 */
	@Override
	protected Boolean doInBackground(Message... params) {
		boolean result = false;
		task = params[0];
		try {
			SharedPreferences spf = LoginUserInfo
					.getPreferences(mContext);
			// 账号
			String account = spf.getString("account", null);
			if (StringUtils.isTrimedEmpty(account)) {
				return false;
			}
			// 密码
			String psw = spf.getString("password", null);
			if (StringUtils.isTrimedEmpty(psw)) {
				return false;
			}

			// 请求服务器登录
			Bundle mBund = new Bundle();
			mBund.putString("account", account);
			mBund.putString("password", psw);
			mBund.putInt("loginType", 3);
			String json = AppContext.getAppInstance(mContext).login(mBund);
			// A reply that is not a JSON object throws here, is caught at the end and yields
			// false.
			JSONObject jsonObject = new JSONObject(json);
			// A missing errorCode counts as 0, which is treated as success.
			if (jsonObject.optInt("errorCode", 0) != 0) {
				return false;
			}
			String elderId = jsonObject.optString("elderId", null);
			if (elderId == null) {
				return false;
			}
			String accountNumber = jsonObject.optString("accountNumber", null);
			if (accountNumber == null) {
				return false;
			}
			String accessToken = jsonObject.optString("accessToken", null);
			if (accessToken == null) {
				return false;
			}
			int platform = jsonObject.optInt("platform", -1);
			if (-1 == platform) {
				return false;
			}
			int userType = jsonObject.optInt("userType", -1);
			if(-1 == userType){
				return false;
			}
			// The cursor is read and later stored only for the BAIDU_PCS platform; for other
			// platforms it stays null.
			String cursor = null;
			if (platform == OauthPlatform.BAIDU_PCS.getValue()) {
				cursor = jsonObject.optString("ecursor", null);
				LogUtil.i(TAG, "LoginTask.onPostExecute", "cursor = " + cursor);
			}

			ArrayList<Child> children = new ArrayList<Child>();
			JSONArray childArray = jsonObject.optJSONArray("elderAndYoungs");
			// A null elderAndYoungs array gives an empty child list. Any entry lacking an object,
			// userId or ynickname fails the whole login.
			for (int i = 0; childArray != null && i < childArray.length(); i += 1) {
				JSONObject oneYoungJsonObject = childArray.optJSONObject(i);
				if (oneYoungJsonObject == null) {
					return false;
				}
				String id = oneYoungJsonObject.optString("userId", null);
				if (id == null) {
					return false;
				}
				String juniorNickname = oneYoungJsonObject.optString(
						"ynickname", null);
				if (juniorNickname == null) {
					return false;
				}
				int yfaceVersion = oneYoungJsonObject.optInt("yfaceVersion", 0);
				Child c = new Child();
				c.setId(id);
				c.setJuniorCall(juniorNickname);
				c.setYfaceVersion(yfaceVersion);
				// Each child's face picture path is derived from its id through FilePathUtils.
				c.setFacePictruePath(FilePathUtils.getChildFacePath(id, mContext));
				children.add(c);
			}

			AppContext.setElderId(elderId);
			AppContext.setChildren(children);
			AppContext.setAccessToken(accessToken);
			AppContext.setPlatform(platform);
			if (platform == OauthPlatform.BAIDU_PCS.getValue()) {
				AppContext.setCursor(cursor);
			}
			// Success is fixed here, before preferences and settings are written, so an exception
			// in those later steps is still reported as a successful login.
			result = true;
			// 更新本地账号记录
			SharedPreferences.Editor editor = LoginUserInfo.getPreferences(
					mContext).edit();
			editor.putString("elderId", elderId);
			editor.putInt("platform", platform);
			editor.putString("accessToken", accessToken);
			// Stores the raw child array, or null when the reply had none.
			editor.putString("elderAndYoungs", childArray != null ? childArray.toString() : null);
			if (platform == OauthPlatform.BAIDU_PCS.getValue()) {
				editor.putString("cursor", cursor);
			}
			// userType goes only to preferences, not to AppContext.
			editor.putInt("userType", userType);
			// 写入账号数据
			editor.putString("elderAndYoungs", childArray != null ? childArray.toString() : null);
			editor.putString("accessToken", accessToken);
			editor.putString("elderId", elderId);
			editor.putInt("platform", platform);
			editor.commit();

			JSONObject settingObject = jsonObject.optJSONObject("eldersettingDTO");
			if (settingObject != null) {
				Setting setting = new Setting();
				String bgImage = settingObject.optString("bgImage", null);
				setting.setBgImageName(bgImage);
				setting.setFontSize(FontSize.getFontSize(settingObject.optInt(
						"fontSize", FontSize.NORMAL.getType())));
				// isOpenSlide defaults to 1, and any value of 1 or more turns sliding on.
				int isOpen = settingObject.optInt("isOpenSlide", 1);
				setting.setOpen(isOpen >= 1 ? true : false);
				setting.setCalendar(Calendar.getCalendar(settingObject
						.optInt("showTime", Calendar.GREGORIAN.getType())));
				// soundMax defaults to 7 when absent, just as fontSize and showTime fall back to
				// NORMAL and GREGORIAN.
				int soundMaxInt = settingObject.optInt("soundMax", 7);
				setting.setMaxSoundSize(soundMaxInt);
				LogUtil.i(TAG, "AutoLoginTask.onPostExecute", "setting = "
						+ setting);
				AppContext.setmSetting(setting);
				setting.updateToLocal(mContext);

				// 更新setVersion版本号
				int setVersion = settingObject.optInt("setVersion", 0);
				// setVersion defaults to 0 and is kept in the login preferences, apart from what
				// updateToLocal writes.
				SharedPreferences.Editor settingEditor = LoginUserInfo
						.getPreferences(mContext).edit();
				settingEditor.putInt("setVersion", setVersion);
				settingEditor.commit();
			}

			// 记录服务器时间间隔
			long serverTime = jsonObject.optLong("serverTime", System.currentTimeMillis());
			// Offset in milliseconds, server minus local. For example, a serverTime of 1,000,500
			// read when the local clock shows 1,000,000 gives +500. Without serverTime the offset
			// is about 0.
			MainService.intervalBetweenServerAndLocal = serverTime
					- System.currentTimeMillis();
			LogUtil.d(
					TAG,
					"AutoLoginTask.onPostExecute",
					"MainService.intervalBetweenServerAndLocal = "
							+ MainService.intervalBetweenServerAndLocal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs on the UI thread; on false the Message is dropped.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if(result){
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		}
		super.onPostExecute(result);
	}
}
