/*
 * Adapts a Baidu PCS SDK client to the IPcsApi interface. Each operation reads its inputs from a
 * string-keyed params map and builds a new result map with keys such as err_code, err_msg or msg,
 * plus file fields. One shared instance and one static BaiduPCSClient are created lazily by
 * getInstance, which also replaces the client's access token on every call. getInstance must
 * therefore run before any other method, because they all dereference the static client. Quota
 * lookup uses a plain HTTP GET instead of the SDK, and several operations simply return null.
 */
package com.belretro.open.pcs.bigclouddisk;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.belretro.androidcore.BaseAppContext;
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
 * 基于百度PCS SDK的网盘接口实现
 */

public class BigCloudDiskPcsApi implements IPcsApi {
    public final static String FILEURL = "https://c.pcs.baidu.com/rest/2.0/pcs/file";
    private static final String TAG = "BigCloudDiskPcsApi";
    /**
     * Single shared adapter handed out by getInstance; it holds no per-instance state, so every
     * caller effectively shares the static client below.
     */
    private static BigCloudDiskPcsApi instance = null;
    /**
     * Static SDK client used by every operation; its access token is whatever the most recent
     * getInstance call supplied, so one caller's token applies to all later calls.
     */
    private static BaiduPCSClient api = null;

    private BigCloudDiskPcsApi() {
    }

    /**
     * Creates the adapter and client only on the first call, but sets the token every time, so
     * passing a new token here switches the account for every user of the shared client.
     */
    public static BigCloudDiskPcsApi getInstance(String accessToken) throws Exception {
        if (instance == null) {
            instance = new BigCloudDiskPcsApi();
        }
        if (api == null) {
            api = new BaiduPCSClient();
        }
        api.setAccessToken(accessToken);
        return instance;
    }

    @Override
    public Map<String, Object> getQuotaInfo(Map<String, Object> params) throws Exception {
        Map<String, Object> result = new HashMap<>();
        String url = null;
        BaseAppContext appContext = null;
        // Wrong value types in params raise ClassCastException here; it is printed and the locals
        // stay null, which the next check turns into err_code -1.
        try {
            appContext = (BaseAppContext) params.get("appContext");
            url = (String) params.get("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing context or blank URL returns a map holding only err_code -1, without any
        // network request.
        if (appContext == null || StringUtils.isTrimedEmpty(url)) {
            result.put("err_code", -1);
            return result;
        }
        try {
            String json = BaseHttpClient.get(appContext, url);
            JSONObject jsonObject = new JSONObject(json);
            // A response with no errorCode field counts as success (0); quota and used then
            // default to -1 when absent, so callers should treat -1 as unknown.
            int errorCode = jsonObject.optInt("errorCode", 0);
            result.put("err_code", errorCode);
            if (errorCode == 0) {
                long quota = jsonObject.optLong("quota", -1);
                long used = jsonObject.optLong("used", -1);
                result.put("quota", quota);
                result.put("used", used);
                LogUtil.i(TAG, "getQuotaInfo", "quota = " + quota + ", used = " + used);
            } else {
                // Fallback text used when the server reports an error code but gives no errorMsg.
                String errorMsg = jsonObject.optString("errorMsg", "服务器无错误说明");
                result.put("err_msg", errorMsg);
            }
        } catch (Exception e) {
            // Any request or JSON parsing failure forces err_code to -1, even if an earlier put
            // had stored the server's code.
            e.printStackTrace();
            result.put("err_code", -1);
        }
        return result;
    }

    @Override
    public Map<String, Object> uploadSimpleFile(Map<String, Object> params) throws Exception {
        // Both source and target keys are required; a missing key throws NullPointerException from
        // toString, which propagates to the caller.
        BaiduPCSActionInfo.PCSFileInfoResponse fileInfo = api.uploadFile(params.get("source").toString(), params.get("target").toString(), new BaiduPCSStatusListener() {
            @Override
            public void onProgress(long sended, long total) {
                // Double division: when total is 0 the logged percentage is NaN or Infinity rather
                // than an exception.
                LogUtil.i(TAG, "uploadSimpleFile.onProgress", " 上传文件的百分比: " + (sended * 100.0 / total) + "%");
            }

            @Override
            public long progressInterval() {
                // Milliseconds between progress callbacks requested from the SDK for this
                // listener-less overload.
                return 500;
            }
        });
        Map<String, Object> result = new HashMap<>();
        // Status and file fields are copied without checking errorCode, so a failed upload still
        // returns whatever the SDK placed in commonFileInfo.
        result.put("err_code", fileInfo.status.errorCode);
        result.put("err_msg", fileInfo.status.message);
        LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + fileInfo.status.errorCode + ", errorMsg = " + fileInfo.status.message);
        result.put("path", fileInfo.commonFileInfo.path);
        result.put("size", fileInfo.commonFileInfo.size);
        result.put("ctime", fileInfo.commonFileInfo.cTime);
        result.put("mtime", fileInfo.commonFileInfo.mTime);
        return result;
    }

    @Override
    public Map<String, Object> uploadSimpleFile(Map<String, Object> params, final PCSUploadStatusListener pcsUploadStatusListener) throws Exception {
        BaiduPCSActionInfo.PCSFileInfoResponse fileInfo = api.uploadFile(params.get("source").toString(), params.get("target").toString(), new BaiduPCSStatusListener() {
            @Override
            public void onProgress(long sended, long total) {
                if (pcsUploadStatusListener != null) {
                    pcsUploadStatusListener.onProgress(sended, total);
                }
                LogUtil.i(TAG, "uploadSimpleFile.onProgress", " 上传文件的百分比: " + (sended * 100.0 / total) + "%");
            }

            @Override
            public long progressInterval() {
                return pcsUploadStatusListener != null ? pcsUploadStatusListener.progressInterval() : 500L;
            }
        });
        Map<String, Object> result = new HashMap<>();
        result.put("err_code", fileInfo.status.errorCode);
        result.put("err_msg", fileInfo.status.message);
        LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + fileInfo.status.errorCode + ", errorMsg = " + fileInfo.status.message);
        result.put("path", fileInfo.commonFileInfo.path);
        result.put("size", fileInfo.commonFileInfo.size);
        result.put("ctime", fileInfo.commonFileInfo.cTime);
        result.put("mtime", fileInfo.commonFileInfo.mTime);
        return result;
    }

