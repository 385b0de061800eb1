/*
 * Runs a background service that keeps one queue of android Message tasks and uses it to sync
 * messages and shared files from the server and a cloud disk into the local database, download
 * their content, and push UI updates to the foreground activity. onCreate starts a
 * push-reachability test, reloads saved operation logs and starts one loop thread that takes a
 * queued task about every 500 ms, dispatches it in doTask, and checks whether a slideshow should
 * open. Network callbacks and schedulers add new tasks through the static synchronized handleTask,
 * so producers on several threads share the queue with that single consumer. UI work goes through
 * the static HANDLER, which uses the static instance set in onCreate. Operation logs are buffered
 * in a static list, uploaded in batches, and serialized to a private file when the service is
 * destroyed.
 */
package com.belretro.yjxyuetv.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.baidu.cyberplayer.utils.VersionManager;
import com.baidu.mobstat.StatService;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.net.HttpFileDownload;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.ToastUtils;
import com.belretro.open.pcs.CommonFileInfo;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PcsApiFactory;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.HandleLog;
import com.belretro.yjxyuecore.bean.TaskManager;
import com.belretro.yjxyuecore.media.IAudioPlayCallBack;
import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuecore.net.HttpClient;
import com.belretro.yjxyuecore.service.YueService;
import com.belretro.yjxyuecore.utils.BelreTroError;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.activity.SlidesActivity;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.bean.PutyFile;
import com.belretro.yjxyuetv.bean.Setting;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;
import com.belretro.yjxyuetv.net.URLs;
import com.belretro.yjxyuetv.push.Utils;
import com.belretro.yjxyuetv.thread.AutoLoginTask;
import com.belretro.yjxyuetv.utils.FilePathUtils;
import com.belretro.yjxyuetv.utils.HttpUtil;
import com.belretro.yjxyuetv.view.MarqueeText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android service that owns the task loop, the download and push-test executors and the polling
 * schedulers; most state is static so activities and callbacks can queue work without a reference
 * to the service.
 */
public class MainService extends YueService {
	private static final String TAG = "MainService";
	
	/**
	 * Operation codes for handleTask: ADD puts the given Message on the queue, GET removes and
	 * returns the next one.
	 */
	public static final int HANDLE_TASK_TYPE_ADD = 1;
	
	public static final int HANDLE_TASK_TYPE_GET = 2;
	
	/**
	 * Set in onCreate and used by HANDLER as the Context for toasts, sounds and auto login; it is
	 * null until the service has been created.
	 */
	private static MainService instance = null;
	
	/**
	 * When the buffered log list reaches this size, addHandleLog hands the whole list to an upload
	 * task and starts a fresh list.
	 */
	private static final int MAX_LOGS_SIZE = 100;
	
	/**
	 * Only the most recently created log entry; the list below is what gets uploaded.
	 */
	private static HandleLog handleLog;
	
	/**
	 * Refreshed by every addHandleLog call, including stop and resume events, and by canOpenSlides
	 * while music is playing; a slideshow may open only SLIDES_INTERVAL after it.
	 */
	public static long lastHandleTime = System.currentTimeMillis();
	
	/**
	 * Compared against lastHandleTime in canOpenSlides: with the last action at 1,000,000 ms, the
	 * slideshow becomes possible from 1,180,000 ms.
	 */
	private static final long SLIDES_INTERVAL = 180000L;//3分钟
	
	/**
	 * 初始延迟时间
	 */
	private static final long INITIAL_DELAY = 100;
	
	//推送测试已执行的次数
	private static int pushTestTime = 0;
	
	/**
	 * 需要保存到服务器的操作日志
	 */
	private static ArrayList<HandleLog> handleLogs = new ArrayList<HandleLog>();
	/**
	 * 客户端与服务器之间的时间差
	 */
	public static long intervalBetweenServerAndLocal = 0;
	
	/**
	 * 最近一次来消息提醒的时间
	 */
	public static long notificationTime = 0L;
	
	/**
	 * UI codes handled by HANDLER; queued tasks also carry one of them in arg1.
	 */
	public static final int UITYPE_PLAY_NOTIFICATION_SOUND = 1;//播放提示音
	
	private static final int UITYPE_SHOWTOAST = 2;//显示Toast
	
	public static final int UITYPE_REFRESH = 3;//刷新对应页面
	
	public static final int UITYPE_AUTO_LOGIN = 4;

	public static final int UITYPE_UPDATE_UNREAD_MSG_STATE = 5;
	
	public static final int UITYPE_UPDATE_NEW_MSG_STATE = 6;
	
