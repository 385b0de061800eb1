/*
 * Shows a sequence of guide pages built from layout resources, each over a shared background
 * scaled to the screen, and lets a caller step through them with turnLeft and turnRight. initData
 * must be called after the view is in its parent. It stores the layouts and the listener, replaces
 * the layout params with match-parent ones for the parent's type, then inflates the pages into
 * listViews and attaches the adapter and the page listener. Turns go through a Handler message
 * that calls setCurrentItem, and each selection updates mindex and is reported to the
 * ItemListener. destory recycles the bitmaps made during init.
 */
package com.belretro.yjxyuetv.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.yjxyuetv.R;

import java.util.ArrayList;
import java.util.List;

/**
 *  自定义引导页ViewPager
 */
public class CustomViewPager extends ViewPager{
    /**
     * Page index moved by turnLeft and turnRight, kept within the pages. It is reset to 0 in init,
     * and follows every page selection, swipes included.
     */
    private int mindex;//下标
    /**
     * Cast from the constructor's Context, because the screen-size lookups need an Activity's
     * window manager.
     */
    private Activity mcontext;
    private List<View> listViews;
    private int[] resIds;
    /**
     * Holds the last message sent; each turn takes a fresh message from the handler.
     */
    private Message msg;
    /**
     * Scaled once for the first page, then shared as the background of every page.
     */
    private Bitmap bgBitmap;//背景图片
    /**
     * This field and the next hold the two images made for the most recent of the three known
     * layouts; each known layout overwrites them.
     */
    private Bitmap phoneViewBitmap;
    private Bitmap yunJxcViewBitmap;
    /**
     * Both images of every page, in page order; for a layout that matches none of the three known
     * ids, the previous page's images, or nulls on the first page, are added again.
     */
    private List<Bitmap> pageBitmaps = new ArrayList<Bitmap>();//各页的图片

