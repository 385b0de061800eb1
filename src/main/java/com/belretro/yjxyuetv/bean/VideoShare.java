/*
 * Marks a share as video: the only behaviour it adds to AbstractShare is getType returning
 * TYPE_VIDEO.
 */
package com.belretro.yjxyuetv.bean;

/**
 * 视频分享
 */
public class VideoShare extends AbstractShare {
	private static final long serialVersionUID = 1L;

	public int getType() {
		return TYPE_VIDEO;
	}
}
