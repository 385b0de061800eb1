/*
 * Drives a remote-controlled screen that pages through shared items with a SharesAssist. The
 * assist is rebuilt whenever a filter is picked from the menu dialogs. Key presses are logged to
 * MainService and mapped onto the assist: OK, left and right go to ok/previous/next, down starts
 * or stops the current item's marquee, and menu opens a chain of dialogs for filters, settings and
 * exit. The music stream volume is saved at create time and put back at destroy time. Logout wipes
 * local preferences and finishes the login-related activities. LogoutTask then polls two flags,
 * one set after that wipe and one set by refresh() when MainService reports the logout task,
 * before stopping the service and opening LoginActivity.
 */
package com.belretro.yjxyuetv.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.thread.SimpleNetAsyncTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuecore.bean.TaskManager;
import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuecore.view.LogoutDialog;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.LoginUserInfo;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.assist.AbstractShareAssist;
import com.belretro.yjxyuetv.activity.assist.SharesAssist;
import com.belretro.yjxyuetv.bean.AudioShare;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.bean.PutyFile;
import com.belretro.yjxyuetv.push.Utils;
import com.belretro.yjxyuetv.service.MainService;
import com.belretro.yjxyuetv.view.MarqueeText;
import com.belretro.yjxyuetv.view.MenuDialog;
import com.belretro.yjxyuetv.view.MenuItemDialog;
import com.belretro.yjxyuetv.view.MoreDialog;
import com.belretro.yjxyuetv.view.SeekbarDialog;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private Button menuBtn;
    private Button okBtn;
    private Button downBtn;
    private MoreDialog moreDialog;
    private SeekbarDialog seekbarDialog;
    private Dialog dialog;
    private MenuItemDialog menuItemDialog;
    private SharesAssist mSharesAssist = null;
    /**
     * Static, so a true value from an earlier instance survives until the logout confirm handler
     * resets it. It is written on the UI thread by refresh() and read by LogoutTask's background
     * loop.
     */
    private static boolean logoutSuccess = false; //退出登录是否成功
    /**
     * Becomes true only at the end of the logout confirm handler, after preferences are cleared
     * and the activities are finished. LogoutTask waits on it.
     */
    private boolean logoutClearDataFinish = false;  //退出时清除服务中的数据完成
    /**
     * The child last returned by MoreDialog. It is passed into every SharesAssist built by a
     * filter choice, and may be null.
     */
    private Child son = null;
    /**
     * -1 means the volume has not been captured yet. onDestroy then falls back to the saved
     * preference.
     */
    private int systemSoundSize = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    private void initView() {
    }

    /**
     * Runs once from onCreate. It schedules assist creation, records the current music volume,
     * clamps the user's prompt-volume limit and hands it to MediaPlayerUtils, then applies any
     * pending app update.
     */
    private void initData() {
        // The assist is created 300 ms after create, unless getCurShare() has already built one.
        // Until then, OK, left and right fall through.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSharesAssist == null) {
                    mSharesAssist = new SharesAssist(MainActivity.this, null);
                }
            }
        }, 300);


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //保存当前系统音量
        systemSoundSize = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // commit() writes synchronously, so the saved value is on disk before anything later reads
        // it. onDestroy reads it whenever the field is still -1.
        AppConfig.getPreferences(this).edit().putInt("systemSoundSize", systemSoundSize).commit();
        //获取用户设置好的音量
        int toastSoundMaxSize = LoginUserInfo.getPreferences(this).getInt("setting_toastsoundsize_max", 7);
        // Stored values outside 0..10 fall back to the default. For example, 12 becomes 7, while 0
        // and 10 are kept as they are.
        if (toastSoundMaxSize < 0 || toastSoundMaxSize > 10) {
            toastSoundMaxSize = 7;
        }


        //通知音频  对音量调节范围的控制
        MediaPlayerUtils.getInstance().setStreamVolume(this, toastSoundMaxSize);
        // A pending update bundle held on AppContext triggers the update flow, shown from this
        // activity.
        if (AppContext.appUpdateBundle != null) {
            AppContext.getAppInstance(this).appUpdate(this);
        }
    }


    @Override
    protected void baseInit() {
        // The flag is set before super.baseInit() is called, so anything the base class does with
        // it there already sees true.
        isWakeLock = true;
        super.baseInit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is logged, including keys not handled here. While no assist exists, OK,
        // left and right return false and get default handling.
        MainService.addHandleLog(this, HandleType.KEY_PRESS);
        /**遥控器 方向键按下事件按照 keyDown处理 */
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (mSharesAssist != null) {
                mSharesAssist.ok();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (mSharesAssist != null) {
                mSharesAssist.previous();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mSharesAssist != null) {
                mSharesAssist.next();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // A new MenuDialog is built on every menu press. It is kept in the field so the "more"
            // branch can close it and onDestroy can dismiss it.
            dialog = new MenuDialog(MainActivity.this,
                    new MenuDialog.OnItemSelectListener() {

                        @Override
                        public void onClick(int resId) {
                            switch (resId) {
                                case R.id.setup_item: //更多
                                    // The menu is closed and the field cleared before MoreDialog
                                    // opens, so onDestroy does not dismiss an already-closed
                                    // dialog.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                    moreDialog = new MoreDialog(MainActivity.this,
                                            new MoreDialog.OnItemSelectListener() {

                                                @Override
                                                public void returnChild(Child child) {
                                                    MainService.addHandleLog(MainActivity.this, HandleType.OTHER_JUNIOR_SELECT);
                                                    son = child;
                                                    if (son != null) {
                                                        AppConfig.getPreferences(getApplicationContext()).edit().putString("lastSelectChildId", son.getId()).commit();
                                                    } else {
                                                        AppConfig.getPreferences(getApplicationContext()).edit().putString("lastSelectChildId", "").commit();
                                                    }
                                                }

                                                @Override
                                                public void onClick(int resId) {
                                                    switch (resId) {
                                                        // Each filter logs its own handle type and then
                                                        // rebuilds the assist with its index. All, text,
                                                        // image, audio and video map to 0 through 4, and
                                                        // collected maps to 7.
                                                        case R.id.filter_layout_all:
                                                            MainService.addHandleLog(MainActivity.this, HandleType.CLICK_CHAT_PAGE_SORT_ALL);
                                                            onPathButtonClick(0);
                                                            break;
                                                        case R.id.filter_layout_text:
                                                            MainService.addHandleLog(MainActivity.this, HandleType.CLICK_CHAT_PAGE_SORT_TEXT);
                                                            onPathButtonClick(1);
                                                            break;
                                                        case R.id.filter_layout_pic:
                                                            MainService.addHandleLog(MainActivity.this, HandleType.CLICK_CHAT_PAGE_SORT_IMAGE);
                                                            onPathButtonClick(2);
                                                            break;
                                                        case R.id.filter_layout_audio:
                                                            LogUtil.i(TAG, "initButtons", "音频");
                                                            MainService.addHandleLog(MainActivity.this, HandleType.CLICK_CHAT_PAGE_SORT_AUDIO);
                                                            onPathButtonClick(3);
                                                            break;
                                                        case R.id.filter_layout_video:
                                                            MainService.addHandleLog(MainActivity.this, HandleType.CLICK_CHAT_PAGE_SORT_VIDEO);
                                                            onPathButtonClick(4);
                                                            break;
                                                        case R.id.filter_layout_collect:
                                                            MainService.addHandleLog(MainActivity.this, HandleType.CLICK_CHAT_PAGE_VIEWCOLLECTED);
                                                            onPathButtonClick(7);
                                                            break;

                                                    }
                                                }
                                            });
                                    moreDialog.setCancelable(true);
                                    moreDialog.setCanceledOnTouchOutside(true);
                                    moreDialog.show();
                                    break;

                                case R.id.setting_item: //设置
                                    // Unlike the "more" branch, the menu dialog is left open when
                                    // the settings dialog opens.
                                    menuItemDialog = new MenuItemDialog(MainActivity.this, new MenuItemDialog.OnItemSelectListener() {
                                        @Override
                                        public void onClick(int resId) {
                                            switch (resId) {
                                                case R.id.filter_layout_sound: //音频大小
                                                    MainService.addHandleLog(MainActivity.this, HandleType.SETTING_TOAST_SOUND_SIZE);
                                                    seekbarDialog = new SeekbarDialog(MainActivity.this);
                                                    seekbarDialog.setCancelable(true);
                                                    seekbarDialog.setCanceledOnTouchOutside(true);
                                                    seekbarDialog.show();
                                                    break;
                                                case R.id.filter_layout_exit: //退出登录
                                                    MainService.addHandleLog(MainActivity.this, HandleType.SETTING_LOGOUT);
                                                    // This only opens the logout confirmation; the
                                                    // actual logout happens when the user confirms. The
                                                    // settings dialog is closed right after the
                                                    // confirmation is shown.
                                                    returnLoginActivity();
                                                    menuItemDialog.dismiss();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                    menuItemDialog.setCancelable(true);
                                    menuItemDialog.setCanceledOnTouchOutside(true);
                                    menuItemDialog.show();
                                    break;

                                case R.id.goback_item: //退出应用
                                    // The exit confirmation is shown, and the saved child and type
                                    // are reset straight away, whatever the user then chooses.
                                    AppContext.getAppInstance(getApplicationContext()).exitAppDialog(MainActivity.this);
                                    AppContext.setSaveChild(null);
                                    AppContext.setSaveType(0);
                                    break;
                            }
                        }
                    });
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The saved child and type are reset before either back-key branch runs.
            AppContext.setSaveChild(null);
            AppContext.setSaveType(0);
            //区分游客登录和正常登录处理返回键功能-
            if ("yjxdemo".equals(LoginUserInfo.getPreferences(MainActivity.this).getString("account", null))) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                return true;
            }

            AppContext.getAppInstance(getApplicationContext()).exitAppDialog(MainActivity.this);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // getCurShare() creates the assist if none exists, so mSharesAssist is non-null below.
            // The down key is always consumed, even when no item is on screen.
            if (getCurShare() != null) {
                View view = getCurShare();
                MarqueeText marqueeText = null;
                // The view's tag carries its IShare, and the share type picks which child view to
                // look up. For text, the scroll view takes focus so later down presses scroll it,
                // and marqueeText stays null, so nothing starts or stops.
                IShare iShare = (IShare) view.getTag();
                switch (iShare.getType()) {
                    case IShare.TYPE_TEXT:
                        ScrollView scrollView = (ScrollView) view.findViewById(R.id.chat_page_text_scrollview);
                        scrollView.requestFocus();
                        marqueeText = null;
                        break;
                    case IShare.TYPE_IMAGE:
                        marqueeText = (MarqueeText) view.findViewById(R.id.chat_page_image_descri);
                        break;
                    case IShare.TYPE_AUDIO:
                        marqueeText = (MarqueeText) view.findViewById(R.id.chat_page_audio_descri);
                        break;
                    case IShare.TYPE_VIDEO:
                        marqueeText = (MarqueeText) view.findViewById(R.id.chat_page_video_descri);
                        break;
                    default:
                        break;
                }
                if (marqueeText != null) {
                    // Acts as a toggle. A marquee that is still running stops the assist;
                    // otherwise the assist is started.
                    if (marqueeText.isContinue()) {
                        mSharesAssist.stop();
                        return true;
                    } else {
                        mSharesAssist.start();
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        // Reached by keys not listed above, and by OK, left or right while no assist exists, so
        // the system handles them.
        return false;
    }

    /**
     * Does nothing until an assist exists.
     */
    public void pauseAudio(View view, AudioShare audio) {
        if (mSharesAssist != null) {
            mSharesAssist.audioPause(view, audio);
        }
    }

    protected void appExit() {
        // MainService is stopped first, then BaseAppManager exits the app.
        Intent intent = new Intent(this, MainService.class);
        this.stopService(intent);
        BaseAppManager.getInstance().AppExit(MainActivity.this);
    }

    /**
     * 来信通知
     */
    public void newMsg(PutyFile bundle) {
        // The assist is told about the new message whenever one exists. MoreDialog is updated only
        // while it is showing and the bundle is non-null.
        if (mSharesAssist != null) {
            mSharesAssist.newMsg();
        }

        if (moreDialog != null && moreDialog.isShowing() && bundle != null) {
            moreDialog.newMsg(bundle);
        }
    }

    public void ReadMsg(IShare bundle) {

        // Forwarded only while MoreDialog is on screen; otherwise the call does nothing.
        if (moreDialog != null && moreDialog.isShowing()) {
            moreDialog.ReadMsg(bundle);
        }
    }

    /**
     * 判断播放音频
     */
    public boolean isMusicPlaying() {
        if (mSharesAssist != null) {
            return mSharesAssist.isMusicPlaying();
        } else {
            return false;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MainService.addHandleLog(this, HandleType.ON_RESUME_STATE);
        //保存当前Activity引用
        AbstractShareAssist.setmActivity(this);
    }

    @Override
    protected void onPause() {
        LogUtil.i("onPause->", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.i("onStop->", "onStop");
        // getCurShare() may build the assist here, which is why mSharesAssist can be used without
        // a null check. Only an audio share is paused; other types keep their state.
        if (getCurShare() != null) {
            View view = getCurShare();
            if (view != null) {
                IShare iShare = (IShare) view.getTag();
                if (iShare != null && iShare.getType()==IShare.TYPE_AUDIO) {
                    mSharesAssist.audioPause(view, (AudioShare)iShare);

                }
            }
        }
        MainService.addHandleLog(this, HandleType.ON_STOP_STATE);


        super.onStop();
    }


    @Override
    protected void onDestroy() {
        LogUtil.i("onDestroy->", "onDestroy");
        // super.onDestroy() runs before the assist's media player is released and the assist
        // destroyed.
        super.onDestroy();
        if (mSharesAssist != null) {
            mSharesAssist.releaseMediaPlayer();
            mSharesAssist.destroy();
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Falls back to the saved volume, or to 60% of the stream maximum if nothing was saved.
        // For example, a maximum of 15 gives (int) 9.0 = 9.
        if (-1 == this.systemSoundSize) {
            this.systemSoundSize = AppConfig.getPreferences(this).getInt("systemSoundSize", (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6));
        }

        // Flag 0 restores the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.systemSoundSize, 0);
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    //返回登录界面
    private void returnLoginActivity() {
        // The settings handler logs SETTING_LOGOUT before calling here, so one logout choice
        // writes two entries.
        MainService.addHandleLog(this, HandleType.SETTING_LOGOUT);
        // Both flags are cleared when the user confirms; logoutClearDataFinish is set only after the
        // local wipe below, so LogoutTask waits for both the wipe and this logout's reply.
        LogoutDialog dialog = new LogoutDialog(this, new LogoutDialog.OnEnsureClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                //清空用户的数据，包括sharedpreferences 类型数据和clientservice中的数据
                logoutClearDataFinish = false;
                logoutSuccess = false;

                //退出时取消通知服务占用的绑定
                String deviceToken = Utils.getChannelId(MainActivity.this);
                String userId = Utils.getUserId(MainActivity.this);
                if (!StringUtils.isTrimedEmpty(deviceToken)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceToken", deviceToken);
                    bundle.putString("userId", userId);
                    MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, TaskManager.makeTask(MainService.TASK_TYPE_LOGOUT,
                            bundle, 5));
                }

                // The task starts before the local wipe, and its background loop keeps polling
                // while the steps below run.
                new LogoutTask().init(MainActivity.this, "正在退出登录...", false).execute();
                //清空数据
                AppContext.setSaveChild(null);
                AppContext.setSaveType(0);
                // Clears every login preference, including the account that the back-key branch
                // checks.
                LoginUserInfo.getPreferences(MainActivity.this).edit().clear().commit();
                BaseAppManager.getInstance().finishActivity(StartActivity.class);
                BaseAppManager.getInstance().finishActivity(LoginActivity.class);
                BaseAppManager.getInstance().finishActivity(AccountLoginActity.class);
                BaseAppManager.getInstance().finishActivity(CodeLoginActity.class);
                BaseAppManager.getInstance().finishActivity(VideoShowActivity.class);
                BaseAppManager.getInstance().finishActivity(VideoViewPlayingActivity.class);
                BaseAppManager.getInstance().finishActivity(SlidesActivity.class);

                logoutClearDataFinish = true;
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only through its own buttons.
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Waits briefly for logout to settle, then tears down the service and returns to login. Its
     * error callbacks are left empty, so failures are ignored.
     */
    private class LogoutTask extends SimpleNetAsyncTask<Void, Void, Void> {

        @Override
        protected void onError() {
            //do nothing
        }

        @Override
        protected void onNetError() {
            //do nothing
        }

        @Override
        protected Void doInBackground(Void... params) {
            //等待刷新完成
            for (int i = 0; i < 10; i++) {
                if (logoutClearDataFinish && logoutSuccess) {
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null; //结束
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //停止Service
            Intent intent = new Intent(MainActivity.this, MainService.class);
            // The service is stopped before LoginActivity starts.
            stopService(intent);
            //启动新的LoginActivity
            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);

            finish();
            // Also removes this activity from BaseAppManager's records, in addition to calling
            // finish().
            BaseAppManager.getInstance().finishActivity(MainActivity.class);
        }
    }

    /**
     * 切换显示的分享类型
     */
    private void onPathButtonClick(int index) {

        // Each choice replaces the current assist with a new one built from the remembered child
        // and the filter index passed in.
        mSharesAssist = new SharesAssist(MainActivity.this, son, index);

    }

    public View getCurShare() {
        // Builds the assist lazily with a null child, the same way the delayed runnable does.
        // Whichever runs first wins, and the other sees a non-null assist and skips.
        if (mSharesAssist == null) {
            mSharesAssist = new SharesAssist(MainActivity.this, null);
        }
        return mSharesAssist.getCurScreen();
    }

    @Override
    public void refresh(int type, JSONObject result) {
        // Only the logout task type sets a flag here. Every type, including logout, still goes on
        // to the base refresh.
        switch (type) {
            case MainService.TASK_TYPE_LOGOUT:  //注销登录成功
                logoutSuccess = true;
                break;

        }
        super.refresh(type, result);
    }
}