	/**
	 * The no-argument Handler constructor binds this handler to the Looper of the thread that
	 * first initializes the class, so every case below runs on that thread.
	 */
	public static Handler HANDLER = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UITYPE_PLAY_NOTIFICATION_SOUND :
				playNoticationSound(instance);
				break;
			case UITYPE_SHOWTOAST :
				// The toast text travels in obj and the duration in arg1.
				ToastUtils.showToast(instance, (String)msg.obj, msg.arg1);
				break;
			case UITYPE_REFRESH :
				// The refresh is delivered only when the front activity is a BaseActivity;
				// otherwise the message is dropped.
				Activity a = AppManager.getInstance().currentActivity();
				if(a instanceof BaseActivity) {
					((BaseActivity) a).refresh(msg.arg1, (JSONObject)msg.obj);
				}
				break;
			case UITYPE_UPDATE_NEW_MSG_STATE :
				Activity a1 = AppManager.getInstance().currentActivity();
				if(a1 instanceof MainActivity) {
					((MainActivity) a1).newMsg((PutyFile)msg.obj);
				}
				break;
			case UITYPE_UPDATE_UNREAD_MSG_STATE :
				Activity a2 = AppManager.getInstance().currentActivity();
				if(a2 instanceof MainActivity) {
					((MainActivity) a2).ReadMsg((IShare)msg.obj);
				}
				break;
			case UITYPE_AUTO_LOGIN :
				// The Message to be retried after logging in is carried in obj and handed to
				// AutoLoginTask.
				new AutoLoginTask(instance).execute((Message)msg.obj);
				break;
			}
		}
	};
	
	
	
	/**
	 * Written by onDestroy and read by the loop thread and push-test callbacks, hence volatile;
	 * false ends the loop and stops new pollers from being created.
	 */
	private volatile boolean canDoTask = true;
	
	/**
	 * One thread, so file downloads run one at a time in the order they were dispatched, away from
	 * the task loop.
	 */
	ExecutorService executorServiceDownloadFile = Executors.newFixedThreadPool(1);
	
	/**
	 * One thread, so a push-test retry never overlaps a running test.
	 */
	ExecutorService executorServicePushTest = Executors.newFixedThreadPool(1);
	
	/**
	 * Created once a push test succeeds; it queues an unread-message fetch every ten minutes.
	 */
	ScheduledThreadPoolExecutor newMsgScheduled = null;
	
	/**
	 * Created by polling when push tests keep failing; it runs cloud-disk scans.
	 */
	ScheduledThreadPoolExecutor newFileInfosScheduled = null;
	
	/**
	 * Task codes read from Message.what in doTask.
	 */
	public static final int TASK_TYPE_DOWNLOAD_FILE = 1;
	public static final int TASK_TYPE_UPDATE_SETTING = 2;
	public static final int TASK_TYPE_UPLOAD_HANDLE_LOGS = 3;
	public static final int TASK_TYPE_COLLECT = 4;
	public static final int TASK_TYPE_UPDATE_CURSOR = 5;
	public static final int TASK_TYPE_UPLOAD_FILE = 6;
	public static final int TASK_TYPE_MSG_TJ=7;
	public static final int TASK_TYPE_SET_MSG_READED = 8;
	public static final int TASK_TYPE_NEW_MSG = 9;
	public static final int TASK_TYPE_PUSH_TEST = 15;
	public static final int TASK_TYPE_GET_UNREAD_MSG_LIST = 16;
	public static final int TASK_TYPE_GET_READ_MSG_LIST = 17;
	public static final int TASK_TYPE_LOGOUT = 18;
	public static final int TASK_TYPE_GET_TMP_ID = 19;
	

	/**
	 * Order matters: instance must be set before anything reaches HANDLER, and saved logs are
	 * loaded before the loop thread can upload new ones.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Utils.setStatusInit(this, 1,  StringUtils.getCommondId());
		
		// Submitting the Thread object only runs its run() on the executor thread; the Thread
		// itself is never started.
		executorServicePushTest.submit(pushTest);
		loadHandleLogs();
		startDoTaskThread();
	}
	
	/**
	 * Re-queues unfinished work from the database, then starts the single consumer thread that
	 * drains the task queue.
	 */
	private void startDoTaskThread() {
		//进程刚创建，从数据库中取出所有子线程下载失败的文件，再次加入到任务队列中去下载
		try{
			PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
			// Each file whose download failed earlier becomes a download task again, with the
			// toast code in arg1.
			List<PutyFile> putyFiles = dao.getPutyFilesDowloadFail(AppContext.getElderId());
			LogUtil.i(TAG,"onCreate", "未下载完的文件：putyFiles = " + putyFiles);
			for(PutyFile pF : putyFiles) {
				Message task = Message.obtain();
				task.what = TASK_TYPE_DOWNLOAD_FILE;
				task.obj = pF;
				task.arg1 = UITYPE_SHOWTOAST;
				handleTask(HANDLE_TASK_TYPE_ADD, task);
			}
			
			// With no messages stored for this elder, the read-message history is fetched to seed
			// the database.
			long size = dao.getMsgSize(AppContext.getElderId());
			if (size == 0) {
				handleTask(HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(TASK_TYPE_GET_READ_MSG_LIST, null, UITYPE_UPDATE_UNREAD_MSG_STATE));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The only thread that takes tasks off the queue.
		new Thread() {
			@Override
			public void run() {
				//初始化so文件
				downloadSObyCpu();
				// At most one task is dispatched per pass, so together with the 500 ms sleep the
				// loop handles about two tasks per second; downloads continue on their own
				// executor.
				while(canDoTask) {
					try {
						//处理任务队列中的任务
						if(TaskManager.size() > 0) {
							Message task = handleTask(HANDLE_TASK_TYPE_GET, null);
							doTask(task);
						}
						sleep(500);
						//判断是否开启幻灯片
						slides();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	

	/**
	 * 下载so文件
	 */
	private void downloadSObyCpu() {
		// Asks VersionManager for the CPU type with a 3000 ms timeout, then asks for the matching
		// download URL, downloads and unzips the zip into the SO directory, and records its path
		// in AppContext.
		VersionManager.getInstance().getCurrentSystemCpuTypeAndFeature(3000, "YOUR_BAIDU_AK", 
				"YOUR_BAIDU_SK", new VersionManager.RequestCpuTypeAndFeatureCallback() {
			
			@Override
			public void onComplete(VersionManager.CPU_TYPE cpuType, int errorCode) {
				switch(errorCode) {
				case 0 :
					// An unknown CPU type falls back to ARMV7_NEON so a download URL can still be
					// requested.
					if(cpuType == VersionManager.CPU_TYPE.UNKNOWN) {
						cpuType = VersionManager.CPU_TYPE.ARMV7_NEON;
					}
					VersionManager.getInstance().getDownloadUrlForCurrentVersion(3000, 
							cpuType, "YOUR_BAIDU_AK", "YOUR_BAIDU_SK", 
							new VersionManager.RequestDownloadUrlForCurrentVersionCallback() {
								
								@Override
								public void onComplete(String downloadUrl, int errorCode) {
									switch(errorCode) {
									case 0 :
										// The zip is named after the URL's file name, so an
										// existing file with that name skips the download on later
										// starts.
										String soPath = FilePathUtils.getSO(getApplicationContext())
												+ File.separator + FilePathUtils.getZIPfileName(downloadUrl) + ".zip";
										File soFile = new File(soPath);
										int downFileResult = 0;
										if(!soFile.exists()) {
											downFileResult = HttpFileDownload.getInstance().downFileHttp(downloadUrl, soPath, true);
											if(downFileResult == 0) {
												FilePathUtils.unZip(soPath, FilePathUtils.getSO(getApplicationContext()));
											}
										}
										// The zip path is recorded whether the file already
										// existed or the fresh download failed; unzipping happens
										// only after a download that returned 0.
										AppContext.setSoPath(soPath);
										break;
									}
								}
							});
					break;
				default :
					break;
				}
			}
		});
	}
	
	/**
	 * Each run counts one attempt and posts the push channel id, user id and push message, with
	 * platform value 6, to the pushTest URL.
	 */
	private Thread pushTest = new Thread() {
		@Override
		public void run() {
			// pushTestAgain resubmits while this count is at most 3, so the test runs at most four
			// times: after run 4 the count is 4 and cloud polling starts instead.
			pushTestTime ++;
			//测试是否能收到推送
			Bundle b = new Bundle();
			b.putString("deviceToken", Utils.getChannelId(MainService.this));
			b.putString("userId", Utils.getUserId(MainService.this));
			b.putString("pushMsg", Utils.getPushMsg(MainService.this));
			b.putInt("platform", 6);
			Message task = Message.obtain();
			task.what = TASK_TYPE_PUSH_TEST;
			task.obj = b;
			
			try {
				HttpUtil.postDataToUrl(MainService.this, URLs.get(MainService.this, "pushTest"), task, new HttpUtil.Custom() {
					@Override
					public void defaultCase(int errorCode, JSONObject body, Message task) {
						if(errorCode == 0) {
							try {
								// Blocks the push-test thread for 5 s so the push status can
								// change before it is read.
								Thread.sleep(5000);//睡眠5秒钟
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Any status other than 2 counts as a failed test and leads to a retry
							// or to polling.
							if(2 != Utils.getStatus(MainService.this)) {
								pushTestAgain();
							}  else if(newMsgScheduled == null && canDoTask){
								newMsgScheduled = new ScheduledThreadPoolExecutor(1);
								// First fetch after 100 ms, then one every 600000 ms (10 minutes)
								// after the previous one finishes.
								newMsgScheduled.scheduleWithFixedDelay(new Runnable() {
									
									@Override
									public void run() {
										handleTask(HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(TASK_TYPE_GET_UNREAD_MSG_LIST, null, UITYPE_UPDATE_UNREAD_MSG_STATE));
									}
								}, INITIAL_DELAY, 600000L, TimeUnit.MILLISECONDS);
							}
						} else {
							// A non-zero error code from the server also counts as a failed test.
							pushTestAgain();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				pushTestAgain();
			}
		}
	};
	
	/**
	 * 重新测试一次
	 */
	private void pushTestAgain() {
		// Retries while attempts are at most 3; after that, if the service is still alive,
		// switches to scheduled cloud polling.
		if(pushTestTime <= 3) {
			executorServicePushTest.submit(pushTest);
		} else if(canDoTask) {
			polling();
		}
	}
	
	/**
	 * Fetches a page of unread messages, merges each into the database by netPath, queues
	 * downloads for new rows and read-syncs for rows already read locally, and pages forward while
	 * the server reports more.
	 */
	private void getMsgListUnRead(Message task) throws Exception {
		HttpUtil.getDataFromUrl(this, URLs.elderMsgListUnRead(this), task, new HttpUtil.Custom() {
			
			@Override
			public void defaultCase(int errorCode, JSONObject body, Message task) {
				if(errorCode == 0) {
					//是否还有更多信息
					boolean hasMore = body.optBoolean("hasMore", false);
					long lastTime = 0L;
					JSONArray msgList = body.optJSONArray("msgList");
					if(msgList != null) {
						JSONObject temp;
						for(int i = 0; i < msgList.length(); i++) {
							temp = msgList.optJSONObject(i);
							// Keeps the newest sendTime: for sendTimes 100, 300 and 200 the next
							// page is requested from 300.
							if(hasMore) {
								long sendTime = temp.optLong("sendTime", 0L);
								if(sendTime > lastTime) {
									lastTime = sendTime;
								}
							}
							PutyFile pF = PutyFile.parseServerJson(MainService.this, temp);
							PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(MainService.this);
							PutyFile oldPf = dao.getByNetPath(pF.getNetPath());
							if(oldPf != null) {//数据库中有这样一条记录
								oldPf.setMsgId(pF.getMsgId());
								oldPf.setFromId(pF.getFromId());
								oldPf.setToId(pF.getToId());
								
								if(IShare.TYPE_TEXT == oldPf.getType()) {
									oldPf.setText(pF.getText());
									oldPf.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);//更新text后不用每进入一次chat页面就加载一次了
								}
								dao.save(oldPf);
								// A row already read locally but sent again as unread is reported
								// as read, identified by msgId, or by netPath when msgId is blank.
								if(oldPf.getIsRead() == 1) {//本地已读，把已读状态同步到服务器
									Bundle b = new Bundle();
									if(!StringUtils.isTrimedEmpty(pF.getMsgId())) {
										b.putString("msgId", pF.getMsgId());
									} else if(!StringUtils.isTrimedEmpty(pF.getNetPath())) {
										b.putString("netPath", pF.getNetPath());
									} else {
										// Only the read-sync is skipped here; the row above has
										// already been saved.
										continue;
									}
									handleTask(HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(TASK_TYPE_SET_MSG_READED, b, UITYPE_UPDATE_UNREAD_MSG_STATE));
								}
							} else {
								// A result of -1 is treated as a failed insert and no download is
								// queued.
								long result = dao.save(pF);
								if(result != -1) {
									pF.setId(result);
									Message taskTmp = Message.obtain();
									taskTmp.what = TASK_TYPE_DOWNLOAD_FILE;
									taskTmp.obj = pF;
									taskTmp.arg1 = UITYPE_UPDATE_UNREAD_MSG_STATE;
									handleTask(HANDLE_TASK_TYPE_ADD, taskTmp);//使用新的msg
								}
							}
						}
						// The next page is requested from the newest sendTime seen in this page.
						if(hasMore && lastTime > 0L) {
							Bundle b = new Bundle();
							b.putLong("sendTime", lastTime);//下次获取的基础时间
							handleTask(HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(TASK_TYPE_GET_UNREAD_MSG_LIST, b, UITYPE_UPDATE_UNREAD_MSG_STATE));
						}
					} else {
						//本地数据库中还没有消息时，获取已读消息列表
						PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(MainService.this);
						// No list in the response: if the database holds no messages for this
						// elder, the read history is fetched instead.
						long size = dao.getMsgSize(AppContext.getElderId());
						if (size == 0) {
							handleTask(HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(TASK_TYPE_GET_READ_MSG_LIST, null, UITYPE_UPDATE_UNREAD_MSG_STATE));
						}
					}
				}
			}
		});
	}
	
	/**
	 * 获取已读消息列表
	 * @param task
	 * @throws Exception
	 */
	private void getMsgListRead(Message task) throws Exception {
		// Fetches a page of already-read messages, stores each as read, remembers the oldest
		// sendTime per elder, and pages backwards while the server reports more.
		HttpUtil.getDataFromUrl(this, URLs.get(this, "eldermsgListRead"), task, new HttpUtil.Custom() {
			@Override
			public void defaultCase(int errorCode, JSONObject body, Message task) {
				if(errorCode == 0) {
					//是否还有更多信息
					boolean hasMore = body.optBoolean("hasMore", false);
					long lastTime = 0L;
					JSONArray msgList = body.optJSONArray("msgList");
					if(msgList != null) {
						JSONObject temp;
						for(int i = 0; i < msgList.length(); i++) {
							temp = msgList.optJSONObject(i);
							long sendTime = temp.optLong("sendTime", 0L);
							// Keeps the oldest non-zero time: for sendTimes 300, 100 and 200
							// lastTime ends as 100.
							if(sendTime < lastTime || lastTime == 0L) {
								lastTime = sendTime;
							}
							PutyFile pF = PutyFile.parseServerJson(MainService.this, temp);
							// Marked read before merging so an existing row also takes the read
							// state below; nothing is reported back to the server.
							pF.setIsRead(1);
							PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(MainService.this);
							PutyFile oldPf = dao.getByNetPath(pF.getNetPath());
							if(oldPf != null) {
								oldPf.setMsgId(pF.getMsgId());
								oldPf.setFromId(pF.getFromId());
								oldPf.setToId(pF.getToId());
								oldPf.setIsRead(pF.getIsRead());
								
								if(IShare.TYPE_TEXT == oldPf.getType()) {
									oldPf.setText(pF.getText());
									oldPf.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);//更新text后不用每进入一次chat页面就加载一次了
								}
								dao.save(oldPf);
								
							} else {
								long result = dao.save(pF);
								if(result != -1) {
									pF.setId(result);
									Message taskTmp = Message.obtain();
									taskTmp.what = TASK_TYPE_DOWNLOAD_FILE;
									taskTmp.obj = pF;
									taskTmp.arg1 = UITYPE_UPDATE_UNREAD_MSG_STATE;
									handleTask(HANDLE_TASK_TYPE_ADD, taskTmp);//使用新的msg
								}
							}
						}
						// The oldest sendTime is saved under a key that includes the elder id, so
						// each elder keeps its own position.
						if(lastTime > 0L) {
							String key = "oldestSendTime"  + AppContext.getElderId();
							AppConfig.getPreferences(MainService.this).edit().putLong(key, lastTime).commit();
							// The next page is requested from the oldest time seen, moving further
							// into the past.
							if(hasMore) {
								Bundle b = new Bundle();
								b.putLong("sendTime", lastTime);//下次获取的基础时间
								Message taskTmp = Message.obtain();
								taskTmp.what = TASK_TYPE_GET_READ_MSG_LIST;
								taskTmp.obj = b;
								taskTmp.arg1 = UITYPE_UPDATE_UNREAD_MSG_STATE;
								handleTask(HANDLE_TASK_TYPE_ADD, taskTmp);//使用新的msg
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Runs on the loop thread; file downloads are handed to their own executor so the loop is not
	 * held up by large transfers.
	 */
	protected void doTask(Message task) throws Exception {
		switch(task.what) {
		case TASK_TYPE_DOWNLOAD_FILE :
			executorServiceDownloadFile.submit(new Runnable() {
				
				@Override
				public void run() {
					final PutyFile pF = (PutyFile) task.obj;
					try {
						Map<String, Object> resultPcs = null;
						// A text message that already has text needs no transfer and is treated as
						// a download that returned 0.
						if(pF.getType() == IShare.TYPE_TEXT && !StringUtils.isTrimedEmpty(pF.getText())) {
							//如果是文本文件，且text字段是有值的，就认为下载是成功了的。
							resultPcs = new HashMap<String, Object>();
							resultPcs.put("err_code", 0);
						} else {
							// Every other case downloads netPath to localPath through the cloud
							// API of the configured platform.
							IPcsApi pcsApi = PcsApiFactory.getPcsApi(AppContext.getPlatform(), AppContext.getAccessToken());
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("source", pF.getNetPath());
							params.put("target", pF.getLocalPath());
							resultPcs = pcsApi.downloadFile(params);
						}
						
						if(resultPcs != null) {
							// A missing err_code fails the unboxing and lands in the catch below,
							// leaving the row as it was.
							int errCode = (Integer)resultPcs.get("err_code");
							if(errCode == 0) {
								updatePutyFile(pF);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			break;
		case TASK_TYPE_UPDATE_SETTING :
			updateSetting(task);
			break;
		case TASK_TYPE_UPLOAD_HANDLE_LOGS :
			uploadHandleLogs(task);
			break;
		case TASK_TYPE_COLLECT :
			collect(task);
			break;
		case TASK_TYPE_UPDATE_CURSOR :
			updateCursor(task);
			break;
		case TASK_TYPE_MSG_TJ:
			// Message statistics are posted with no callback, so the result is ignored.
			HttpUtil.postDataToUrl(this, URLs.getMsgTJ(this), task,null);
			break;
		case TASK_TYPE_SET_MSG_READED:
			// A Bundle comes from getMsgListUnRead for a row already read locally, and only the
			// server is updated.
			if(task.obj instanceof Bundle) {//本地已读的消息(msgId或netPath)，只同步到服务器
				AppContext.getInstance(this).postDataToUrl(URLs.updateMsgUrl(this), (Bundle) task.obj);
				break;
			}
			// Otherwise obj is an IShare: it is marked read in the database first, then reported
			// to the server unless it is demo content.
			PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
			dao.updateIsRead((IShare) task.obj);
			Bundle b = new Bundle();
			//固定的演示信息不更新到服务器
			if(!((IShare) task.obj).isDemo()) {
				// msgId is used when present; otherwise the message is identified by netPath.
				if(((IShare) task.obj).getMsgId() == null) {
					b.putString("netPath", ((IShare) task.obj).getNetPath());
				} else {
					b.putString("msgId", ((IShare) task.obj).getMsgId());
				}
				
				// On success, an id returned by the server becomes the share's msgId.
				String result = AppContext.getInstance(this).postDataToUrl(URLs.updateMsgUrl(this), b);
				if(result != null) {
					JSONObject body = new JSONObject(result);
					if(body != null) {
						int errorCode = body.optInt("errorCode");
						if(errorCode == 0) {
							String newId = body.optString("id", null);
							if(newId != null) {
								((IShare) task.obj).setMsgId(newId);
							}
						}
					}
				}
				
				// The main activity is told about the read state only for shares that were not
				// demo content.
				Message taskTmp = Message.obtain();
				taskTmp.what = UITYPE_UPDATE_UNREAD_MSG_STATE;
				taskTmp.obj = task.obj;
				HANDLER.sendMessage(taskTmp);
			}
			break;
		case TASK_TYPE_GET_UNREAD_MSG_LIST :
			getMsgListUnRead(task);
			break;
		case TASK_TYPE_GET_READ_MSG_LIST :
			getMsgListRead(task);
			break;
		case TASK_TYPE_NEW_MSG :
			newMsg(task);
			break;
		case TASK_TYPE_LOGOUT :
			// Logout is posted with SimpleCustom as the response handler.
			HttpUtil.postDataToUrl(this, URLs.get(this, "logout"), task, new HttpUtil.SimpleCustom());
			break;
		}
	}

	private void newMsg(Message task) throws Exception {
		// Fetches one message; unless its netPath is already stored, saves it and reuses the same
		// Message as a download task.
		HttpUtil.getDataFromUrl(this, URLs.get(this, "eldermsgGet"), task, new HttpUtil.Custom() {
			@Override
			public void defaultCase(int errorCode, JSONObject body, Message task) {
				if(errorCode == 0) {
					PutyFile pF = PutyFile.parseServerJson(MainService.this, body);
					PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(MainService.this);
					//如果已经存在了就先不去下载了
					if(dao.isMsgExist(pF.getNetPath())) {
						return;
					}
					long result = dao.save(pF);
					if(result != -1) {
						pF.setId(result);
						// The incoming Message is rewritten in place into a download task and
						// queued again.
						task.what = TASK_TYPE_DOWNLOAD_FILE;
						task.obj = pF;
						task.arg1 = UITYPE_UPDATE_UNREAD_MSG_STATE;
						handleTask(HANDLE_TASK_TYPE_ADD, task);
					}
				}
			}
		});
	}

	/**
	 * 百度网盘的大空间云盘
	 */
	protected void pcsBigCloudDisk() throws Exception {
		// For each child and each folder name, lists files by ascending time starting at a stored
		// count, saves new entries, and advances the count by the number returned.
		for(Child c : AppContext.getChildren()) {
			String preDir = FilePathUtils.getChildDirNet(AppContext.getElderId(), c.getId());
			for(String dirName : FilePathUtils.DIR_NAMES) {
				// The count key joins folder name, elder id and child id, so each folder of each
				// child pages on its own.
				String keyStr = dirName + AppContext.getElderId() + c.getId();
				int leaveWordsNum = AppConfig.getPreferences(getApplicationContext()).getInt(keyStr, 0);
				String path = preDir + dirName;
				// The limit is count to count+100: a stored count of 40 requests entries 40-140.
				String url = "https://pcs.baidu.com/rest/2.0/pcs/file?method=list&by=time&order=asc&access_token=" 
				+ AppContext.getAccessToken() + "&path=" + path + "&limit=" + leaveWordsNum + "-" + (leaveWordsNum + 100);
				LogUtil.i(TAG, "pcsBigCloudDisk", "path = " + path + ", limit = " + leaveWordsNum + "-" + (leaveWordsNum + 100));
				String result = HttpClient.httpsGet(url  );
				int errorCode = 0;
				JSONObject body = null;
				// An empty response is given a non-zero code so the parsing branch below is
				// skipped.
				if(StringUtils.isTrimedEmpty(result)) {
					errorCode = 31066;
				} else {
					body = new JSONObject(result);
					errorCode = body.optInt("error_code", 0);
				}
				switch(errorCode) {
				case 0 :
					JSONArray pcsMsgs = body.optJSONArray("list");
					List<CommonFileInfo> commonFileInfos = new ArrayList<CommonFileInfo>();
					for(int i = 0; i < pcsMsgs.length(); i++) {
						JSONObject msg = pcsMsgs.optJSONObject(i);
						CommonFileInfo f = new CommonFileInfo();
						f.isdelete = false;
						f.path = msg.optString("path");
						f.cTime = msg.optLong("ctime");
						f.mTime = msg.optLong("mtime");
						f.size = msg.optLong("size");
						// Any non-zero isdir marks a directory; saveToDB later skips directories.
						f.isDir = msg.optInt("isdir") == 0 ? false : true;

						commonFileInfos.add(f);
					}
					// The count grows by every returned entry, directories included: 40 plus 25
					// entries stores 65.
					if(commonFileInfos.size() > 0) {
						leaveWordsNum = leaveWordsNum + commonFileInfos.size();
						AppConfig.getPreferences(getApplicationContext()).edit().putInt(keyStr, leaveWordsNum).commit();
						saveToDB(commonFileInfos);
					}
					break;
				default :
					break;
				}
			}
		}
	}
	
	/**
	 * 百度网盘云盘
	 * @throws Exception 
	 */
	protected void pcsBaidu() throws Exception {
		// Pulls every page of changes since the stored cursor, sorts them by modification time,
		// saves them, and queues a cursor upload when the cursor moved and new files arrived.
		IPcsApi pcsApi = PcsApiFactory.getPcsApi(AppContext.getPlatform(), AppContext.getAccessToken());
		Map<String, Object> params = new HashMap<String, Object>();
		boolean hasMore = false;
		
		// A blank cursor becomes null so the first diff starts from scratch and the later
		// comparison sees a real value.
		if(StringUtils.isTrimedEmpty(AppContext.getCursor())) {
			AppContext.setCursor(null);
		}
		String tempCursor = AppContext.getCursor();
		boolean hasNewMsg = false;
		List<CommonFileInfo> commonFileInfos = new ArrayList<CommonFileInfo>();
		do{
			//从百度云获取文件元数据
			params.put("diff_cursor", AppContext.getCursor());
			Map<String, Object> resultPcs = pcsApi.diff(params);
			// Reset each pass so a response carrying err_code ends the loop.
			hasMore = false;
			if(resultPcs.get("err_code") == null) {
				hasMore = (Boolean) resultPcs.get("diff_has_more");
				String cursor = (String)resultPcs.get("diff_cursor");
				if(!StringUtils.isTrimedEmpty(cursor)) {
					// The cursor advances even when a page has no files, so the next poll starts
					// after it.
					AppContext.setCursor(cursor);
				}
				List<CommonFileInfo> commonFileInfosTmp = (List<CommonFileInfo>) resultPcs.get("list");
				if(null != commonFileInfosTmp && commonFileInfosTmp.size() > 0) {
					commonFileInfos.addAll(commonFileInfosTmp);
					commonFileInfosTmp = null;
					hasNewMsg = true;
				}
				LogUtil.i(TAG, "onCreate_run", "commonFileInfos = " + commonFileInfosTmp);
			}
		} while(hasMore);
		// Sorting first means older files are saved and queued for download before newer ones.
		sortBymTime(commonFileInfos);//先按时间进行排序
		saveToDB(commonFileInfos);
		// The cursor is uploaded only when new files arrived and it differs from the one at the
		// start of this call.
		if(hasNewMsg && !StringUtils.isTrimedEmpty(AppContext.getCursor()) 
				&& !AppContext.getCursor().equals(tempCursor)) {
			Message task = Message.obtain();
			task.what = TASK_TYPE_UPDATE_CURSOR;
			task.arg1 = UITYPE_UPDATE_UNREAD_MSG_STATE;
			handleTask(HANDLE_TASK_TYPE_ADD, task);
		}
	}
	
	/**
	 * 判断是否开启幻灯片
	 */
	private void slides() {
		// When allowed, collects the stored image paths that still exist on disk and opens
		// SlidesActivity with them.
		if(canOpenSlides()) {
			ArrayList<String> filePaths = new ArrayList<String>();
			PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this); 
			ArrayList<String> filePathsTmp = dao.getImageFilePaths(AppContext.getElderId());
			// No images stored, or none surviving the existence check below, means no slideshow on
			// this pass.
			if(filePathsTmp == null || filePathsTmp.size() == 0) {
				LogUtil.e(TAG, "slides", "没有幻灯片所要展示的图片");
				return ;
			}
			for(String pathTmp : filePathsTmp) {
				try{
					File f = new File(pathTmp);
					if(f.exists()) {
						filePaths.add(pathTmp);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(filePaths.size() == 0) {
				LogUtil.e(TAG, "slides", "经过是否存在该图片的筛选后，没有幻灯片所要展示的图片");
				return ;
			}
			Intent i = new Intent(this, SlidesActivity.class);
			i.putExtra("filePaths", filePaths);
			// Required when an activity is started from a Service context rather than from another
			// activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
	
	private boolean canOpenSlides() {
		// The slideshow needs the setting switched on, three idle minutes, MainActivity in front
		// and visible, no scrolling description text and no music playing.
		if(!AppContext.getmSetting().isOpen()) {
			return false;
		}
		// Less than SLIDES_INTERVAL since the last action means the user is still active.
		if(lastHandleTime + SLIDES_INTERVAL > System.currentTimeMillis()) {
			return false;
		}
		BaseActivity activity= (BaseActivity) AppManager.getInstance().currentActivity();
		if(activity instanceof SlidesActivity) {
			return false;
		} else if(!(activity instanceof MainActivity)) {
			return false;
		} else if(activity.isOnBackground()) {
			return false;
		} else {
			// A description that is still scrolling on the current share keeps the slideshow back.
			if(activity instanceof MainActivity && ((MainActivity) activity).getCurShare() != null) {
				View v = ((MainActivity) activity).getCurShare();
				IShare share = (IShare)v.getTag();
				MarqueeText marqueeText = null;
				switch(share.getType()) {
				case IShare.TYPE_IMAGE :
					marqueeText = (MarqueeText) v.findViewById(R.id.chat_page_image_descri);
					break;
				case IShare.TYPE_AUDIO :
					marqueeText = (MarqueeText) v.findViewById(R.id.chat_page_audio_descri);
					break;
				case IShare.TYPE_VIDEO :
					marqueeText = (MarqueeText) v.findViewById(R.id.chat_page_video_descri);
					break;
				}
				if(marqueeText != null && marqueeText.isContinue()) {
					return false;
				}
			}
			// Resetting the timer on each pass while music plays means the slideshow can open only
			// three minutes after playback was last seen.
			if(((MainActivity)activity).isMusicPlaying()) {//如果正在播放音频文件
				lastHandleTime = System.currentTimeMillis();
				return false;
				
			}
			return true;
		}
	}

	/**
	 * 把设置更新到服务器
	 * @throws Exception 
	 */
	private void updateSetting(Message task) throws Exception {
		// Sends the font size, maximum volume, clock type, background image and slideshow switch
		// to the server and saves the setting locally only when the server accepts it.
		Setting s = (Setting) task.obj;
		Bundle b = new Bundle();
		b.putInt("fontSize", s.getFontSize().getType());
		b.putInt("soundMax", s.getMaxSoundSize());
		b.putInt("showTime", s.getCalendar().getType());
		b.putString("bgImage", s.getBgImageName());
		b.putInt("isOpenSlide", s.isOpen() ? 1 :0);
		
		String result = AppContext.getInstance(this).postDataToUrl(URLs.getUpdateSettingUrl(this), b);
		JSONObject body = new JSONObject(result);
		// A response without errorCode counts as success.
		int errorCode = body.optInt("errorCode", 0);
		switch(errorCode) {
		case 0 :
			//保存到本地
			s.updateToLocal(this);
			
			break;
		// On an expired login the same task is given to AutoLoginTask.
		case BelreTroError.CODE_NOT_LOGIN :
			//令牌过期，需要自动登录获取新令牌
			new AutoLoginTask(this).execute(task);
			break;
		}
		
	}
	
	/**
	 * Sends the current cloud-disk cursor to the server; an expired login hands the task to
	 * AutoLoginTask and other failures are only printed.
	 */
	private void updateCursor(Message task) {
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("cursor", AppContext.getCursor());
		try{
			String result = AppContext.getInstance(this).updateCursor(paramsBundle);
			JSONObject body = new JSONObject(result);
			int errorCode = body.optInt("errorCode", 0);
			switch(errorCode) {
			case BelreTroError.CODE_NOT_LOGIN :
				//令牌过期，需要自动登录获取新令牌
				new AutoLoginTask(this).execute(task);
				break;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	

	public static synchronized void addHandleLog(Context context, HandleType handleType) {
		// Every call counts as user activity for the slideshow timer, even the event types that
		// are not logged.
		lastHandleTime = System.currentTimeMillis();
		
		// Stop and resume events are not logged.
		if(HandleType.ON_STOP_STATE == handleType || HandleType.ON_RESUME_STATE == handleType) {
			return;
		}
		// The time is shifted to server time: local 1,000,000 ms with an offset of 2,500 ms is
		// stored as 1,002,500.
		long opetime = lastHandleTime + intervalBetweenServerAndLocal;
		handleLog = new HandleLog(handleType.getValue(), opetime);
		handleLogs.add(handleLog);
		StatService.onEvent(context, String.valueOf(handleType.getValue()), "pass");
		if(handleLogs.size() >= MAX_LOGS_SIZE) {
			// The full list is handed to the upload task and the field gets a new list, so later
			// logs never go into the batch being uploaded.
			ArrayList<HandleLog> handleLogsToServer = handleLogs;
			
			Message task = Message.obtain();
			task.what = TASK_TYPE_UPLOAD_HANDLE_LOGS;
			task.obj = handleLogsToServer;
			task.arg1 = UITYPE_REFRESH;
			
			handleTask(HANDLE_TASK_TYPE_ADD, task);
			
			handleLogs = new ArrayList<HandleLog>();
		}
	}
	
	/**
	 * 上传操作日志
	 */
	private void uploadHandleLogs(Message task) {
		// This is the batch handed over by addHandleLog. If building the JSON fails, logs stays
		// "" and is still posted.
		ArrayList<HandleLog> handleLogsToServer = (ArrayList<HandleLog>) task.obj;
		// Sent as one string parameter shaped as an object whose logs array holds eventId and
		// opetime pairs.
		String logs = "";
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try{
			for(HandleLog h : handleLogsToServer) {
				JSONObject temp = new JSONObject();
				temp.put("eventId", h.getEventId());
				temp.put("opetime", h.getOpetime());
				
				jsonArray.put(temp);
			}
			json.put("logs", jsonArray);
			
			logs = json.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		Bundle b = new Bundle();
		b.putString("logs", logs);
		b.putString("platform", "android");
		try{
			String result = AppContext.getInstance(this).postDataToUrl(URLs.getUploadOpeLogUrl(this), b);
			if(result != null) {
				JSONObject body = new JSONObject(result);
				
				// A response without errorCode counts as success.
				int errorCode = body.optInt("errorCode", 0);
				
				switch(errorCode) {
				case 0 :
					LogUtil.d(TAG, "uploadHandleLogs", "上传操作日志成功");
					break;
				case BelreTroError.CODE_NOT_LOGIN :
					// On an expired login the same batch is handed to AutoLoginTask.
					new AutoLoginTask(this).execute(task);
					break;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 收藏
	 * @param task
	 */
	private void collect(Message task) {
		// Sends save for a collected share and cancel otherwise, together with its netPath.
		IShare share = (IShare) task.obj;
		Bundle b = new Bundle();
		if(share.isCollected()) {
			b.putString("prameter", "save");
		} else {
			b.putString("prameter", "cancel");
		}
		b.putString("filePath", share.getNetPath());
		
		try{
			String result = AppContext.getInstance(this).getDataFromUrl(URLs.getCollectedUrl(this),b);
			JSONObject body = new JSONObject(result);
			int errorCode = body.optInt("errorCode", 0);
			switch(errorCode) {
			case 0 :
				LogUtil.d(TAG, "collect", "收藏或取消收藏成功");
				
				save(share);
				
				
				break;
			case BelreTroError.CODE_NOT_LOGIN :
				new AutoLoginTask(this).execute(task);
				break;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void save(IShare share) {
	}
	
	/**
	 * Marks a downloaded item as done according to its type, then tells MainActivity about it and
	 * may play the notification sound.
	 */
	protected void updatePutyFile(PutyFile item) throws Exception {
		PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
		switch(item.getType()) {
			case IShare.TYPE_TEXT :
				//text为空时才从下载的文件中读取内容
				if(StringUtils.isTrimedEmpty(item.getText())) {
					String content = FileUtils.readContentUTF8(item.getLocalPath());
					if(!StringUtils.isTrimedEmpty(content)) {
						item.setText(content);
						item.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
						dao.save(item);
					}
				}
				break;
			case IShare.TYPE_IMAGE :
				item.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
				long result = dao.save(item);
				LogUtil.e(TAG,"result = " + result);
				break;
			case IShare.TYPE_VIDEO :
				item.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
				dao.save(item);
				break;
			case IShare.TYPE_AUDIO :
				item.setStatus(PutyFile.STATUS_DOWNLOAD_SUCCESS);
				dao.save(item);
				break;
			case IShare.TYPE_DESCRI :
				
					// A description file's content is attached through updateDescri; when rows
					// changed, the description's own row and local file are removed.
					String descri = FileUtils.readContentUTF8(item.getLocalPath());
					int rowsAffected = dao.updateDescri(item, descri);
					if(rowsAffected > 0) {
						dao.delete(item);
						File f = new File(item.getLocalPath());
						if(f.exists()) {
							f.delete();//文件已经保存到数据库里了，已经可以删除了
						}
					}
				break;
			case IShare.TYPE_DESCRI_PATH :
				dao = PutyFileDAOImpl.getInstance(this);
				// An audio file found in a picture folder is linked through updateDescriPath, and
				// its own row is removed when that changed any rows.
				rowsAffected = dao.updateDescriPath(item);
				if(rowsAffected > 0) {
					dao.delete(item);
				}
				break;
		}
		//通知MainActivity显示新信息，可以查看了
		Message msg = Message.obtain();
		// MainActivity is notified for every type, including description rows that were just
		// deleted.
		msg.what = UITYPE_UPDATE_NEW_MSG_STATE;
		msg.obj = item;
		MainService.HANDLER.sendMessage(msg);
		// Sound plays only when canToast allows it, and the throttle clock is reset at that
		// moment.
		if(canToast(item)) {
			notificationTime = System.currentTimeMillis();
			Message msgTmp = Message.obtain();
			msgTmp.what = UITYPE_PLAY_NOTIFICATION_SOUND;
			HANDLER.sendMessage(msgTmp);
		}
	}

	private boolean canToast(PutyFile item) {
		// Unread text, image, audio or video only, and at most one sound per 60 s: after a sound
		// at 0 ms, an item at 45,000 ms is silent and one at 61,000 ms plays.
		if(item.getIsRead() != 1
				&& (item.getType() == IShare.TYPE_TEXT || item.getType() == IShare.TYPE_IMAGE
				|| item.getType() == IShare.TYPE_AUDIO || item.getType() == IShare.TYPE_VIDEO)
				&& System.currentTimeMillis() - notificationTime > 60000L) {
			return true;
		}
		return false;
		
	}

	/**
	 * 将文件的信息存入本地数据库
	 * @param commonFileInfos
	 */
	protected void saveToDB(List<CommonFileInfo> commonFileInfos) {
		// Directories are skipped; each file gets a type and child from its path, is stored if
		// new, and is queued for download.
		for(CommonFileInfo commonFileInfo : commonFileInfos) {
			if(!commonFileInfo.isDir) {
				Child child = new Child();
				// child is an output parameter: getTypeByPath writes the matching child id into
				// it.
				int type = getTypeByPath(commonFileInfo.path, child);
				if(-1 != type) {
					PutyFile putyFile = PutyFile.parse(this, commonFileInfo, AppContext.getElderId(), child.getId());
					putyFile.setType(type);
					PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(this);
					boolean exist = dao.isPutyFileExist(putyFile);
					
					if(!exist) {
						long result = dao.save(putyFile);
						// Only a positive row id counts as stored here.
						if(result > 0) {
							putyFile.setId(result);
							Message task = Message.obtain();
							task.what = TASK_TYPE_DOWNLOAD_FILE;
							task.obj = putyFile;
							task.arg1 = UITYPE_PLAY_NOTIFICATION_SOUND;
							handleTask(HANDLE_TASK_TYPE_ADD, task);
						} else {
							LogUtil.i(TAG, "saveToDB", "存入数据库发送错误");
						}
					}
				} else {
					LogUtil.i(TAG, "saveFileInfoToDatabase", "type == -1");
				}
			}
		}
	}
	

	
	/**
	 * 根据mTime时间来进行排序
	 * @param commonFileInfos
	 */
	private void sortBymTime(List<CommonFileInfo> commonFileInfos) {
		// Ascending modification time, so the oldest file comes first.
		Collections.sort(commonFileInfos, new Comparator<CommonFileInfo>() {
			@Override
			public int compare(CommonFileInfo s1, CommonFileInfo s2) { 
				return (int) (s1.mTime - s2.mTime);
			}
		});
	}
	
	/**
	 * Derives the item type from folder and extension, for a path containing a known child id: a
	 * path with /pic/ ending .JPG gives TYPE_IMAGE, .mp3 under /pic/ gives TYPE_DESCRI_PATH;
	 * anything unmatched gives -1.
	 */
	private int getTypeByPath(String path, Child child) {
		if(!StringUtils.isTrimedEmpty(path)) {
			Child tempChild = hasSuchChild(path);
			if(tempChild != null) {
				child.setId(tempChild.getId());
				// The .msg check is case-sensitive, as are the .descri checks below; image, audio
				// and video extensions are lower-cased first.
				if(path.contains("/msg/")) {
					if(path.endsWith(".msg")) {
						return IShare.TYPE_TEXT;
					}
				} else {
					// Lower-casing uses the device's default locale.
					Locale  l = Locale.getDefault();
					if(path.contains("/pic/")) {
						if(path.toLowerCase(l).endsWith(".png")
								|| path.toLowerCase(l).endsWith(".jpg")
								|| path.toLowerCase(l).endsWith(".jpeg")) {
							 return IShare.TYPE_IMAGE;
						} else if(path.endsWith(".descri")) {
							return IShare.TYPE_DESCRI;
						} else if(path.toLowerCase(l).endsWith(".mp3") || path.toLowerCase(l).endsWith(".amr")) {//pic文件夹下的音频
							return IShare.TYPE_DESCRI_PATH;
						}
					} else if(path.contains("/audio/")) {
						if(path.toLowerCase(l).endsWith(".mp3") 
								|| path.toLowerCase(l).endsWith(".amr") 
								|| path.toLowerCase(l).endsWith(".wav")) {
							return IShare.TYPE_AUDIO;
						} else if(path.endsWith(".descri")) {
							return IShare.TYPE_DESCRI;
						}
					} else if(path.contains("/video/")) {
						if(path.toLowerCase(l).endsWith(".mp4") 
								|| path.toLowerCase(l).endsWith(".3gp")
								|| path.toLowerCase(l).endsWith(".3g2")) {
							return IShare.TYPE_VIDEO;
						} else if(path.endsWith(".descri")) {
							return IShare.TYPE_DESCRI;
						}
					} 
				}
			}
		}
		return -1;
	}
	
	private Child hasSuchChild(String path) {
		// Returns the first child whose id occurs anywhere in the path, so with ids 12 and 123 a
		// path containing 123 matches whichever comes first in the list.
		for(Child child : AppContext.getChildren()) {
			if(path.contains(child.getId())) {
				return child;
			}
		} 
		return null;
	}
	
	/**
	 * Returns null, so the service cannot be bound and only runs as a started service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.i(TAG, "onBind", "onBind");
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.i(TAG, "onUnbind", "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		LogUtil.i(TAG, "onDestroy", "onDestroy");
		// The task loop ends after its current pass; the executors and pollers end with the service.
		canDoTask = false;
		executorServiceDownloadFile.shutdown();
		executorServicePushTest.shutdown();
		if(newMsgScheduled != null) {
			newMsgScheduled.shutdown();
		}
		if(newFileInfosScheduled != null) {
			newFileInfosScheduled.shutdown();
		}
		// Runs after the executors are shut down; unsent buffered logs are written out for the
		// next onCreate.
		saveHandleLogs();
		super.onDestroy();
	}

	private void saveHandleLogs() {
		LogUtil.d(TAG, "loadMemory", "保存内存...");
		// Buffered logs not yet uploaded are serialized to the private handleLogs file.
		if(handleLogs != null && handleLogs.size() > 0) {
			saveObject(handleLogs, "handleLogs");
		} else {
			// Nothing is left to send: the saved logs, already sent, are not loaded again.
			deleteFile("handleLogs");
		}
	}
	
	/**
	 * Serializes one object into an app-private file, replacing any earlier content; returns true
	 * only if writing and flushing succeeded, and errors while closing are ignored.
	 */
	public boolean saveObject(Serializable ser, String file){
		boolean isSucess = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			isSucess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oos.close();
			} catch (Exception e) {}
			try {
				fos.close();
			} catch (Exception e) {}
		}
		return isSucess;
	}
	
	/**
	 * Restores logs saved by saveHandleLogs, only when the in-memory list is empty.
	 */
	private void loadHandleLogs() {
		LogUtil.d(TAG, "loadMemory", "加载内存...");
		// The static list can outlive one service instance in the same process; a non-empty list
		// is kept as it is.
		if(handleLogs == null || handleLogs.size() == 0) {
			Serializable result = readObject("handleLogs");
			if (result != null) { 
				handleLogs = (ArrayList<HandleLog>)result;
        	}
			
			if (handleLogs == null) { 
				handleLogs = new ArrayList<HandleLog>();
        	}
		}
	}
	
	/**
	 * Returns the deserialized object, or null when the file is missing or cannot be read.
	 */
	public Serializable readObject(String file){
		if (!isExistDataCache(file))
			return null;
		Serializable data = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = openFileInput(file);
			ois = new ObjectInputStream(fis);
			data = (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			//反序列化失败 - 删除缓存文件
			if(e instanceof InvalidClassException){
				// A file whose stored class no longer matches is deleted so later loads stop
				// failing on it.
				File cacheFile = getFileStreamPath(file);
				cacheFile.delete();
			}
		} finally {
			try {
				ois.close();
			} catch (Exception e) {}
			try {
				fis.close();
			} catch (Exception e) {}
		}
		return data;
	}
	
	/**
	 * 定时轮询云盘上的新文件
	 */
	private void polling() {
		// refreshRate is in seconds: the default 60 gives a 60000 ms delay between scans.
		long interval = AppConfig.getPreferences(getApplicationContext()).getInt("refreshRate", 60) * 1000;
		// The executor is created once; each call schedules a further scan on it.
		if(newFileInfosScheduled == null) {
			newFileInfosScheduled = new ScheduledThreadPoolExecutor(3);
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Without a children list this run only logs, and the schedule continues.
				if(AppContext.getChildren() != null) {
					//从pcsApi接口获取云端文件信息
					try{
						if(AppContext.getPlatform() == PcsApiFactory.Platform.BAIDU.getValue()) {
							pcsBaidu();
						} else if(AppContext.getPlatform() == PcsApiFactory.Platform.BIG_CLOUD_DISK.getValue()){
							pcsBigCloudDisk();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					LogUtil.i(TAG, "onCreate", "AppContext.children == null");
				}
			}
		};
		// The Thread object is used only as a Runnable by the executor.
		newFileInfosScheduled.scheduleWithFixedDelay(thread, INITIAL_DELAY, interval, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Checks for the named file in the app's private files directory.
	 */
	private boolean isExistDataCache(String cachefile){
		boolean exist = false;
		File data = getFileStreamPath(cachefile);
		if(data.exists())
			exist = true;
		return exist;
	}

	/**
	 * 任务处理
	 * @param type 1：添加，2：取出
	 * @param task
	 * @return
	 */
	public static synchronized Message handleTask(int type, Message task) {
		switch(type) {
		case HANDLE_TASK_TYPE_ADD :
			TaskManager.add(task);
			break;
		case HANDLE_TASK_TYPE_GET :
			return TaskManager.get();
		}
		return null;
	}
	
	/**
	 * 播放通知声音
	 */
	public static void playNoticationSound(Context context) {
		try {
			int soundSize = -1;
			if(AppContext.getmSetting() != null) {
				soundSize = AppContext.getmSetting().getMaxSoundSize();
			}
			// Volume must be 0 to 10; a missing setting (-1) or a value such as 12 falls back to
			// 7.
			if(soundSize < 0 || soundSize > 10) {
				soundSize = 7;
			}
			System.out.println("soundSize = " + soundSize);
			MediaPlayerUtils.getInstance().playRingtone(context, soundSize, new IAudioPlayCallBack() {
				@Override
				public void onProgress(int progress, int total) {
				}
				
				@Override
				public void onFail() {
					LogUtil.i(TAG, "onFail");
				}
				
				@Override
				public void onCompletion() {
					LogUtil.i(TAG, "onCompletion");
				}

				@Override
				public int progressInterval() {
					return 0;
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
