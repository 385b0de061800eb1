/*
 * Progress callback; BaiduPcsApi forwards onProgress calls to it and takes progressInterval from
 * it.
 */
package com.belretro.open.pcs;

public interface PCSUploadStatusListener {
	public void onProgress(long sended, long total);
	public long progressInterval();
}
