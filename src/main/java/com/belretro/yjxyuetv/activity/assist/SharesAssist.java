/*
 * Runs a five-page looping carousel of shares (text, image, audio, video) inside the ScrollLayout
 * found in the host activity. Construction stores the activity and margin in AbstractShareAssist,
 * then LoadSharesTask fills the five slots around the middle slot 2. Each page turn starts
 * PreviousShareTask or NextShareTask to refill the two slots behind or ahead of the new page.
 * Every slot holds its IShare as its view tag, which is how the tasks, start, stop, ok and newMsg
 * read back which share is shown. The tasks share isSharesLoadingFinish, shareType and
 * mSharesManager with the outer class, and report read shares and older-message requests to
 * MainService as queued tasks.
 */
package com.belretro.yjxyuetv.activity.assist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.ToastUtils;
import com.belretro.androidcore.view.ScrollLayout;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.TaskManager;
import com.belretro.yjxyuecore.media.IAudioPlayCallBack;
import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuecore.view.AlertDialog;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.activity.VideoShowActivity;
import com.belretro.yjxyuetv.activity.VideoViewPlayingActivity;
import com.belretro.yjxyuetv.bean.AudioShare;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.bean.ImageShare;
import com.belretro.yjxyuetv.bean.SharesManager;
import com.belretro.yjxyuetv.bean.TextShare;
import com.belretro.yjxyuetv.bean.VideoShare;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.utils.FilePathUtils;
import com.belretro.yjxyuetv.view.MarqueeText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享处理工具类
 *
 */
public class SharesAssist  {

	private static final String TAG = "SharesAssist";
	/**
	 * Holds 15 only until the first construction, which replaces it with a pixel size read from a
	 * dimension resource and passes that size to AbstractShareAssist.
	 */
	private static int maginLeftOrRight = 15;
	private Activity mActivity = null;
	private ScrollLayout mScrollLayout = null;
	/**
	 * Used by getShareView as a filter: 0 and TYPE_COLLECT_SHARE accept shares of every type, and
	 * any other value keeps only shares of that type. LoadSharesTask overwrites it with the value
	 * it is executed with.
	 */
	private int shareType = 0; // 0：所有类型，1：文字，2：图片，3：声音，4：视频
	private SharesManager mSharesManager = null;
	/**
	 * Cleared when a load task starts and set back to true in that task's onPostExecute; callers
	 * read it through isSharesLoadingFinish().
	 */
	private boolean isSharesLoadingFinish = true; // 分享前后台加载是否完成
	private boolean scrollLayoutInit = false;
	private Child child = null;

	public SharesAssist(Activity activity, Child child) {
		init(activity, child, 0);
	}
	public SharesAssist(Activity activity, Child child, int shareType) {
		init(activity, child, shareType);
	}
	/**
	 * AbstractShareAssist must receive the activity and margin before initData, because
	 * LoadSharesTask builds every page through the per-type share assists. The confirm button of
	 * the no-collected-shares dialog calls this method again with type 0 to reload all shares.
	 */
	private void init(Activity activity, Child child, int shareType) {
		this.mActivity = activity;
		AbstractShareAssist.setmActivity(activity);
		maginLeftOrRight = mActivity.getResources().getDimensionPixelSize(R.dimen.shares_margin_left_or_right);
		AbstractShareAssist.setMaginLeftOrRight(maginLeftOrRight);
		this.child = child;
		this.shareType = shareType;
		initView();
		initData();
	}

