/*
 * Declares a source of audio and video lists with unspecified element types.
 */
package com.belretro.androidcore.media;

import java.util.List;

/**
 * 音频和视频数据提供者
 * 
 * 
 */
public interface AbstructProvider {

	public List<?> getAudioList();

	public List<?> getVideoList();
}
