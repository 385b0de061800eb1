/*
 * Stand-in for the Baidu PCS SDK (cloud disk): progress listener of BaiduPCSClient uploads.
 * Written for this project from its callers.
 */
package com.baidu.pcs;

public abstract class BaiduPCSStatusListener {

	/** Called while uploading with the bytes sent so far and the file size. */
	public abstract void onProgress(long bytes, long total);

	/** Shortest time in ms between two onProgress calls. */
	public long progressInterval() {
		return 500;
	}
}