	private void initView() {
		mScrollLayout = (ScrollLayout) mActivity.findViewById(R.id.chat_page_shares_scroll);
		mScrollLayout.setLoop(true);				// 设置循环
		mScrollLayout.setModel(1);				// 设置循环模式（分享模式）
		mScrollLayout.setPageListener(new ScrollLayout.PageListener() {
			@Override
			public void page(int page, int direct, boolean isMove) {
				// Each page's tag is the IShare it shows, or null for an empty placeholder slot.
				View view = mScrollLayout.getChildAt(page);
				IShare share = (IShare) view.getTag();
				// 图片或文字分享翻到时即标记为已读
				if(share!=null && !share.isRead() && !share.isDemo() && (share.getType() == IShare.TYPE_IMAGE || share.getType() == IShare.TYPE_TEXT)){
					share.setRead(true);
					Message task = Message.obtain();
					task.what = MainService.TASK_TYPE_SET_MSG_READED;
					task.obj = share;
					task.arg1 = 5;
					MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
				}
				switch (direct) {
				case ScrollLayout.PageListener.DIRECT_NONE:
					LogUtil.e(TAG, "initView PageListener.page", "direct == ScrollLayout.PageListener.DIRECT_NONE");
					break;
				case ScrollLayout.PageListener.DIRECT_PREVIOUS:
					// 当前分享，当前页面索引，是否移动过，显示上一个时提示
					MainService.addHandleLog(mActivity, HandleType.CHAT_PAGE_SHARE_SLIDE_TO_PREVIOUS);
					// The last argument allows the first-page toast; newMsg passes false to refill
					// quietly.
					new PreviousShareTask().execute(share, page, isMove, true);
					break;
				case ScrollLayout.PageListener.DIRECT_NEXT:
					// 当前分享，当前页面索引，是否移动过，
					MainService.addHandleLog(mActivity, HandleType.CHAT_PAGE_SHARE_SLIDE_TO_NEXT);
					new NextShareTask().execute(share, page, isMove);
					break;
				default:
					break;
				}
			}
		});
		// The layout must start empty because LoadSharesTask.onPreExecute adds exactly five
		// placeholder slots and later code uses fixed indices 0 to 4.
		mScrollLayout.removeAllViews();
		// 获取scrolllayout的width
		mScrollLayout.addOnLayoutChangeListener(
				new View.OnLayoutChangeListener(){
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						if(!scrollLayoutInit){
							// Converts the layout size from pixels by dividing by density, never
							// by less than 1; for example, 1920 px at density 2.0 gives 960, while
							// density 0.75 is treated as 1 so the size is not enlarged.
							float scale = 1;
							if(mActivity != null){
								scale = mActivity.getResources().getDisplayMetrics().density;
								if(scale < 1){
									scale = 1;
								}
							}
							ImageShareAssist.setScrollLayoutWidth((int) (mScrollLayout.getWidth() / scale));
							ImageShareAssist.setScrollLayoutHeight((int) (mScrollLayout.getHeight() / scale));
						}
					}
		});
	}
	/**
	 * 加载五个view，并显示第3个view
	 */
	private void initData() {
		// Stops any audio left playing before the pages are rebuilt.
		MediaPlayerUtils.getInstance().release();
		if(child != null){
			mSharesManager = new SharesManager(mActivity, child.getId());
		} else {
			mSharesManager = new SharesManager(mActivity, null);
		}
		// A null current share marks the first load, so onPreExecute adds the five empty slots.
		new LoadSharesTask(null).execute(shareType);
	}

	/**
	 * 取得当前屏
	 *
	 * @return
	 */
	public View getCurScreen() {
		return mScrollLayout.getChildAt(mScrollLayout.getCurScreen());
	}

	/**
	 * 开始滚动
	 */
	public void start(){
		// 判断当前分享类型
		View childView = mScrollLayout.getChildAt(mScrollLayout.getCurScreen());
		if(childView != null){
			Object tag = childView.getTag();
			if(tag != null){
				IShare share = null;
				// A tag that is not an IShare throws ClassCastException, which is caught here,
				// leaving share null so nothing happens.
				try {
					share = (IShare) tag;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(share != null){
					switch (share.getType()) {
					case IShare.TYPE_TEXT:
						// 文本不处理
						break;
					case IShare.TYPE_IMAGE:
						// 开始滚动图片
						shareStart(childView, share.getType());
						break;
					case IShare.TYPE_AUDIO:
						// 开始滚动音频
						shareStart(childView, share.getType());
						break;
					case IShare.TYPE_VIDEO:
						// 开始滚动视频
						shareStart(childView, share.getType());
						break;
					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * 停止滚动
	 */
	public void stop(){
		// 判断当前分享类型
		View childView = mScrollLayout.getChildAt(mScrollLayout.getCurScreen());
		if(childView != null){
			Object tag = childView.getTag();
			if(tag != null){
				IShare share = null;
				try {
					share = (IShare) tag;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(share != null){
					switch (share.getType()) {
					case IShare.TYPE_TEXT:
						// 文本不处理
						break;
					case IShare.TYPE_IMAGE:
						// 停止滚动图片
						shareStop(childView, share.getType());
						break;
					case IShare.TYPE_AUDIO:
						// 停止滚动音频
						shareStop(childView, share.getType());
						break;
					case IShare.TYPE_VIDEO:
						// 停止滚动视频
						shareStop(childView, share.getType());
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 *
	 * @return 返回是否有改变
	 */
	public boolean ok() {
		// 判断当前分享类型
		boolean change = false;
		View childView = mScrollLayout.getChildAt(mScrollLayout.getCurScreen());

		if(childView != null){
			Object tag = childView.getTag();
			if(tag != null){
				IShare share = null;
				try {
					share = (IShare) tag;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(share != null){
					switch (share.getType()) {
					case IShare.TYPE_TEXT:
						// 文本展开或收起描述信息页面
						change = textOkClick(childView);
						break;
					case IShare.TYPE_IMAGE:
						// 图片展开或收起描述信息页面
						change = imageOkClick(childView);
						break;
					case IShare.TYPE_AUDIO:
						// 播放或停止音频
						change = audioOkClick(childView, (AudioShare) share);
						break;
					case IShare.TYPE_VIDEO:
						// 播放视频
						change = videoOkClick(childView, (VideoShare)share);
						break;
					default:
						change = true;
						break;
					}
				}
			}
		}
		return change;
	}

	/**
	 * 点击处理视频信息
	 * @param childView
	 * @param videoShare
	 * @return
	 */
	private boolean videoOkClick(View childView, VideoShare videoShare) {
		if(!videoShare.isRead() && !videoShare.isDemo()){
			videoShare.setRead(true);
			Message task = Message.obtain();
			task.what = MainService.TASK_TYPE_SET_MSG_READED;
			task.obj = videoShare;
			task.arg1 = 5;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		}
		Intent intent = null;
		if(new File(FilePathUtils.getSO(mActivity.getApplicationContext()) + File.separator + "libcyberplayer-core.so").exists()
				&& !StringUtils.isTrimedEmpty(videoShare.getFilePath()) && new File(videoShare.getFilePath()).exists()){
			// 使用独立播发器
			intent = new Intent(mActivity, VideoViewPlayingActivity.class);
		} else {
			// 否则使用VideoShowActivity播放
			intent = new Intent(mActivity, VideoShowActivity.class);
		}
		intent.putExtra("videoPath", videoShare.getFilePath());
		mActivity.startActivity(intent);
		return true;
	}
	/**
	 * 点击处理音频信息
	 * @param childView
	 * @param audioShare 
	 */
	private boolean audioOkClick(View childView, final AudioShare audioShare) {
		LogUtil.i(TAG, "audioOkClick");
		if(!audioShare.isRead() && !audioShare.isDemo()){
			audioShare.setRead(true);
			Message task = Message.obtain();
			task.what = MainService.TASK_TYPE_SET_MSG_READED;
			task.obj = audioShare;
			task.arg1 = 5;
			MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		}
		final RelativeLayout descriLayout = (RelativeLayout) childView.findViewById(R.id.chat_page_audio_descriRl);
		// 设置播放时间
		final TextView currentPlayTimeTextView = (TextView) childView.findViewById(R.id.chat_page_audio_currenttime);
		// 设置播放进度
		final ProgressBar progressBar = (ProgressBar) childView.findViewById(R.id.chat_page_audio_progressBar);
		if(MediaPlayerUtils.getInstance().getState() == MediaPlayerUtils.STATE.PLAYING || MediaPlayerUtils.getInstance().getState() == MediaPlayerUtils.STATE.PAUSE_AND_WAIT){
			LogUtil.i(TAG, "audioOkClick", "pause");
			MediaPlayerUtils.getInstance().pause();
			if(descriLayout != null){
				if(descriLayout.getVisibility() == View.INVISIBLE){
					showDescriLayout(descriLayout);
				}
			}
		} else {
			// 收起描述页面
			if(MediaPlayerUtils.getInstance().getState() == MediaPlayerUtils.STATE.PAUSE){
				LogUtil.i(TAG, "audioOkClick", "continuePlay");
				// 继续播放控制
				MediaPlayerUtils.getInstance().continuePlay();
				if(descriLayout != null){
					if(descriLayout.getVisibility() == View.VISIBLE){
						dismissDescriLayout(descriLayout);
					}
				}
			} else {
				LogUtil.i(TAG, "audioOkClick", "playMusic");
				// A stored volume outside 0..10 falls back to the default of 7; for example, a
				// stored 12 plays at 7.
				int soundSize = LoginUserInfo.getPreferences(mActivity).getInt("setting_toastsoundsize_max", 7);
				if(soundSize < 0 || soundSize > 10){
					soundSize = 7;
				}
				// Demo shares play a bundled raw sound instead of a file path.
				if(audioShare.isDemo()){
					MediaPlayerUtils.getInstance().playMusic(mActivity.getApplicationContext(), R.raw.audio_share_demo, soundSize, new IAudioPlayCallBack() {
						@Override
						public int progressInterval() {
							return 500;
						}
						@Override
						public void onProgress(final int currentPosition, final int duration) {
							LogUtil.i(TAG, "onProgress", "currentPosition = " + currentPosition + ", duration = " + duration);
							((MainActivity)mActivity).getHandler().postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									LogUtil.i(TAG, "Handler.run", "currentPosition = " + currentPosition + ", duration = " + duration);
									currentPlayTimeTextView.setText(DateFormat.format("mm:ss", currentPosition));
									// Maps position to bar units; for example, 30000 of 120000 ms
									// with a max of 100 gives ceil(25.0) = 25.
									progressBar.setProgress((int) Math.ceil(1.0 * currentPosition / duration * progressBar.getMax()));
								}
							});
						}
						@Override
						public void onFail() {
							LogUtil.i(TAG, "onFail");
						}
						@Override
						public void onCompletion() {
							LogUtil.i(TAG, "onCompletion");
							// destroy() can null mActivity before playback ends, so completion
							// checks it before posting.
							if(mActivity!=null && ((MainActivity)mActivity).getHandler() != null){
								((MainActivity)mActivity).getHandler().postAtFrontOfQueue(new Runnable() {
									@Override
									public void run() {
										// Resets the clock to 00:00 and the bar to 0, then shows
										// the description again.
										currentPlayTimeTextView.setText(DateFormat.format("mm:ss", 0L));
										progressBar.setProgress(0);
										if(descriLayout != null){
											if(descriLayout.getVisibility() == View.INVISIBLE){
												showDescriLayout(descriLayout);
											}
										}
									}
								});
							}
						}
					});
				} else {
					// The same callbacks as the demo branch, but playing the share's file path.
					MediaPlayerUtils.getInstance().playMusic(audioShare.getFilePath(), soundSize, new IAudioPlayCallBack() {
						@Override
						public int progressInterval() {
							return 500;
						}
						@Override
						public void onProgress(final int currentPosition, final int duration) {
							LogUtil.i(TAG, "onProgress", "currentPosition = " + currentPosition + ", duration = " + duration);
							((MainActivity)mActivity).getHandler().postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									currentPlayTimeTextView.setText(DateFormat.format("mm:ss", currentPosition));
									progressBar.setProgress((int) Math.ceil(1.0 * currentPosition / duration * progressBar.getMax()));
								}
							});
						}
						@Override
						public void onFail() {
							LogUtil.i(TAG, "onFail");
						}
						@Override
						public void onCompletion() {
							LogUtil.i(TAG, "onCompletion");
							if(mActivity!=null && ((MainActivity)mActivity).getHandler() != null){
								((MainActivity)mActivity).getHandler().postAtFrontOfQueue(new Runnable() {
									@Override
									public void run() {
										currentPlayTimeTextView.setText(DateFormat.format("mm:ss", 0L));
										progressBar.setProgress(0);
										if(descriLayout != null){
											if(descriLayout.getVisibility() == View.INVISIBLE){
												showDescriLayout(descriLayout);
											}
										}
									}
								});
							}
						}
					});
				}
				// Starting playback hides the description so the progress display is uncovered.
				if(descriLayout != null){
					if(descriLayout.getVisibility() == View.VISIBLE){
						dismissDescriLayout(descriLayout);
					} 
				}
			}
		}
		return true;
	}
	/**
	 * 音频信息暂停时，页面显示处理
	 * 
	 * @param childView
	 * @param audioShare
	 */
	public void audioPause(View childView, AudioShare audioShare) {
		final RelativeLayout descriLayout = (RelativeLayout) childView.findViewById(R.id.chat_page_audio_descriRl);
		if(MediaPlayerUtils.getInstance().getState() == MediaPlayerUtils.STATE.PLAYING || MediaPlayerUtils.getInstance().getState() == MediaPlayerUtils.STATE.PAUSE_AND_WAIT){
			LogUtil.i(TAG, "audioOkClick", "pause");
			MediaPlayerUtils.getInstance().pause();
			if(descriLayout != null){
				if(descriLayout.getVisibility() == View.INVISIBLE){
					showDescriLayout(descriLayout);
				}
			}
		}
	}
	/**
	 * 释放 MediaPlayerUtils
	 */
	public void releaseMediaPlayer(){
		MediaPlayerUtils.getInstance().release();
	}
	/**
	 * 检测音乐是否正在播放
	 * @return
	 */
	public boolean isMusicPlaying(){
		return MediaPlayerUtils.getInstance().isMusicPlaying();
	}

	/**
	 * 点击处理图片信息
	 * @param childView
	 */
	private boolean imageOkClick(View childView) {
		RelativeLayout descriLayout = (RelativeLayout) childView.findViewById(R.id.chat_page_image_descriRl);
		if(descriLayout == null){
			return false;
		} else {
			if(descriLayout.getVisibility() == View.VISIBLE){
				dismissDescriLayout(descriLayout);
			} else {
				showDescriLayout(descriLayout);
			}
			return true;
		}
	}

	/**
	 * 点击处理文字信息
	 * @param childView
	 */
	private boolean textOkClick(View childView) {
		RelativeLayout descriLayout = (RelativeLayout) childView.findViewById(R.id.chat_page_text_descriRl);
		if(descriLayout == null){
			return false;
		} else {
			if(descriLayout.getVisibility() == View.VISIBLE){
				dismissDescriLayout(descriLayout);
			} else {
				showDescriLayout(descriLayout);
			}
			return true;
		}
	}
	/**
	 * Visibility changes only when the fade ends, so a visibility check during the fade still sees
	 * the old state.
	 */
	public void dismissDescriLayout(final RelativeLayout descriLayout){
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.alpha_disappear);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				descriLayout.setVisibility(View.INVISIBLE);
			}
		});
		descriLayout.startAnimation(animation);
	}
	/**
	 * Like dismissDescriLayout, the layout becomes VISIBLE only when the fade-in animation ends.
	 */
	public void showDescriLayout(final RelativeLayout descriLayout){
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.alpha_show);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				descriLayout.setVisibility(View.VISIBLE);
			}
		});
		descriLayout.startAnimation(animation);
	}
	/**
	 * Moves the carousel; the page listener then starts the task that refills the slots ahead.
	 */
	public void next(){
		mScrollLayout.next();
	}
	public void previous(){
		mScrollLayout.previous();
	}

	/**
	 * 在分享界面收到新消息，如前两页为空则加载上一页的分享，并刷新后面的分享
	 */
	public void newMsg(){
		int curScreenIndex = mScrollLayout.getCurScreen();
		int childCount = mScrollLayout.getChildCount();
		View curView = mScrollLayout.getChildAt(curScreenIndex);
		IShare curShare = (IShare) curView.getTag();
		View preView = mScrollLayout.getChildAt((curScreenIndex-1+childCount)%childCount);
		View prePreView = mScrollLayout.getChildAt((curScreenIndex-2+childCount)%childCount);
		if(prePreView.getTag() == null || preView.getTag() == null){
			// 当前分享，当前页面索引，是否移动过，显示上一个时提示
			new PreviousShareTask().execute(curShare, curScreenIndex, false, false);
		}
		// A download may also finish after older shares were shown, so the next pages are
		// refilled too; not for the last share, which the next task would tell as the last page.
		if(curShare != null && !curShare.isDemo() && !mSharesManager.isLast(curShare)){
			new NextShareTask().execute(curShare, curScreenIndex, false);
		}
	}
	/**
	 * 获取一个分享视图
	 * @param share
	 * @return
	 */
	private RelativeLayout getShareView(IShare share) {
		RelativeLayout relativeLayout = null;
		if(share != null){
			if(shareType != 0 && shareType != IShare.TYPE_COLLECT_SHARE && share.getType() != shareType){
				return null;
			}
		} else {
			return null;
		}
		try {
			switch (share.getType()) {
				case IShare.TYPE_TEXT:
					relativeLayout = TextShareAssist.addView(share);
					break;
				case IShare.TYPE_IMAGE:
					relativeLayout = ImageShareAssist.addView(share);
					break;
				case IShare.TYPE_AUDIO:
					relativeLayout = AudioShareAssist.addView(share);
					break;
				case IShare.TYPE_VIDEO:
					relativeLayout = VideoShareAssist.addView(share);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return relativeLayout;
	}
	/**
	 * A full-size empty slot. Its null tag marks it as free for newMsg and the refill tasks.
	 */
	private RelativeLayout getNullShareView() {
		RelativeLayout relativeLayout = new RelativeLayout(mActivity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(layoutParams);
		relativeLayout.setTag(null);
		return relativeLayout;
	}
	/**
	 * 开始处理子view
	 * @param childView
	 * @param type
	 */
	private void shareStart(View childView, int type) {
		MarqueeText descri = null;
		TextView sendtime = null;
		switch (type) {
		case IShare.TYPE_IMAGE:
			descri = (MarqueeText) childView.findViewById(R.id.chat_page_image_descri);
			sendtime = (TextView) childView.findViewById(R.id.chat_page_image_sendtime);
			break;
		case IShare.TYPE_AUDIO:
			descri = (MarqueeText) childView.findViewById(R.id.chat_page_audio_descri);
			sendtime = (TextView) childView.findViewById(R.id.chat_page_audio_sendtime);
			break;
		case IShare.TYPE_VIDEO:
			descri = (MarqueeText) childView.findViewById(R.id.chat_page_video_descri);
			sendtime = (TextView) childView.findViewById(R.id.chat_page_video_sendtime);
			break;
		default:
			break;
		}
		if(descri != null && sendtime != null){
			if(!(descri.getTextWidth() < sendtime.getWidth())){
				descri.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				descri.startScroll();
			}
		}
	}
	/**
	 * 停止处理子view
	 * @param childView
	 * @param type
	 */
	private void shareStop(View childView, int type) {
		MarqueeText descri = null;
		TextView sendtime = null;
		switch (type) {
		case IShare.TYPE_IMAGE:
			descri = (MarqueeText) childView.findViewById(R.id.chat_page_image_descri);
			sendtime = (TextView) childView.findViewById(R.id.chat_page_image_sendtime);
			break;
		case IShare.TYPE_AUDIO:
			descri = (MarqueeText) childView.findViewById(R.id.chat_page_audio_descri);
			sendtime = (TextView) childView.findViewById(R.id.chat_page_audio_sendtime);
			break;
		case IShare.TYPE_VIDEO:
			descri = (MarqueeText) childView.findViewById(R.id.chat_page_video_descri);
			sendtime = (TextView) childView.findViewById(R.id.chat_page_video_sendtime);
			break;
		default:
			break;
		}
		if(descri != null && sendtime != null){
			if(!(descri.getTextWidth() < sendtime.getWidth())){
				descri.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				descri.startScroll();
			}
		}
	}
	/**
	 * 加载5个view，并显示第3个view
	 * 
	 */
	private class LoadSharesTask extends AsyncTask<Integer, Object, Void> {
		private static final int TYPE_SHOW_TOAST = 1;
		private static final int TYPE_ADDVIEW = 2;
		private IShare share;
		/**
		 * Non-null only when PreviousShareTask reloads a demo page. In that case the placeholders
		 * already exist, and an empty store leaves the demo untouched.
		 */
		private IShare currentShare = null;
		public LoadSharesTask(IShare currentShare) {
			this.currentShare = currentShare;
		}

		@Override
		protected void onPreExecute() {
			isSharesLoadingFinish = false;
			if(currentShare == null){
				// 第一次加载时加5个view
				for (int i = 0; i < 5; i++) {
					RelativeLayout nullShareView = getNullShareView();
					mScrollLayout.addView(nullShareView);
				}
				super.onPreExecute();
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// 第1次加分享数据
			shareType = params[0];
			// The result is the share to center on; null together with an empty manager means
			// nothing is stored.
			share = mSharesManager.loadShares(shareType);
			if(share == null && mSharesManager.size() == 0){
				// 如果此人所有分享信息都已删除或本地无任何分享信息
				if(currentShare != null && currentShare.isDemo()){
					// 如果当前view为demo，则不处理后续过程
					return null;
				}
				// With an empty store, a demo share of the filtered type is made, and type 0 gets
				// the text demo. The demo flag keeps it out of read reporting and refilling. For
				// the collected-shares type, the dialog is shown instead and share stays null, so
				// nothing is placed.
				if(shareType == 0 || shareType == IShare.TYPE_TEXT || shareType == IShare.TYPE_IMAGE || shareType == IShare.TYPE_AUDIO || shareType == IShare.TYPE_VIDEO){
					switch (shareType) {
					case IShare.TYPE_TEXT:
						share = new TextShare();
						share.setText("这是一款基于亲情、家信理念，晚辈把生活点滴分享给长辈的移动应用。");
						break;
					case IShare.TYPE_IMAGE:
						share = new ImageShare();
						share.setDescri("这是图片信息的样例");
						break;
					case IShare.TYPE_AUDIO:
						share = new AudioShare();
						share.setDescri("这是声音信息的样例");
						break;
					case IShare.TYPE_VIDEO:
						share = new VideoShare();
						share.setDescri("这是视频信息的样例");
						break;
					case 0:
						share = new TextShare();
						share.setText("这是一款基于亲情、家信理念，晚辈把生活点滴分享给长辈的移动应用。");
						break;
					default:
						break;
					}
					share.setSendTime(1378688949L);
					share.setCollected(false);
					share.setDemo(true);
				} else if (shareType == IShare.TYPE_COLLECT_SHARE){
					// 显示没有收藏的分享
					publishProgress(TYPE_SHOW_TOAST);
				}
			}
			// 添加当前view
			RelativeLayout lastShareView = getShareView(share);
			if(lastShareView != null){
				// Fixed index 2 depends on the five placeholders added in onPreExecute.
				RelativeLayout layout = (RelativeLayout) mScrollLayout.getChildAt(2);
				layout.setTag(share);
				publishProgress(TYPE_ADDVIEW, layout, lastShareView);
			}
			
			// Earlier shares fill outward: i = 0 goes to slot 1 and i = 1 to slot 0.
			List<IShare> lastShares = mSharesManager.before(share, 2);
			for(int i=0; i<lastShares.size() && i<2; i++){
				IShare shareTmp = lastShares.get(i);
				RelativeLayout shareView = getShareView(shareTmp);
				if(shareView!=null){
					RelativeLayout layout = (RelativeLayout) mScrollLayout.getChildAt(2 - (i+1));
					layout.setTag(shareTmp);
					publishProgress(TYPE_ADDVIEW, layout, shareView);
				}
			}

			// Later shares fill outward: i = 0 goes to slot 3 and i = 1 to slot 4.
			ArrayList<IShare> nextShares = mSharesManager.after(share, 2);
			for(int i=0; i<nextShares.size() && i<2; i++){
				IShare shareTmp = nextShares.get(i);
				RelativeLayout shareView = getShareView(shareTmp);
				if(shareView!=null){
					RelativeLayout layout = (RelativeLayout) mScrollLayout.getChildAt(i + 1 + 2);
					layout.setTag(shareTmp);
					publishProgress(TYPE_ADDVIEW, layout, shareView);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// The first value selects the action; for TYPE_ADDVIEW, the second is the slot and the
			// third replaces the slot's content.
			int type = (Integer) values[0];
			switch (type) {
			case TYPE_SHOW_TOAST:
				AlertDialog dialog = new AlertDialog(mActivity, "您目前还没有收藏亲友的分享", new AlertDialog.OnEnsureClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						// Confirming reloads with type 0, which shows shares of all types.
						init(mActivity, child, 0);
					}
				},null);
				dialog.setCancelable(false);
				dialog.show();
				break;
			case TYPE_ADDVIEW:// 添加view
				RelativeLayout layout = (RelativeLayout) values[1];
				layout.removeAllViews();
				View shareView = (View)values[2];
				layout.addView(shareView);
				break;
			default:
				break;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Shows the middle slot, then marks its share read by the same rule as the page
			// listener.
			mScrollLayout.setToScreen(2);

			View view = mScrollLayout.getChildAt(2);
			IShare share = (IShare) view.getTag();

			if(share!=null && !share.isRead() && !share.isDemo() && (share.getType() == IShare.TYPE_IMAGE || share.getType() == IShare.TYPE_TEXT)){
				share.setRead(true);
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_SET_MSG_READED;
				task.obj = share;
				task.arg1 = 5;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			}

			isSharesLoadingFinish = true;
		}
	}

	/**
	 * 判断是否需要加载上一个，并根据条件直接加载，页面有改变，需要处理掉后面的音频，否则还给出提示
	 * 显示上一个时，需要根据当前分享时间来确定
	 * 
	 */
	private class PreviousShareTask extends AsyncTask<Object, Object, Void> {
		private final static int REMOVE_ALLVIEWS = 0;
		private final static int ADD_VIEW = 1;
		private IShare share;
		private int page;
		private boolean isMove;
		private List<IShare> previousShares;
		private boolean isShowToast = false;

		@Override
		protected Void doInBackground(Object... params) {
			isSharesLoadingFinish = false;
			share = (IShare) params[0];
			page = (Integer) params[1];
			isMove = (Boolean) params[2];
			isShowToast = (Boolean) params[3];
			if(share == null || share.isDemo()){
				// 如果share为null或者为demo不做处理
				return null;
			}
			previousShares = mSharesManager.before(share, 2);
			// 更新当前页之前的两页
			int child;
			for (int i = 1; i <= 2; i++) {
				// Wraps below zero into the five slots; for example, page 1 with i = 2 gives -1 +
				// 5 = 4, and page 3 with i = 1 gives 2.
				child = page - i;
				if (child < 0) {
					child += 5;
				}
				child = child % 5;
				RelativeLayout srs = (RelativeLayout) mScrollLayout.getChildAt(child);
				IShare shareTmp =  (IShare) srs.getTag();
				// An empty nearer slot, or one no longer holding the share before, gets refilled,
				// and the farther slot (i == 2) is always refilled. The tag is cleared first and set
				// again only when a view was built, so a tag never points at a share whose view is
				// missing.
				if(shareTmp == null || i == 2 || previousShares.size() < i || !previousShares.get(i-1).getId().equals(shareTmp.getId())){
					srs.setTag(null);
					if(previousShares != null && previousShares.size() >= i){
						IShare lastShare = previousShares.get(i-1);
						RelativeLayout oldShareView = getShareView(lastShare);
						if(oldShareView != null){
							publishProgress(ADD_VIEW, srs, oldShareView);
							srs.setTag(lastShare);
						} else {
							publishProgress(REMOVE_ALLVIEWS, srs);
						}
					} else {
						publishProgress(REMOVE_ALLVIEWS, srs);
					}
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			int handleType = (Integer) values[0];
			switch (handleType) {
			case REMOVE_ALLVIEWS:
				RelativeLayout srs = (RelativeLayout) values[1];
				srs.removeAllViews();
				break;
			case ADD_VIEW:
				RelativeLayout srsTmp = (RelativeLayout) values[1];
				srsTmp.removeAllViews();
				RelativeLayout oldShareView = (RelativeLayout)values[2];
				srsTmp.addView(oldShareView);
				break;
			default:
				break;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			isSharesLoadingFinish = true;
			// After a real page move, the player is released so audio from the page left behind
			// stops.
			if(isMove){
				releaseMediaPlayer();
			}
			// 控制显示已经是第一个
			if(((mSharesManager.isFirst(share) && !isMove)||mSharesManager.size() == 0) && (previousShares == null || previousShares.size() == 0) && isShowToast){
				ToastUtils.showToast(mActivity, R.string.the_first_page, Toast.LENGTH_SHORT);
			}
			// A demo page is reloaded through LoadSharesTask, which replaces it once real shares
			// exist.
			if(share!=null && share.isDemo()){
				// 如果当前显示的是demo，需要刷新当前页面视图显示
				new LoadSharesTask(share).execute(shareType);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 判断是否需要加载下一个，并根据条件直接加载，页面有改变，需要处理掉后面的音频，否则还给出提示
	 * 显示下一个时，需要根据当前分享时间来确定
	 * 
	 */
	private class NextShareTask extends AsyncTask<Object, Object, Void> {
		private final static int ADD_VIEW = 1;
		private final static int REMOVE_ALLVIEWS = 0;
		private IShare share;
		private int page;
		private boolean isMove;
		private ArrayList<IShare> nextShares = null;
		@Override
		protected Void doInBackground(Object... params) {
			isSharesLoadingFinish = false;
			share = (IShare) params[0];
			page = (Integer) params[1];
			isMove = (Boolean) params[2];
			nextShares = mSharesManager.after(share, 2);
			// 更新当前页之后的两页
			int child;
			for (int i = 1; i <= 2; i++) {
				child = page + i;
				// Wraps past the last slot; for example, page 4 gives slot 0 for i = 1 and slot 1
				// for i = 2.
				child = child % 5;
				RelativeLayout srs = (RelativeLayout) mScrollLayout.getChildAt(child);
				IShare shareTmp =  (IShare) srs.getTag();
				// An empty nearer slot, or one no longer holding the share after, gets refilled,
				// and the farther slot is always refilled. If fewer than i later shares exist, the
				// slot is emptied and left with a null tag.
				if(shareTmp == null || i == 2 || nextShares.size() < i || !nextShares.get(i-1).getId().equals(shareTmp.getId())){
					srs.setTag(null);
					if(nextShares != null && nextShares.size() >= i){
						IShare share = nextShares.get(i-1);
						RelativeLayout newShareView = getShareView(share);
						if(newShareView != null){
							publishProgress(ADD_VIEW, srs, newShareView);
							srs.setTag(share);
						} else {
							publishProgress(REMOVE_ALLVIEWS, srs);
						}
					} else {
						publishProgress(REMOVE_ALLVIEWS, srs);
					}
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			int handleType = (Integer) values[0];
			switch (handleType) {
			case ADD_VIEW:
				RelativeLayout srs = (RelativeLayout) values[1];
				srs.removeAllViews();
				RelativeLayout newShareView = (RelativeLayout)values[2];
				srs.addView(newShareView);
				break;
			case REMOVE_ALLVIEWS:
				RelativeLayout srsTmp = (RelativeLayout) values[1];
				srsTmp.removeAllViews();
				break;
			default:
				break;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			isSharesLoadingFinish = true;
			if(isMove){
				releaseMediaPlayer();
			}
			// 发送消息获取更旧的分享，如果有才给处理
			if(nextShares == null || nextShares.size() == 0){
				// 如果当前分享是最后一个且未移动，或者分享集合为空，则提示已经是最后一页
				if((mSharesManager.isLast(share) && !isMove) || mSharesManager.size() == 0){
					ToastUtils.showToast(mActivity, R.string.the_last_page, Toast.LENGTH_SHORT);
				}
				Bundle params = new Bundle();
				String oldestSendTimeKey = "oldestSendTime" + AppContext.getElderId();
				long oldestSendTime = AppConfig.getPreferences(mActivity).getLong(oldestSendTimeKey, 0);
				if(oldestSendTime > 0){
					params.putLong("sendTime", oldestSendTime);
				}
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(MainService.TASK_TYPE_GET_READ_MSG_LIST, params, 5));
				LogUtil.e(TAG, "获取更旧的消息");
			}
			super.onPostExecute(result);
		}
	}
	public interface OnPostListener{
		/**
		 * 当AsyncTask所有操作执行完成后处理
		 */
		public void onPost();
	}
	public boolean isSharesLoadingFinish() {
		return isSharesLoadingFinish;
	}
	public void setSharesLoadingFinish(boolean isSharesLoadingFinish) {
		this.isSharesLoadingFinish = isSharesLoadingFinish;
	}
	public int getShareType() {
		return shareType;
	}
	/**
	 * Changes the filter for later getShareView calls; the next LoadSharesTask overwrites it with
	 * its own argument.
	 */
	public void setShareType(int shareType) {
		this.shareType = shareType;
	}
	/**
	 * Drops both activity references; call it last, because most other methods use mActivity
	 * directly.
	 */
	public void destroy(){
		this.mActivity = null;
		AbstractShareAssist.setmActivity(null);
	}
}
