/*
 * Shows a titled bitmap in a dialog with one close button. The constructor only stores the title
 * and the bitmap. onCreate inflates image_show_dialog, then initView looks up the views and
 * initData fills them, so initView must run first. The dialog takes over the bitmap it is given,
 * because closing recycles it.
 */
package com.belretro.androidcore.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.androidcore.R;
import com.belretro.androidcore.utils.StringUtils;

/**
 * 用来显示图片
 */
public class ImageShowDialog extends Dialog {
    private String title;
    private TextView mTitleTextView;
    private ImageView mImageView;
    private Button mCloseBtn;
    /**
     * When this is null, no image is set. It is reset to null after recycling so that a second
     * click cannot recycle it twice.
     */
    private Bitmap mBitmap = null;

    public ImageShowDialog(Context context, String title, Bitmap bitmap) {
        super(context, R.style.ImageShowDialog);
        this.title = title;
        mBitmap = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_show_dialog);
        initView();
        initData();
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.image_show_dialog_title);
        mImageView = (ImageView) findViewById(R.id.image_show_dialog_imageview);
        mCloseBtn = (Button) findViewById(R.id.image_show_dialog_close_btn);
    }

    private void initData() {
        // When StringUtils.isTrimedEmpty accepts the title, the title falls back to the
        // app_image_show string resource.
        if (StringUtils.isTrimedEmpty(title)) {
            mTitleTextView.setText(R.string.app_image_show);
        } else {
            mTitleTextView.setText(title);
        }

        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBitmap != null) {
                    // Only the close button recycles the bitmap, and the caller must not draw its
                    // bitmap after that.
                    mBitmap.recycle();
                    mBitmap = null;
                }
                dismiss();
            }
        });
    }
}
