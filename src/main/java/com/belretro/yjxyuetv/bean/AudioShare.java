/*
 * Share whose type is TYPE_AUDIO; all its data fields come from AbstractShare.
 */
package com.belretro.yjxyuetv.bean;

/**
 * 音频分享
 */
public class AudioShare extends AbstractShare {
	private static final long serialVersionUID = 1L;

	public int getType() {
		return TYPE_AUDIO;
	}
}
