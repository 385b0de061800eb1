/*
 * Base activity that registers itself with BaseAppManager when created and unregisters when
 * destroyed. It records whether it is paused, reports resume and pause to StatService, and can
 * hold a full wake lock while in the foreground. Subclasses override refresh for request results
 * and use defaultRefresh to toast an error.
 */
package com.belretro.androidcore.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.belretro.androidcore.BaseAppManager;

import org.json.JSONObject;

public class BaseActivity extends Activity {
    public static final String DEFAULT_ERROR = "错误码：%d";
    public static final String KEY_ERRORCODE = "errorCode";
    public static final String KEY_ERRORMSG = "errorMsg";
    /**
     * Must be true before onCreate runs baseInit, since the wake lock is only created there.
     */
    protected boolean isWakeLock = false;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private boolean isOnBackground = false;

    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseInit();
        BaseAppManager.getInstance().addActivity(this);
    }

    protected void baseInit() {
        if (isWakeLock) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK, "appzkAndroidCore");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnBackground = false;
        // Acquired on every resume and released on every pause, so the screen is kept on only
        // while this activity is in the foreground.
        if (isWakeLock && wakeLock != null) {
            wakeLock.acquire();
        }
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnBackground = true;
        if (isWakeLock && wakeLock != null) {
            wakeLock.release();
        }
        StatService.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishes this activity and removes it from the manager's stack; if it was already
        // removed there, only the finish call repeats.
        BaseAppManager.getInstance().finishActivity(this);
    }

    public boolean isOnBackground() {
        return isOnBackground;
    }

    public void setOnBackground(boolean isOnBackground) {
        this.isOnBackground = isOnBackground;
    }

    /**
     * 用于网络请求刷新UI
     */
    public void refresh(int optId, JSONObject response) {

    }

    /**
     * 默认刷新UI处理
     */
    public void defaultRefresh(int errorCode, JSONObject response) {
        // response must be non-null; without an errorMsg entry, errorCode 404 gives the toast
        // "错误码：404".
        String toastMsg = response.optString(KEY_ERRORMSG,
                String.format(DEFAULT_ERROR, errorCode));
        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
