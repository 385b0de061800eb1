/*
 * Runs the launch screen: it registers for push, starts a 2.5 second display timer, and then
 * either fetches remote configuration or, with no network, tries an offline login from saved
 * credentials. With a network, GetConfigTask fetches on its own thread and writes the public key,
 * app-update, launch-picture and stable-config data into AppConfig preferences. Each section is
 * gated by a numeric version compared with one stored locally. It then attempts autoLogin. When no
 * login starts, SimpleWaitTask polls isShowEnd and sends the user to the guide, login or main
 * screen, finishing this activity.
 */
package com.belretro.yjxyuetv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.net.BaseURLs;
import com.belretro.androidcore.thread.SimpleNetThread;
import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.OauthPlatform;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.net.URLs;
import com.belretro.yjxyuetv.push.Utils;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.thread.Login;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * app的入口进行配置文件的设置 设置全局refreshRate－－－刷新频率 app的版本，以及更新的逻辑
 * baseUrl－－－－－－－基本的接口地址 apk安装包的下载路径 startPic－－－－-－用于显示启动页面，同时进行图片下载
 * String－－－－－－publicKey 公钥的设置 进行接口信息校验
 */
public class StartActivity extends BaseActivity {

	private static final String TAG = "StartActivity";

	private ImageView bgImageView;

