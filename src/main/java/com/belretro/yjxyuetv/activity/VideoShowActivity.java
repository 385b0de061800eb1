/*
 * Plays one video full screen. The path comes from the "videoPath" extra, falling back to a
 * bundled raw video when that path is blank or the file is missing. Playback starts 800 ms after
 * setup. The centre and enter keys toggle play and pause, and each toggle is logged through
 * MainService.addHandleLog. A centred icon shows while paused and hides while playing, toggled
 * through the static myHander. Completion closes the screen; an error closes it once the user
 * confirms a dialog.
 */
package com.belretro.yjxyuetv.activity;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuecore.view.AlertDialog;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.service.MainService;

import java.io.File;

public class VideoShowActivity extends BaseActivity {
	private ImageView ico;
	private RelativeLayout layout;
	private VideoView mVideoView;

	/**
	 * Message codes for myHander; each message's obj must be the ImageView to hide (play) or show
	 * (stop).
	 */
	private static final int play = 0x00, stop = 0x01;
	/**
	 * Shared by all instances and holds no view itself; the icon to change arrives with each
	 * message.
	 */
	public static Handler myHander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case play:
				((ImageView) msg.obj).setVisibility(View.INVISIBLE);
				break;
			case stop:
				((ImageView) msg.obj).setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_show);
		initView();
		initData();
	}

	private void initView() {
		// The pause icon is built in code as a 200 by 200 square, centred in the parent and hidden
		// at first.
		ico = new ImageView(getApplicationContext());
		// 设置视图大小
		ico.setLayoutParams(new RelativeLayout.LayoutParams(200, 200));
		// 相对位置居中
		((RelativeLayout.LayoutParams) ico.getLayoutParams())
				.addRule(RelativeLayout.CENTER_IN_PARENT);
		// 设置缩放比例
		ico.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// 设置背景图片
		ico.setBackgroundResource(R.drawable.icon_video_tv);
		// 设置图标的显示
		ico.setVisibility(View.INVISIBLE);

		layout = (RelativeLayout) this
				.findViewById(R.id.activity_video_show_relative_layout);
		mVideoView = (VideoView) findViewById(R.id.activity_video_show_main);

		// Added last, so it is drawn over the video view.
		layout.addView(ico);
	}

	private void initData() {
		final String videoPath = getIntent().getStringExtra("videoPath");
		// 构建videoView控件
		if (!StringUtils.isTrimedEmpty(videoPath) && (new File(videoPath).exists())){
			mVideoView.setVideoPath(videoPath);
		} else {
			mVideoView.setVideoURI(Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.video_share_demo));
		}

		// 设置播放控制器
		mVideoView.setMediaController(new MediaController(this));
		// Consumes every touch, so touches never reach the video view; playback is driven by the
		// keys in onKeyDown.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// 暂停视频
				videoPause();
				// 进行视频的重放
				if (StringUtils.isTrimedEmpty(videoPath)) {
					mVideoView.setVideoURI(Uri.parse("android.resource://"
							+ getPackageName() + "/" + R.raw.video_share_demo));
				} else {
					mVideoView.setVideoPath(videoPath);
				}
				// 设置播放控制器
				mVideoView.setMediaController(new MediaController(
						VideoShowActivity.this));
				mVideoView.requestFocus();
				// 关闭当前的界面
				finish();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Not cancelable, so only the confirm button closes it, which also finishes the
				// activity. Returning true marks the error handled, so MediaPlayer does not go on
				// to call the completion listener.
				AlertDialog dialog = new AlertDialog(VideoShowActivity.this,
						"抱歉，暂不能播放该视频", new AlertDialog.OnEnsureClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
							VideoShowActivity.this.finish();
						}
					}
				}, null);
				dialog.setCancelable(false);
				dialog.show();
				return true;
			}
		});
		mVideoView.requestFocus();
		/*
		 * 留下800毫秒的时间显示相关ui界面，之后开始播放
		 */
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The 800 ms delay leaves the screen drawn before playback begins.
				videoPlay();
			}
		}, 800);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		// Centre and enter share one toggle based on isPlaying(), logging pause or play before
		// acting.
		case KeyEvent.KEYCODE_ENTER:
			// 是否正在播放
			if (mVideoView.isPlaying()) {
				// 记录事务
				MainService.addHandleLog(this, HandleType.PLAY_VIDEO_CLICK_PAUSE);
				// 视频暂停
				videoPause();
			} else {
				// 记录事务
				MainService.addHandleLog(this, HandleType.PLAY_VIDEO_CLICK_PLAY);
				// 视频继续播放
				videoPlay();
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		}
		// Back finishes the activity here and is also passed on to the base class.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 视频暂停
	 */
	private void videoPause() {
		// The icon is shown through the handler before the video pauses, mirroring videoPlay,
		// which hides it before starting.
		Message msg = Message.obtain();
		msg.what = stop;
		msg.obj = ico;
		myHander.sendMessage(msg);
		mVideoView.pause();
	}

	/**
	 * 视频播放
	 */
	private void videoPlay() {
		Message msg = Message.obtain();
		msg.what = play;
		msg.obj = ico;
		myHander.sendMessage(msg);
		mVideoView.start();
	}

	protected void onStop() {
		// A pause is logged only if the video was playing; the stop state is always logged.
		if (mVideoView.isPlaying()) {
			// 记录事务
			MainService.addHandleLog(VideoShowActivity.this,
					HandleType.PLAY_VIDEO_CLICK_PAUSE);
			this.videoPause();
		}
		// 记录事务
		MainService.addHandleLog(this, HandleType.ON_STOP_STATE);
		super.onStop();
	};

	protected void onDestroy() {
		super.onDestroy();
	};
}
