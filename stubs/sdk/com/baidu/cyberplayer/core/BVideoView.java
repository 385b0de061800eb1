/*
 * Stand-in for the Baidu cyberplayer video view, written for this project from its caller.
 * Plays the video path through android.media.MediaPlayer on its own surface and reports
 * prepared, completion and error through the listeners. The native library directory, the
 * keys, the decode mode and the cache display are only recorded.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BVideoView extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	public interface OnPlayingBufferCacheListener {
		void onPlayingBufferCache(int percent);
	}

	private static String sNativeLibsDirectory;
	private static String sAccessKey;
	private static String sSecretKey;

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private String mVideoPath;
	private int mDecodeMode;
	private boolean mShowCacheInfo;
	private MediaPlayer mPlayer;
	private boolean mPrepared;

	public BVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public static void setNativeLibsDirectory(String directory) {
		sNativeLibsDirectory = directory;
	}

	public static void setAKSK(String ak, String sk) {
		sAccessKey = ak;
		sSecretKey = sk;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setDecodeMode(int mode) {
		mDecodeMode = mode;
	}

	public void showCacheInfo(boolean show) {
		mShowCacheInfo = show;
	}

	public void setVideoPath(String path) {
		mVideoPath = path;
	}

	/** Prepares the video path and plays it once prepared. */
	public synchronized void start() {
		stopPlayback();
		final MediaPlayer player = new MediaPlayer();
		mPlayer = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				synchronized (BVideoView.this) {
					if (mPlayer != player) {
						return;
					}
					mPrepared = true;
					mp.start();
				}
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				reportError(player, what, extra);
				return true;
			}
		});
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return mOnInfoListener != null && mOnInfoListener.onInfo(what, extra);
			}
		});
		try {
			player.setDataSource(mVideoPath);
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
				player.setDisplay(getHolder());
			}
			player.prepareAsync();
		} catch (Exception e) {
			reportError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public synchronized boolean isPlaying() {
		return mPlayer != null && mPrepared && mPlayer.isPlaying();
	}

	public synchronized void pause() {
		if (isPlaying()) {
			mPlayer.pause();
		}
	}

	public synchronized void resume() {
		if (mPlayer != null && mPrepared) {
			mPlayer.start();
		}
	}

	public synchronized void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mPrepared = false;
		}
	}

	/** Releases the failed player and tells the error listener. */
	private void reportError(MediaPlayer player, int what, int extra) {
		synchronized (this) {
			if (mPlayer != player) {
				return;
			}
			stopPlayback();
		}
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(what, extra);
		}
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// nothing to do
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null) {
			mPlayer.setDisplay(null);
		}
	}
}
