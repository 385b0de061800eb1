/*
 * Process-wide audio helper. It drives one music MediaPlayer, one notification-sound player and an
 * optional thread that reports progress. Starting music stops the old progress thread, the
 * notification sound and the old player. It then prepares and starts a new player, sets its volume
 * and may launch a progress thread. A completion listener later kills that thread and releases the
 * player. A notification sound fades the music out and parks it in PAUSE_AND_WAIT. It then plays
 * and fades the music back in when it ends. The state field decides which calls take effect, and
 * most methods lock on the instance.
 */
package com.belretro.yjxyuecore.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.belretro.androidcore.thread.KillableThread;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;

import java.io.File;

public class MediaPlayerUtils {
    private static final String TAG = MediaPlayerUtils.class.getSimpleName();
	private static MediaPlayerUtils instance = null;
	/**
	 * Current music player. It is null before the first track and after release().
	 */
	public MediaPlayer mediaPlayer;
	public MediaPlayer ringtonePlayer;
    /**
     * Progress thread of the current track. It is killed on a new track, on release and on
     * completion.
     */
    public KillableThread mediaPlayerThread;
	/**
	 * Levels run from 0 to SOUND_MAX and map to a player gain of level/SOUND_MAX, so level 6 gives
	 * 0.6.
	 */
	private static final float SOUND_MAX = 10;
	private static final int SOUND_NORMAL = 6;
    /**
     * INIT means no music player is in use. PLAYING and PAUSE follow start and pause.
     * PAUSE_AND_WAIT marks music that a notification sound paused and will resume itself.
     */
    public enum STATE{
        INIT,
        PAUSE,
        PAUSE_AND_WAIT,
        PLAYING
    };

    private STATE state = STATE.INIT;

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static MediaPlayerUtils getInstance(){
		if(instance == null){
			instance = new MediaPlayerUtils();
		}
		return instance;
	}

	/**
	 * 设置Music音量大小
	 * @param soundSize 0-SOUND_MAX之间,SOUND_MAX为最大
	 */
	public void setMusicVolume(int soundSize){
        // Has no effect until a track has started, so the volume is only set on a player that
        // exists.
        if(STATE.INIT == this.state || mediaPlayer == null)
            return;
		float volume = soundSize/SOUND_MAX;
		mediaPlayer.setVolume(volume, volume);
	}
	
	/**
	 * 设置所有音量大小
	 * @param soundSize 0-SOUND_MAX之间,SOUND_MAX为最大
	 */	
	public void setStreamVolume(Context context, int soundSize){
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
		// Scales the level to the device's music stream range and rounds the result. Example: with
		// a maximum of 15 and level 6, 6/10*15+0.5 = 9.5, which truncates to 9.
		int current = (int)(soundSize/SOUND_MAX*max+0.5);
		// Flags of 0 change the level without showing volume UI or playing a sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
	}
	
