/*
 * Implements the generic PCS interface on top of one shared BaiduPCSClient. Each method reads its
 * inputs from the params map under Params keys, calls the client, and copies status and file
 * fields into a new HashMap under the same keys. getInstance must run first, because it creates
 * the static client and stores the access token that later calls use, including the hand-built
 * diff request. Upload variants differ in how they report progress and whether they delete the
 * target first. diff skips the client, calling the REST endpoint and parsing the JSON itself.
 */
package com.belretro.open.pcs.baidu;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.belretro.androidcore.net.BaseHttpClient;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.open.pcs.CommonFileInfo;
import com.belretro.open.pcs.IPcsApi;
import com.belretro.open.pcs.PCSUploadStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 百度PCS文件接口的实现
 */
public class BaiduPcsApi implements IPcsApi{
	public static final String FILEURL = "https://c.pcs.baidu.com/rest/2.0/pcs/file";
	protected static final String TAG = "BaiduPcsApi";

	private BaiduPcsApi() {

	}

	/**
	 * All three are static, so every caller shares one instance, one client and the most recently
	 * supplied token.
	 */
	private static BaiduPcsApi instance = null;
	private static BaiduPCSClient api = null;
	/**
	 * Copied here because diff appends it to a URL it builds itself instead of going through api.
	 */
	private static String accessToken = null;

	/**
	 * Creates the singleton and client only once but always replaces the token, so a later call
	 * with another token switches every holder of the instance to that token.
	 */
	public static BaiduPcsApi getInstance(String accessToken) throws Exception {
		if (instance == null) {
			instance = new BaiduPcsApi();
		}
		
		if(api == null){
			api = new BaiduPCSClient();
		}
		api.setAccessToken(accessToken);
		BaiduPcsApi.accessToken = accessToken;
		return instance;
	}

	/**
	 * Ignores params; the quota and used values come straight from the client's quota response,
	 * and err_code and err_msg are always filled.
	 */
	@Override
	public Map<String, Object> getQuotaInfo(Map<String, Object> params) throws Exception {
		BaiduPCSActionInfo.PCSQuotaResponse info = api.quota();
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("err_code", info.status.errorCode);
		ret.put("err_msg", info.status.message);
		ret.put("quota", info.total);
		ret.put("used", info.used);
		LogUtil.i(TAG, "getQuotaInfo", "errorCode = " + info.status.errorCode + ", errorMsg = " + info.status.message);
		LogUtil.i(TAG, "getQuotaInfo", "info.total = " + info.total +", info.used = " + info.used);
		return ret;
	}

