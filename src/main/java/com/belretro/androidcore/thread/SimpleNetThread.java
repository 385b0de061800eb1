/*
 * Thread base class that checks a JSON reply held in json and reports every failure through one
 * overridable onError(int) hook. hasWishData returns true only when the text is not blank, parses,
 * and carries errorCode 0 or no errorCode key.
 */
package com.belretro.androidcore.thread;

import com.belretro.androidcore.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单的网络请求thread
 */
public class SimpleNetThread extends Thread {

    public static final String KEY_ERRORCODE = "errorCode";
    public static final String KEY_ERRORMSG = "errorMsg";

    /**
     * 可能的一些自定义错误值
     */
    public static final int ERROR_JSON_EMPTY = -1;
    public static final int ERROR_EXPCEPTION = -2;

    protected String json = null;
    protected JSONObject jsonObject = null;
    /**
     * Starts at ERROR_JSON_EMPTY and is overwritten only once json parses.
     */
    protected int errorCode = ERROR_JSON_EMPTY;
    public SimpleNetThread() {
        super();
    }

    /**
     * 处理请求错误
     *
     * @param errCode 错误码
     */
    protected void onError(int errCode) {
    }

    /**
     * 判断是否存在数据
     *
     * @return
     */
    protected boolean hasWishData() {
        boolean hasData = false;
        if (StringUtils.isTrimedEmpty(json)) {
            onError(ERROR_JSON_EMPTY);
        } else {
            try {
                //解析jsonObject
                jsonObject = new JSONObject(json);
                //获取error
                errorCode = jsonObject.optInt(KEY_ERRORCODE, 0);

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure reports -2 and blank text reports -1, while codes from the reply
                // pass through unchanged.
                onError(ERROR_EXPCEPTION);
                return hasData;
            }

            if (errorCode != 0) {
                onError(errorCode);
            } else {
                hasData = true;
            }
        }

        return hasData;
    }
}
