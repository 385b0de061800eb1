/*
 * Immutable item: the three values are set in the constructor and there are no setters, so a
 * changed item needs a new instance.
 */
package com.belretro.androidcore.view.entity;

/**
 * 单选对话框的一项：图片（文件路径，没有时用默认图片资源）和文字
 */
public class RadioDialogItem
{
	private String imagePath;
	private int defaultImageResId;
	private String text;

	public RadioDialogItem(String imagePath, int defaultImageResId, String text)
	{
		this.imagePath = imagePath;
		this.defaultImageResId = defaultImageResId;
		this.text = text;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public int getDefaultImageResId()
	{
		return defaultImageResId;
	}

	public String getText()
	{
		return text;
	}
}
