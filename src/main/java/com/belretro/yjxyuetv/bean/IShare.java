/*
 * Contract for a serializable shared item (text, image, audio or video) that carries the Child it
 * belongs to, its local, network and description paths, a send time, ids, and read, collected and
 * status flags. PutyFile.toShare fills an implementation of it.
 */
package com.belretro.yjxyuetv.bean;

import com.belretro.yjxyuecore.bean.Child;

import java.io.Serializable;

public interface IShare extends Serializable{
	static final int TYPE_NONE = 0;
	static final int TYPE_TEXT = 1;
	static final int TYPE_IMAGE = 2;
	static final int TYPE_AUDIO = 3;
	static final int TYPE_VIDEO = 4;
	static final int TYPE_DESCRI = 5;
	static final int TYPE_DESCRI_PATH = 6;
	static final int TYPE_COLLECT_SHARE = 7;
	/**
	 * Has the same value as PutyFile.TYPE_LEAVEWORDS, but PutyFile.toShare builds no share for
	 * this type and returns null.
	 */
	static final int TYPE_LEAVEWORDS = 11;
	/**
	 * Holds one label per type code from 0 to 4, so indexing it with TYPE_DESCRI or any higher
	 * code throws.
	 */
	static final String[] SHARE_NAMES = {"","文字","图片","音频","视频"};
	int getType();
	Child getChild();
	void setChild(Child child); 
	String getFilePath();
	void setFilePath(String filePath);
	String getDescri();
	void setDescri(String descri);
	String getText();
	void setText(String text);
	void setDescriPath(String descriPath);
	String getDescriPath();
	String getImagePath();
	void setImagePath(String imagePath);
	long getSendTime();
	void setSendTime(long sendTime);
	Long getId();
	void setId(Long id);
	Object getObj();
	void setObj(Object obj);
	boolean isDemo();
	void setDemo(boolean isDemo);
	String getMsgId();
	void setMsgId(String msgId);
	boolean isRead();
	void setRead(boolean isRead);
	int getStatus();
	void setStatus(int status);
	boolean isCollected();
	void setCollected(boolean isCollected);
	String getNetPath();
	void setNetPath(String path);
}
