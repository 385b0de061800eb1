/*
 * Full-width menu dialog with three items (set-up, settings and go-back), each a RelativeLayout
 * holding an icon and a label. The constructor reads the screen size, and onCreate sizes and
 * places the window, then wires the clicks and the focus handling. A click passes the item's view
 * id to OnItemSelectListener, and a focus change swaps the item's icon and text color. The Back
 * and Menu keys close the dialog.
 */
package com.belretro.yjxyuetv.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.yjxyuetv.R;

/**
 *  菜单栏
 */
@SuppressLint("ResourceAsColor")
public class MenuDialog extends Dialog implements View.OnClickListener {
    /**
     * Cast from the constructor's Context, so the dialog can only be built with an Activity.
     */
    private Activity mActivity = null;
    /**
     * Set in onCreate to the full screen width.
     */
    private int DIALOG_WIDTH = 0;
    private int WIDTH = 0; // 宽
    private int HEIGHT = 0; // 高

    private RelativeLayout relativeLayoutSetUp;
    private RelativeLayout relativeLayoutSetting;
    private RelativeLayout relativeLayoutGoBack;
    private ImageView imageViewSetUp;
    private TextView textViewSetUp;
    private ImageView imageViewSetting;
    private TextView textViewSetting;
    private ImageView imageViewGoBack;
    private TextView textViewGoBack;
    /**
     * Shared by the three focus listeners and overwritten on every focus change.
     */
    private ColorStateList csl;
    private Resources resources;
    private OnItemSelectListener mListener = null;
    public MenuDialog(Context context, OnItemSelectListener listen) {
        // The window takes the chatPageDialog style.
        super(context, R.style.chatPageDialog);
        mActivity = (Activity) context;
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric); // 获取屏幕分辨率
        WIDTH = metric.widthPixels; // 宽
        HEIGHT = metric.heightPixels; // 高
        mListener = listen;
        // Kept so the focus listeners can load color state lists.
        this.resources = context.getResources();
    }

    /**
     * 菜单项点击监听
     */
    public interface OnItemSelectListener {
        /**
         * Receives the view id of the menu item that was clicked.
         */
        void onClick(int id);
    }

    /**
     * WIDTH and HEIGHT are already set by the constructor when this runs.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        DIALOG_WIDTH = WIDTH;
        p.width = DIALOG_WIDTH;
        p.x = 0;
        // y is the screen height minus the window's current height attribute; for example, 1080 -
        // 200 = 880.
        p.y = HEIGHT - p.height;
        getWindow().setAttributes(p); // 设置生效
        initView();
        initData();
    }

    private void initView() {
        // These ids must exist in R.layout.menu; findViewById returns null otherwise, and the
        // listener call then throws.
        relativeLayoutSetUp = (RelativeLayout) findViewById(R.id.setup_item);
        relativeLayoutSetUp.setOnClickListener(this);
        relativeLayoutSetting = (RelativeLayout) findViewById(R.id.setting_item);
        relativeLayoutSetting.setOnClickListener(this);
        relativeLayoutGoBack = (RelativeLayout) findViewById(R.id.goback_item);
        relativeLayoutGoBack.setOnClickListener(this);


        imageViewSetUp = (ImageView) findViewById(R.id.setup_image);
        textViewSetUp = (TextView) findViewById(R.id.setup_text);
        imageViewSetting = (ImageView) findViewById(R.id.setting_image);
        textViewSetting = (TextView) findViewById(R.id.setting_text);
        imageViewGoBack = (ImageView) findViewById(R.id.goback_image);
        textViewGoBack = (TextView) findViewById(R.id.goback_text);
    }


    private void initData() {
        // A focused item gets its _focus icon and the menu_text_normal colors; when it loses focus
        // it gets its _normal icon and menu_text_foucs.
        relativeLayoutSetUp
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            imageViewSetUp
                                    .setImageResource(R.drawable.setup_focus);
                            csl = resources.getColorStateList(R.color.menu_text_normal);
                            // A missing color state list leaves the label's current color
                            // unchanged.
                            if (csl != null) {
                                textViewSetUp.setTextColor(csl);
                            }
                        } else {
                            csl = resources.getColorStateList(R.color.menu_text_foucs);
                            imageViewSetUp
                                    .setImageResource(R.drawable.setup_normal);
                            if (csl != null) {
                                textViewSetUp.setTextColor(csl);
                            }
                        }
                    }
                });
        // Same focus handling for the settings item, with its own icons.
        relativeLayoutSetting
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            imageViewSetting
                                    .setImageResource(R.drawable.setting_focus);
                            csl =resources.getColorStateList(R.color.menu_text_normal);
                            if (csl != null) {
                                textViewSetting.setTextColor(csl);
                            }
                        } else {
                            csl = resources.getColorStateList(R.color.menu_text_foucs);
                            imageViewSetting
                                    .setImageResource(R.drawable.setting_normal);
                            if (csl != null) {
                                textViewSetting.setTextColor(csl);
                            }
                        }
                    }
                });
        // Same focus handling for the go-back item, with its own icons.
        relativeLayoutGoBack
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            imageViewGoBack
                                    .setImageResource(R.drawable.goback_focus);
                            csl =resources.getColorStateList(R.color.menu_text_normal);
                            if (csl != null) {
                                textViewGoBack.setTextColor(csl);
                            }
                        } else {
                            csl = resources.getColorStateList(R.color.menu_text_foucs);
                            imageViewGoBack
                                    .setImageResource(R.drawable.goback_normal);
                            if (csl != null) {
                                textViewGoBack.setTextColor(csl);
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the three item layouts use this click listener, so the id passed on is setup_item,
        // setting_item or goback_item.
        mListener.onClick(v.getId());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys close the dialog, and the event still goes on to the base handler, whose
        // result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 点击返回
            dismiss();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) { // 点击菜单
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }
}
