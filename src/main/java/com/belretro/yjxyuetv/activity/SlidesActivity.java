/*
 * A full-screen image slideshow. It takes a list of image paths from the launching intent and
 * builds a ViewFlipper with up to five empty slots. It loads the first two images and flips every
 * 30 seconds. A background MonitorTask watches which slot is shown, and a fixed time after each
 * change it has the UI thread load the next file into the next slot, both in round-robin order,
 * recycling the bitmap being replaced. A tap, Enter or D-pad center leaves the slideshow, and
 * stopping the flipper in onDestroy ends the monitor loop.
 */
package com.belretro.yjxyuetv.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxyuecore.utils.HandleType;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.service.MainService;

import java.util.ArrayList;
import java.util.List;

public class SlidesActivity extends BaseActivity {
    private static final String TAG = "SlidesActivity";
    private ViewFlipper viewFlipper;
    /**
     * The interval in milliseconds also sets the monitor's sleep step (interval /
     * SMALLINTERVAL_NUM), so 30000 gives 6000 ms steps.
     */
    private int mFlipInterval = DEFAULT_INTERVAL;// 30秒钟
    /**
     * The slot count is capped here but is smaller when fewer files are given, so no file is shown
     * in two slots at once.
     */
    private static final int INIT_NUM = 5;//用来填充5个View
    private static final int SMALLINTERVAL_NUM = 5;//把播放间隔分成几等份来检查
    private static final int DEFAULT_INTERVAL = 30 * 1000;

    /**
     * Half the display size, passed to BitmapUtils as the target size for every decoded image.
     */
    private int windowWidth, windowHeight;

    /**
     * The monitor's last seen child; the starting -1 makes the first poll record the shown child
     * and reset its counter.
     */
    private int currentChildIndex = -1;//记录当前滑动界面内的界面
    /**
     * This index and refreshFileIndex advance together and wrap on their own: with 7 files and 5
     * slots, slot 0 later receives file 5.
     */
    private int refreshChildIndex = -1;//用来刷新当前滑动的界面
    private List<String> filePaths = new ArrayList<String>();
    private int refreshFileIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slides);

        initView();
        initData();
    }

    @Override
    protected void baseInit() {
        // Set before super.baseInit() so the flag is already in place when the base initialization
        // runs.
        isWakeLock = true;
        super.baseInit();
    }

    // 获得控件
    private void initView() {
        viewFlipper = (ViewFlipper) findViewById(R.id.viewfilpper);
        viewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainService.addHandleLog(SlidesActivity.this, HandleType.SLIDES_EXIT);
                // Exit goes through a synthetic BACK key, so it follows the same path as a
                // remote's back button.
                ActivityUtils.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
            }
        });
    }

    private void initData() {
        WindowManager wm = this.getWindowManager();
        windowWidth = wm.getDefaultDisplay().getWidth() / 2;
        windowHeight = wm.getDefaultDisplay().getHeight() / 2;

        viewFlipper.setFlipInterval(mFlipInterval);
        Intent intent = getIntent();

        if (intent == null) {
            LogUtil.e(TAG, "initData", "intent == null");
            return;
        }

        filePaths = (List<String>) intent.getSerializableExtra("filePaths");
        // With an empty list there is nothing to show, so the activity closes at once.
        if (filePaths.size() == 0) {
            LogUtil.e(TAG, "initData", "没有图片供幻灯片使用");
            finish();
            return;
        }
        int i = 0;

        for (i = 0; i < INIT_NUM && i < filePaths.size(); i++)
            viewFlipper.addView(getNullView());

        // 先只加载前两张图片，其余的由MonitorTask逐步填充
        for (i = 0; i < 2 && i < filePaths.size(); i++) {
            RelativeLayout rl = (RelativeLayout) viewFlipper.getChildAt(i);
            rl.addView(getImageView(filePaths.get(i)));
            rl.setTag(filePaths.get(i));
        }
        // After the loop, i is the number of images loaded (2, or 1 with a single file), so both
        // indexes point at the last slot and file already filled.
        refreshFileIndex = i - 1;
        refreshChildIndex = i - 1;

        // Flipping must start before the monitor runs, because the monitor stops as soon as
        // isFlipping() is false.
        viewFlipper.startFlipping();
        // The monitor loops for as long as the slideshow runs, so it takes a thread of the pool
        // and not the serial executor that the app's other tasks wait in.
        new MonitorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The activity finishes, but the key still goes on to super.onKeyDown.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                finish();
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public RelativeLayout getNullView() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(lp);
        return rl;
    }

    /**
     * Builds a slot already holding the image and tagged with its path, the same shape as the
     * slots filled in initData.
     */
    public RelativeLayout getView(String path) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(lp);

        ImageView iv = getImageView(path);
        rl.addView(iv);
        rl.setTag(path);

        return rl;
    }

    public ImageView getImageView(String path) {
        LogUtil.i(TAG, "getImageView", "imagePath = " + path);

        RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        ImageView iv = new ImageView(this);
        Bitmap bit = BitmapUtils.getSelfAdaptionBitmap(
                path, windowWidth, windowHeight);
        iv.setImageBitmap(bit);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(ivlp);
        // The bitmap is kept as the view's tag so that onProgressUpdate can recycle it when the
        // slot is reused.
        iv.setTag(bit);
        return iv;
    }

    @Override
    protected void onStop() {
        MainService.addHandleLog(this, HandleType.ON_STOP_STATE);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (viewFlipper != null) {
            // Stopping the flipper also ends MonitorTask's loop at its next check, after its
            // current sleep.
            viewFlipper.stopFlipping();
        }
        super.onDestroy();
    }

    private class MonitorTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Counts sleep steps since the shown child changed. publishProgress fires once, when
            // it reaches 2 (12 s at the default interval), and fires again only after the next
            // change resets it.
            int counter = 0;
            int sendMsgNum, sleepTime;
            sendMsgNum = 2;
            sleepTime = mFlipInterval / SMALLINTERVAL_NUM;

            while (true) {
                if (!viewFlipper.isFlipping())
                    break;
                if (currentChildIndex != viewFlipper.getDisplayedChild()) {
                    currentChildIndex = viewFlipper.getDisplayedChild();
                    counter = 0;
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                counter++;
                if (counter == sendMsgNum) {
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            refreshChildIndex++;
            // Wraps the slot index, e.g. 4 → 5 → 0 with five slots.
            if (refreshChildIndex >= viewFlipper.getChildCount())
                refreshChildIndex = 0;
            RelativeLayout rl = (RelativeLayout) viewFlipper
                    .getChildAt(refreshChildIndex);

            refreshFileIndex++;
            if (refreshFileIndex >= filePaths.size())
                refreshFileIndex = 0;
            String currentPath = filePaths.get(refreshFileIndex);
            String oldPath = (String) rl.getTag();
            // Skips the reload when the slot already holds this path, as when the file count
            // equals the slot count.
            if (!currentPath.equals(oldPath)) {
                ImageView iv = getImageView(currentPath);
                if (rl.getChildCount() > 0) {
                    try {
                        ImageView oldImageView = ((ImageView) rl.getChildAt(0));
                        Bitmap bitMap = (Bitmap) oldImageView.getTag();
                        if (bitMap != null && !bitMap.isRecycled()) {
                            // The tag is cleared before recycling so the same bitmap is never
                            // recycled twice.
                            oldImageView.setTag(null);
                            bitMap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The old view is removed only after its bitmap is recycled; the new image and
                // path tag then take the slot.
                rl.removeAllViews();
                rl.addView(iv);
                rl.setTag(currentPath);
            }
            super.onProgressUpdate(values);
        }


    }
}
