/*
 * Declares a storage API in which every operation takes a parameter map and returns a result map,
 * both keyed by the string constants in the nested Params class. A caller can get an
 * implementation from PcsApiFactory. It fills params with keys such as source, target or path,
 * then reads err_code and err_msg from the result, plus keys for that operation such as list or
 * quota. Params also holds the 256 KB size limit that decides which upload path is used.
 */
package com.belretro.open.pcs;

import java.util.Map;

/**
 * 这里定义PCS提供的接口
 */
public interface IPcsApi {

	
	/**
	 * 配额管理
	 * @param params
	 * @return 相应表现为：错误码，错误信息，配额，已使用空间
	 * @throws Exception
	 */
	public Map<String, Object> getQuotaInfo(Map<String,Object> params) throws Exception;
	
	public Map<String,Object> uploadSimpleFile(Map<String,Object> params) throws Exception;
    /**
     * The listener may be null; BaiduPcsApi then falls back to an interval of 500 and only logs
     * progress.
     */
    public Map<String,Object> uploadSimpleFile(Map<String,Object> params,final PCSUploadStatusListener pcsUploadStatusListener) throws Exception;
    public Map<String,Object> uploadFile(Map<String,Object> params) throws Exception;
    /**
     * In BaiduPcsApi, files larger than _256KB go through the client's cloud match upload and
     * smaller ones through a plain upload.
     */
    public Map<String,Object> cloudMatchAndUploadFile(Map<String,Object> params,final PCSUploadStatusListener pcsUploadStatusListener) throws Exception;
    public Map<String,Object> uploadSuperFile(Map<String,Object> params) throws Exception;
    public Map<String,Object> downloadFile(Map<String,Object> params) throws Exception;
	
	/**
	 * 增量更新
	 * @param params
	 * @return
	 */
	public Map<String,Object> diff(Map<String,Object> params) throws Exception;
	
	/**
	 * 获取单个文件的基本信息，和list()获取的结果相同
	 * @param params
	 * @return
	 */
	public Map<String,Object> getMetaInfo(Map<String,Object> params) throws Exception;
	
	/**
	 * 获取多个文件的基本信息，和list() 获取的结果相同
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> getMetasInfo(Map<String,Object> params) throws Exception;
	
	
	/**
	 * In BaiduPcsApi the result holds list on success, or err_code and err_msg on failure, never
	 * both.
	 */
	public Map<String,Object> list(Map<String,Object> params) throws Exception;
	public Map<String,Object> mkdir(Map<String,Object> params) throws Exception;
	public Map<String,Object> move(Map<String, Object> params) throws Exception;
	public Map<String,Object> moves(Map<String,Object> params) throws Exception;
	public Map<String,Object> copy(Map<String,Object> params) throws Exception;
	public Map<String,Object> copys(Map<String,Object> params) throws Exception;
	public Map<String,Object> delete(Map<String,Object> params) throws Exception;
	public Map<String,Object> deletes(Map<String,Object> params) throws Exception;
	public Map<String,Object> search(Map<String,Object> params) throws Exception;
	
	
	/**
	 * 获取文件的秒传参数
	 * @param params
	 * @return
	 */
	public Map<String,Object> generate(Map<String,Object> params) throws Exception;
	
	
	public static class Params{
		/**
		 * Size threshold in bytes, 262144.
		 */
		public final static long _256KB = 256 * 1024;
		
		public final static String ERROR_CODE = "err_code";
		public final static String ERROR_MSG = "err_msg";
		/**
		 * BaiduPcsApi puts the message under this key instead of ERROR_MSG in download and delete
		 * results.
		 */
		public final static String MSG = "msg";
		
		public final static String LIST = "list";
		public final static String QUOTA_INFO_QUOTA = "quota";
		public final static String QUOTA_INFO_USED = "used";
		
		/**
		 * This and the ctime, mtime and size keys below also serve as field names when diff parses
		 * its JSON reply.
		 */
		public final static String FILE_PATH = "path";
		public final static String FILE_SOURCE = "source";
		public final static String FILE_TARGET = "target";
		public final static String FILE_CTIME = "ctime";
		public final static String FILE_MTIME = "mtime";
		public final static String FILE_SIZE = "size";
		/**
		 * FILE_DELETE holds one path string, while FILE_DELETES holds a List of path strings.
		 */
		public final static String FILE_DELETE = "file_delete";
		public final static String FILE_DELETES = "file_deletes";

		/**
		 * DIFF_CURSOR is both the diff input and the key under which the next cursor is returned.
		 */
		public final static String DIFF_CURSOR = "diff_cursor";
		public final static String DIFF_HAS_MORE = "diff_has_more";
		
		public final static String BY = "by";
		public final static String ORDER = "order";
		public final static String APPCONTEXT = "appContext";
		public final static String ELDER_ID = "elderId";
		public final static String SHARE_ID = "share_id";
		public final static String URL = "url";
	}
}