    @Override
    public Map<String, Object> cloudMatchAndUploadFile(Map<String, Object> params, final PCSUploadStatusListener pcsUploadStatusListener) throws Exception {
        String localFilePath = params.get("source").toString();
        // Starts at the threshold so that, if reading the length throws, the strict comparison
        // below chooses a plain upload. File.length also yields 0 for a missing file, which again
        // means a plain upload.
        long fileSize = Params._256KB;
        try {
            File file = new File(localFilePath);
            fileSize = file.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BaiduPCSActionInfo.PCSFileInfoResponse fileInfo;
        // Only files strictly larger than Params._256KB try cloud matching. A file exactly at the
        // threshold, or one byte smaller, goes through the ordinary upload; one byte larger goes
        // to cloudMatchAndUploadFile.
        if (fileSize > Params._256KB) {
            // This listener forwards progress but neither logs nor overrides progressInterval, so
            // the SDK's own default interval applies on the cloud-match path.
            fileInfo = api.cloudMatchAndUploadFile(localFilePath, params.get("target").toString(), new BaiduPCSStatusListener() {
                @Override
                public void onProgress(long sended, long total) {
                    if (pcsUploadStatusListener != null) {
                        pcsUploadStatusListener.onProgress(sended, total);
                    }
                }
            });
        } else {
            fileInfo = api.uploadFile(params.get("source").toString(), params.get("target").toString(), new BaiduPCSStatusListener() {
                @Override
                public void onProgress(long sended, long total) {
                    if (pcsUploadStatusListener != null) {
                        pcsUploadStatusListener.onProgress(sended, total);
                    }
                    LogUtil.i(TAG, "uploadSimpleFile.onProgress", " 上传文件的百分比: " + (sended * 100.0 / total) + "%");
                }

                @Override
                public long progressInterval() {
                    return pcsUploadStatusListener != null ? pcsUploadStatusListener.progressInterval() : 500L;
                }
            });
        }
        // Both branches produce a PCSFileInfoResponse, so the result map has the same keys
        // regardless of which upload path ran.
        Map<String, Object> result = new HashMap<>();
        result.put("err_code", fileInfo.status.errorCode);
        result.put("err_msg", fileInfo.status.message);
        LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + fileInfo.status.errorCode + ", errorMsg = " + fileInfo.status.message);
        result.put("path", fileInfo.commonFileInfo.path);
        result.put("size", fileInfo.commonFileInfo.size);
        result.put("ctime", fileInfo.commonFileInfo.cTime);
        result.put("mtime", fileInfo.commonFileInfo.mTime);
        return result;
    }

