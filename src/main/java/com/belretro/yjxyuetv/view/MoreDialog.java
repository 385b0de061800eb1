/*
 * Shows a dialog with two rows: family members, with an "all" entry first, and filter buttons.
 * Picking a member reports it through returnChild and moves focus to the filters without closing
 * the dialog. Picking a filter reports its view id and closes the dialog. newMsgViews maps each
 * member id, with null standing for "all", to that member's unread badge. newMsg and ReadMsg
 * refresh only the badges they concern, recounting each one from the database.
 */
package com.belretro.yjxyuetv.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretro.yjxyuecore.bean.Child;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.bean.PutyFile;
import com.belretro.yjxyuetv.dao.PutyFileDAOImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多：选择家人(全部或其中一人)，按类型或收藏筛选分享；每个家人显示未读信息数
 */
public class MoreDialog extends Dialog implements View.OnClickListener {
    /**
     * 筛选项，及其普通和获得焦点时的图标
     */
    private static final int[] FILTER_IDS = {R.id.filter_layout_all, R.id.filter_layout_text,
            R.id.filter_layout_pic, R.id.filter_layout_audio, R.id.filter_layout_video, R.id.filter_layout_collect};
    /**
     * These arrays run parallel to FILTER_IDS: index i in each belongs to the same filter, so an
     * entry added to one array must be added to all three.
     */
    private static final int[] FILTER_ICONS = {R.drawable.filter_all_tv, R.drawable.filter_text_tv,
            R.drawable.filter_pic_tv, R.drawable.filter_audio_tv, R.drawable.filter_video_tv, R.drawable.filter_collect_tv};
    private static final int[] FILTER_ICONS_FOCUS = {R.drawable.filter_all_select_tv, R.drawable.filter_text_select_tv,
            R.drawable.filter_pic_select_tv, R.drawable.filter_audio_select_tv, R.drawable.filter_video_select_tv,
            R.drawable.filter_collect_select_tv};
    /**
     * 未读数最多显示到99
     */
    private static final int MAX_NEW_MSG = 99;

    private OnItemSelectListener mListener = null;
    /**
     * Filled in initView and read by addChildView and the click handlers, so initView must run
     * before any member view or badge is touched.
     */
    private ViewGroup childList;
    /**
     * 家人id对应的未读标记，"全部"的key为null
     */
    private Map<String, TextView> newMsgViews = new HashMap<String, TextView>();

    public MoreDialog(Context context, OnItemSelectListener listener) {
        super(context, R.style.chatPageDialog);
        mListener = listener;
    }

    /**
     * 选择监听：returnChild选中的家人(null为全部)，onClick筛选项的id
     */
    public interface OnItemSelectListener {
        void returnChild(Child child);

