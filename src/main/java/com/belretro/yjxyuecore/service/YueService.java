/*
 * Abstract Android service base that defines integer codes for queued tasks and one static entry
 * point to TaskManager. handleTask either stores a Message through TaskManager.add or takes one
 * back through TaskManager.get. Because it is static synchronized, every add and get made through
 * it is serialized on the YueService class lock.
 */
package com.belretro.yjxyuecore.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.belretro.yjxyuecore.bean.TaskManager;

public abstract class YueService extends Service{
	/**
	 * 添加任务
	 */
	public static final int HANDLE_TASK_TYPE_ADD=1;
	/**
	 * 获取任务
	 */
	public static final int HANDLE_TASK_TYPE_GET=2;
	
	/**
	 * 下载文件
	 */
	public static final int TASK_TYPE_DOWNLOAD_FILE=1;
	/**
	 * 更新面板设置
	 */
	public static final int TASK_TYPE_UPDATE_SETTING=2;
	/**
	 * 上传操作记录
	 */
	public static final int TASK_TYPE_UPLOAD_HANDLE_LOGS=3;
	
	/**
	 * 收藏消息
	 */
	public static final int TASK_TYPE_COLLECT=4;
	
	/**
	 * 更新文件阅读指针
	 */
	public static final int TASK_TYPE_UPDATE_CURSOR=5;
	
	/**
	 * 上传文件
	 */
	public static final int TASK_TYPE_UPLOAD_FILE=6;
	
	/**
	 * 蜜聊消息统计
	 */
	public static final int TASK_TYPE_MSG_TJ=7;
	/**
	 * 消息已读
	 */
	public static final int TASK_TYPE_SET_MSG_READED=8;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it can only be started.
		return null;
	}
	
	/**
	 * For ADD, message goes to TaskManager.add and null is returned. For GET, message is ignored
	 * and TaskManager.get() is returned. Any other handleType does nothing and returns null.
	 */
	public static synchronized Message handleTask(int handleType,Message message){
		Message result=null;
		switch (handleType) {
		case HANDLE_TASK_TYPE_ADD:
			TaskManager.add(message);
			break;
		case HANDLE_TASK_TYPE_GET:
			result=TaskManager.get();
			break;

		default:
			break;
		}
		return result;
	}

}
