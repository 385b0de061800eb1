/*
 * Builds the chat-page card for a shared text note. It inflates a layout, sets the note text at
 * the user's configured font size, loads the sender's face bitmap and formats the send time
 * according to the calendar setting. The static addView works through the mActivity field
 * inherited from the base class. It takes the current MainActivity when that field is still null,
 * and returns null when neither is available.
 */
package com.belretro.yjxyuetv.activity.assist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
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
public class TextShareAssist extends AbstractShareAssist
{
    /** TAG */
    protected static final String TAG = "TextShareAssist";

    public TextShareAssist(Activity activity) {
        super(activity);
    }

    /**
     * Returns the populated card, or null with no MainActivity. Face-loading errors fall back to
     * the default drawable, while other exceptions propagate to the caller.
     */
    public static RelativeLayout addView(IShare shareObj) throws Exception  {
        // Only a MainActivity is adopted, so the card is built with that activity's context and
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

        retView = (RelativeLayout)RelativeLayout.inflate(mActivity, R.layout.chat_page_text, null);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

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

        //settings
        TextView show = (TextView)retView.findViewById(R.id.chat_page_text_notetext);
        // The pixel dimension is divided by density because setTextSize expects scaled units: 48px
        // at density 2.0 is passed as 24.
        show.setTextSize(fontSize/mActivity.getResources().getDisplayMetrics().density);
        show.setText(shareObj.getText());

        ImageView face = (ImageView)retView.findViewById(R.id.chat_page_text_face);
        //settings - face
        Bitmap curFaceBmp = null;
        // Set only when a face bitmap was produced, so both a null return and an exception lead to
        // the default face in the finally block. An exception thrown there leaves the method.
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
        } finally {
            if (!result) {
                curFaceBmp = BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30);
            }
        }
        face.setImageBitmap(curFaceBmp);

        // Values above 10^12 are read as milliseconds and smaller ones as seconds. So
        // 1,700,000,000,000 goes to friendlyTimeMilli and 1,700,000,000 goes to
        // friendlyTimeSeconds, with the flag true only for the lunar calendar.
        TextView sendTimeText = (TextView)retView.findViewById(R.id.chat_page_text_sendTime);
		//判断是否是毫秒
        if (shareObj.getSendTime() > 1_000_000_000_000L) {
            if (tmpCalendar == Calendar.LUNAR) {
                sendTimeText.setText(StringUtils.friendlyTimeMilli(true, shareObj.getSendTime()));
            } else {
                sendTimeText.setText(StringUtils.friendlyTimeMilli(false, shareObj.getSendTime()));
            }
        } else {
            if (tmpCalendar == Calendar.LUNAR) {
                sendTimeText.setText(StringUtils.friendlyTimeSeconds(true, shareObj.getSendTime()));
            } else {
                sendTimeText.setText(StringUtils.friendlyTimeSeconds(false, shareObj.getSendTime()));
            }
        }


        // Inflated with a null root, the view has no layout params of its own; these make it fill
        // the container it is added to.
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        retView.setLayoutParams(lp);
        return retView;
    }


}
