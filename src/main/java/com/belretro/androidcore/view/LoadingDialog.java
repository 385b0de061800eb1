/*
 * Shows a loading dialog with the loadingDialog style and one line of text. onCreate inflates
 * core_loading_dialog and writes the stored text into loading_dialog_textview, falling back to
 * app_loading when StringUtils.isTrimedEmpty accepts that text.
 */
package com.belretro.androidcore.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.belretro.androidcore.R;
import com.belretro.androidcore.utils.StringUtils;

/**
 * 加载对话框
 */
public class LoadingDialog extends Dialog {
    private String text;

    public LoadingDialog(Context context, String text) {
        super(context, R.style.loadingDialog);
        this.text = text;
    }

    public LoadingDialog(Context context, int textRes) {
        super(context, R.style.loadingDialog);
        // The string resource is resolved here, at construction, through the given context.
        this.text = context.getString(textRes);
    }

    /**
     * Leaves text null, so onCreate shows the app_loading default.
     */
    public LoadingDialog(Context context) {
        super(context, R.style.loadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_loading_dialog);

        TextView textView = (TextView) findViewById(R.id.loading_dialog_textview);
        if(StringUtils.isTrimedEmpty(text)){
            textView.setText(R.string.app_loading);
        }else{
            textView.setText(text);
        }
    }
}