	/**
	 * 播放文件
	 * @param path
	 * @param soundSize 0-SOUND_MAX之间,SOUND_MAX为最大
	 * @param callBack
	 */
	public synchronized void playMusic(String path, int soundSize, final IAudioPlayCallBack callBack){
		// A blank path returns before anything is stopped, so the current track plays on.
		if(StringUtils.isTrimedEmpty(path)){
			return;
		}
		// Progress reports end before the file check. A missing file therefore stops the reports
		// while the old player keeps playing.
		if(mediaPlayerThread != null){
			mediaPlayerThread.kill();
			mediaPlayerThread = null;
		}

		try {
			File file = new File(path);
			if(!file.exists()){
			    return;
            }
			// Out-of-range levels become 6; for example, level 12 plays at a gain of 0.6.
			if(soundSize < 0 || soundSize > SOUND_MAX)
				soundSize = SOUND_NORMAL;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Ends any notification sound and frees the old music player before the new one is built,
		// and resets the state to INIT.
		if(ringtonePlayer != null){
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
            this.state = STATE.INIT;
		}
		mediaPlayer = new MediaPlayer();
		try {
            // prepare is synchronous, so the caller waits here while holding the instance lock
            // until the file is ready.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The state must be PLAYING before setMusicVolume runs, because that method ignores
            // calls in INIT.
            this.state = STATE.PLAYING;
            setMusicVolume(soundSize);
            // A progress thread starts only when the callback asks for a positive interval.
            if(callBack != null && callBack.progressInterval() > 0){
                mediaPlayerThread = new KillableThread(){

                    @Override
                    public void run() {
                        super.run();
                        // Loops until it is killed by a new track, release() or the completion
                        // listener. Any of these kills leads to the onCompletion call after the
                        // loop.
                        while(!isKill()){
                            try {
                                // Reports only while PLAYING. During a pause the thread keeps
                                // sleeping without callbacks. The lock keeps a release from
                                // coming between the check and the reads.
                                synchronized (MediaPlayerUtils.this) {
                                    if(!isKill() && MediaPlayerUtils.this.state == STATE.PLAYING){
                                        callBack.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                                    }
                                }
                                // Sleeps outside the lock, so other synchronized calls can run
                                // between reports.
                                sleep(callBack.progressInterval());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(callBack != null){
                            callBack.onCompletion();
                        }
                    }
                };
                mediaPlayerThread.start();
            }
        } catch (Exception e) {
            // The caller is told; the listeners below are still attached to the new player.
            e.printStackTrace();
            if(callBack != null) callBack.onFail();
        }
		// On a natural end, kills the progress thread, which then reports onCompletion. It
		// releases the player passed in and sets the state to INIT, all under the instance lock.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				System.out.println("onCompletion");
				synchronized (MediaPlayerUtils.this) {
					if(mediaPlayerThread != null){
						mediaPlayerThread.kill();
						mediaPlayerThread = null;
					}
					if(mediaPlayer != null){
						mediaPlayer.release();
						MediaPlayerUtils.this.state = STATE.INIT;
					}
				}
			}
		});
		// Returning false lets MediaPlayer go on to call the completion listener, which then does
		// the cleanup.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				System.out.println("onError: what = " + what + ", extra = " + extra);
				return false;
			}
		});
	}
	
	/**
	 * 播放文件
	 * @param context
	 * @param rawId
	 * @param soundSize 0-SOUND_MAX之间,SOUND_MAX为最大
	 * @param callBack
	 */
	public synchronized void playMusic(final Context context, final int rawId, int soundSize, final IAudioPlayCallBack callBack){
		// Out-of-range levels fall back to 6. Nothing here returns early, so any current track is
		// stopped before the resource is opened.
		if(soundSize < 0 || soundSize > SOUND_MAX)
			soundSize = SOUND_NORMAL;
		if(mediaPlayerThread != null){
			mediaPlayerThread.kill();
			mediaPlayerThread = null;
        }
		if(ringtonePlayer != null){
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
			this.state = STATE.INIT;
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.reset();
			// A raw resource is opened through a resource URI built from the app's package name
			// and the raw id.
			mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
			mediaPlayer.prepare();
			mediaPlayer.start();
            this.state = STATE.PLAYING;
			setMusicVolume(soundSize);
            if(callBack != null && callBack.progressInterval() > 0){
                mediaPlayerThread = new KillableThread(){

                    @Override
                    public void run() {
                        super.run();
                        while(!isKill()){
                            try {
                                synchronized (MediaPlayerUtils.this) {
                                    // Checks the player's own isPlaying instead of the state
                                    // field, so no reports are sent while the track is paused.
                                    if(!isKill() && mediaPlayer.isPlaying()){
                                        callBack.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                                    }
                                }
                                sleep(callBack.progressInterval());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(callBack != null){
                            callBack.onCompletion();
                        }
                    }
                };
                mediaPlayerThread.start();
            }
		} catch (Exception e) {
			e.printStackTrace();
			if(callBack != null) callBack.onFail();
		}
		// The cleanup matches the path variant: kill the progress thread, release the finished
		// player and set the state to INIT.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				synchronized (MediaPlayerUtils.this) {
					if(mediaPlayerThread != null){
						mediaPlayerThread.kill();
						mediaPlayerThread = null;
					}
					if(mediaPlayer != null){
						mediaPlayer.release();
						MediaPlayerUtils.this.state = STATE.INIT;
					}
				}
			}
		});
	}
	
	/**
	 * 播放铃声
	 * @param context
	 * @param soundSize 0-SOUND_MAX之间,SOUND_MAX为最大
	 * @param callBack
	 */
	public synchronized void playRingtone(final Context context, int soundSize, final IAudioPlayCallBack callBack){

        // A zero or out-of-range level logs an error and plays nothing; there is no fallback to 6
        // here.
        if(soundSize <= 0 || soundSize > SOUND_MAX){
            LogUtil.e(TAG, "声音大小为0或者不合法");
            return;
        }
        // The fade sleeps and prepare blocks, and both run on a new thread, so the caller returns
        // at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Peak gain used to fade the music out and back in. Level 5 gives 0.5.
                float volume = soundSize/SOUND_MAX;
                if(ringtonePlayer != null){
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                }
                if(mediaPlayer != null && MediaPlayerUtils.this.state == STATE.PLAYING){
                    // Ten steps of 100 ms take the music from 1.0 down to 0.1 of the peak. With
                    // level 5 the gains are 0.5, 0.45 and so on down to 0.05, about one second in
                    // all.
                    for(int i = 10 ; i > 0; i--){
                        float volumeTmp = 0.1F * i * volume;
                        synchronized (MediaPlayerUtils.this) {
                            // Each step checks again under the lock, so a pause or release during
                            // the fade ends it.
                            if(mediaPlayer != null && MediaPlayerUtils.this.state == STATE.PLAYING) {
                                mediaPlayer.setVolume(volumeTmp, volumeTmp);
                            }else{
                                break;
                            }
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Marks the pause as ringtone-owned so the completion listener resumes it, unless
                    // the music was paused or released during the fade.
                    synchronized (MediaPlayerUtils.this) {
                        if(mediaPlayer != null && MediaPlayerUtils.this.state == STATE.PLAYING) {
                            mediaPlayer.pause();
                            MediaPlayerUtils.this.state = STATE.PAUSE_AND_WAIT;
                        }
                    }
                }
                try {
                    Uri notificationUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    ringtonePlayer = new MediaPlayer();
                    ringtonePlayer.setDataSource(context, notificationUri);
                    // The stream type has to be set before prepare for MediaPlayer to use it.
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    ringtonePlayer.prepare();
                    ringtonePlayer.start();
                    ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The notification player is freed and completion is reported before
                            // any music resumes.
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                            if(callBack != null) callBack.onCompletion();
                            // Resumes only music that this method paused. If the user paused
                            // during the notification, the state is PAUSE and the music stays
                            // paused.
                            if(mediaPlayer != null && MediaPlayerUtils.this.state == STATE.PAUSE_AND_WAIT){
                                // Restarts at 0.1 of the peak and raises the gain by 0.1 every 100
                                // ms until it reaches full. Level 5 gives 0.05, 0.1 and so on up
                                // to 0.5.
                                float volumeTmp = (float) (0.1 * volume);
                                mediaPlayer.setVolume(volumeTmp, volumeTmp);
                                mediaPlayer.start();
                                MediaPlayerUtils.this.state = STATE.PLAYING;
                                for(int i = 2 ; i <= 10; i++){
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if(mediaPlayer != null && MediaPlayerUtils.this.state == STATE.PLAYING){
                                        volumeTmp = 0.1F * i * volume;
                                        mediaPlayer.setVolume(volumeTmp, volumeTmp);
                                    }else{
                                        break;
                                    }
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // No ringtone plays: its player is freed and the music paused for it goes on.
                    synchronized (MediaPlayerUtils.this) {
                        if(ringtonePlayer != null){
                            ringtonePlayer.release();
                            ringtonePlayer = null;
                        }
                        // If the notification fails after the fade, the music comes back at once
                        // at the full peak instead of fading in.
                        if(mediaPlayer != null && MediaPlayerUtils.this.state == STATE.PAUSE_AND_WAIT){
                            mediaPlayer.setVolume(volume, volume);
                            mediaPlayer.start();
                            MediaPlayerUtils.this.state = STATE.PLAYING;
                        }
                    }
                    if(callBack != null) callBack.onFail();
                }
            }
        }).start();

	}
	
	/**
	 * 释放当前正在播放的音频资源
	 */
	public synchronized void release(){
		// Kills the progress thread, which then reports onCompletion, and frees the music player.
		// A notification sound that is playing keeps playing.
		if(mediaPlayerThread != null){
			mediaPlayerThread.kill();
			mediaPlayerThread = null;
		}
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
            this.state = STATE.INIT;
		}
	}

	/**
	 * 暂停当前资源
	 */
	public synchronized void pause(){
		// Both PLAYING and PAUSE_AND_WAIT become PAUSE. A user pause during a notification
		// therefore keeps the music from resuming when the notification ends.
		if(mediaPlayer != null && this.state == STATE.PLAYING){
			mediaPlayer.pause();
			this.state = STATE.PAUSE;
            return;
		}
        if(mediaPlayer != null && this.state == STATE.PAUSE_AND_WAIT){
            mediaPlayer.pause();
            this.state = STATE.PAUSE;
        }
	}

	/**
	 * 继续播放前暂停的资源
	 */
	public synchronized void continuePlay(){
		// Only PAUSE resumes. PAUSE_AND_WAIT is left for the end of the notification to resume.
		if(mediaPlayer != null && this.state == STATE.PAUSE){
			mediaPlayer.start();
			this.state = STATE.PLAYING;
            return;
		}
	}
	
	/**
	 * mediaPlayer是否正在播放歌曲，不包括铃声
	 * @return 是否播放的布尔值
	 */
	public boolean isMusicPlaying(){
		// True only in PLAYING with a player present; PAUSE_AND_WAIT counts as not playing.
		return mediaPlayer != null && this.state == STATE.PLAYING ? true : false;
	}


	/**
	 * 歌曲长度
	 */
	public synchronized int getDuration() {
		// Returns 1 when not PLAYING, for example while paused. An integer position/duration ratio
		// then gives 0 instead of a division by zero.
		int result = 1;
		if (mediaPlayer != null && this.state == STATE.PLAYING) {
			result = mediaPlayer.getDuration();
		}
		return result;
	}


	/**
	 * 歌曲当前播放进度
	 */
	public synchronized int getCurrentPosition() {
		// Returns 0 whenever the state is not PLAYING, including while paused.
		int result = 0;
		if (mediaPlayer != null && this.state == STATE.PLAYING) {
			result = mediaPlayer.getCurrentPosition();

		}
		return result;
	}
	
	/**
	 * 获取文件时长
	 * @param path
	 * @return
	 */
	public synchronized int getDuration(String path){
        // Opens the file in a separate player only to read its length in milliseconds. Any failure
        // returns 0, and the finally block always frees that player.
        int result = 0;
        MediaPlayer durationMediaPlayer = new MediaPlayer();
        try {
            durationMediaPlayer.reset();
            durationMediaPlayer.setDataSource(path);
            durationMediaPlayer.prepare();
            result = durationMediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(durationMediaPlayer != null){
                durationMediaPlayer.release();
            }
        }
        return result;
	}
	/**
	 * 获取文件时长
	 * @param context
	 * @param resId
	 * @return
	 */
	
	public synchronized int getDuration(Context context, int resId){
        // Same as the path variant, but for a raw resource addressed by its resource URI.
        int result = 0;
        MediaPlayer durationMediaPlayer = new MediaPlayer();
        try {
            durationMediaPlayer.reset();
            durationMediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
            durationMediaPlayer.prepare();
            result = durationMediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(durationMediaPlayer != null){
                durationMediaPlayer.release();
            }
        }
        return result;
	}
}