        void onClick(int resId);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_junior_dialog);
        // 宽为屏幕宽度的80%
        DisplayMetrics metric = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // For example, a 1920-pixel-wide screen gives a 1536-pixel-wide dialog; the cast truncates
        // any fraction.
        p.width = (int) (metric.widthPixels * 0.8);
        getWindow().setAttributes(p);
        initView();
    }

    private void initView() {
        for (int i = 0; i < FILTER_IDS.length; i++) {
            final TextView filter = (TextView) findViewById(FILTER_IDS[i]);
            final int icon = FILTER_ICONS[i];
            final int iconFocus = FILTER_ICONS_FOCUS[i];
            filter.setOnClickListener(this);
            filter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // icon and iconFocus are copied on each pass of the loop, so each listener
                    // swaps the top drawable of its own filter only.
                    filter.setCompoundDrawablesWithIntrinsicBounds(0, hasFocus ? iconFocus : icon, 0, 0);
                }
            });
        }
        // 第一项为全部，之后是各个家人；焦点先放在上次选中的家人上
        childList = (ViewGroup) findViewById(R.id.child_list);
        // When no child's id equals the saved one, focus stays on the "all" entry, which is added
        // first.
        String lastSelectChildId = AppConfig.getPreferences(getContext()).getString("lastSelectChildId", "");
        View focusView = addChildView(null);
        List<Child> children = AppContext.getChildren();
        if (children != null) {
            for (Child child : children) {
                View childView = addChildView(child);
                if (child.getId() != null && child.getId().equals(lastSelectChildId)) {
                    focusView = childView;
                }
            }
        }
        // The selected state marks the current member visually; focus is requested separately
        // below.
        focusView.setSelected(true);
        // 窗口显示后再设置焦点
        final View initialFocus = focusView;
        initialFocus.post(new Runnable() {
            @Override
            public void run() {
                initialFocus.requestFocus();
            }
        });
    }

    /**
     * 添加一个家人(child为null时为全部)的头像、称呼和未读标记
     */
    private View addChildView(final Child child) {
        // childList is given as the parent only so the layout params are right; the view is added
        // explicitly at the end.
        final View childView = LayoutInflater.from(getContext()).inflate(R.layout.child_face_layout, childList, false);
        ImageView face = (ImageView) childView.findViewById(R.id.child_face_layout_imageview);
        TextView name = (TextView) childView.findViewById(R.id.child_face_layout_textview);
        if (child == null) {
            face.setImageResource(R.drawable.all_child_bitmap);
            name.setText(R.string.filter_all);
        } else {
            // Falls back to the default face both when no path is set and when decoding the file
            // gives no bitmap.
            Bitmap bitmap = child.getFacePictruePath() == null ? null : BitmapFactory.decodeFile(child.getFacePictruePath());
            if (bitmap != null) {
                face.setImageBitmap(bitmap);
            } else {
                face.setImageResource(R.drawable.default_person_face_tv);
            }
            name.setText(child.getJuniorCall());
        }
        // The badge must be registered before updateNewMsg runs, because that method does nothing
        // for an unknown key. HashMap accepts the null key used for "all".
        newMsgViews.put(child == null ? null : child.getId(), (TextView) childView.findViewById(R.id.child_face_layout_newMsg));
        updateNewMsg(child == null ? null : child.getId());
        childView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 标记选中的家人，焦点移到筛选项上
                for (int i = 0; i < childList.getChildCount(); i++) {
                    // Exactly one entry is left selected, the clicked one, and the dialog stays
                    // open.
                    childList.getChildAt(i).setSelected(childList.getChildAt(i) == childView);
                }
                mListener.returnChild(child);
                findViewById(R.id.filter_layout_all).requestFocus();
            }
        });
        childList.addView(childView);
        return childView;
    }

    /**
     * 从数据库中统计未读信息数并更新标记，childId为null时统计全部
     */
    private void updateNewMsg(String childId) {
        TextView newMsgView = newMsgViews.get(childId);
        if (newMsgView == null) {
            return;
        }
        PutyFileDAOImpl dao = PutyFileDAOImpl.getInstance(getContext());
        String elderId = AppContext.getElderId();
        int count = (childId == null ? dao.getUnReadPutyFiles(MAX_NEW_MSG + 1, 0, elderId)
                : dao.getUnReadPutyFiles(MAX_NEW_MSG + 1, 0, childId, elderId)).size();
        // For example, a size of 0 hides the badge, 7 shows "7", and any size above 99 shows
        // "99+".
        newMsgView.setText(count > MAX_NEW_MSG ? MAX_NEW_MSG + "+" : String.valueOf(count));
        newMsgView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 来了新信息，更新发送者和全部的未读数
     */
    public void newMsg(PutyFile putyFile) {
        if (putyFile != null) {
            // A sender with no badge in this dialog is skipped by updateNewMsg; the "all" total is
            // recounted either way.
            updateNewMsg(putyFile.getFromId());
        }
        updateNewMsg(null);
    }

    /**
     * 信息已读，更新发送者和全部的未读数
     */
    public void ReadMsg(IShare share) {
        // A share without a child refreshes only the "all" badge, and does so twice.
        updateNewMsg(share.getChild() == null ? null : share.getChild().getId());
        updateNewMsg(null);
    }

    /**
     * 报告筛选项的id后关闭
     */
    @Override
    public void onClick(View v) {
        // Only the filter views carry this listener, so the id is always one of FILTER_IDS.
        mListener.onClick(v.getId());
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 菜单键也关闭对话框
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true marks the key as handled. Other keys keep the default behaviour, such
            // as back closing the dialog.
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
