/*
 * Message or file record sent between users, with a local copy path, a network path and a
 * type-dependent payload. Records are created from push JSON, server JSON or a cloud file listing,
 * saved to the database through getContentValues and read back through parse(Cursor). Reading a
 * row whose local file is missing queues a download task in YueService. toShare turns a record
 * into an IShare for display and needs the sender to be one of AppContext's children, otherwise it
 * yields null.
 */
package com.belretro.yjxyuetv.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.belretro.androidcore.bean.Entity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.CommonFileInfo;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.service.YueService;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.io.File;

import org.json.JSONObject;

public class PutyFile extends Entity<PutyFile>{
	private static final long serialVersionUID = 4374547881367838519L;
	public static final String TAG = "PutyFile";
	/**
	 * Codes 1 to 3 track sending and 4 to 5 track downloading; a new instance starts at
	 * STATUS_DOWNLOAD_INIT.
	 */
	public static final int STATUS_SEND_INIT=1;
	public static final int STATUS_SEND_SUCCESS=2;
	public static final int STATUS_SEND_FAIL=3;
	public static final int STATUS_DOWNLOAD_INIT=4;
	public static final int STATUS_DOWNLOAD_SUCCESS=5;
	
	/**
	 * These match the IShare codes of the same name, so the type stored here can be fed straight
	 * into the toShare switch.
	 */
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_LEAVEWORDS = 11;
	
	private String msgId;
	private String toId;
	private String fromId;
	private String localPath;
	private String netPath;
	/**
	 * Kept in seconds: both JSON parsers divide milliseconds by 1000, and toShare fixes values
	 * that were stored in milliseconds.
	 */
	private long sendTime;
	private long size;
	private int type;
	private String text;
	private String descri;
	private int status = STATUS_DOWNLOAD_INIT;
	/**
	 * Stored as ints for the database; toShare treats any value above 0 as true.
	 */
	private int isRead;
	private int isCollected;
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getToId() {
		return toId;
	}
	public void setToId(String toId) {
		this.toId = toId;
	}
	public String getFromId() {
		return fromId;
	}
	public void setFromId(String fromId) {
		this.fromId = fromId;
	}
	
	public int getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
	
