/*
 * Listener for playback progress, completion and failure. progressInterval gives the reporting
 * period in milliseconds.
 */
package com.belretro.yjxyuecore.media;

public interface IAudioPlayCallBack {

    public void onProgress(int currentPostion, int duration);
    public void onCompletion();
    public int progressInterval();
    public void onFail();
}
