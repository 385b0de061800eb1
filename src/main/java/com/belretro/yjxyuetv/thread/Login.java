/*
 * Runs the login flow as a chain of async tasks. YJXLogin sends the login Bundle through
 * AppContext and parses the JSON reply. On success it stores the elder id, token, platform, cursor
 * and child list in AppContext and in the LoginUserInfo preferences, starts MainService, and then
 * launches a face download for the children. When the caller is StartActivity, the download runs
 * without a dialog and hands the children back through simpleWait; otherwise a dialog-backed task
 * downloads and then opens MainActivity. The static mActivity and mLoadingDialog fields are shared
 * by all three tasks, so a YJXLogin must be constructed before either download task runs.
 */
package com.belretro.yjxyuetv.thread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.belretro.androidcore.net.HttpFileDownload;
import com.belretro.androidcore.thread.SimpleNetAsyncTask;
import com.belretro.androidcore.thread.SimpleNetNoDialogAsyncTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.ToastUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.open.pcs.OauthPlatform;
import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuecore.utils.BelreTroError;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.activity.StartActivity;
import com.belretro.yjxyuetv.bean.Setting;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登陆工具类
 * 用于保存登陆时异步获取后台人脸信息的异步线程
 */
public class Login {
	private static final String			TAG				= "Login";

	/**
	 * Set only by the YJXLogin constructor and read by every task's callbacks; a newer login
	 * replaces it for any task still running.
	 */
	private static Activity				mActivity		= null;
	/**
	 * Created only when the activity is not StartActivity, and set back to null after it is
	 * dismissed in onPostExecute.
	 */
	private static LoadingDialog		mLoadingDialog	= null;



	/**
	 * 异步方式下载亲友人脸信息的异步线程
	 *
	 */
    public static class DownloadChildFacesNoDialog extends SimpleNetNoDialogAsyncTask<ArrayList<Child>, Void, Void>{
	    	/**
	    	 * Kept from doInBackground so onPostExecute can hand the same list to simpleWait.
	    	 */
	    	private ArrayList<Child>            children;

	    	public DownloadChildFacesNoDialog(Context context){
	    		super(context);
	    	}

