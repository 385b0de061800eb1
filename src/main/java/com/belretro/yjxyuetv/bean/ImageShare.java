/*
 * Share whose type is TYPE_IMAGE; all its data fields come from AbstractShare.
 */
package com.belretro.yjxyuetv.bean;

/**
 * 图片分享
 */
public class ImageShare extends AbstractShare {
	private static final long serialVersionUID = 1L;

	public int getType() {
		return TYPE_IMAGE;
	}
}