	/**
	 * Shared between the main thread, which sets it from the delayed runnable, and
	 * SimpleWaitTask's background thread, which polls it; volatile makes the main-thread write
	 * visible to the polling loop.
	 */
	public static volatile boolean isShowEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		initPush();
		// initView must run before initData, because initData sets the background on bgImageView.
		initView();
		initData();
	}

	private void initPush() {
		// Starts push work using the value Utils.getMetaValue returns for "api_key".
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(this, "api_key"));
	}

	private void initView() {
		bgImageView = (ImageView) findViewById(R.id.start_bg);
	}

	private void initData() {
		//默认背景
		bgImageView.setBackgroundResource(R.drawable.start_bg);
		// Reset here because the static flag outlives this activity instance; a later launch in
		// the same process would otherwise skip the 2.5 second wait.
		isShowEnd = false;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isShowEnd = true;
			}
		}, 2500); // 2.5 秒跳转

		/* 设置session超时时间，单位秒 */
		StatService.setSessionTimeOut(30);
		/* 用于设置日志发送策略，配置（多进程）以上模式时，日志延时的最短时间 */
		StatService.setLogSenderDelayed(5);
		/* 关闭调试模式 */
		LogUtil.setDebug(false);
		LogUtil.setSaveLogToLocal(false);

		// 进行配置文件更新的网络请求
		// 先进行网络状态的判断
		if (ActivityUtils.isNetworkConnected(this)) {
			// The task runs its request off the main thread and picks the next screen itself, so
			// nothing else follows on this path.
			new GetConfigTask().start();
		} else {
			// 先进行离线登录操作，不能登录再进行下一个activity的跳转
			if (!offLineLogin()) {
				// Null children with error code -1 makes SimpleWaitTask open the guide, or
				// LoginActivity if the guide was already shown.
				this.simpleWait(null, -1);
			}
		}
	}

	/**
	 * 设置启动页面的背景图片
	 */
	private void showStartPic() {
		// 修改启动页面的图标
		SharedPreferences preferences = AppConfig
				.getPreferences(getApplicationContext());
		// 显示当前的启动信息
		long startTime = preferences.getLong("startTime", 0);
		// With nothing saved, startTime is 0 and endTime is 1, so the window can never hold. For
		// example, nowTime 1000000000 is greater than 0 but not less than 1, and the default
		// background is used.
		long endTime = preferences.getLong("endTime", 1);
		// Divided by 1000 because the stored window is compared in seconds.
		long nowTime = System.currentTimeMillis() / 1000;
		// 判断启动页面的最新图片是否能够显示
		if (nowTime > startTime && nowTime < endTime) {
			// 读取已经保存的启动图片
			String filePath = FilePathUtils.getStartPicPath(this);
			if (!StringUtils.isTrimedEmpty(filePath)) {
				// 设置启动页面的背景图片
				Display dislplay = getWindowManager().getDefaultDisplay();
				// Scales the saved picture to the display's width and height.
				bitmap = BitmapUtils
						.getSelfAdaptionBitmap(filePath, dislplay.getWidth(),
								dislplay.getHeight());
			}
		}
		// 设置控件的显示图片
		if (bitmap != null) {
			bgImageView.setImageBitmap(bitmap);
		} else {
			bgImageView.setBackgroundResource(R.drawable.start_bg);
		}
	}

	/**
	 * Kept as a field so onDestroy can drop the reference.
	 */
	private Bitmap bitmap = null;

	/**
	 * 离线登录 返回是否能够登陆
	 */
	public boolean offLineLogin() {
		// Succeeds only when account, password, elderAndYoungs, accessToken and elderId are all
		// non-blank. Any missing value, bad entry or parse exception returns false, and the caller
		// falls back to the login path.
		SharedPreferences preferences = LoginUserInfo
				.getPreferences(getApplicationContext());
		try {
			// 进行用户登录的信息处理
			String account = preferences.getString("account", null);
			if (StringUtils.isTrimedEmpty(account)) {
				return false;
			}
			String password = preferences.getString("password", null);
			if (StringUtils.isTrimedEmpty(password)) {
				return false;
			}
			String elderAndYoungs = preferences.getString("elderAndYoungs",
					null);

			if (StringUtils.isTrimedEmpty(elderAndYoungs)) {
				return false;
			}

			// 获取当前的access_token
			String access_token = preferences
					.getString("accessToken", null);
			if (StringUtils.isTrimedEmpty(access_token)) {
				return false;
			}

			// 获取老人id
			String eldarId = preferences.getString("elderId", null);
			if (StringUtils.isTrimedEmpty(eldarId)) {
				return false;
			}

			// 获取平台类型
			int platform = preferences.getInt("platform",
					OauthPlatform.DEFAULT_PCS.getValue());

			// 创建返回的children的bean对象
			ArrayList<Child> children = new ArrayList<Child>();
			// Each array element must be an object with both userId and ynickname. One bad element
			// fails the whole offline login instead of being skipped. "[]" yields an empty list
			// and the login still succeeds.
			JSONArray jsonArray = new JSONArray(elderAndYoungs);
			for (int i = 0; i < jsonArray.length(); i++) {
				// 获取jsonObject
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (jsonObject == null) {
					return false;
				}
				// 读取出child的基本信息
				String id = jsonObject.optString("userId", null);
				if (id == null) {
					return false;
				}
				String ynickname = jsonObject.optString("ynickname", null);
				if (ynickname == null) {
					return false;
				}
				// 添加到数组对象中
				Child child = new Child();
				child.setId(id);
				child.setJuniorCall(ynickname);
				// 设置图片的地址
				child.setFacePictruePath(FilePathUtils.getChildFacePath(id,
						this));
				children.add(child);
			}

			// 设置用户信息
			AppContext.setElderId(eldarId);
			AppContext.setChildren(children);
			AppContext.setAccessToken(access_token);
			AppContext.setPlatform(platform);

			// 开启服务
			Intent intent = new Intent(this, MainService.class);
			startService(intent);

			// 登陆成功，进行下一步的跳转
			Intent intent_to = new Intent(this, MainActivity.class);
			// The list travels as an extra under "elderAndYoungs", alongside the copy held in
			// AppContext.
			intent_to.putExtra("elderAndYoungs", children);
			startActivity(intent_to);
			// Finishing removes the launch screen from the back stack.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 等待启动画面显示结束（2.5秒）再进行下一步跳转
	 *
	 * @param children
	 * @param errorCode
	 */
	public void simpleWait(List<Child> children, int errorCode) {
		// The argument order, children first and then errorCode, must match the casts in
		// SimpleWaitTask.doInBackground.
		new SimpleWaitTask().execute(children, errorCode);
	}

	/**
	 * 进行app的自动登录 返回值 是否开始自动登录
	 */
	public boolean autoLogin() {
		LogUtil.i(TAG, "autoLogin", "设置完配置，尝试进行自动登录");
		String account;
		String password;
		SharedPreferences preferences = LoginUserInfo
				.getPreferences(getApplicationContext());
		account = preferences.getString("account", null);
		password = preferences.getString("password", null);
		// Skips the "yjxdemo" account and blank credentials, so that account never auto-logs in.
		if (!StringUtils.isTrimedEmpty(account) && !"yjxdemo".equals(account)
				&& !StringUtils.isTrimedEmpty(password)) {
			Bundle params = new Bundle();
			params.putString("account", account);
			params.putString("password", password);
			params.putInt("loginType", 3);
			// Returns true as soon as the login task is started, not when it succeeds; what
			// follows is left to Login.YJXLogin.
			new Login.YJXLogin(this, "正在登录...", false).execute(params);
			return true;
		}
		return false;
	}

	/**
	 * 获取应用主要配置信息的网络请求线程 也包括启动页面的图片获取 出错时使用默认的配置信息
	 */
	private class GetConfigTask extends SimpleNetThread {
		@Override
		public void run() {
			super.run();
			// 将要提交的参数拼接好
			Bundle params = new Bundle();
			params.putString("commonCofigDTO.platform", "android");
			params.putString("commonCofigDTO.version", "tv1");
			// The response goes into the inherited json field. The four updates run only when
			// hasWishData() reports usable data, and they read the inherited jsonObject.
			json = AppContext
					.getAppInstance(StartActivity.this)
					.getDataFromUrl(
							URLs.get(StartActivity.this, "eAppConfig"),
							params);
			// 判断请求是否成功
			if (this.hasWishData()) {
				// 直接更新配置文件
				updatePublicKey(jsonObject);
				// 更新app
				updateApp(jsonObject);
				// 更新启动图片
				updateStartPic(jsonObject);
				// 更新不是经常会变化的配置文件数据
				updateStableConfig(jsonObject);
			}

			// 尝试进行登录操作，如果不能登录就进行下一步的跳转
			if (!StartActivity.this.autoLogin()) {
				// 进入下一个主题进行界面跳转
				StartActivity.this.handler.post(new Runnable() {
					// autoLogin is tried whether or not the config request succeeded. simpleWait
					// is posted to the main thread because it creates and executes an AsyncTask.
					@Override
					public void run() {
						// 开始下一个界面的跳转
						StartActivity.this.simpleWait(null, -1);
					}
				});
			}
		}

		@Override
		protected void onError(int errorCode) {
			super.onError(errorCode);
			// 使用默认的配置信息
			SharedPreferences preferences = AppConfig
					.getPreferences(getApplicationContext());
			// Error fallback: stores refreshRate 60, the built-in base URL and the built-in public
			// key, so these keys hold values even without a server response.
			preferences
					.edit()
					.putInt("refreshRate", 60)
					.putString("baseUrl", "http://api.example/puty/")
					.putString(
							"publicKey",
							"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB")
					.commit();
		}

		/**
		 * 更新公钥
		 *
		 * @param jsonObject
		 */
		private void updatePublicKey(JSONObject jsonObject) {
			LogUtil.i(TAG, "updatePublicKey");
			SharedPreferences preferences = AppConfig
					.getPreferences(getApplicationContext());
			// A missing or blank key falls back to the built-in one, so publicKey is always
			// written after a usable response.
			String publicKey = jsonObject.optString("publicKey", null);
			if (!StringUtils.isTrimedEmpty(publicKey)) {
				preferences.edit().putString("publicKey", publicKey).commit();
			} else {
				// 默认publickey
				preferences
						.edit()
						.putString(
								"publicKey",
								"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB")
						.commit();
			}
		}

		/**
		 * 更新应用版本相关信息
		 *
		 * @param jsonObject
		 */
		private void updateApp(JSONObject jsonObject) {
			LogUtil.i(TAG, "updateApp");
			JSONObject appUpdateObject = jsonObject.optJSONObject("appUpdate");
			if (appUpdateObject != null) {
				SharedPreferences preferences = AppConfig
						.getPreferences(getApplicationContext());
				// Example with stored 3. Server "5" with a url saves appUpdate_url and sets
				// AppContext.appUpdateBundle to {url, 5}; the stored version is not changed here.
				// Server "5" without a url saves the default url and stores 5. Server "2" clears
				// the bundle and rolls the stored version back to 2.
				int locVersion = preferences
						.getInt("appUpdate_localversion", 0);
				// 判断当前的版本号是否相同
				String versionValue = appUpdateObject.optString("version",
						null);
				int nowVersion = locVersion;
				// Only a string that StringUtils.isNumber accepts is parsed. Otherwise nowVersion
				// equals locVersion and neither branch runs.
				if (StringUtils.isNumber(versionValue)) {
					nowVersion = Integer.valueOf(versionValue);
				}
				// 网络更新了软件包
				if (nowVersion > locVersion) {
					// 获取当前软件包的url
					String url = appUpdateObject.optString("url",
							null);
					if (!StringUtils.isTrimedEmpty(url)) {
						// 保存应用更新的url
						preferences.edit().putString("appUpdate_url", url)
								.commit();
						LogUtil.i(TAG, "updateApp", "软件需要更新");
						// 当前版本不是最新版，进行更新操作
						Bundle params = new Bundle();
						params.putString("url", url);
						params.putInt("version", nowVersion);
						AppContext.appUpdateBundle = params;
					} else {
						AppContext.appUpdateBundle = null;
						// 使用默认的更新url并直接更新版本号
						preferences
								.edit()
								.putString("appUpdate_url",
										"http://api.example/puty/App_version")
								.putInt("appUpdate_localversion", nowVersion)
								.commit();
					}
				} else if (nowVersion < locVersion) {
					AppContext.appUpdateBundle = null;
					// 直接更新版本号
					preferences.edit()
							.putInt("appUpdate_localversion", nowVersion)
							.commit();
				}
			}
		}

		/**
		 * 更新启动页面的数据
		 *
		 * @param jsonObject
		 */
		private void updateStartPic(JSONObject jsonObject) {
			LogUtil.i(TAG, "updateStartPic");
			JSONObject startPicObject = jsonObject.optJSONObject("startPic");
			if (startPicObject != null) {
				SharedPreferences preferences = AppConfig
						.getPreferences(getApplicationContext());
				// Same version scheme as updateApp. A newer version with a url hands the download,
				// its version and the target path to AppContext.downloadStartPic, and
				// startPic_localversion is not written here. A lower server version rolls the
				// stored one back, so a later raise downloads again.
				int locVersion = preferences.getInt("startPic_localversion", 0);
				// 判断当前的版本号是否相同
				String versionValue = startPicObject.optString("version",
						null);
				int nowVersion = locVersion;
				if (StringUtils.isNumber(versionValue)) {
					nowVersion = Integer.valueOf(versionValue);
				}
				// 当前的启动界面不是最新的启动界面
				if (nowVersion > locVersion) {
					// 如果url存在就进行下载
					String url = startPicObject.optString("url",
							null);
					if (!StringUtils.isTrimedEmpty(url)) {
						LogUtil.i(TAG, "updateStartPic", "启动页面的图片需要更新");
						// 进行网络下载和图片文件的保存
						Bundle params = new Bundle();
						params.putString("url", url);
						params.putString("localPath",
								FilePathUtils.getStartPicPath(StartActivity.this));
						AppContext.getAppInstance(StartActivity.this)
								.downloadStartPic(nowVersion, params);
					}
				} else {
					if (nowVersion < locVersion) {
						// 更新版本号
						preferences.edit()
								.putInt("startPic_localversion", nowVersion)
								.commit();
					}
				}
			}
		}

		/**
		 * 更新一些不经常变化的配置信息
		 *
		 * @param jsonObject
		 */
		private void updateStableConfig(JSONObject jsonObject) {
			LogUtil.i(TAG, "updateStableConfig");
			JSONObject stableConfigObject = jsonObject
					.optJSONObject("stableConfig");
			if (stableConfigObject != null) {
				SharedPreferences preferences = AppConfig
						.getPreferences(getApplicationContext());
				// A newer version with a url starts GetStableConfigTask. That task writes
				// stableConfig_localversion only after its own fetch succeeds, so a failed fetch
				// is retried on the next launch. A lower server version only rolls the stored
				// number back.
				int locVersion = preferences.getInt(
						"stableConfig_localversion", 0);
				// 判断当前的版本号是否相同
				String versionValue = stableConfigObject.optString(
						"version", null);
				int nowVersion = locVersion;
				if (StringUtils.isNumber(versionValue)) {
					nowVersion = Integer.valueOf(versionValue);
				}
				// 配置有新版本
				if (nowVersion > locVersion) {
					String url = stableConfigObject.optString("url",
							null);
					if (!StringUtils.isTrimedEmpty(url)) {
						// 进行网络的请求操作
						LogUtil.i(TAG, "updateApp", "变化比较少的配置需要更新");
						Bundle params = new Bundle();
						params.putInt("version", nowVersion);
						params.putString("url", url);
						new GetStableConfigTask(params).start();
					}
				} else {
					if (nowVersion < locVersion) {
						// 直接更新版本号
						preferences.edit()
								.putInt("stableConfig_localversion", nowVersion)
								.commit();
					}
				}
			}
		}
	}

	/**
	 * 有关app稳定的配置文件的网络请求线程
	 */
	private class GetStableConfigTask extends SimpleNetThread {
		// 存储的本地配置文件版本号
		private int version;
		/**
		 * Must carry "url" and "version", as built in updateStableConfig.
		 */
		private Bundle params = null;

		public GetStableConfigTask(Bundle params) {
			this.params = params;
		}

		@Override
		public void run() {
			super.run();
			String url = params.getString("url");
			version = params.getInt("version");
			json = AppContext.getAppInstance(StartActivity.this)
					.getDataFromUrl(url, null);
			if (this.hasWishData()) {
				// 获取百度网盘的刷新频率和基础路径
				JSONObject baiduPcsObject = jsonObject
						.optJSONObject("baiduPcs");
				// Defaults of 60 and "/apps/yjx_chuan/" apply when the baiduPcs object or its
				// fields are absent.
				String refreshRate = String.valueOf(60);

				String basePath = "/apps/yjx_chuan/";
				if (baiduPcsObject != null) {
					refreshRate = baiduPcsObject.optString("refreshRate",
							String.valueOf(60));
					basePath = baiduPcsObject.optString("basePath",
							"/apps/yjx_chuan/");
				}

				// 接口基础地址，缺省时使用默认地址
				BaseURLs.baseUrl = jsonObject
						.optString("baseUrl", null);
				// The static BaseURLs.baseUrl changes in memory at once, before being persisted
				// below; a blank value falls back to the built-in address.
				if (StringUtils.isTrimedEmpty(BaseURLs.baseUrl)) {
					BaseURLs.baseUrl = "http://api.example/puty/";
				}

				// All four keys go in a single commit, so the version is stored together with the
				// data it describes.
				AppConfig
						.getPreferences(getApplicationContext())
						.edit()
						.putInt("refreshRate", Integer.parseInt(refreshRate))
						.putString("basePath", basePath)
						.putString("baseUrl", BaseURLs.baseUrl)
						.putInt("stableConfig_localversion", version).commit();
			}
		}

		@Override
		protected void onError(int err) {
			super.onError(err);
		}
	}

	/**
	 * 进行界面跳转的逻辑
	 */
	private class SimpleWaitTask extends AsyncTask<Object, Void, Void> {

		// children参数，控制进行的页面跳转
		private ArrayList<Child> children = null;

		private int errorCode = -1;

		@Override
		protected Void doInBackground(Object... params) {
			// children may be null, which selects the login route in onPostExecute.
			children = (ArrayList<Child>) params[0];
			errorCode = (Integer) params[1];
			try {
				// Polls every 200 ms. If the 2.5 seconds have already passed, it returns at once.
				// Otherwise, for example with config done after 1 second, it waits about 1.5
				// seconds more. An interrupt ends the wait early.
				while (!isShowEnd) {
					// 等待启动画面显示结束，进入下一step
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 进入下一个界面
			SharedPreferences preferences = AppConfig
					.getPreferences(getApplicationContext());
			// 判断是否显示引导页面
			Intent intent = null;
			// A guideTime below 1, including the default 0 when nothing is stored, sends the user
			// to the guide before any login, whatever children holds.
			if (preferences.getInt("guideTime", 0) < 1) {
				// 从未显示过,进入指导界面，并将该界面finish
				intent = new Intent(StartActivity.this, GuideActivity.class);
				startActivity(intent);
				StartActivity.this.finish();
			} else {
				// 需要进行登录操作
				if (children == null) {
					// Forwards the error code, -1 on every path shown here.
					intent = new Intent(StartActivity.this, LoginActivity.class);
					intent.putExtra("errorCode", errorCode);
					startActivity(intent);
					StartActivity.this.finish();
				} else {
					// 直接登录成功
					intent = new Intent(StartActivity.this, MainActivity.class);
					startActivity(intent);
					StartActivity.this.finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the launch bitmap reference before the activity is torn down.
		bitmap = null;
		super.onDestroy();
	}
}