			@SuppressWarnings("unchecked")
			@Override
			protected Void doInBackground( ArrayList<Child>... params) {
				children = params[0];
				try {
					for(Child child : params[0]){
						// One face that fails leaves the others to download, and the wait below.
						try {
							// The key joins elder id and child id, so the same child under another
							// elder has its own counter; for example, elder e1 and child c2 give
							// yfaceVersione1c2.
							String keyStr = "yfaceVersion" + AppContext.getElderId() + child.getId();
							// The -1 default means a child never downloaded is behind any server
							// version of 0 or more.
							int localFaceVersion = AppConfig.getPreferences(context).getInt(keyStr, -1);
							String childFacePath = child.getFacePictruePath();
							File file = new File(childFacePath);
							// Skips only when the local version is at least the server's and the
							// file exists; a deleted file is fetched again even when its version
							// is current.
							if(!(localFaceVersion < child .getYfaceVersion() || !file.exists()) ){
								//不需要下载
								continue;
							}
							// The token and the remote path are URL-encoded separately so reserved
							// characters in either cannot break the query string.
							String accessTokenEncoded = URLEncoder.encode(AppContext.getAccessToken(), "UTF-8");
							String childFacePathNet = FilePathUtils.getChildFacePathNet(AppContext.getElderId(), child.getId());
							childFacePathNet = URLEncoder.encode(childFacePathNet, "UTF-8");
							String urlStr = "https://pcs.baidu.com/rest/2.0/pcs/file?method=download&access_token=" + accessTokenEncoded + "&path=" + childFacePathNet;
							// Only a result of 0 records the new version; any other code leaves
							// the stored version as it was, so a later login tries again.
							int result = HttpFileDownload.getInstance().downFileHTTPs(urlStr, childFacePath, true);
							if(result == 0){
								//下载成功，修改SharedPreference中的相应的数据
								AppConfig.getPreferences(context).edit().putInt(keyStr, child.getYfaceVersion()).commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					//下载人脸完毕；这里需要等待加载动画结束
					while(!StartActivity.isShowEnd){
						Thread.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Reads the shared mActivity rather than the context given to the constructor, so
				// it follows whichever activity the latest YJXLogin set.
				if(mActivity instanceof StartActivity){
					((StartActivity)mActivity).simpleWait(children,-1);
				}
			}

			/**
			 * Left empty; failures for each child are already caught inside doInBackground.
			 */
			@Override
			protected void onNetError() {
			}

			@Override
			protected void onError() {
			}
	    }

	    /**
	     * 下载亲友头像，带进度框
	     *
	     */
    	private static class DownloadChildFaces extends SimpleNetAsyncTask<ArrayList<Child>, Void, Void>{
    		private ArrayList<Child>            children;
 			@SuppressWarnings("unchecked")
			@Override
			protected Void doInBackground(ArrayList<Child>... params) {
				children = params[0];
				// Uses the same version check and download as the no-dialog task, but does not
				// wait on StartActivity.isShowEnd, since this task is started only outside
				// StartActivity.
				for(Child child : params[0]){
					try {
						String keyStr = "yfaceVersion" + AppContext.getElderId() + child.getId();
						int localFaceVersion = AppConfig.getPreferences(context).getInt(keyStr, -1);
						String childFacePath = child.getFacePictruePath();
						File file = new File(childFacePath);
						if(!(localFaceVersion < child .getYfaceVersion() || !file.exists()) ){
							//不需要下载
							continue;
						}
						String accessTokenEncoded = URLEncoder.encode(AppContext.getAccessToken(), "UTF-8");
						String childFacePathNet = FilePathUtils.getChildFacePathNet(AppContext.getElderId(), child.getId());
						childFacePathNet = URLEncoder.encode(childFacePathNet, "UTF-8");
						String urlStr = "https://pcs.baidu.com/rest/2.0/pcs/file?method=download&access_token=" + accessTokenEncoded + "&path=" + childFacePathNet;
						int result = HttpFileDownload.getInstance().downFileHTTPs(urlStr, childFacePath, true);
						if(result == 0){
							//下载成功
							LogUtil.i(TAG, "downloadFaceFile", "下载成功：childFacePath = " + childFacePath);
							//修改SharedPreference中的相应的数据
							AppConfig.getPreferences(context).edit().putInt(keyStr, child.getYfaceVersion()).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}



			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				//跳转到下一个界面
				Intent intent = new Intent(mActivity,MainActivity.class);
				// Opens MainActivity whether or not any face download succeeded.
				mActivity.startActivity(intent);
			}
			@Override
			protected void onError() {
			}
			@Override
			protected void onNetError() {
			}
    	}

	/**
	 * Sends the login request off the UI thread and applies the result on it; the fields carry the
	 * parsed reply and the request Bundle from doInBackground to onPostExecute.
	 */
	public static class YJXLogin extends AsyncTask<Bundle, Void, Void> {
			private String json;
			private int errorCode = 0;
			private Bundle loginParams = null;
			private JSONObject jsonObject;

			/**
			 * Stores the activity in the shared static field; StartActivity gets no loading
			 * dialog.
			 */
			public YJXLogin(Activity activity, String message, boolean cancelable){
				mActivity = activity;
                if(!(mActivity instanceof StartActivity)){
                	mLoadingDialog = new LoadingDialog(mActivity,message);
        			mLoadingDialog.setCancelable(cancelable);
                }
			}
	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The isShowing check keeps a dialog that is already showing from being shown
				// again.
				if(null != mLoadingDialog){
					if(!mLoadingDialog.isShowing())
						mLoadingDialog.show();
				}
			}
	
			@Override
			protected Void doInBackground(Bundle... params) {
				loginParams = params[0];
				// login() runs on the background thread, and its reply is parsed here so
				// onPostExecute only reads fields.
				json = AppContext.getInstance(mActivity).login(loginParams);
	
				try {
					jsonObject = new JSONObject(json);
					// A missing errorCode counts as success (0); a null or malformed reply sets
					// -1, which onPostExecute routes to dataError.
					errorCode = jsonObject.optInt("errorCode", 0);
				} catch (Exception e) {
					e.printStackTrace();

					errorCode = -1;
				}
				return null;
			}
	
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
	
				if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
	
				// Server codes are passed on unchanged, so dataError can tell the username and
				// password codes apart from generic failures.
				if (0 != errorCode) {
					dataError(errorCode);
					return;
				}
	
				// pwd may be absent; unlike the fields checked below, a missing pwd does not stop
				// the login.
				String password = jsonObject.optString("pwd", null);
				String elderId = jsonObject.optString("elderId", null);
				if (null == elderId) {
					dataError(-1);
					return;
				}
				String account = jsonObject.optString("accountNumber", null);
				if (null == account) {
					dataError(-1);
					return;
				}
	
	
				String accessToken = jsonObject.optString("accessToken", null);
				if (null == accessToken) {
					dataError(-1);
					return;
				}
	
				// -1 is both the default and the rejection value, so a reply carrying platform -1
				// is treated as missing.
				int platform = jsonObject.optInt("platform", -1);
				if (-1 == platform) {
					dataError(-1);
					return;
				}
	
				int userType = jsonObject.optInt("userType", -1);
				if (-1 == userType) {
					dataError(-1);
					return;
				}
				//百度cursor
				String ecursor = null;
				// The cursor is read only for the PCS platform, and further down it is applied
				// only for loginType 3.
				if(platform == OauthPlatform.BAIDU_PCS.getValue()){
					ecursor = jsonObject.optString("ecursor",null);
					LogUtil.i(TAG,"LoginTask.onPostExecute","cursor = " + ecursor);
				}
				ArrayList<Child> childrenRet = new ArrayList<Child>();

				JSONArray childrenArray = jsonObject
						.optJSONArray("elderAndYoungs");
				// A missing elderAndYoungs array gives an empty child list rather than an error,
				// but any bad entry stops the whole login before anything is saved.
				for (int i = 0; null != childrenArray
						&& i < childrenArray.length(); ++i) {
					JSONObject childJsonObject = childrenArray.optJSONObject(i);
					if (null == childJsonObject) {
						dataError(-1);
						return;
					}
					String juniorId = childJsonObject.optString("userId", null);
					// The id becomes part of the local face path, so ids that are empty, contain
					// separators or NUL, or are dot names are rejected.
					if (null == juniorId || !isPlainFileName(juniorId)) {
						dataError(-1);
						return;
					}
					String juniorCall = childJsonObject.optString("ynickname",
							null);
					if (null == juniorCall) {
						dataError(-1);
						return;
					}
					// A missing yfaceVersion gives 0, which is still above the -1 local default,
					// so that face is downloaded once.
					int yfaceVersion = childJsonObject.optInt("yfaceVersion",0);
					Child child = new Child();
					child.setId(juniorId);
					child.setJuniorCall(juniorCall);
					child.setYfaceVersion(yfaceVersion);
					child.setFacePictruePath(FilePathUtils.getChildFacePath(
							juniorId, mActivity));
					childrenRet.add(child);
				}
	
				// 保存数据到AppContext和LoginUserInfo中
				AppContext.setElderId(elderId);
				AppContext.setChildren(childrenRet);
				AppContext.setAccessToken(accessToken);
				AppContext.setPlatform(platform);
	
				SharedPreferences sp = LoginUserInfo.getPreferences(mActivity);
				SharedPreferences.Editor edit = sp.edit();
				// Saves the account from the request Bundle, not the accountNumber from the reply.
				edit.putString("account", loginParams.getString("account"));
	
	
				// loginType 1 saves the returned pwd when it is not blank and clears the cursor.
				// Other types save the password from the Bundle, and only type 3 with a non-blank
				// ecursor sets a cursor. For example, type 3 on a non-PCS platform leaves ecursor
				// null, so the cursor is cleared.
				int loginType = loginParams.getInt("loginType", -1);
				if (loginType == 1) {
					if (!StringUtils.isTrimedEmpty(password)) {
						edit.putString("password", password);
					}
					AppContext.setCursor(null);
				} else {
					if (loginType != 3) {
						AppContext.setCursor(null);
					} else if(!StringUtils.isTrimedEmpty(ecursor)){
						AppContext.setCursor(ecursor);
					} else {
						AppContext.setCursor(null);
					}
					edit.putString("password",
							loginParams.getString("password"));
				}
	
				edit.putInt("userType", userType);
	
				// The raw array is kept as JSON text; when it is absent, the previously stored
				// value is left unchanged.
				if (null != childrenArray) {
					edit.putString("elderAndYoungs", childrenArray.toString());
				}
				edit.putString("accessToken", accessToken);
				edit.putString("elderId", elderId);
				edit.putInt("platform", platform);
	
				// commit writes synchronously, so these values are stored before MainService is
				// started below.
				edit.commit();
	
	
				Intent intent = new Intent(mActivity,MainService.class);
				mActivity.startService(intent);
	
				//保存用户的setting和服务器当前时间到AppContext中
				try{
					// Failures in the setting block are caught here, so they never stop the face
					// download that follows.
					JSONObject settingObj = jsonObject.optJSONObject("eldersettingDTO");
					if (null != settingObj) {
						Setting setting = new Setting();
						String bgImage = settingObj.optString("bgImage",
								null);
						setting.setBgImageName(bgImage);
						FontSize fontSize = FontSize.getFontSize(settingObj
								.optInt("fontSize", FontSize.NORMAL.getType()));
						setting.setFontSize(fontSize);
						// Any value of 1 or more means open, 0 or a negative value means closed,
						// and a missing key defaults to open.
						int isOpen = settingObj.optInt("isOpenSlide", 1);
						boolean isOpenB = isOpen >= 1;
						setting.setOpen(isOpenB);
						Calendar calendar = Calendar.getCalendar(settingObj.optInt("showTime",
								Calendar.GREGORIAN.getType()));
						setting.setCalendar(calendar);
						int maxSoundSize = settingObj.optInt("soundMax", 7);
						setting.setMaxSoundSize(maxSoundSize);
						LogUtil.i(TAG,"LoginTask.onPostExecute","setting = " + setting);

						AppContext.setmSetting(setting);
						setting.updateToLocal(mActivity);

						//更新系统的设置信息版本
						int setVersion = settingObj.optInt("setVersion", 0);
						// setVersion is written in its own commit to the same LoginUserInfo
						// preferences.
						SharedPreferences.Editor settingEditor = LoginUserInfo.getPreferences(mActivity).edit();
						settingEditor.putInt("setVersion", setVersion);
						settingEditor.commit();
					}

					//计算时间间隔
					long currentTimeServer = jsonObject.optLong("serverTime", System.currentTimeMillis());
					// The offset is server millis minus local millis; for example, server 1000500
					// and local 1000000 give +500. Without serverTime, the default is read just
					// before the local time, so the offset is zero or slightly negative.
					long currentTimelocal = System.currentTimeMillis();
					MainService.intervalBetweenServerAndLocal = currentTimeServer - currentTimelocal;
					LogUtil.d(TAG, "LoginTask.onPostExecute", "MainService.intervalBetweenServerAndLocal = " + MainService.intervalBetweenServerAndLocal);

				}catch(Exception e){
					e.printStackTrace();
				}

				//下载亲友人脸图片
				//判定当前界面是否是StartActivity
				if(mActivity instanceof StartActivity){
					//开启异步线程，下载亲友人脸
					new DownloadChildFacesNoDialog(mActivity)
						.execute(childrenRet);
				}else{
					//开启异步线程，下载亲友人脸
					new DownloadChildFaces()
						.init(mActivity, "正在获取数据...", false)
						.execute(childrenRet);
				}

			}



			/**
			 * Accepts only a non-empty name with no slash, backslash or NUL that is not . or ..;
			 * for example, a/b and .. are rejected, while u_12 passes.
			 */
			private static boolean isPlainFileName(String name) {
				return name.length() > 0
						&& name.indexOf('/') < 0
						&& name.indexOf('\\') < 0
						&& name.indexOf('\0') < 0
						&& !".".equals(name)
						&& !"..".equals(name);
			}

			private void dataError(int errorCode) {
				// Username and password errors always show the login-error toast; on StartActivity
				// the code is then passed to simpleWait.
				if(errorCode == BelreTroError.CODE_USERNAME_NOT_EXIST || errorCode == BelreTroError.CODE_PSW_ERROR){
					ToastUtils.showToast(mActivity, R.string.activity_login_error, Toast.LENGTH_LONG);
					if(mActivity instanceof StartActivity){
						((StartActivity)mActivity).simpleWait(null,errorCode);
					}
				}else{
					//判断是否是从StartActivity中过来的，如果是StartActivity中过来的，就进行登陆界面跳转；
					//否则就停留在当前界面
					if(mActivity instanceof StartActivity){
						// Other errors on StartActivity first try an offline login; only if that
						// reports it did not finish is a toast shown (for -1 only) and simpleWait
						// called.
						boolean isFinish = ((StartActivity)mActivity).offLineLogin();
						if(!isFinish){
							//判定错误的情况，编写错误代码
							if(-1 == errorCode){
								Toast.makeText(mActivity, R.string.toast_login_fail, Toast.LENGTH_LONG).show();
							}
							((StartActivity)mActivity).simpleWait(null,errorCode);
						}
					}else{
						//判定错误的情况，编写错误代码
						if(-1 == errorCode){
							// Outside StartActivity, only -1 shows a toast; other server codes end
							// silently and the user stays on the current screen.
							ToastUtils.showToast(mActivity, R.string.toast_login_fail, Toast.LENGTH_LONG);
						}
					}

				}
			}
		}

}
