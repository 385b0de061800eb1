/*
 * Shows a QR code and a text login code built from a temporary id that the server's getTmpId
 * endpoint returns. Fetches run as getTmpIdTask on a three-thread executor and are started by
 * GET_TMPID_REPEAT messages. getTmpId() posts those messages to the handler only while the
 * connectivity receiver reports a network. A good reply becomes a QR code of the tdcLoginTV URL
 * with the tmpId appended, and a refresh is queued 30 seconds before it expires; failures retry
 * after 6 seconds. View changes from worker threads are posted to the handler, and onDestroy stops
 * the executor, the queued messages and the receiver.
 */
package com.belretro.yjxyuetv.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.bean.TaskManager;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.net.URLs;
import com.belretro.yjxyuetv.push.Utils;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.utils.HttpUtil;
import com.belretro.yjxyuetv.utils.TwoDCodeUtils;
import com.belretro.yjxyuetv.view.imageCodeView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 扫码登录类，提供二维码及登录码登录功能
 * 
 */
@SuppressLint("HandlerLeak")
public class CodeLoginActity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CodeLoginActity";
	private static final String TEXT_GET_LOGIN_CODE = "正在获取登录码";
	private static final String TEXT_RE_GET_LOGIN_CODE = "获取失败，正在重试";

	/**
	 * Passed to TaskManager.makeTask along with the getTmpId request.
	 */
	public static final int LOGIN = 5;
	/**
	 * Message code that makes the handler submit getTmpIdTask to the executor.
	 */
	private static final int GET_TMPID_REPEAT = 54739;

	private ImageView imageExit;

	private imageCodeView tdcImageView;
	/**
	 * Fetch attempts within 5 s of the last request are dropped, and no retry is scheduled for them.
	 */
	private long tdcCodeRefreshTime = 0L;// 二维码刷新频率的控制
	private Bitmap tdcBitmap = null;

	/**
	 * Starts false and is changed only by ConnectionChangeReceiver. So the getTmpId call in
	 * initData shows the loading state but queues no request until a broadcast reports an
	 * available network.
	 */
	private boolean hasNetwork = false;
	// 用于监控系统网络连接修改
	private ConnectionChangeReceiver receiverConnectionChange;

	/**
	 * Runs getTmpIdTask off the main thread; it is set to null in onDestroy, which the handler
	 * checks before submitting.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3);

	/**
	 * 与数字序号登录特有属性 start
	 */
	private TextView loginCodeTextView;// 数字序号显示框
	private ProgressBar progressBar;// 数字序号获取时的圆环加载
	private TextView errorMsgTextView;// 网络异常时的提示
	/**
	 * 与数字序号登录特有属性 end
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_login);

		initView();

		initData();
	}

	private void initView() {
		imageExit = (ImageView) findViewById(R.id.code_img_exit);
		imageExit.setOnClickListener(this);

		// 用于显示二维码图片
		tdcImageView = (imageCodeView) findViewById(R.id.imageCodeView);

		// 数字序号登录特有控件 start
		loginCodeTextView = (TextView) findViewById(R.id.tdc_login_code);
		progressBar = (ProgressBar) findViewById(R.id.tdc_login_progressBar);
		errorMsgTextView = (TextView) findViewById(R.id.tdc_login_error_msg);
		// 数字序号登录特有控件 end
	}

	private void initData() {
		// Created on the thread running onCreate, so its messages and runnables run on the main
		// thread, where the worker threads send their view updates.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_TMPID_REPEAT:
					if (executorService != null) {
						executorService.submit(getTmpIdTask);
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
		getTmpId(0, true, TEXT_GET_LOGIN_CODE);
		// 注册广播，获取网络状态的变化
		receiverConnectionChange = new ConnectionChangeReceiver();
		// From here on, network changes drive the fetch loop through ConnectionChangeReceiver.
		registerReceiver(receiverConnectionChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * 为二维码图片设置默认图片
	 */
	private void setTdcImageViewDefault() {
		// The default code for the plain tdcLoginTV URL is built once and cached in
		// officialWebsiteBitmap. If building it throws, the field stays null, the view is given
		// null, and the next call tries again.
		if (tdcImageView != null) {
			if (officialWebsiteBitmap == null) {
				try {
					officialWebsiteBitmap = TwoDCodeUtils.createTwoDCode(URLs.tdcLoginTV(getApplicationContext()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			tdcImageView.setIamgeCodeSrc(officialWebsiteBitmap);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume shows the default code in place of any tmpId code already displayed.
		setTdcImageViewDefault();
	}

	/**
	 * 获取登录码
	 */
	private void getTmpId(long delayMillis, boolean isShowProgressBar, String text) {
		// Without a network only the loading text changes and no message is queued; the next
		// request then waits for the connectivity receiver.
		if (isShowProgressBar) {
			showLoginCodeLoading(text);
		}
		if (hasNetwork) {
			handler.sendEmptyMessageDelayed(GET_TMPID_REPEAT, delayMillis);
		}
	}

	private void showLoginCodeLoading(final String text) {
		// The two runnables run in order on the handler, and the second sets the final progress
		// bar state. So with no network the bar ends hidden and the error text is shown with its
		// icon.
		handler.post(new Runnable() {

			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				setTdcImageViewDefault();
			}
		});

		handler.post(new Runnable() {

			@Override
			public void run() {
				loginCodeTextView.setVisibility(View.GONE);
				setTdcImageViewDefault();
				errorMsgTextView.setVisibility(View.VISIBLE);
				if (hasNetwork) {
					progressBar.setVisibility(View.VISIBLE);
					errorMsgTextView.setCompoundDrawables(null, null, null, null);
					errorMsgTextView.setCompoundDrawablePadding(0);
					errorMsgTextView.setText(text);

				} else {
					progressBar.setVisibility(View.GONE);
					Drawable drawable = getResources().getDrawable(R.drawable.network_error_tmp_id);
					int drawableSize = getResources().getDimensionPixelSize(R.dimen.fontsize_small);
					// setCompoundDrawables draws with the bounds already set on the drawable, so
					// the icon is sized here to a square of the fontsize_small dimension.
					drawable.setBounds(0, 0, drawableSize, drawableSize);
					errorMsgTextView.setCompoundDrawables(drawable, null, null, null);
					errorMsgTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding));
					errorMsgTextView.setText("网络连接已断开，请设置");
				}
			}
		});
	}

	private void showLoginCode(final String code) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				errorMsgTextView.setVisibility(View.INVISIBLE);
				loginCodeTextView.setVisibility(View.VISIBLE);
				loginCodeTextView.setText(code);
			}
		});
	}

	private Bitmap officialWebsiteBitmap;
	private Runnable getTmpIdTask = new Runnable() {

		@Override
		public void run() {
			// A run within 5 s of the last accepted one does nothing and schedules nothing. For
			// example, a connectivity change 2 s after a fetch adds no request.
			if (System.currentTimeMillis() - tdcCodeRefreshTime > 5 * 1000) {
				tdcCodeRefreshTime = System.currentTimeMillis();
				try {
					// Without a push channel id and user id, the request cannot be built, so this
					// retries after 3 s; nothing was sent, so the throttle lets that retry through.
					if (StringUtils.isTrimedEmpty(Utils.getChannelId(CodeLoginActity.this))
							|| StringUtils.isTrimedEmpty(Utils.getUserId(CodeLoginActity.this))) {
						tdcCodeRefreshTime = 0L;
						getTmpId(3 * 1000, true, TEXT_GET_LOGIN_CODE);
					} else {
						Bundle data = new Bundle();
						data.putString("platform", String.valueOf(6));
						data.putString("deviceToken", Utils.getChannelId(CodeLoginActity.this));
						data.putString("userId", Utils.getUserId(CodeLoginActity.this));
						HttpUtil.postDataToUrl(CodeLoginActity.this, URLs.get(CodeLoginActity.this, "getTmpId"), TaskManager.makeTask(MainService.TASK_TYPE_GET_TMP_ID, data, LOGIN),
								new HttpUtil.Custom() {

									@Override
									public void defaultCase(int responseCode, JSONObject jsonData, Message msg) {
										// Success needs responseCode 0 plus a non-blank tmpId and
										// a positive createTime and expiresIn; anything else falls
										// through to the 6 s retry with the retry text.
										if (responseCode == 0) {
											final String tmpId = jsonData.optString("tmpId", null);
											long createTime = jsonData.optLong("createTime", 0);
											long expiresIn = jsonData.optLong("expiresIn", 0);
											if (!StringUtils.isTrimedEmpty(tmpId) && createTime > 0 && expiresIn > 0) {
												StringBuilder tdcUrl = new StringBuilder(URLs.tdcLoginTV(CodeLoginActity.this));
												tdcUrl.append("?");
												tdcUrl.append("tmpId");
												tdcUrl.append("=");
												tdcUrl.append(tmpId);
												try {
													tdcBitmap = TwoDCodeUtils.createTwoDCode(tdcUrl.toString());
													// tdcBitmap is read when the runnable runs, and
													// posting at the front of the queue shows the new
													// code before any messages already queued.
													handler.postAtFrontOfQueue(new Runnable() {

														@Override
														public void run() {
															if (tdcBitmap != null) {
																tdcImageView.setIamgeCodeSrc(tdcBitmap);
																showLoginCode(tmpId);
															}
														}
													});
												} catch (WriterException e) {
													e.printStackTrace();
													// The catch does not return, so a WriterException
													// queues this 6 s retry and also the expiry refresh
													// below.
													getTmpId(6 * 1000, true, TEXT_RE_GET_LOGIN_CODE);
												}
												// 登录码过期前30秒重新获取
												getTmpId((expiresIn - 30) * 1000, false, TEXT_GET_LOGIN_CODE);
												return;
											}
										}
										getTmpId(6 * 1000, true, TEXT_RE_GET_LOGIN_CODE);
									}
								});

					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while building or sending the request leads to the same 6 s
					// retry.
					getTmpId(6 * 1000, true, TEXT_RE_GET_LOGIN_CODE);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.code_img_exit:
			// 点击code页面的退回按钮后，返回login页面
			startToActity(LoginActivity.class);
			break;

		}

	}

	private void startToActity(Class<? extends BaseActivity> cls) {
		// finish() runs first so this screen does not stay behind LoginActivity, which then opens
		// with the zoom animations.
		finish();
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.i(TAG, "onDestroy");
		// Only the cached default bitmap is recycled here.
		if (officialWebsiteBitmap != null && !officialWebsiteBitmap.isRecycled()) {
			officialWebsiteBitmap.recycle();
		}

		if (executorService != null) {
			// shutdownNow interrupts running fetches. Nulling the field makes any GET_TMPID_REPEAT
			// still delivered skip submission.
			executorService.shutdownNow();
			executorService = null;
		}

		if (handler != null) {
			// Drops queued fetch messages, including a pending expiry refresh.
			handler.removeMessages(GET_TMPID_REPEAT);
		}

		if (receiverConnectionChange != null) {
			unregisterReceiver(receiverConnectionChange);
			receiverConnectionChange = null;
		}
	}

	// 用于监控系统网络连接修改
	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The active network is read when the broadcast arrives. When none is available,
				// hasNetwork is cleared before showLoginCodeLoading runs, so its runnables show
				// the disconnected message.
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					hasNetwork = true;
					// Requests a new code after 500 ms without showing the loading UI; the 5 s
					// throttle in getTmpIdTask still applies.
					getTmpId(500, false, TEXT_GET_LOGIN_CODE);
				} else {
					hasNetwork = false;
					showLoginCodeLoading(TEXT_GET_LOGIN_CODE);
				}
			}
		}

	}

}