	/**
	 * Needs source, the local path, and target, the remote path. A missing key throws
	 * NullPointerException from toString before any request, and progress is only logged.
	 */
	@Override
	public Map<String, Object> uploadSimpleFile(Map<String, Object> params) throws Exception {
		BaiduPCSActionInfo.PCSFileInfoResponse info = api.uploadFile(params.get("source").toString(), params.get("target").toString(), new BaiduPCSStatusListener() {
			@Override
			public long progressInterval() {
				return 500;
			}

			@Override
			public void onProgress(long sended, long total) {
				// Double division: 512 sent of 2048 logs 25.0%, and a total of 0 logs NaN or
				// Infinity instead of throwing.
				LogUtil.i(TAG, "uploadSimpleFile.onProgress", " 上传文件的百分比: " + (sended*100.0/total)+"%");
			}
			
		});
		// commonFileInfo is read whatever the error code, so path, size, ctime and mtime are
		// copied even when status reports a failure.
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("err_code", info.status.errorCode);
		ret.put("err_msg", info.status.message);
		LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + info.status.errorCode + ", errorMsg = " +  info.status.message);
		ret.put("path", info.commonFileInfo.path);
		ret.put("size", info.commonFileInfo.size);
		ret.put("ctime", info.commonFileInfo.cTime);
		ret.put("mtime", info.commonFileInfo.mTime);
		return ret;
	}

	/**
	 * Same as the single-argument form, but the caller's listener sets the interval and receives
	 * every progress call; a null listener gives interval 500 and logging only.
	 */
	@Override
	public Map<String, Object> uploadSimpleFile(Map<String, Object> params, final PCSUploadStatusListener pcsUploadStatusListener) throws Exception {
		BaiduPCSActionInfo.PCSFileInfoResponse info = api.uploadFile(params.get("source").toString(), params.get("target").toString(), new BaiduPCSStatusListener() {
			@Override
			public long progressInterval() {
				return pcsUploadStatusListener != null ? pcsUploadStatusListener.progressInterval() : 500;
			}

			@Override
			public void onProgress(long sended, long total) {				
				if(pcsUploadStatusListener != null){
					pcsUploadStatusListener.onProgress(sended, total);
				}				
				LogUtil.i(TAG, "uploadSimpleFile.onProgress", " 上传文件的百分比: " + (sended*100.0/total)+"%");
			}
			
		});
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("err_code", info.status.errorCode);
		ret.put("err_msg", info.status.message);
		LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + info.status.errorCode + ", errorMsg = " +  info.status.message);
		ret.put("path", info.commonFileInfo.path);
		ret.put("size", info.commonFileInfo.size);
		ret.put("ctime", info.commonFileInfo.cTime);
		ret.put("mtime", info.commonFileInfo.mTime);
		return ret;
	}
	

	/**
	 * Picks the upload path from the local file size; the result keys match uploadSimpleFile.
	 */
	@Override
	public Map<String, Object> cloudMatchAndUploadFile(Map<String, Object> params, final PCSUploadStatusListener pcsUploadStatusListener) throws Exception {
		String source = params.get("source").toString();
		// Starts at exactly 256KB so that, if reading the length throws, the check below is false
		// and the plain upload path is taken.
		long dataLength = Params._256KB;
		try{
			File file = new File(source);
			// File.length returns 0 for a path that does not exist, which also leads to the plain
			// upload.
			dataLength = file.length();
		}catch(Exception e){
			e.printStackTrace();
		}

		BaiduPCSActionInfo.PCSFileInfoResponse info;
		// Strictly greater: a 300 KB file (307200 bytes) exceeds 262144 and tries cloud matching,
		// while a file of exactly 262144 bytes uses the plain upload.
		if(dataLength > Params._256KB){
			// This listener only forwards progress; it neither overrides progressInterval nor
			// logs.
			info = api.cloudMatchAndUploadFile(source, params.get("target").toString(), new BaiduPCSStatusListener() {
				@Override
				public void onProgress(long sended, long total) {
					if(pcsUploadStatusListener != null){
						pcsUploadStatusListener.onProgress(sended, total);
					}
				}
			});
		}else{
			info = api.uploadFile(params.get("source").toString(), params.get("target").toString(), new BaiduPCSStatusListener() {
				@Override
				public long progressInterval() {
					return pcsUploadStatusListener != null ? pcsUploadStatusListener.progressInterval() : 500;
				}

				@Override
				public void onProgress(long sended, long total) {				
					if(pcsUploadStatusListener != null){
						pcsUploadStatusListener.onProgress(sended, total);
					}				
					LogUtil.i(TAG, "uploadSimpleFile.onProgress", " 上传文件的百分比: " + (sended*100.0/total)+"%");
				}
				
			});
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("err_code", info.status.errorCode);
		ret.put("err_msg", info.status.message);
		LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + info.status.errorCode + ", errorMsg = " +  info.status.message);
		ret.put("path", info.commonFileInfo.path);
		ret.put("size", info.commonFileInfo.size);
		ret.put("ctime", info.commonFileInfo.cTime);
		ret.put("mtime", info.commonFileInfo.mTime);
		return ret;
	}
	
	@Override
	public Map<String, Object> uploadSuperFile(Map<String, Object> params) {		
		return null;
	}

	/**
	 * Replaces a remote file: it deletes target first and uploads only after that delete reports
	 * success or absence. A failed delete keeps the old file and returns the delete's code. No
	 * progress listener is passed to the upload.
	 */
	@Override
	public Map<String, Object> uploadFile(Map<String, Object> params) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>(); 
		try{
			String localTmpFilePath = (String)params.get(Params.FILE_SOURCE);
			String netPath = (String)params.get(Params.FILE_TARGET);

			BaiduPCSActionInfo.PCSSimplefiedResponse deleteInfo = api.deleteFile(netPath);
			LogUtil.i(TAG, "uploadFile", "delete file, errorCode = " + deleteInfo.errorCode + ", message = " + deleteInfo.message);
			if(deleteInfo.errorCode == 0 || deleteInfo.errorCode == 31066){
				//说明删除成功或者不存在对应文件，可以进行上传操作了
				BaiduPCSActionInfo.PCSFileInfoResponse uploadInfo = api.uploadFile(localTmpFilePath, netPath);
				LogUtil.i(TAG, "uploadFile", "upload file, errorCode = " + uploadInfo.status.errorCode + ", message = " + uploadInfo.status.message);
				ret.put(Params.ERROR_CODE, uploadInfo.status.errorCode);
				ret.put(Params.ERROR_MSG, uploadInfo.status.message);
			}else{
				//表示删除的时候出错了，这里直接返回错误码
				ret.put(Params.ERROR_CODE, deleteInfo.errorCode);
				ret.put(Params.ERROR_MSG, deleteInfo.message);	
			}
			return ret;
		}catch(Exception e){
			// Any exception, such as a ClassCastException from a non-String source or target,
			// becomes an error map here instead of propagating, despite the throws clause.
			e.printStackTrace();
			ret.put(Params.ERROR_CODE, 48);	//PCS-> 云存储服务暂不可用
			ret.put(Params.ERROR_MSG, "上传失败！异常为：" + e.getMessage());
			return ret;
		}
	}


	/**
	 * Downloads the remote source into the local target. The message is stored under msg rather
	 * than err_msg, and the first log line already needs both keys present.
	 */
	@Override
	public Map<String, Object> downloadFile(Map<String, Object> params) {
		LogUtil.i(TAG, "downloadFile", "source = " +  params.get("source").toString() + ", targe = " + params.get("target").toString());
		BaiduPCSActionInfo.PCSSimplefiedResponse info = api.downloadFile(params.get("source").toString(),params.get("target").toString());
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("err_code", info.errorCode);
		res.put("msg", info.message);
		LogUtil.i(TAG, "downloadFile", "errorCode = " + info.errorCode + ", message = " + info.message);
		return res;
	}

	/**
	 * Only path is required, and the result carries no size key, unlike the upload results.
	 */
	@Override
	public Map<String, Object> mkdir(Map<String, Object> params) {
		BaiduPCSActionInfo.PCSFileInfoResponse info = api.makeDir(params.get("path").toString());
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("err_code", info.status.errorCode);
		ret.put("err_msg", info.status.message);
		LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + info.status.errorCode + ", errorMsg = " +  info.status.message);
		ret.put("path", info.commonFileInfo.path);
		ret.put("ctime", info.commonFileInfo.cTime);
		ret.put("mtime", info.commonFileInfo.mTime);		
		return ret;
	}

	@Override
	public Map<String, Object> getMetaInfo(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> getMetasInfo(Map<String, Object> params) {
		return null;
	}

	/**
	 * Requires path, by and order, each turned into a string with toString. On success the map
	 * holds only list, with no err_code key. On failure it holds only err_code and err_msg, so
	 * callers tell the cases apart by which keys exist.
	 */
	@Override
	public Map<String, Object> list(Map<String, Object> params) {
		LogUtil.i(TAG, "list", params.get("path").toString());
		BaiduPCSActionInfo.PCSListInfoResponse info = api.list(params.get("path").toString(), params.get("by").toString(), params.get("order").toString());
		LogUtil.i(TAG, "list", "errorCode = " + info.status.errorCode + ", errorMsg = " + info.status.message);
		Map<String, Object> ret = new HashMap<String, Object>();
		if(info.status.errorCode == 0) {
			Iterator<BaiduPCSActionInfo.PCSCommonFileInfo> it = info.list.iterator();
			List<CommonFileInfo> fileList = new ArrayList<CommonFileInfo>();
			while(it.hasNext()){
				BaiduPCSActionInfo.PCSCommonFileInfo pcsFileInfo = it.next();
				// Only path, both times, size and isDir are copied; blockList, hasSubFolder and
				// isdelete keep their default values.
				CommonFileInfo fileInfo = new CommonFileInfo();
				fileInfo.path = pcsFileInfo.path;
				fileInfo.cTime = pcsFileInfo.cTime;
				fileInfo.mTime = pcsFileInfo.mTime;
				fileInfo.size = pcsFileInfo.size;
				fileInfo.isDir = pcsFileInfo.isDir;
				fileList.add(fileInfo);
			}
			ret.put("list", fileList);
		}else{
			ret.put("err_code", info.status.errorCode);
			ret.put("err_msg", info.status.message);
		}
		return ret;
	}

	@Override
	public Map<String, Object> move(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> moves(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> copy(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> copys(Map<String, Object> params) {
		return null;
	}

	/**
	 * Deletes the one remote path under file_delete and reports the outcome under err_code and
	 * msg.
	 */
	@Override
	public Map<String, Object> delete(Map<String, Object> params) {
		BaiduPCSActionInfo.PCSSimplefiedResponse info = api.deleteFile(params.get("file_delete").toString());
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("err_code", info.errorCode);
		res.put("msg", info.message);
		return res;
	}

	@Override
	public Map<String, Object> deletes(Map<String, Object> params) {
		// A value that is not a List fails here with ClassCastException, and the cast does not
		// check that the elements are strings.
		BaiduPCSActionInfo.PCSSimplefiedResponse info = api.deleteFiles((List<String>) params.get("file_deletes"));
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("err_code", info.errorCode);
		res.put("msg", info.message);
		return res;
	}

	@Override
	public Map<String, Object> search(Map<String, Object> params) {
		return null;
	}

	@Override
	public Map<String, Object> generate(Map<String, Object> params) {
		return null;
	}

	/**
	 * Fetches changes since the given cursor. It builds the REST URL from the stored token and the
	 * cursor as given, fetches it, then parses the JSON reply. Success yields diff_cursor,
	 * diff_has_more and list. Every failure path yields err_code and err_msg, with -1 for an empty
	 * reply or any exception.
	 */
	@Override
	public Map<String, Object> diff(Map<String, Object> params) {
		Map<String, Object> ret = new HashMap<String, Object>();
		String cursor = (String) params.get(Params.DIFF_CURSOR);
		StringBuilder urlStringBuilder = new StringBuilder("https://pcs.baidu.com/rest/2.0/pcs/file?method=diff&access_token=");
		urlStringBuilder.append(accessToken);
		urlStringBuilder.append("&cursor=");
		urlStringBuilder.append(cursor);
		
		LogUtil.i(TAG, "diff", "cursor = " + cursor);
		try{
			String json = BaseHttpClient.httpsGet(urlStringBuilder.toString());
			//检查json的合法性
			if(!StringUtils.isTrimedEmpty(json)){
				JSONObject job = new JSONObject(json);
				// A reply without an error_code field counts as success.
				int errorCode = job.optInt("error_code", 0);
				if(errorCode == 0){
					//通信正确	
					ret.put(Params.DIFF_CURSOR, job.optString("cursor"));
					// The cursor above goes under the same key this method reads its input from,
					// so the result map can be passed back as params for the next call; has_more
					// is false when absent.
					ret.put(Params.DIFF_HAS_MORE, job.optBoolean("has_more"));
					// If entries is missing, optJSONObject returns null and the keys call throws,
					// which the catch below reports as err_code -1.
					JSONObject entries = job.optJSONObject("entries");
					List<CommonFileInfo> fileList = new ArrayList<CommonFileInfo>();
					Iterator<String> it = entries.keys();
					while(it.hasNext()){
						String key = it.next();
						JSONObject fileInfo = entries.optJSONObject(key);
						CommonFileInfo commonFileInfo = new CommonFileInfo();
						// isdelete and isdir are numeric in the JSON, and any non-zero value
						// counts as true, for example 1 for a deleted entry.
						commonFileInfo.isdelete = fileInfo.optInt("isdelete") != 0;
						commonFileInfo.path = fileInfo.optString(Params.FILE_PATH);
						commonFileInfo.cTime = fileInfo.optLong(Params.FILE_CTIME);
						commonFileInfo.mTime = fileInfo.optLong(Params.FILE_MTIME);
						commonFileInfo.size = fileInfo.optLong(Params.FILE_SIZE);
						commonFileInfo.isDir = fileInfo.optInt("isdir") != 0;
						fileList.add(commonFileInfo);
					}
					ret.put("list", fileList);
				}else{
					ret.put(Params.ERROR_CODE, errorCode);
					ret.put(Params.ERROR_MSG, job.optString("error_msg"));
				}
			}else{
				//返回的json字符串为空
				LogUtil.i(TAG, "diff", "json 为空");
				ret.put(Params.ERROR_CODE, -1);
				ret.put(Params.ERROR_MSG, "json 为空");
			}
		}catch(Exception e){
			// Catches network failures from httpsGet and JSON parse errors alike; unlike
			// uploadFile, the exception's message is not kept in the result.
			e.printStackTrace();
			ret.put(Params.ERROR_CODE, -1);
			ret.put(Params.ERROR_MSG, "异常");
		}
		return ret;
	}

}
