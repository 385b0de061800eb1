/*
 * Builds the chat-page card for a shared video. It inflates a layout, shows a thumbnail taken from
 * the video file and loads the sender's face bitmap. It then sets the description and send-time
 * text using the user's font-size and calendar settings. The static addView relies on the
 * mActivity field inherited from the base class, filling it from the current MainActivity when
 * empty and returning null when none is available.
 */
package com.belretro.yjxyuetv.activity.assist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.bean.IShare;

/**
 * Declares only a tag and a static builder; the constructor passes the activity to the base class.
 */
public class VideoShareAssist extends AbstractShareAssist
{

    /** TAG */
    protected static final String TAG = "VideoShareAssist";

    public VideoShareAssist(Activity activity) {
        super(activity);
    }

    /**
     * Returns the populated card, or null when no MainActivity is available or inflation yields
     * null. Face-loading errors fall back to the default drawable, while other exceptions reach
     * the caller.
     */
    public static RelativeLayout addView(IShare shareObj) throws Exception  {

        // Only a MainActivity is adopted, so the card is inflated with that activity's context and
        // resources.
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

        retView = (RelativeLayout)RelativeLayout.inflate(mActivity, R.layout.chat_page_video, null);
        if (retView == null) return null;

        ImageView show = (ImageView)retView.findViewById(R.id.chat_page_video_show);
        ImageView face = (ImageView)retView.findViewById(R.id.chat_page_video_face);

        Bitmap icon = null;
        // Demo shares skip thumbnail extraction entirely, so they always get the black background.
        if (!shareObj.isDemo()) {
            icon = ThumbnailUtils.createVideoThumbnail(
                    shareObj.getFilePath(),
                    MediaStore.Video.Thumbnails.MINI_KIND);
        }
        // createVideoThumbnail returns null when it cannot extract a frame; the view then shows
        // plain black instead of an image.
        if (icon == null) {
            show.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
        } else {
            show.setImageBitmap(icon);
        }


        //settings - face
        Bitmap curFaceBmp = null;
        // Set only when a face bitmap was produced, so a null result or an exception both trigger
        // a reload of the default face in finally.
        boolean result = false;
        try {
            // A share with a child uses that child's face picture path; otherwise the default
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

        TextView descri = (TextView)retView.findViewById(R.id.chat_page_video_descri);
        //获取文字大小设置
        float fontSize = 32 * mActivity.getResources().getDisplayMetrics().density;
        FontSize tmpFs = FontSize.BIG;
        //获取阳历阴历设置
        Calendar tmpCalendar = Calendar.GREGORIAN;
        // If reading settings throws, fontSize keeps its 32-times-density default and the calendar
        // keeps its last assigned value. A null calendar still formats as non-lunar.
        try {
            tmpFs = AppContext.getmSetting().getFontSize();
            tmpCalendar = AppContext.getmSetting().getCalendar();
            if (tmpFs != null) {
                fontSize = mActivity.getResources().getDimension(tmpFs.getFontSizeResId());
            }  else  {
                // A missing font-size setting falls back to BIG in this card.
                fontSize = mActivity.getResources().getDimension(FontSize.BIG.getFontSizeResId());
            }
            if (tmpCalendar == null) {
                tmpCalendar = Calendar.GREGORIAN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converts the pixel dimension back to scaled units for setTextSize: 48px at density 2.0
        // becomes 24.
        descri.setTextSize(fontSize/mActivity.getResources().getDisplayMetrics().density);
        // Blank or whitespace-only descriptions clear the text instead of showing the spaces.
        if (StringUtils.isTrimedEmpty(shareObj.getDescri())) {
            descri.setText("");
        } else {
            descri.setText(shareObj.getDescri());
        }
        // Values above 10^12 are read as milliseconds and smaller ones as seconds. So
        // 1,700,000,000,000 uses friendlyTimeMilli and 1,700,000,000 uses friendlyTimeSeconds,
        // with the flag true only for the lunar calendar.
        TextView sendTimeTV = (TextView)retView.findViewById(R.id.chat_page_video_sendtime);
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


        // Inflated without a parent, the view carries no layout params; these make it fill the
        // container it is added to.
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        retView.setLayoutParams(lp);
        return retView;
    }

}
