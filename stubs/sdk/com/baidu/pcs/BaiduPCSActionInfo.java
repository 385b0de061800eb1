/*
 * Stand-in for the Baidu PCS SDK (cloud disk): the result types that BaiduPCSClient returns,
 * with the fields the app reads. Written for this project from its callers.
 */
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {

	/** Result of a call: errorCode 0 means success, otherwise the PCS error code (-1: no answer). */
	public static class PCSSimplefiedResponse {
		public int errorCode;
		public String message;
	}

	/** One file or directory on the cloud disk (times in seconds). */
	public static class PCSCommonFileInfo {
		public String path;
		public long cTime;
		public long mTime;
		public long size;
		public boolean isDir;
	}

	public static class PCSQuotaResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public long total;
		public long used;
	}

	public static class PCSFileInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public PCSCommonFileInfo commonFileInfo = new PCSCommonFileInfo();
	}

	public static class PCSListInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
	}
}