    /**
     * Created while the view is constructed, so it runs on that thread's looper; arg1 carries the
     * target page index.
     */
    private Handler viewPagerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            setCurrentItem(msg.arg1);
        }
    };

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mcontext = (Activity)context;
        listViews = new ArrayList<View>();
    }
    /**
     * Must run once the view is attached, because initview reads the parent; each call also
     * appends another set of pages to listViews.
     */
    public void initData(int[] resIds,ItemListener listener){
        this.resIds = resIds;
        mlistener = listener;
        initview(mcontext);
        init(mcontext);
    }
    private void initview(Context context){
        // These params are kept as they are when the parent is none of the three types checked
        // below.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        ViewParent parent = this.getParent();

        // The params must be of the parent's own LayoutParams class, so one is made for each
        // supported parent type.
        if(parent instanceof LinearLayout){
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        }else if(parent instanceof RelativeLayout){
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        }else if(parent instanceof FrameLayout){
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        }
        this.setLayoutParams(params);
    }
    private void init(Context context){
        if(resIds != null){
            for(int resId : resIds){
                // Inflated with no parent, so the page gets no layout params from the XML root;
                // they are set further down.
                LinearLayout ll = (LinearLayout)LinearLayout.inflate(mcontext,resId,null);
                // Decoded only for the first layout and then reused, so every page draws the same
                // Bitmap instance.
                if(bgBitmap == null) {
                    bgBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.g_background,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));//获取背景图
                }
                ll.setBackgroundDrawable(new BitmapDrawable(bgBitmap));//添加背景图

                // Only these three layouts get foreground images; each fills two ImageViews, found
                // by id, with images scaled to the screen size.
                if(resId == R.layout.activity_guide1){ //添加图片
                    ImageView phoneView = (ImageView)ll.findViewById(R.id.iv_guide_phone);
                    phoneViewBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.tv_1,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));
                    phoneView.setImageBitmap(phoneViewBitmap);
                    yunJxcViewBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.yunjxc,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));
                    ImageView yunJxcView = (ImageView)ll.findViewById(R.id.iv_guide_yunjxc);
                    yunJxcView.setImageBitmap(yunJxcViewBitmap);
                }else if(resId == R.layout.activity_guide2){
                    ImageView phoneView = (ImageView)ll.findViewById(R.id.iv_guide_computer);
                    phoneViewBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.tv_2,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));
                    phoneView.setImageBitmap(phoneViewBitmap);
                    ImageView yunJxcView = (ImageView)ll.findViewById(R.id.iv_guide_yunjxy);
                    yunJxcViewBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.yunjxy,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));
                    yunJxcView.setImageBitmap(yunJxcViewBitmap);
                }else if(resId == R.layout.activity_guide3){
                    ImageView phoneView = (ImageView)ll.findViewById(R.id.iv_guide_jia);
                    phoneViewBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.jia,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));
                    phoneView.setImageBitmap(phoneViewBitmap);
                    ImageView yunJxcView = (ImageView)ll.findViewById(R.id.iv_guide_yunjx);
                    yunJxcViewBitmap = BitmapUtils.getSelfAdaptionBitmap(mcontext,R.drawable.yunjx,
                            (int)getScreenWidthSize(mcontext),(int)getScreenHeightSize(mcontext));
                    yunJxcView.setImageBitmap(yunJxcViewBitmap);
                }
                pageBitmaps.add(phoneViewBitmap);
                pageBitmaps.add(yunJxcViewBitmap);
                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                listViews.add(ll);
            }
        }
        // Reset so that turns start from the first page, which setCurrentItem(0) shows.
        mindex = 0;
        setAdapter(new PagerAdapter(listViews));
        setCurrentItem(0);
        // Registered after setCurrentItem(0), so the initial page is not reported to the listener.
        setOnPageChangeListener(new ItemOnPageChangeListener());
    }

    public void turnLeft(){
        // Clamped at 0, so a left turn on the first page sends page 0 again: from mindex 0,
        // Math.max(-1, 0) gives 0.
        mindex = Math.max(mindex - 1, 0);
        msg = viewPagerHandler.obtainMessage();
        msg.arg1 = mindex;
        viewPagerHandler.sendMessage(msg);
    }
    public void turnRight(){
        // Clamped at the last page: with 3 pages and mindex 2, Math.min(3, 2) keeps 2.
        mindex = Math.min(mindex + 1, listViews.size() - 1);
        msg = viewPagerHandler.obtainMessage();
        msg.arg1 = mindex;
        viewPagerHandler.sendMessage(msg);
    }
    public void destory(){
        // Recycles the background, the two latest images and then every page image, skipping
        // nulls.
        if(bgBitmap != null){
            bgBitmap.recycle();
        }
        if(phoneViewBitmap != null){
            phoneViewBitmap.recycle();
        }
        if(yunJxcViewBitmap != null){
            yunJxcViewBitmap.recycle();
        }
        for(Bitmap bitmap : pageBitmaps){
            if(bitmap != null){
                bitmap.recycle();
            }
        }
    }
    /**
     * 获取屏幕宽度
     */
    private float getScreenWidthSize(Activity activity){
        // Metrics of the default display in pixels, returned as a float; callers cast the result
        // back to int for scaling.
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return Float.valueOf(metric.widthPixels);
    }
    /**
     * 获取屏幕高度
     */
    private float getScreenHeightSize(Activity activity){
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return Float.valueOf(metric.heightPixels);
    }

    /**
     * 自定义适配器
     */
    class PagerAdapter extends android.support.v4.view.PagerAdapter{
        /**
         * Holds the pager's own listViews list, not a copy of it.
         */
        public List<View> mListViews;
        public PagerAdapter(List<View> mListViews){
            this.mListViews = mListViews;
        }
        @Override
        public int getCount() {
            return mListViews.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try{
                // A view can have only one parent, so a page still attached elsewhere is removed
                // from that parent before it is added here.
                if(mListViews.get(position).getParent() == null){
                    container.addView(mListViews.get(position),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                }else{
                    ((ViewGroup)mListViews.get(position).getParent()).removeView(mListViews.get(position));
                    container.addView(mListViews.get(position),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return mListViews.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container but keeps it in the list, so it can be added
            // again when the page comes back.
            container.removeView(mListViews.get(position));
        }
    }
    /**
     * Receives the index of each newly selected page from onPageSelected.
     */
    public interface ItemListener{
        public abstract void onSelected(int position);
    }
    private ItemListener mlistener;

    public class ItemOnPageChangeListener implements OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The turns go on from the page shown; the new page index goes to the listener given
            // to initData.
            mindex = position;
            mlistener.onSelected(position);
        }
    }
}
