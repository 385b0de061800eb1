/*
 * Plays one video full screen under remote-control keys. onCreate takes the source from the
 * launching intent, or a bundled raw demo clip when the path is blank or the file is missing, and
 * builds a BVideoView with a centred pause icon on top. Loading and starting run on a background
 * HandlerThread through EventHandler, posted from onResume while the status is idle. The OK key
 * and onStop pause or resume playback, show or hide the icon through the static myHander, and log
 * each action through MainService. mPlayerStatus is shared by these paths and by the player
 * callbacks: completion finishes the activity, and an error shows a dialog that finishes it on
 * confirm.
 */
package com.belretro.yjxyuetv.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.baidu.cyberplayer.core.BVideoView;
import com.baidu.cyberplayer.core.BVideoView.OnCompletionListener;
import com.baidu.cyberplayer.core.BVideoView.OnErrorListener;
import com.baidu.cyberplayer.core.BVideoView.OnInfoListener;
import com.baidu.cyberplayer.core.BVideoView.OnPlayingBufferCacheListener;
import com.baidu.cyberplayer.core.BVideoView.OnPreparedListener;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuecore.view.AlertDialog;
import com.belretro.yjxyuecore.view.AlertDialog.OnEnsureClickListener;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.io.File;

/**
 * 播放视频工作界面
 *
 */