	public int getIsCollected() {
		return isCollected;
	}
	public void setIsCollected(int isCollected) {
		this.isCollected = isCollected;
	}

	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getDescri() {
		return descri;
	}
	public void setDescri(String descri) {
		this.descri = descri;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getLocalPath() {
		return localPath;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public String getNetPath() {
		return netPath;
	}
	public void setNetPath(String netPath) {
		this.netPath = netPath;
	}
	public long getSendTime() {
		return sendTime;
	}
	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		if(localPath!=null){
			values.put("localPath", localPath);
		}
		if(netPath!=null){
			values.put("netPath", netPath);
		}
		if(text!=null){
			values.put("text", text);
		}
		if(descri!=null){
			values.put("descri", descri);
		}
		values.put("toId", toId);
		values.put("fromId", fromId);
		values.put("sendTime", sendTime);
		values.put("size", size);
		values.put("isRead", isRead);
		// The column is spelled isColect, and the read in parse must use that same spelling.
		values.put("isColect", isCollected);
		values.put("type", type);
		values.put("status", status);
		values.put("msgId", msgId);
		return values;
	}
	@Override
	public PutyFile parse(Cursor cursor) {
		PutyFile putyFile = new PutyFile();
		putyFile.setId(cursor.getLong(cursor.getColumnIndex("id")));
		putyFile.setToId(cursor.getString(cursor.getColumnIndex("toId")));
		putyFile.setFromId(cursor.getString(cursor.getColumnIndex("fromId")));
		putyFile.setLocalPath(cursor.getString(cursor.getColumnIndex("localPath")));
		putyFile.setNetPath(cursor.getString(cursor.getColumnIndex("netPath")));
		putyFile.setSendTime(cursor.getLong(cursor.getColumnIndex("sendTime")));
		putyFile.setSize(cursor.getLong(cursor.getColumnIndex("size")));
		putyFile.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));
		putyFile.setIsCollected(cursor.getInt(cursor.getColumnIndex("isColect")));
		putyFile.setType(cursor.getInt(cursor.getColumnIndex("type")));
		putyFile.setText(cursor.getString(cursor.getColumnIndex("text")));
		putyFile.setDescri(cursor.getString(cursor.getColumnIndex("descri")));
		putyFile.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		putyFile.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
		try{
			// Only a non-blank path whose file is absent on disk triggers the task; any exception
			// is caught so the row is still returned.
			if(!StringUtils.isTrimedEmpty(putyFile.getLocalPath())&&!new File(putyFile.getLocalPath()).exists()){//本地文件不存在时交给 YueService 处理
				Message task = Message.obtain();
				task.what=YueService.TASK_TYPE_DOWNLOAD_FILE;
				task.obj=putyFile;
				task.arg1=1;
				YueService.handleTask(YueService.HANDLE_TASK_TYPE_ADD, task);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return putyFile;
	}
	/**
	 * Type, text, descri and msgId stay at their defaults, so type is 0 and toShare returns null
	 * until a type is set.
	 */
	public static PutyFile parse(Context context,CommonFileInfo commonFileInfo,String elderId,String juniorId){
		PutyFile putyFile = new PutyFile();
		putyFile.localPath = FilePathUtils.ChangeToLocalPath(context, commonFileInfo.path);
		putyFile.netPath = commonFileInfo.path;
		putyFile.sendTime = commonFileInfo.mTime;
		putyFile.size = commonFileInfo.size;
		putyFile.toId = elderId;
		putyFile.fromId = juniorId;
		putyFile.status = STATUS_DOWNLOAD_INIT;
		return putyFile;
	}
	/**
	 * Push payloads use short keys; a missing string gives null and a missing number gives 0. For
	 * example, s=1500000000123 becomes sendTime 1500000000.
	 */
	public static PutyFile parsePushJson(Context context,JSONObject json){
		PutyFile pf = new PutyFile();
		pf.setMsgId(json.optString("id", null));
		pf.setToId(json.optString("to",null));
		pf.setFromId(json.optString("f",null));
		pf.setSendTime(json.optLong("s", 0)/1000);
		int type = json.optInt("t1", 0);
		String content = json.optString("c", null);
		pf.setNetPath(content);
		String descri = json.optString("d", null);
		pf.setType(type);
		// Text messages carry their body in d and have nothing to fetch, so they are marked
		// downloaded at once. Media types map c to a local path and wait for download.
		if(type==TYPE_TEXT){
			pf.setText(descri);
			pf.setStatus(STATUS_DOWNLOAD_SUCCESS);
		}else{
			pf.setLocalPath(FilePathUtils.ChangeToLocalPath(context, content));
			pf.setDescri(descri);
			pf.setStatus(STATUS_DOWNLOAD_INIT);
		}
		return pf;
	}
	/**
	 * Same mapping as parsePushJson, but for the server's long key names.
	 */
	public static PutyFile parseServerJson(Context context,JSONObject json){
		PutyFile pf = new PutyFile();
		int type = json.optInt("type", 0);
		pf.setMsgId(json.optString("id",null));
		pf.setToId(json.optString("toId",null));
		pf.setFromId(json.optString("fromId",null));
		pf.setSendTime(json.optLong("sendTime", 0)/1000);
		String content = json.optString("content", null);
		pf.setNetPath(content);
		String descri = json.optString("descri", null);
		pf.setType(type);
		if(type==TYPE_TEXT){
			pf.setText(descri);
			pf.setStatus(STATUS_DOWNLOAD_SUCCESS);
		}else{
			pf.setLocalPath(FilePathUtils.ChangeToLocalPath(context, content));
			pf.setDescri(descri);
			pf.setStatus(STATUS_DOWNLOAD_INIT);
		}
		return pf;
	}
	/**
	 * Image and audio fall through to the video case. The null checks keep the first instance
	 * created, so an image still becomes an ImageShare, and all three media types get descri plus
	 * localPath as both file and image path. Any other type, including 0 and 11, yields null.
	 */
	public IShare toShare(){//转换成分享类，必须要有好友，不能陌生人
		IShare share = null;
		switch(type){
			case TYPE_TEXT:
				share=new TextShare();
				share.setText(text);
				break;
			case TYPE_IMAGE:
				if(share==null){
					share = new ImageShare();
				}
			case TYPE_AUDIO:
				if(share==null){
					share = new AudioShare();
				}
			case TYPE_VIDEO:
				if(share==null){
					share = new VideoShare();
				}
				share.setDescri(descri);
				share.setFilePath(localPath);
				share.setImagePath(localPath);
				break;
			default:
				break;
		}
		if(share!=null){
			share.setId(getId());
			share.setMsgId(msgId);
			// The sender is matched by fromId against AppContext's children; the first equal id
			// wins.
			if(!StringUtils.isTrimedEmpty(fromId)&&AppContext.getChildren()!=null){//按说应该有
				for(Child child:AppContext.getChildren()){
					if(fromId.equals(child.getId())){
						share.setChild(child);
						break;
					}
				}
			}
			if(share.getChild()==null){//找不到对应的 Child 时不转换
				share = null;
			}else{
				share.setNetPath(netPath);
				// 10^12 separates units: a seconds value such as 1500000000 stays, while a
				// milliseconds value such as 1500000000000 becomes 1500000000. The field itself is
				// rewritten, so a later getContentValues saves the corrected value.
				if(sendTime>1000000000000L){//sendTime 误存为毫秒时换算成秒
					sendTime = sendTime/1000;
					LogUtil.e(TAG, "存储错误：sendTime 以毫秒为单位，正确的应该是以秒为单位");
				}
				share.setSendTime(sendTime);
				share.setCollected(isCollected>0);
				share.setStatus(status);
				share.setRead(isRead>0);
			}
		}
		return share;
	}
	@Override
	public String toString() {
		return "PutyFile [toId=" + toId + ", fromId=" + fromId + ", msgId="
				+ msgId + ", localPath=" + localPath + ", netPath=" + netPath
				+ ", sendTime=" + sendTime + ", size=" + size + ", type="
				+ type + ", text=" + text + ", descri=" + descri + ", status="
				+ status + ", isRead=" + isRead + ", isCollected="
				+ isCollected + "]";
	}
	
}
