/*
 * Same JSON check as the dialog-based task, but with no loading dialog; the constructor's context
 * is used only for the network-error toast. hasWishData returns true only when json is not blank,
 * parses, and has errorCode 0 or no errorCode key. Blank text triggers onNetError and a nonzero
 * code triggers onError.
 */
package com.belretro.androidcore.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belretro.androidcore.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单明了的网络请求类，没有dialog版本
 */
public abstract class SimpleNetNoDialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final String KEY_ERRORCODE = "errorCode";
    public static final String KEY_ERRORMSG = "errorMsg";
    protected Context context = null;
    protected String json = null;
    protected int errorCode = 0;
    protected String errMsg = null;
    protected JSONObject jsonObject = null;

    public SimpleNetNoDialogAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Result lable) {
        super.onPostExecute(lable);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected abstract Result doInBackground(Params... params);

    /**
     * 有任何Error的时候，会调用此方法
     */
    protected abstract void onError();

    /**
     * 网络问题，没有获取到任何数据
     */
    protected abstract void onNetError();

    /**
     * 判断是否存在数据
     * @return
     */
    protected boolean hasWishData() {
        // Shows a toast on the blank-text path, so call it from a UI-thread callback.
        boolean hasData = false;
        if (StringUtils.isTrimedEmpty(json)) {
            Toast.makeText(context , "网络出错，请检查网络设置！" , Toast.LENGTH_LONG).show();
            onNetError();
        } else {
            try {
                //解析jsonObject
                jsonObject = new JSONObject(json);
                //获取error
                errorCode = jsonObject.optInt(KEY_ERRORCODE , 0);

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure here is silent: no toast and no callback, only false.
                return hasData;
            }

            if (errorCode != 0) {
                // errorCode keeps the parsed value, so an onError implementation can read it.
                onError();
            } else {
                hasData = true;
            }
        }

        return hasData;
    }
}