@SuppressLint("NewApi")
public class VideoViewPlayingActivity extends BaseActivity implements
		OnPreparedListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnPlayingBufferCacheListener, SurfaceHolder.Callback {

	/**
	 * Message codes for myHander: play hides the icon and stop shows it, and the message's obj
	 * must be the ImageView to change.
	 */
	private static final int play = 0;
    private static final int stop = 1;
    
    /**
     * Built with no looper argument in a static initializer, so it binds to the looper of the
     * thread that initializes this class; any obj that is not an ImageView makes the cast throw
     * ClassCastException.
     */
    public static Handler myHander = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case play:
				((ImageView)msg.obj).setVisibility(View.INVISIBLE);
				break;
			case stop:
				((ImageView)msg.obj).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
    };
	
	/**
	 * The pause icon centred over the video, made visible when the OK key or onStop pauses
	 * playback.
	 */
	private ImageView ico;
	
	/**
	 * Set once in onCreate and read by EventHandler on the background thread.
	 */
	private String mVideoSource = null;
	private EventHandler mEventHandler;
	private HandlerThread mHandlerThread;
	
	private BVideoView mVV = null;
	private RelativeLayout mViewHolder = null;
	
    /**
     * EVENT_PLAY waits on this monitor when a playback is already marked PLAYING; onCompletion and
     * onError notify it, so the event thread can go on to set the new source.
     */
    private final Object SYNC_Playing = new Object();
	// 一些关键事件
	private final int EVENT_PLAY = 0; //开始加载视频
	private final int EVENT_PAUSE = 1; // 暂停
	private final int EVENT_REPLAY = 2;//重新播放 
	
	// 标识当前已经播放的状态
	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PLAYING, PLAYER_PAUSE, PLAYER_COMPETED
	}
	/**
	 * Starts at IDLE. EventHandler sets PLAYING after start(), the OK key and onStop switch
	 * between PAUSE and PLAYING, onError sets IDLE again, and onCompletion sets COMPETED.
	 */
	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controllerplaying);
		
		// 重要！请将so文件路径传入
		BVideoView.setNativeLibsDirectory(FilePathUtils
				.getSO(getApplicationContext()));
		
		// post 前端页面传递过来的数据
		Uri uri = null;
		Intent intent = getIntent();
		// A blank extra, or a path to a file that does not exist, selects the demo clip through an
		// android.resource URI.
		String videoPath = intent.getStringExtra("videoPath");
		if (StringUtils.isTrimedEmpty(videoPath)
				|| !new File(videoPath).exists()) {
			uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video_share_demo);
		} else {
			uri = Uri.parse(videoPath);
		}
		// For example, "/videos/a.mp4" parses with no scheme, so mVideoSource becomes just its
		// path. The android.resource fallback keeps its scheme, so the full URI string is used.
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme != null) {
				mVideoSource = uri.toString();
			} else {
				mVideoSource = uri.getPath();
			}
		}
		
		// 初始化
		initUI();
		// 开启一个单独线程
		mHandlerThread = new HandlerThread("event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper() so that EventHandler can bind to its
		// looper. onResume depends on mEventHandler, which exists because onCreate always runs
		// first.
		mHandlerThread.start();
		mEventHandler = new EventHandler(mHandlerThread.getLooper());
	}

	/**
	 * 初始化 UI 界面 暂停播放时的大图标
	 */
	private void initUI() {
		// 大图标
		ico = new ImageView(getApplicationContext());
		// The icon is 200 by 200 pixels and centred in its parent.
		ico.setLayoutParams(new RelativeLayout.LayoutParams(200,200));
		((RelativeLayout.LayoutParams)ico.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		ico.setScaleType(ScaleType.FIT_CENTER);
		ico.setBackgroundResource(R.drawable.icon_video_tv);
		ico.setVisibility(View.INVISIBLE);
        
        mViewHolder = (RelativeLayout) findViewById(R.id.view_holder);
        
        BVideoView.setAKSK("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");
        // The view is added to view_holder before ico, so the icon stacks above the video.
        mVV = new BVideoView(this);
        mViewHolder.addView(mVV);
        
        mViewHolder.addView(ico);
        
        // 注册listener
        mVV.setOnPreparedListener(this); //加载完成
        mVV.setOnCompletionListener(this); //播放完毕
        mVV.setOnErrorListener(this); //加载错误
        mVV.setOnInfoListener(this);

        // 设置解码模式
        mVV.setDecodeMode(1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only an idle player (the first resume, or one after an error) loads and starts, on the
		// event thread: after onStop the video stays paused where it was, with the icon, until OK
		// resumes it, and a video still playing plays on.
		if (mPlayerStatus == PLAYER_STATUS.PLAYER_IDLE) {
			mEventHandler.sendEmptyMessage(EVENT_PLAY);
		}
	}

	@Override
	protected void onStop() {
		// Pausing here sets PAUSE, so the next onResume skips EVENT_PLAY. The icon is shown and
		// the pause is logged as if the user had paused.
		if (mVV.isPlaying()){
			Message msg = Message.obtain();
			msg.what = stop;
			msg.obj =ico;
			myHander.sendMessage(msg);
			
			mVV.pause();
			mPlayerStatus = PLAYER_STATUS.PLAYER_PAUSE;
			// 记录操作日志
			MainService.addHandleLog(VideoViewPlayingActivity.this, HandleType.PLAY_VIDEO_CLICK_PAUSE);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopPlayback runs only when a video was loaded; after completion or an error it is
		// skipped. The event thread's looper is then quit.
		if (mPlayerStatus == PLAYER_STATUS.PLAYER_PLAYING ||
				mPlayerStatus == PLAYER_STATUS.PLAYER_PAUSE){
			mVV.stopPlayback();
		} 
		mHandlerThread.quit();
	}

	@Override
	public void onPlayingBufferCache(int percent) {
		// do nothing
	}

	@Override
	public boolean onError(final int what, final int extra) {
		// Wakes the event thread if EVENT_PLAY is blocked waiting for the current playback to end.
		synchronized (SYNC_Playing) {
			SYNC_Playing.notify();
		}
		// IDLE makes a later onResume post EVENT_PLAY again for the same source.
		mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
		// The player may report from its own thread: the dialog is shown on the UI thread.
		final MediaPlayer.OnErrorListener showError = new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The dialog cannot be cancelled, so its confirm button is the only way out; it
				// dismisses the dialog and finishes the activity.
				AlertDialog dialog = new AlertDialog(VideoViewPlayingActivity.this, "抱歉，暂不能播放该视频", new OnEnsureClickListener(){

					@Override
					public void onClick(Dialog dialog) {
						if (dialog != null){
							dialog.dismiss();
							VideoViewPlayingActivity.this.finish();
						}
					}
					
				}, null);
				dialog.setCancelable(false);
				dialog.show();
				return true;
			}
		};
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The wrapper is called directly with a null MediaPlayer, passing on the player's
				// what and extra codes.
				showError.onError(null, what, extra);
			}
		});
		// Returning true reports the error as handled to the player.
		return true;
	}

	@Override
	public boolean onInfo(int what, int extra) {
		// do nothing
		return false;
	}

	@Override
	public void onCompletion() {
        // The notify comes before finish() so that a pending wait in EVENT_PLAY ends. COMPETED
        // keeps onDestroy from calling stopPlayback.
        synchronized (SYNC_Playing) {
            SYNC_Playing.notify();
        }
        mPlayerStatus = PLAYER_STATUS.PLAYER_COMPETED;
        finish();
	}

	@Override
	public void onPrepared() {
        // nothing
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// OK and Enter toggle playback. While the video plays, they pause it and show the icon;
		// otherwise they hide the icon, resume, log a play and post EVENT_REPLAY.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (mVV.isPlaying()) {
				Message msg = Message.obtain();
				msg.what = stop;
				msg.obj =ico;
				myHander.sendMessage(msg);
					
				mVV.pause();
				mPlayerStatus = PLAYER_STATUS.PLAYER_PAUSE;
				// 记录操作日志
				MainService.addHandleLog(VideoViewPlayingActivity.this, HandleType.PLAY_VIDEO_CLICK_PAUSE);
			} else {
				Message msg = Message.obtain();
				msg.what = play;
				msg.obj =ico;
				myHander.sendMessage(msg);
					
				mVV.resume();
				mPlayerStatus = PLAYER_STATUS.PLAYER_PLAYING;
				// 记录操作日志
				MainService.addHandleLog(VideoViewPlayingActivity.this, HandleType.PLAY_VIDEO_CLICK_PLAY);
				mEventHandler.sendEmptyMessage(EVENT_REPLAY);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		default:
			break;
		}
		
		// Always returns false, so every key, Back included, also reaches the default handling.
		return false;
	}
	
    /**
     * Runs on mHandlerThread's looper, which keeps setVideoPath, start and any wait on
     * SYNC_Playing off the UI thread.
     */
    class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PLAY:
                	/**
                	 * 如果已经开始了一个播放，先通知掉上一个播放
                	 * 再开始新的播放
                	 */
                	if (mPlayerStatus == PLAYER_STATUS.PLAYER_PLAYING) {
                		// If a playback is already marked PLAYING, this blocks until onCompletion
                		// or onError notifies. An interrupt is only logged, and loading goes on.
                		synchronized (SYNC_Playing) {
                			try {
								SYNC_Playing.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
                	}
                	/**
                	 * 如果仅是播放，使用此接口即可
                	 */
                	mVV.setVideoPath(mVideoSource);
                	
                	mVV.showCacheInfo(false);
                	
                	/**
                	 * 开始播放
                	 */
                	mVV.start();
                	// The status becomes PLAYING as soon as start() returns, because onPrepared
                	// does nothing.
                	mPlayerStatus = PLAYER_STATUS.PLAYER_PLAYING;
                    break;
                case EVENT_PAUSE:
                	break;
                case EVENT_REPLAY:
                	break;
                default:
                    break;
            }
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// do nothing
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// do nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// do nothing
	}

}
