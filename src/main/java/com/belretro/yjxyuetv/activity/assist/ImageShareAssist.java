/*
 * Builds the chat-page card for a shared image. It inflates a layout, loads the picture scaled to
 * the static scroll-layout width and height, and loads the sender's face bitmap. It then fills in
 * the description and the send time using the user's font-size and calendar settings. The static
 * addView works through the mActivity field inherited from the base class, filling it from the
 * current MainActivity when it is still null. Both dimension fields start at 0 and are read on
 * every addView call, so the setters should run before the first card is built.
 */
package com.belretro.yjxyuetv.activity.assist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.UiUtils;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.bean.IShare;

/**
 * Declares only static state and a static builder; the constructor just hands the activity to the
 * base class.
 */
public class ImageShareAssist extends AbstractShareAssist
{
    /** TAG */
    protected static final String TAG = "ImageShareAssist";
    /**
     * Target width passed to BitmapUtils.getSelfAdaptionBitmap for the main picture; shared by
     * every addView call.
     */
    private static int scrollLayoutWidth;
    private static int scrollLayoutHeight;
    public ImageShareAssist(Activity activity) {
        super(activity);
    }

    /**
     * Returns the populated card, or null when no MainActivity is available or inflation yields
     * null. A failure decoding the picture or face falls back to a bundled drawable, but a failure
     * loading the fallback face itself propagates to the caller.
     */
    public static RelativeLayout addView(IShare shareObj) throws Exception {

        // Only a MainActivity is adopted, so every card is inflated with that activity's context
        // and resources.
        if (mActivity == null) {
            Activity tmpActivity = AppManager.getInstance().currentActivity();
            if (tmpActivity instanceof MainActivity) {
                mActivity = tmpActivity;
            }
        }

        RelativeLayout retView = null;
        if (mActivity == null) {
            return retView;
        }

        retView = (RelativeLayout)RelativeLayout.inflate(mActivity, R.layout.chat_page_image, null);
        if (retView == null) return null;
        ImageView show = (ImageView)retView.findViewById(R.id.chat_page_image_show);
        ImageView face = (ImageView)retView.findViewById(R.id.chat_page_image_face);

        //settings
        Bitmap bigPictureBitmap = null;
        // Set only when a bitmap was actually produced, so both a thrown exception and a null
        // return reach the placeholder branch.
        boolean retOfShow = false;
        try {
            // Demo shares decode a bundled drawable instead of reading the share's image path.
            if (shareObj.isDemo()) {
                bigPictureBitmap = BitmapUtils.getSelfAdaptionBitmap(mActivity, R.drawable.image_share_demo, scrollLayoutWidth, scrollLayoutHeight);
            } else {
                bigPictureBitmap = BitmapUtils.getSelfAdaptionBitmap(shareObj.getImagePath(), scrollLayoutWidth,scrollLayoutHeight);
            }
            if (bigPictureBitmap != null) {
                retOfShow = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the ImageView is configured even when decoding throws; the
            // picture fills its parent minus the margins chosen below.
            RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // Without a bitmap, a 120dp inset on every side shrinks the placeholder. A real
            // picture gets only 5dp, so at density 2.0 that is 240px versus 10px per side.
            if (!retOfShow) {
                int margin = UiUtils.dip2px(mActivity, 120f);
                lp.leftMargin = margin;
                lp.topMargin = margin;
                lp.rightMargin = margin;
                lp.bottomMargin = margin;
                show.setLayoutParams(lp);
                show.setImageResource(R.drawable.default_image);
            }  else  {
                int margin = UiUtils.dip2px(mActivity, 5f);
                lp.leftMargin = margin;
                lp.topMargin = margin;
                lp.rightMargin = margin;
                lp.bottomMargin = margin;
                show.setLayoutParams(lp);
                show.setImageBitmap(bigPictureBitmap);
            }
        }

        //settings - face
        Bitmap curFaceBmp = null;
        // Same success-flag pattern as the picture: a null result or an exception triggers a
        // second load of the default face drawable.
        boolean result = false;
        try {
            // A share with a child uses that child's face picture path; otherwise the default face
            // drawable is loaded directly.
            if (shareObj.getChild() != null) {
                curFaceBmp = BitmapUtils.getZoomAndRoundedCornerBitmap(shareObj.getChild().getFacePictruePath(), 160, 30);
            } else  {
                curFaceBmp = BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30);
            }
            if (curFaceBmp != null) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally  {
            if (!result)  {
                curFaceBmp = BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30);
            }
        }
        face.setImageBitmap(curFaceBmp);

        //获取文字大小设置
        float fontSize = 32 * mActivity.getResources().getDisplayMetrics().density;
        FontSize tmpFs = FontSize.BIG;
        //获取阳历阴历设置
        Calendar tmpCalendar = Calendar.GREGORIAN;
        // An exception anywhere here leaves fontSize at 32 times density, and the calendar at its
        // last assigned value. A null calendar still takes the non-lunar branches below.
        try  {
            tmpFs = AppContext.getmSetting().getFontSize();
            tmpCalendar = AppContext.getmSetting().getCalendar();
            if (tmpFs != null) {
                fontSize = mActivity.getResources().getDimension(tmpFs.getFontSizeResId());
            }  else  {
                // A missing font-size setting falls back to NORMAL in this card.
                fontSize = mActivity.getResources().getDimension(FontSize.NORMAL.getFontSizeResId());
            }
            if (tmpCalendar == null) {
                tmpCalendar = Calendar.GREGORIAN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView descri = (TextView)retView.findViewById(R.id.chat_page_image_descri);
        // getDimension returns pixels while setTextSize takes scaled units, so the size is divided
        // by density: 48px at density 2.0 is passed as 24.
        descri.setTextSize(fontSize/mActivity.getResources().getDisplayMetrics().density);
        // Blank or whitespace-only descriptions clear the text instead of showing the spaces.
        if (StringUtils.isTrimedEmpty(shareObj.getDescri())) {
            descri.setText("");
        } else {
            descri.setText(shareObj.getDescri());
        }
        // The send time may be stored in seconds or in milliseconds, and values above 10^12 are
        // treated as milliseconds. So 1,700,000,000,000 goes to the milli formatter, while
        // 1,700,000,000 goes to the seconds formatter. The boolean flag is true only for the lunar
        // setting.
        TextView sendTimeTV = (TextView)retView.findViewById(R.id.chat_page_image_sendtime);
        //判断是否是毫秒
        if (shareObj.getSendTime() > 1_000_000_000_000L) {
            if (tmpCalendar == Calendar.LUNAR) {
                sendTimeTV.setText(StringUtils.friendlyTimeMilli(true, shareObj.getSendTime()));
            } else {
                sendTimeTV.setText(StringUtils.friendlyTimeMilli(false, shareObj.getSendTime()));
            }
        } else {
            if (tmpCalendar == Calendar.LUNAR) {
                sendTimeTV.setText(StringUtils.friendlyTimeSeconds(true, shareObj.getSendTime()));
            } else {
                sendTimeTV.setText(StringUtils.friendlyTimeSeconds(false, shareObj.getSendTime()));
            }
        }

        // The view was inflated without a parent, so its root layout attributes are dropped; these
        // params make it fill whatever container it is added to.
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        retView.setLayoutParams(lp);
        return retView;
    }


    public static int getScrollLayoutWidth() {
        return scrollLayoutWidth;
    }

    /**
     * Static, so the new width applies to every later addView call.
     */
    public static void setScrollLayoutWidth(int scrollLayoutWidth) {
        ImageShareAssist.scrollLayoutWidth = scrollLayoutWidth;
    }

    public static int getScrollLayoutHeight() {
        return scrollLayoutHeight;
    }

    public static void setScrollLayoutHeight(int scrollLayoutHeight) {
        ImageShareAssist.scrollLayoutHeight = scrollLayoutHeight;
    }
}
