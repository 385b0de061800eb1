/*
 * Holds metadata for one audio or video file and derives display values from it. The icon resource
 * is chosen by the path's extension, the modification time is formatted as date and time, and the
 * byte size is shown in B, KB or MB. The time is treated as seconds and multiplied by 1000 for
 * formatting, and the size is scaled by powers of 1024.
 */
package com.belretro.androidcore.media;

import android.text.format.DateFormat;

import com.belretro.androidcore.R;
import com.belretro.androidcore.utils.StringUtils;

import java.text.DecimalFormat;

/**
 * 音频媒体文件和视频媒体文件
 * 
 * 
 */
public class MediaFile {
	private int id;
	/** 路径 */
	private String path;
	/** 文件显示名称 */
	private String displayName;
	/** 文件大小 */
	private long size;
	/** 修改时间 */
	private long dateMotified;
	/** 歌手名 */
	private String artist;

	public MediaFile() {
		super();
	}

	public MediaFile(int id, String path, String displayName, String artist,
			long size, long dateMotified) {
		super();
		this.id = id;
		this.path = path;
		this.displayName = displayName;
		this.artist = artist;
		this.size = size;
		this.dateMotified = dateMotified;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDateMotified() {
		return dateMotified;
	}

	public void setDateMotified(long dateMotified) {
		this.dateMotified = dateMotified;
	}

	/**
	 * Extensions are matched case-sensitively and in order: .mp4 gives the video icon; .mp3, .amr
	 * and .wav give the music icon; anything else, including a null or blank path, gives the
	 * unknown-file icon.
	 */
	public int getIconId() {
		int resId = R.drawable.icon_unknown_file;
		if (StringUtils.isTrimedEmpty(path)) {
			resId = R.drawable.icon_unknown_file;
		} else if (path.endsWith(".mp4")) {
			resId = R.drawable.icon_video;
		} else if (path.endsWith(".mp3")) {
			resId = R.drawable.icon_music;
		} else if (path.endsWith(".amr")) {
			resId = R.drawable.icon_music;
		} else if (path.endsWith(".wav")) {
			resId = R.drawable.icon_music;
		}
		return resId;
	}

	public String getDateTime() {
		// kk is the 1-24 hour field; the stored seconds become the milliseconds that format
		// expects.
		return (String) DateFormat.format("yyyy-MM-dd kk:mm", dateMotified
				* 1000);
	}

	public String getSizeText() {
		DecimalFormat df = new DecimalFormat("#0.0");
		// Example: 1536 bytes gives 1.5KB and 2621440 bytes gives 2.5MB; sizes of 1024^3 bytes or
		// more return a fixed text.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1024.0 / 1024.0) + "MB";
		} else {
			return "超大文件";
		}
	}

	@Override
	public String toString() {
		// The label reads Audio even when the file is a video.
		return "Audio [id=" + id + ", path=" + path + ", displayName="
				+ displayName + ", size=" + size + ", dateMotified="
				+ dateMotified + ", artist=" + artist + "]";
	}

}
