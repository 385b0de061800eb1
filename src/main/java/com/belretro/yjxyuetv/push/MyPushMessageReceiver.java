/*
 * Handles push events for the TV app. A successful bind stores its registration values, and each
 * pass-through message is parsed as JSON and dispatched on its numeric "t" field. Most handlers
 * act only when the message's "to" field equals the elderId saved in the login preferences. A new
 * message is queued to MainService when the app is in the foreground; otherwise a system
 * notification announces it. Other types mark or delete stored messages, add a child record,
 * confirm a push test or start a login on a login screen. The tag, unbind and notification-click
 * callbacks take no further action.
 */
package com.belretro.yjxyuetv.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.TaskManager;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.CodeLoginActity;
import com.belretro.yjxyuetv.activity.LoginActivity;
import com.belretro.yjxyuetv.bean.PutyFile;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.thread.Login;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push消息处理receiver。 onBind处理绑定结果； onMessage接收透传消息；
 * onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调； onUnbind是解绑的回调
 */
@SuppressLint("CommitPrefEdits")
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String TAG = MyPushMessageReceiver.class
			.getSimpleName();
	/**
	 * These are the values of the "t" field that onMessage dispatches on. Any other value is
	 * ignored, including a missing field, which optInt reads as 0.
	 */
	public static final int TYPE_MSG_SIMPLE = 1;
	public static final int TYPE_MSG_DETAIL = 2;
	public static final int TYPE_TV_LOGIN = 7;
	public static final int TYPE_NEW_JUNIOR = 8;
	public static final int TYPE_PUSH_TEST = 10;
	public static final int TYPE_MSG_READ = 11;
	public static final int TYPE_DEL_MSG = 13;
	/**
	 * 绑定请求的结果回调，成功时保存绑定信息。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		LogUtil.i(TAG, responseString);

		// Only a zero errorCode stores the values. On failure, the previously saved bind state is
		// left unchanged.
		if (errorCode == 0) {
			Utils.setBind(context, true);
			Utils.setAppId(context, appid);
			Utils.setChannelId(context, channelId);
			Utils.setUserId(context, userId);
			Utils.setRequestId(context, requestId);
		}
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		// The message itself is not logged: a login push (t=7) carries the account's password.
		String messageString = "透传消息 customContentString = " + customContentString;
		LogUtil.i(TAG, "onMessage", messageString);

		if (message == null || TextUtils.isEmpty(message)) {
			return;
		}
		// Any exception from parsing or from a handler is printed and swallowed, so the receiver
		// never fails. This includes the JSON errors that addJunior can throw.
		try {
			JSONObject customJson = new JSONObject(message);
			if (customJson != null) {
				int type = customJson.optInt("t");
				switch (type) {
				case TYPE_MSG_SIMPLE:
					newMsg(context, TYPE_MSG_SIMPLE, customJson);
					break;
				case TYPE_MSG_DETAIL:
					newMsg(context, TYPE_MSG_DETAIL, customJson);
					break;
				case TYPE_TV_LOGIN:
					yueLogin(context, customJson);
					break;
				case TYPE_NEW_JUNIOR:
					addJunior(context,customJson);
					break;
				case TYPE_PUSH_TEST:
					// A push test succeeds when the echoed "m" text equals the text returned by
					// Utils.getPushMsg, and status 2 is then recorded. A blank or different text
					// changes nothing.
					String pushMsg = customJson.optString("m", null);
					if(!StringUtils.isTrimedEmpty(pushMsg)){
						if(pushMsg.equals(Utils.getPushMsg(context))){
							Utils.setStatus(context, 2);
						}
					}
					break;
				case TYPE_MSG_READ:
					msgReaded(context,customJson);
					break;
				case TYPE_DEL_MSG:
					msgDel(context,customJson);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Deletes the stored file records of message "id" only when the push is addressed to the
	 * logged-in elder. With no saved elderId, nothing happens.
	 */
	private void msgDel(Context context, JSONObject customJson) {
		String msgId = customJson.optString("id",null);
		if(StringUtils.isTrimedEmpty(msgId)){
			return;
		}
		String elderId = LoginUserInfo.getPreferences(context).getString(
				"elderId", null);
		String toId = customJson.optString("to",null);
		if(!StringUtils.isTrimedEmpty(elderId)){
			if(elderId.equals(toId)){
				PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(context);
				putyFileDAOImpl.delPutFileByMsgId(msgId);
			}
		}
	}

	/**
	 * Acts only when a logged-in elder exists and "to" matches it. Type 2 carries file details:
	 * the file is saved locally unless a record with its net path already exists, and a stored row
	 * yields a download task. If nothing was stored, it falls back to the plain new-message task
	 * keyed by msgId, which is the task type 1 always uses.
	 */
	private void newMsg(Context context, int type, JSONObject customJson) {
		Intent intentTmp = context.getPackageManager()
				.getLaunchIntentForPackage("com.belretro.yjxyuetv");
		String elderId = LoginUserInfo.getPreferences(context).getString(
				"elderId", null);
		String toId = customJson.optString("to", null);
		if (StringUtils.isTrimedEmpty(elderId)) {
			return;
		}
		if(!elderId.equals(toId)){
			return;
		}
		String tickerText = "您有新的信息";
		String contentTitle = tickerText;
		String contentText = null;
		Message task = null;
		if (TYPE_MSG_DETAIL == type) {
			PutyFile putyFile = PutyFile.parsePushJson(context, customJson);
			PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(context);
			// 消息已存在则忽略
			if (putyFileDAOImpl.isMsgExist(putyFile.getNetPath())) {
				return;
			} 
			// A result of -1 is treated as no row stored. Otherwise the row id is copied onto the
			// PutyFile, so the download task refers to the stored record.
			long id = putyFileDAOImpl.save(putyFile);
			if(id != -1L){
				putyFile.setId(id);
				task = Message.obtain();
				task.what = MainService.TASK_TYPE_DOWNLOAD_FILE;
				task.obj = putyFile;
				task.arg1 = MainService.UITYPE_UPDATE_UNREAD_MSG_STATE;
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("msgId", putyFile.getMsgId());
				task = TaskManager.makeTask(MainService.TASK_TYPE_NEW_MSG, bundle, MainService.UITYPE_UPDATE_UNREAD_MSG_STATE);
			}
		} else if (TYPE_MSG_SIMPLE == type) {
			String msgId = customJson.optString("id",null);
			if(StringUtils.isTrimedEmpty(msgId)){
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putString("msgId", msgId);
			task = TaskManager.makeTask(MainService.TASK_TYPE_NEW_MSG, bundle, MainService.UITYPE_UPDATE_UNREAD_MSG_STATE);
		}else{
			return;
		}

		// When the app is in the foreground, the task is queued straight into MainService.
		// Otherwise only a notification is shown and the task is not queued.
		if (isAppRunning(context)) {
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		} else {

			// The counter is pre-incremented and used as both the PendingIntent request code and
			// the notification id. Each notification therefore keeps its own intent, instead of
			// one replacing another's extras.
			intentTmp.putExtra("id", ++notificationId);

			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					notificationId, intentTmp, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();

			// 设置通知的事件消息
			notification.icon = R.drawable.ic_launcher_mi;
			notification.tickerText = tickerText;
			notification.defaults = Notification.DEFAULT_ALL;
			// 设置通知的显示
			notification.setLatestEventInfo(context, contentTitle,
					contentText, pendingIntent);
			// 点击后自动取消通知
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 将这个通知发送到通知栏
			notificationManager.notify(notificationId, notification);
		}

	}

	/**
	 * Shared by all receiver instances for as long as the process lives. The first notification
	 * uses one more than this starting value.
	 */
	public static int notificationId = 20150909;

	/**
	 * Runs only when the current foreground activity is one of the two login screens; otherwise
	 * the push is dropped. The work is posted at the front of that activity's handler queue, so it
	 * runs on that handler's thread ahead of pending messages.
	 */
	private void yueLogin(final Context context, final JSONObject customJson) {
		final Activity activity = AppManager.getInstance().currentActivity();
		if(activity instanceof CodeLoginActity || activity instanceof LoginActivity){
			BaseActivity baseActivity = (BaseActivity) activity;
			baseActivity.getHandler().postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					// The "r" field must be 0, and a missing field also reads as 0. The password
					// is encrypted with the stored public key, or with the built-in one when none
					// is saved, and is sent as login type 4. A null password throws inside rsa and
					// is caught below, so no login starts.
					int result = customJson.optInt("r", 0);
					if(result == 0){
						try {
							String account = customJson.optString("a", null);
							String password = customJson.optString("p", null);
							String publicKey = AppConfig.getPreferences(context).getString("publicKey", null);
							if(StringUtils.isTrimedEmpty(publicKey)){
								publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
							}
							String pswRSA = rsa(password,publicKey);
							if(!StringUtils.isTrimedEmpty(pswRSA)){
								Bundle bundle = new Bundle();
								bundle.putString("account", account);
								bundle.putString("password", pswRSA);
								bundle.putInt("loginType", 4);
								new Login.YJXLogin(activity, "正在登录...", false)
								.execute(bundle);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		
		}
	}

	/**
	 * Encrypts the platform-default-charset bytes of data and returns the ciphertext as lowercase
	 * hex, two digits per byte. For example, the byte 0x0A becomes "0a". The byte -1 becomes "ff",
	 * because b>>>4 acts on the sign-extended int and is then masked down to 0xf.
	 */
	private static String rsa(String data,String publicKey) throws Exception {
		byte[] encodedData = RSACoder.encryptByPublicKey(data.getBytes(), publicKey);
		StringBuilder sb = new StringBuilder();  
        for (byte b : encodedData) 
        sb.append(Integer.toString(b>>> 4 & 0xf, 16)).append(Integer  
                .toString(b & 0xf, 16));  
        
        return sb.toString();
	}

	/**
	 * If any local record was marked read, the work ends there. When no record was updated, the
	 * same new-message task that newMsg uses is queued, but only for a push addressed to this
	 * elder while the app is in the foreground.
	 */
	private void msgReaded(Context context, JSONObject customJson) {
		
		String msgId = customJson.optString("id",null);
		if(StringUtils.isTrimedEmpty(msgId)){
			return;
		}
		PutyFileDAOImpl putyFileDAOImpl = PutyFileDAOImpl.getInstance(context);
		int count = putyFileDAOImpl.updateIsRead(msgId);
		if(count > 0){
			return;
		}
		String elderId = LoginUserInfo.getPreferences(context).getString(
				"elderId", null);
		String toId = customJson.optString("to",null);
		if(StringUtils.isTrimedEmpty(elderId)){
			return;
		}
		if(!elderId.equals(toId)){
			return;
		}
		if(!isAppRunning(context)){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("msgId", msgId);
		Message task = TaskManager.makeTask(MainService.TASK_TYPE_NEW_MSG, bundle, MainService.UITYPE_UPDATE_UNREAD_MSG_STATE);
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
	}

	/**
	 * Only pushes addressed to the logged-in elder are handled. The child built from "id" and "c"
	 * is added to AppContext with face version 0, and the whole child list is then rewritten as a
	 * JSON array under "elderAndYoungs". Because commit writes synchronously, the saved list is
	 * stored before the face download starts.
	 */
	private void addJunior(Context context, JSONObject customJson)
			throws Exception {
		String elderId = LoginUserInfo.getPreferences(context).getString(
				"elderId", null);
		String toId = customJson.optString("to", null);
		if (!StringUtils.isTrimedEmpty(elderId)) {
			if (!elderId.equals(toId)) {
				return;
			}
		} else {
			return;
		}
		// Missing fields read as empty strings here, not null, because no fallback value is given
		// to optString.
		String juniorId = customJson.optString("id");
		String juniorCall = customJson.optString("c");
		
		Child child = new Child();
		child.setId(juniorId);
		child.setJuniorCall(juniorCall);
		child.setFacePictruePath(FilePathUtils.getChildFacePath(juniorId,context));
		child.setYfaceVersion(0);
		AppContext.addChild(child);
		
		JSONArray childrenArray = new JSONArray();
		List<Child> children = AppContext.getChildren();
		// Null entries are skipped. Each remaining child becomes an object with userId, ynickname
		// and yfaceVersion keys.
		for (Child son : children) {
			if (son != null) {
				JSONObject jsonObject = new JSONObject();

				
				jsonObject.put("userId", son.getId());
				jsonObject.put("ynickname", son.getJuniorCall());
				jsonObject.put("yfaceVersion", son.getYfaceVersion());

				childrenArray.put(jsonObject);
			}
		}
		
		LoginUserInfo.getPreferences(context).edit()
				.putString("elderAndYoungs", childrenArray.toString())
				.commit();
		// The version was set to 0 above, so the new child's face picture is always downloaded,
		// without a progress dialog.
		if(child.getYfaceVersion() == 0){
			ArrayList<Child> newChild = new ArrayList<Child>();
			newChild.add(child);
			new Login.DownloadChildFacesNoDialog(context).execute(newChild);
		}
	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		TextUtils.isEmpty(customContentString);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            请求id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            请求id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            请求id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
	}

	/**
	 * 解绑的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param requestId
	 *            请求id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
	}

	/**
	 * Returns true only when some running task has both its top and its base activity in this
	 * app's package. Up to 10000 tasks are read, and each one is logged at error level.
	 */
	private boolean isAppRunning(Context contex) {
		ActivityManager activityManager = (ActivityManager) contex
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
				.getRunningTasks(10000);
		LogUtil.e(TAG, "size = " + runningTasks.size());
		boolean isAppRunning = false;
		for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTasks) {
			LogUtil.e(TAG,
					"1、topActivity = "
							+ runningTaskInfo.topActivity.getPackageName());
			LogUtil.e(TAG,
					"2、baseActivity = "
							+ runningTaskInfo.baseActivity.getPackageName());
			if (runningTaskInfo.topActivity.getPackageName().equals(
					"com.belretro.yjxyuetv")
					&& runningTaskInfo.baseActivity.getPackageName().equals(
							"com.belretro.yjxyuetv")) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}

}
