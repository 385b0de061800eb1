/*
 * Thread that reads a URL and a local path from a Bundle and downloads over HTTP, always replacing
 * any existing file. It stores the result code in mResult, then calls the listener's success or
 * failure method.
 */
package com.belretro.androidcore.thread;

import android.os.Bundle;

import com.belretro.androidcore.net.HttpFileDownload;
import com.belretro.androidcore.utils.StringUtils;

/**
 * 下载文件任务
 */
public class DownloadFileTask extends SimpleNetThread {
    public static final String KEY_URL = "url";
    public static final String KEY_LOCALPATH = "localPath";

    private Bundle param = null;
    /**
     * Stays DOWNLOAD_ERROR when run returns early on a blank URL or path, and in that case the
     * listener is not called.
     */
    public int mResult = HttpFileDownload.DOWNLOAD_ERROR;
    private Listener listener = null;

    /**
     * 下载文件请求
     *
     * @param param Key为KEY_xxx
     * @param listener
     */
    public DownloadFileTask(Bundle param, Listener listener) {
        super();

        this.param = param;
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();

        String url = param.getString(KEY_URL);
        if (StringUtils.isTrimedEmpty(url)) {
            return;
        }

        String localPath = param.getString(KEY_LOCALPATH);
        if (StringUtils.isTrimedEmpty(localPath)) {
            return;
        }

        // true forces a fresh download even when the file already exists.
        mResult = HttpFileDownload.getInstance().downFileHttp(url, localPath, true);

        if (listener != null) {
            if (mResult == HttpFileDownload.DOWNLOAD_FINISH) {
                listener.onCompleted();
            } else {
                listener.onfail();
            }
        }
    }

    public interface Listener {
        void onCompleted();
        void onfail();
    }
}
