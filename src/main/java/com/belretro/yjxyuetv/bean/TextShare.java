/*
 * Marks a share as text: the only behaviour it adds to AbstractShare is getType returning
 * TYPE_TEXT.
 */
package com.belretro.yjxyuetv.bean;

/**
 * 文字分享
 */
public class TextShare extends AbstractShare {
	private static final long serialVersionUID = 1L;

	public int getType() {
		return TYPE_TEXT;
	}
}