    @Override
    public Map<String, Object> uploadSuperFile(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> uploadFile(Map<String, Object> params) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
            // A non-String value here throws ClassCastException, which the catch below reports as
            // err_code 48.
            String localTmpFilePath = (String) params.get("source"); //本地文件路径
            String netPath = (String) params.get("target"); //服务器文件路径
            //先删后传
            BaiduPCSActionInfo.PCSSimplefiedResponse responseDeleted = api.deleteFile(netPath);
            LogUtil.i(TAG, "uploadFile", "delete file, errorCode = " + responseDeleted.errorCode + ", message = " + responseDeleted.message);
            // Upload proceeds only when the delete returns 0 or 31066; any other delete code is
            // returned unchanged and nothing is uploaded.
            if (responseDeleted.errorCode == 0 || responseDeleted.errorCode == 31066) {
                BaiduPCSActionInfo.PCSFileInfoResponse fileInfo = api.uploadFile(localTmpFilePath, netPath);
                LogUtil.i(TAG, "uploadFile", "upload file, errorCode = " + fileInfo.status.errorCode + ", message = " + fileInfo.status.message);
                result.put("err_code", fileInfo.status.errorCode);
                result.put("err_msg", fileInfo.status.message);
            } else {
                result.put("err_code", responseDeleted.errorCode);
                result.put("err_msg", responseDeleted.message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception in the delete-then-upload sequence is reported as err_code 48, with
            // the exception message appended to err_msg; nothing is rethrown.
            result.put("err_code", 48);
            result.put("err_msg", "上传失败！异常为：" + e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> downloadFile(Map<String, Object> params) throws Exception {
        // Both keys are read with toString, so a missing source or target throws
        // NullPointerException before the SDK is called.
        LogUtil.i(TAG, "downloadFile", "source = " + params.get("source").toString() + ", targe = " + params.get("target").toString());
        BaiduPCSActionInfo.PCSSimplefiedResponse simplefied = api.downloadFile(params.get("source").toString(), params.get("target").toString());
        Map<String, Object> result = new HashMap<>();
        result.put("err_code", simplefied.errorCode);
        // Download and delete results put the message under msg, whereas the upload, mkdir and
        // list results use err_msg.
        result.put("msg", simplefied.message);
        LogUtil.i(TAG, "downloadFile", "errorCode = " + simplefied.errorCode + ", message = " + simplefied.message);
        return result;
    }

    @Override
    public Map<String, Object> mkdir(Map<String, Object> params) throws Exception {
        // Reads the path key. The result carries path and timestamps from the created directory,
        // but no size.
        BaiduPCSActionInfo.PCSFileInfoResponse fileInfo = api.makeDir(params.get("path").toString());
        Map<String, Object> result = new HashMap<>();
        result.put("err_code", fileInfo.status.errorCode);
        result.put("err_msg", fileInfo.status.message);
        LogUtil.i(TAG, "uploadSimpleFile", "errorCode = " + fileInfo.status.errorCode + ", errorMsg = " + fileInfo.status.message);
        result.put("path", fileInfo.commonFileInfo.path);
        result.put("ctime", fileInfo.commonFileInfo.cTime);
        result.put("mtime", fileInfo.commonFileInfo.mTime);
        return result;
    }

    @Override
    public Map<String, Object> getMetaInfo(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> getMetasInfo(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> list(Map<String, Object> params) throws Exception {
        LogUtil.i(TAG, "list", params.get("path").toString());
        // The path, by and order keys are all required and passed to the SDK as strings; a missing
        // one throws NullPointerException.
        BaiduPCSActionInfo.PCSListInfoResponse listInfo = api.list(params.get("path").toString(), params.get("by").toString(), params.get("order").toString());
        LogUtil.i(TAG, "list", "errorCode = " + listInfo.status.errorCode + ", errorMsg = " + listInfo.status.message);
        Map<String, Object> result = new HashMap<>();
        // On success the map holds only a list entry and no err_code; on failure it holds only
        // err_code and err_msg. Callers must check which keys are present.
        if (listInfo.status.errorCode == 0) {
            Iterator<BaiduPCSActionInfo.PCSCommonFileInfo> iterator = listInfo.list.iterator();
            List<CommonFileInfo> fileInfos = new ArrayList<>();
            while (iterator.hasNext()) {
                BaiduPCSActionInfo.PCSCommonFileInfo commonFileInfo = iterator.next();
                // Each SDK entry is copied into the project's own CommonFileInfo, so callers
                // receive path, timestamps, size and directory flag without depending on SDK
                // types.
                CommonFileInfo fileInfo = new CommonFileInfo();
                fileInfo.path = commonFileInfo.path;
                fileInfo.cTime = commonFileInfo.cTime;
                fileInfo.mTime = commonFileInfo.mTime;
                fileInfo.size = commonFileInfo.size;
                fileInfo.isDir = commonFileInfo.isDir;
                fileInfos.add(fileInfo);
            }
            result.put("list", fileInfos);
        } else {
            result.put("err_code", listInfo.status.errorCode);
            result.put("err_msg", listInfo.status.message);
        }
        return result;
    }

    @Override
    public Map<String, Object> move(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> moves(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> copy(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> copys(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> delete(Map<String, Object> params) throws Exception {
        // Single deletion reads the file_delete key and returns the SDK's code and message
        // unchanged.
        BaiduPCSActionInfo.PCSSimplefiedResponse simplefied = api.deleteFile(params.get("file_delete").toString());
        Map<String, Object> result = new HashMap<>();
        result.put("err_code", simplefied.errorCode);
        result.put("msg", simplefied.message);
        return result;
    }

    @Override
    public Map<String, Object> deletes(Map<String, Object> params) throws Exception {
        // Unchecked cast: the file_deletes value must be a List of path strings. A value of
        // another type throws ClassCastException, which is not caught here and reaches the caller.
        BaiduPCSActionInfo.PCSSimplefiedResponse simplefied = api.deleteFiles((List<String>) params.get("file_deletes"));
        Map<String, Object> result = new HashMap<>();
        result.put("err_code", simplefied.errorCode);
        result.put("msg", simplefied.message);
        return result;
    }

    @Override
    public Map<String, Object> search(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> generate(Map<String, Object> params) throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> diff(Map<String, Object> params) throws Exception {
        return null;
    }
}
