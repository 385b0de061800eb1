/*
 * Options dialog sized to 80% of the screen width and 40% of its height, with two clickable rows,
 * sound and exit-login. The constructor reads the screen size, and onCreate sizes the window and
 * wires the row clicks. A click passes the row's view id to OnItemSelectListener, and the Back and
 * Menu keys close the dialog.
 */
package com.belretro.yjxyuetv.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belretro.yjxyuetv.R;

/**
 *  设置选项
 */
@SuppressLint("ResourceAsColor")
public class MenuItemDialog extends Dialog implements View.OnClickListener {
    /**
     * Cast from the constructor's Context, so the dialog can only be built with an Activity.
     */
    private Activity mActivity = null;
    private int DIALOG_WIDTH = 0;
    private int DIALOG_HEIGHT = 0;
    private int WIDTH = 0; // 宽
    private int HEIGHT = 0; // 高

    private RelativeLayout linearLayoutSound;
    private RelativeLayout linearLayouExitLogin;

    private OnItemSelectListener mListener = null;

    public MenuItemDialog(Context context, OnItemSelectListener listen) {
        super(context, R.style.chatPageDialog);
        mActivity = (Activity) context;
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric); // 获取屏幕分辨率
        WIDTH = metric.widthPixels; // 宽
        HEIGHT = metric.heightPixels; // 高
        mListener = listen;
    }

    /**
     * 选项点击监听
     */
    public interface OnItemSelectListener {
        /**
         * Receives the view id of the row that was clicked.
         */
        void onClick(int id);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_setup_item);
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        // On a 1920 by 1080 screen, the window is 1536 by 432 pixels; the casts drop any
        // fractions.
        DIALOG_WIDTH = (int) (WIDTH * 0.8);
        DIALOG_HEIGHT = (int) (HEIGHT * 0.4);
        p.width = DIALOG_WIDTH;
        p.height = DIALOG_HEIGHT;
        getWindow().setAttributes(p); // 设置生效
        initView();
        initData();
    }

    private void initView() {
        // These two rows are the only views given this click listener.
        linearLayoutSound = (RelativeLayout) findViewById(R.id.filter_layout_sound);
        linearLayoutSound.setOnClickListener(this);
        linearLayouExitLogin = (RelativeLayout) findViewById(R.id.filter_layout_exit);
        linearLayouExitLogin.setOnClickListener(this);
    }

    private void initData() {
    }

    @Override
    public void onClick(View v) {
        // The id passed on is filter_layout_sound or filter_layout_exit.
        mListener.onClick(v.getId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys close the dialog, and the event still goes on to the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 点击返回
            dismiss();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) { // 点击菜单
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }
}
