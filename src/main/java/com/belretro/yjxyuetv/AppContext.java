/*
 * Keeps the logged-in session in static fields shared by the whole process: elder id, platform,
 * access token, child list, cursor, settings and several flags. The getters for elder id,
 * platform, token and children load lazily from the "elderInfo" preferences through loadFromLocal.
 * Settings are loaded the same way through getLocalSetting and then cached. Both loaders need a
 * current activity from AppManager; without one, fields stay as they were or defaults are used.
 * Instance methods save Serializable objects in private files, send the login and cursor requests,
 * start app updates and the start picture download, and show the exit dialog.
 */
package com.belretro.yjxyuetv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.baidu.frontia.FrontiaApplication;
import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.thread.DownloadFileTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.OauthPlatform;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuecore.YueAppContext;
import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuecore.net.HttpClient;
import com.belretro.yjxyuecore.view.AlertDialog;
import com.belretro.yjxyuetv.bean.Setting;
import com.belretro.yjxyuetv.net.URLs;
import com.belretro.yjxyuetv.push.Utils;
import com.belretro.yjxyuetv.thread.AppUpdateTask;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppContext extends YueAppContext {
    private final static String TAG = "AppContext";
	/**
	 * Filled on the first getAppInstance call from the application context of the Context passed
	 * in; it does not change after that.
	 */
	private static AppContext instance = null; // 当前Application实例
	/**
	 * Overwritten on every getAppInstance call; loadFromLocal uses it to build face picture paths.
	 */
	private static Context mContext; // 上下文

	// 平台标识
	private static int platform = -1;
	// 网盘的access_token
	private static String accessToken = null;
	// 老人的userId
	private static String elderId = null;
	// 老人及其子孙
	private static ArrayList<Child> children = null;
	// 百度网盘record的cursor
	private static String cursor = null;

	/**
	 * When set, appUpdate runs the update task with this bundle once and then clears it.
	 */
	public static Bundle appUpdateBundle = null; // 点击app更新时Bundle

	// 客户端设置
	private static Setting mSetting = null;

	// 是否启动推送服务
	private static int isBindPush = 0;

	/**
	 * Held only in memory; nothing in this class saves it or reads it back.
	 */
	private static Child saveChild = null;
	private static int saveType = 0;

	// 当前已下载的.so文件路径
	private static String soPath = null;
	
	//用户设置的最小发送时间
	private static long minSendTime = -1;
	
	public static AppContext getInstance(Context c) {
		return getAppInstance(c);
	}
	
	/**
	 * Each call stores c in mContext even when the instance already exists, so later path lookups
	 * use the most recent caller's context.
	 */
	public static AppContext getAppInstance(Context c) {
		mContext = c;
		if (instance == null) {
			// The cast only succeeds when this class is the app's Application class; otherwise it
			// throws ClassCastException.
			instance = (AppContext) mContext.getApplicationContext();
		}
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// 应用初始化接口，全局仅需调用一次
		FrontiaApplication.initFrontiaApplication(getApplicationContext());
	}

	public static long getMinSendTime() {
		return minSendTime;
	}

	public static void setMinSendTime(long minSendTime) {
		AppContext.minSendTime = minSendTime;
	}

	public static String getSoPath() {
		return soPath;
	}

	public static void setSoPath(String soPath) {
		AppContext.soPath = soPath;
	}

	/**
	 * 返回是否绑定
	 * 
	 * @return
	 */
	public static int isBind() {
		return isBindPush;
	}

	/**
	 * 设置是否绑定
	 * 
	 * @param isBind
	 */
	public static void setIsBind(int isBind) {
		AppContext.isBindPush = isBind;
	}

	/**
	 * 获取老人的userId
	 * 
	 * @return
	 */
	public static String getElderId() {
		// A blank id counts as missing and triggers a reload; with no current activity the reload
		// changes nothing and the blank value is returned.
		if (StringUtils.isTrimedEmpty(elderId)) {
			loadFromLocal();
		}
		return elderId;
	}

	/**
	 * 设置老人的userId
	 * 
	 * @param elderId
	 */
	public static void setElderId(String elderId) {
		AppContext.elderId = elderId;
	}

	public static Child getSaveChild() {
		return saveChild;
	}

	public static void setSaveChild(Child saveChild) {
		AppContext.saveChild = saveChild;
	}

	public static int getSaveType() {
		return saveType;
	}

	public static void setSaveType(int saveType) {
		AppContext.saveType = saveType;
	}

	/**
	 * 返回登录时选择的平台
	 */
	public static int getPlatform() {
		// With no current activity the reload does nothing, so -1 can still be returned.
		if (platform == -1) {
			loadFromLocal();
		}
		return platform;
	}

	/**
	 * 设置选择的平台
	 * 
	 * @param platform
	 */
	public static void setPlatform(int platform) {
		AppContext.platform = platform;
	}

	/**
	 * 返回各个平台的accessToken
	 * 
	 * @return
	 */
	public static String getAccessToken() {
		if (StringUtils.isTrimedEmpty(accessToken)) {
			loadFromLocal();
		}
		return accessToken;
	}

	/**
	 * 设置各个平台的accessToken
	 * 
	 * @param accessToken
	 */
	public static void setAccessToken(String accessToken) {
		AppContext.accessToken = accessToken;
	}

	/**
	 * 返回含孩子的集合
	 * 
	 * @return
	 */
	public static ArrayList<Child> getChildren() {
		// Only null triggers a reload, and an empty list is returned as is; blank or malformed
		// stored data leaves children null, so every call tries to load again.
		if (children == null) {
			loadFromLocal();
		}
		return children;
	}

	public static void setChildren(ArrayList<Child> children) {
		AppContext.children = children;
	}

	/**
	 * 增加新的孩子
	 * 
	 * @param child
	 * @return
	 */
	public static ArrayList<Child> addChild(Child child) {
		// Creates the list on the first add. The returned list is the shared static one, so
		// changes callers make to it change app state.
		if (children != null) {
			children.add(child);
		} else {
			children = new ArrayList<Child>();
			children.add(child);
		}
		return children;
	}

	/**
	 * 返回百度网盘record的cursor
	 * 
	 * @return
	 */
	public static String getCursor() {
		return cursor;
	}

	public static void setCursor(String cursor) {
		AppContext.cursor = cursor;
	}

	/**
	 * 返回设置
	 * 
	 * @return
	 */
	public static Setting getmSetting() {
		// Cached after the first load, so defaults returned while no activity was current stay
		// cached and are not reloaded.
		if (mSetting == null) {
			mSetting = getLocalSetting();
		}
		return mSetting;
	}

	public static void setmSetting(Setting mSetting) {
		AppContext.mSetting = mSetting;
	}

	/**
	 * 从本地加载登录信息
	 */
	public static void loadFromLocal() {
		// Preferences are read through an activity here; with no current activity the method
		// returns without touching any field.
		Activity currentActivity = AppManager.getInstance()
				.currentActivity();
		if (currentActivity != null) {
			SharedPreferences settings = LoginUserInfo
					.getPreferences(currentActivity);
			elderId = settings.getString("elderId", null);
			platform = settings.getInt("platform", -1);
			// The cursor is read only for this platform; for other platforms the field keeps its
			// previous value.
			if (platform == OauthPlatform.BAIDU_PCS.getValue()) {
				cursor = settings.getString("cursor", null);
			}
			accessToken = settings.getString("accessToken", null);
			String elderAndYoungs = settings.getString("elderAndYoungs",
					null);

			// 老人及其孙子孙女
			ArrayList<Child> childrenRet = new ArrayList<Child>();
			try {
				// A missing or blank stored list leaves children unchanged.
				if (!StringUtils.isTrimedEmpty(elderAndYoungs)) {
					JSONArray childrenArray = new JSONArray(elderAndYoungs);
					for (int i = 0; childrenArray != null && i < childrenArray.length(); i++) {
						JSONObject childJsonObject = childrenArray.optJSONObject(i);
						if (childJsonObject != null) {
							// Entries without userId or ynickname are skipped, and yfaceVersion
							// defaults to 0. For example, [{"userId":"a","ynickname":"b"}] gives
							// one child with version 0.
							String id = childJsonObject.optString("userId", null);
							if (id == null)
								continue;
							String juniorCall = childJsonObject.optString(
									"ynickname", null);
							if (juniorCall == null)
								continue;
							int yfaceVersion = childJsonObject.optInt(
									"yfaceVersion", 0);
							Child childPojo = new Child();
							childPojo.setId(id);
							childPojo.setJuniorCall(juniorCall);
							childPojo.setYfaceVersion(yfaceVersion);
							// 获取face在本地的路径
							if(mContext==null){
								if(currentActivity==null){
									return;
								}
								mContext = currentActivity.getApplicationContext();
							}
							String facePicturePath = FilePathUtils
									.getChildFacePath(id, mContext);
							childPojo.setFacePictruePath(facePicturePath);
							childrenRet.add(childPojo);
						}
					}
					// The list is replaced only after the whole array parses; a JSONException
					// midway keeps the old list.
					children = childrenRet;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获得本地配置
	 * 
	 * @return
	 */
	public static Setting getLocalSetting() {
		// When no activity is current, the new Setting is returned with none of its fields set
		// here.
		Setting setting = new Setting();
		Activity currentActivity = AppManager.getInstance().currentActivity();
		if (currentActivity != null) {
			SharedPreferences settings = LoginUserInfo
					.getPreferences(currentActivity);

			// Defaults when a key is absent: normal font, sound range 3 to 7, Gregorian calendar,
			// default background image, and open set to true.
			int fontSize = settings.getInt("setting_fontsize",
					FontSize.NORMAL.getType());
			setting.setFontSize(FontSize.getFontSize(fontSize));

			int toastsoundSize_min = settings.getInt(
					"setting_toastsoundsize_min", 3);
			setting.setMinSoundSize(toastsoundSize_min);

			int toastsoundSize_max = settings.getInt(
					"setting_toastsoundsize_max", 7);
			setting.setMaxSoundSize(toastsoundSize_max);

			int timeType = settings.getInt("setting_timetype",
					Calendar.GREGORIAN.getType());
			setting.setCalendar(Calendar.getCalendar(timeType));

			String bgImageName = settings.getString("setting_bgimage",
					"default_bgimage.png");
			setting.setBgImageName(bgImageName);
			// Stored as a string; any value other than exactly "true" means closed.
			String isOpen = settings.getString("setting_isOpen", "true");
			setting.setOpen("true".equals(isOpen) ? true : false);
		}
		return setting;
	}

	/**
	 * 判断缓存文件是否存在
	 * 
	 * @param cachefile
	 * @return
	 */
	private boolean isExistDataCache(String cachefile) {
		boolean exist = false;
		// Resolves the name inside the app's private files directory, the same place
		// openFileOutput writes to.
		File data = getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}

	/**
	 * 保存对象
	 * 
	 * @param ser
	 * @param file
	 */
	public boolean saveObject(Serializable ser, String file) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file with the same name.
			fos = openFileOutput(file, MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Each stream is closed in its own try, so an error while closing one still lets the
			// other be closed.
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 读取对象
	 * 
	 * @param file
	 * @return
	 */
	public Serializable readObject(String file) {
		// Returns null without opening anything when no file exists.
		if (!isExistDataCache(file))
			return null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = openFileInput(file);
			ois = new ObjectInputStream(fis);
			return (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException) {
				File data = getFileStreamPath(file);
				data.delete();
			}
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Downloads asynchronously. The stored start picture version becomes remoteVersion only on
	 * success, so after a failed download the old version stays and a later check can retry.
	 */
	public void downloadStartPic(final int remoteVersion, Bundle params) {
		new DownloadFileTask(params, new DownloadFileTask.Listener() {
			@Override
			public void onfail() {
			}

			@Override
			public void onCompleted() {
				LogUtil.i(TAG, "updateStartPic", "更新完启动页面的图片，更新本地的启动图片版本号");
				SharedPreferences appConfig = AppConfig
						.getPreferences(getApplicationContext());
				appConfig.edit().putInt("startPic_localversion", remoteVersion)
						.commit();
			}
		}).start();
	}

	/**
	 * 
	 * @param params
	 * @return
	 */
	public String login(Bundle params) {
		String json = null;
		try {
			StringBuilder sb = new StringBuilder(URLs.getLoginUrl(this));
			sb.append("?");
			// Each bundle entry is appended as key=value&, with the value passed through
			// String.valueOf and URL-encoded as UTF-8. For example, {a: "x y"} gives ?a=x+y&
			// before the fixed parameters.
			for (String key : params.keySet()) {
				sb.append(key);
				sb.append("=");
				// 参数值进行URL编码
				sb.append(URLEncoder.encode(String.valueOf(params.get(key)),
						"UTF-8"));
				sb.append("&");
			}

			SharedPreferences settings = LoginUserInfo
					.getPreferences(getApplicationContext());
			// Defaults to 0 when setVersion has never been stored.
			int setVersion = settings.getInt("setVersion", 0);
			String userId = Utils.getUserId(getApplicationContext());
			String deviceToken = Utils.getChannelId(getApplicationContext());

			sb.append("setVersion");
			sb.append("=");
			sb.append(setVersion);
			sb.append("&");

			sb.append("userId");
			sb.append("=");
			// userId and deviceToken are appended as they are, without the URL encoding used for
			// the bundle values.
			sb.append(userId);
			sb.append("&");

			sb.append("deviceToken");
			sb.append("=");
			sb.append(deviceToken);
			sb.append("&");

			sb.append("platform");
			sb.append("=");
			// Last parameter, so no trailing & follows it.
			sb.append(6);

			LogUtil.i(TAG, "login", "url = " + sb.toString());
			json = HttpClient.get(this, sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.i(TAG, "login", "json = " + json);
		return json;
	}

	/**
	 * 更新百度记录查询的cursor
	 */
	public String updateCursor(Bundle params) {
		String json = null;
		try {
			// Returns null if the post throws.
			json = HttpClient.post(this, URLs.getUpdateCursor(this),
					params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.i(TAG, "updateCursor", "json = " + json);
		return json;
	}

	/**
	 * 检查app更新
	 * 
	 * @param context
	 */
	public void appUpdate(Context context) {
		// The stored bundle is used once and then cleared, so later calls check the configured URL
		// instead.
		if (appUpdateBundle != null) {
			new AppUpdateTask(context).execute(appUpdateBundle);
			// 只提示一次：之后的页面不再重复提示
			appUpdateBundle = null;
		} else {
			SharedPreferences appConfig = AppConfig
					.getPreferences(getApplicationContext());
			// The update URL comes from app config, with a built-in default when none is stored.
			String url = appConfig.getString("appUpdate_url",
					"http://api.appvendor.example/puty/App_version");
			Bundle params = new Bundle();
			params.putString("url", url);
			new AppUpdateTask(context).execute(params);
		}
	}

	/**
	 * 退出应用的对话框
	 * 
	 * @param context
	 */
	public void exitAppDialog(final Context context) {
		AlertDialog dialog = new AlertDialog(context,getString(R.string.exitapp_notice_message), 
				new AlertDialog.OnEnsureClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						// Confirming exits the whole app through BaseAppManager; cancelling only
						// closes the dialog.
						BaseAppManager.getInstance().AppExit(context);
					}
				}, new AlertDialog.OnCancelClickListener() {
					@Override
					public void onClick(Dialog dialog) {
					}
				});
		// The back key or a tap outside also closes the dialog without exiting.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
