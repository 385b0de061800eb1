/*
 * Base AsyncTask that shows a loading dialog while it runs and checks a JSON reply. One of the
 * init overloads must be called before execute, because onPreExecute shows the dialog that init
 * creates. The dialog is dismissed in onPostExecute or onCancelled. Subclasses fill json in
 * doInBackground and then call hasWishData. It sends blank text to onNetError and a nonzero
 * errorCode to onError, with toasts.
 */
package com.belretro.androidcore.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单明了的网络请求类
 */
public abstract class SimpleNetAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final String KEY_ERRORCODE = "errorCode";
    public static final String KEY_ERRORMSG = "errorMsg";
    protected LoadingDialog loadingDialog = null;
    protected Context context = null;
    protected String json = null;
    protected int errorCode = 0;
    protected String errMsg = null;
    protected JSONObject jsonObject = null;

    /**
     * Returns this, so creating the task, calling init and calling execute can be chained in one
     * expression.
     */
    public SimpleNetAsyncTask<Params , Progress , Result> init(Context context , String msg , boolean bCancelable) {
        this.context = context;
        this.loadingDialog = new LoadingDialog(context , msg);
        this.loadingDialog.setCancelable(bCancelable);
        return this;
    }

    public SimpleNetAsyncTask<Params , Progress , Result> init(Context context , int resId , boolean bCancelable) {
        this.context = context;
        this.loadingDialog = new LoadingDialog(context , context.getString(resId));
        this.loadingDialog.setCancelable(bCancelable);
        return this;
    }

    @Override
    protected void onPreExecute() {
        // Throws NullPointerException if neither init overload ran first.
        loadingDialog.show();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Result lable) {
        // The isShowing check leaves an already closed dialog alone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onPostExecute(lable);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task gets no onPostExecute, so its dialog is dismissed here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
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
        // Because it shows toasts, call it from a UI-thread callback such as onPostExecute rather
        // than from doInBackground.
        boolean hasData = false;
        // Null, empty or whitespace-only text counts as a network failure: a long toast is shown,
        // onNetError runs and false is returned.
        if (StringUtils.isTrimedEmpty(json)) {
            Toast.makeText(context , "网络出错，请检查网络设置！" , Toast.LENGTH_LONG).show();
            onNetError();
        } else {
            // A missing errorCode key defaults to 0, so {"data":1} counts as success while
            // {"errorCode":3} goes to onError.
            try {
                //解析jsonObject
                jsonObject = new JSONObject(json);
                //获取error
                errorCode = jsonObject.optInt(KEY_ERRORCODE , 0);

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context , "数据出错了！" , Toast.LENGTH_LONG).show();
                // Malformed JSON shows a toast and returns false without calling onError or
                // onNetError.
                return hasData;
            }

            if (errorCode != 0) {
                onError();
            } else {
                hasData = true;
            }
        }

        return hasData;
    }
}
