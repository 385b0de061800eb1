/*
 * Application base class offering a per-install ID and string-returning HTTP helpers. getAppId
 * reads or creates a UUID in the BaseAppConfig preferences. The POST and GET helpers delegate to
 * BaseHttpClient with this application as context, log the reply through LogUtil, and return null
 * instead of throwing when a request fails.
 */
package com.belretro.androidcore;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belretro.androidcore.net.BaseHttpClient;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class BaseAppContext extends Application {
    private static final String TAG = "BasicAppContext";
    private static final String APP_UNIQUE_ID = "appUniqueId";

    /**
     * 获得当前App上的应用程序ID，首次调用时生成并保存
     */
    public static String getAppId(Context context) {
        // A missing key comes back as null; that, or a value StringUtils.isTrimedEmpty treats as
        // empty, causes a fresh random UUID to be stored with a synchronous commit, so later calls
        // return the same string until the preferences are cleared.
        String uniqueID = BaseAppConfig.getPreferences(context)
                .getString(APP_UNIQUE_ID, null);
        if (StringUtils.isTrimedEmpty(uniqueID)) {
            uniqueID = UUID.randomUUID().toString();
            BaseAppConfig.getPreferences(context).edit()
                    .putString(APP_UNIQUE_ID, uniqueID).commit();
        }
        return uniqueID;
    }

    // POST
    public String postDataToUrl(String url, Bundle postData) {
        String json = null;
        // Any exception from BaseHttpClient is printed and null is returned, so callers must treat
        // null as failure.
        try {
            json = BaseHttpClient.post(BaseAppContext.this, url,
                    postData, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "postDataToUrl", "json = " + json);
        return json;
    }

    // 支持文件上传
    public String postDataToUrl(String url, Bundle postData, Map<String, File> files) {
        String json = null;
        try {
            json = BaseHttpClient.post(BaseAppContext.this, url,
                    postData, files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "postDataToUrl", "json = " + json);
        return json;
    }

    // GET
    public String getDataFromUrl(String optUrl, Bundle getParams) {
        String json = null;
        String urlWithParams = optUrl;
        try {
            // Values are URL-encoded as UTF-8 via String.valueOf, keys are appended as they are,
            // and a '?' always follows optUrl; for {a=1, b="x y"} the builder holds
            // "optUrl?a=1&b=x+y&" and the last '&' is cut off. Key order follows the Bundle's key
            // set.
            if (getParams != null && getParams.size() > 0) {
                StringBuilder tmpUrlWParams = new StringBuilder(optUrl);
                tmpUrlWParams.append('?');
                Set<String> getParamKeys = getParams.keySet();
                for (String key : getParamKeys) {
                    tmpUrlWParams.append(key);
                    tmpUrlWParams.append('=');
                    tmpUrlWParams
                            .append(URLEncoder.encode(
                                    String.valueOf(getParams.get(key)), "UTF-8"));
                    tmpUrlWParams.append('&');
                }
                urlWithParams = tmpUrlWParams.toString().substring(0,
                        tmpUrlWParams.length() - 1);
            }
            LogUtil.i(TAG, "getDataFromUrl", "urlWithParams = " + urlWithParams);
            json = BaseHttpClient.get(BaseAppContext.this, urlWithParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "getDataFromUrl", "json = " + json);
        return json;
    }
}
