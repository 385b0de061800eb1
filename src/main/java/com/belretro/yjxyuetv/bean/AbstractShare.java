/*
 * Mutable holder of one share's data: every field has a plain getter and setter with no checks, so
 * a new instance starts with null references, 0 and false. Subclasses add only getType.
 */
package com.belretro.yjxyuetv.bean;

import com.belretro.yjxyuecore.bean.Child;

/**
 * 分享信息的公共字段，各类分享只在getType上不同
 */
public abstract class AbstractShare implements IShare {
	/**
	 * Each subclass declares its own serialVersionUID, so each class's serialized form is
	 * versioned on its own.
	 */
	private static final long serialVersionUID = 1L;
	private Child child;
	private String filePath;
	private String descri;
	private String text;
	private String descriPath;
	private String imagePath;
	/**
	 * 发送时间，单位秒
	 */
	private long sendTime;
	/**
	 * 数据库中的id，演示信息为null
	 */
	private Long id;
	/**
	 * Untyped payload; a reader must cast it to whatever type the writer stored.
	 */
	private Object obj;
	private boolean isDemo;
	private String msgId;
	private boolean isRead;
	private int status;
	private boolean isCollected;
	private String netPath;

	public Child getChild() {
		return child;
	}
	public void setChild(Child child) {
		this.child = child;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getDescri() {
		return descri;
	}
	public void setDescri(String descri) {
		this.descri = descri;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getDescriPath() {
		return descriPath;
	}
	public void setDescriPath(String descriPath) {
		this.descriPath = descriPath;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		// Takes seconds, the unit StringUtils.friendlyTimeSeconds expects, not milliseconds.
		this.sendTime = sendTime;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Object getObj() {
		return obj;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
	public boolean isDemo() {
		return isDemo;
	}
	public void setDemo(boolean isDemo) {
		this.isDemo = isDemo;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public boolean isRead() {
		return isRead;
	}
	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean isCollected() {
		return isCollected;
	}
	public void setCollected(boolean isCollected) {
		this.isCollected = isCollected;
	}
	public String getNetPath() {
		return netPath;
	}
	public void setNetPath(String netPath) {
		this.netPath = netPath;
	}
}
