/*
 * Builds the audio share card for the chat page from an IShare. It inflates chat_page_audio and
 * fills in the total duration, a zero current time and progress, a rounded avatar, the description
 * at the configured font size, and the send time in the configured calendar. It uses the static
 * activity from AbstractShareAssist, or adopts the current activity when that is a MainActivity.
 * Without an activity, it returns null.
 */
package com.belretro.yjxyuetv.activity.assist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuecore.media.MediaPlayerUtils;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.activity.MainActivity;
import com.belretro.yjxyuetv.bean.IShare;

public class AudioShareAssist extends AbstractShareAssist{
	
	public AudioShareAssist(Activity activity) {
		super(activity);
	}

	private static final String TAG = "AudioShareAssist";

	public static RelativeLayout addView(IShare audioShare) throws Exception {
		// 判断mActivity
		if (mActivity == null) {
			// Only a MainActivity on top is adopted; any other activity leaves mActivity null, and
			// addView returns null.
			Activity currentActivity = AppManager.getInstance().currentActivity();
			if (currentActivity instanceof MainActivity) {
				mActivity = currentActivity;
			}
		}
		if (mActivity == null){
			return null;
		}
		RelativeLayout layout = (RelativeLayout)RelativeLayout.inflate(mActivity, R.layout.chat_page_audio, null);
		if (layout == null) {
			return null;
		}
		// 总时长
		TextView totalTimeTextView = (TextView) layout.findViewById(R.id.chat_page_audio_totaltime_label);
				try {
					// 判断是否是demo分享
                    int millisecond = 0;
                    // Demo shares measure the bundled raw clip; others measure the file at
                    // getFilePath. Any exception here leaves the total-time label as it is in the
                    // layout.
                    if (audioShare.isDemo()) {
                        millisecond = MediaPlayerUtils.getInstance()
                                .getDuration(mActivity, R.raw.audio_share_demo);
                    } else {
                        millisecond = MediaPlayerUtils.getInstance()
                                .getDuration(audioShare.getFilePath());
                    }

                    LogUtil.i(TAG, "addView", "duration = " + millisecond);

					// Rounds the duration up to whole seconds. For example, 61200 ms gives 61.2,
					// then 62.0, then 62000 ms, which is formatted as mm:ss.
					double durationNum = 1.0 * millisecond / 1000.0;
					durationNum = Math.ceil(durationNum);
					durationNum = durationNum * 1000.0;
					totalTimeTextView.setText(DateFormat.format("mm:ss", (long) durationNum)); // 显示正确的时长
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		
		// 当前播放点
		TextView currentPlayTimeTextView = (TextView) layout.findViewById(R.id.chat_page_audio_currenttime);
		currentPlayTimeTextView.setText(DateFormat.format("mm:ss", 0L));
		// 播放条
		ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.chat_page_audio_progressBar);
		progressBar.setProgress(0);
		// 小人头像
		ImageView faceImageView = (ImageView) layout.findViewById(R.id.chat_page_audio_face);
		Bitmap bitmap = null;
		try {
			// Uses the child's face picture when there is a child; a null child, a null result or
			// an exception falls back to default_person_face_tv with the same 160 and 30f
			// arguments.
			if (audioShare.getChild() != null){
                bitmap = BitmapUtils.getZoomAndRoundedCornerBitmap(audioShare.getChild().getFacePictruePath(), 160, 30f);
			} else {
				bitmap = BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30f);
			}
			if (bitmap== null) {
				bitmap = BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (bitmap == null) {
				bitmap = BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30f);
			}
		} finally {
			if (bitmap == null) {
				BitmapUtils.getZoomAndRoundedCornerBitmap(mActivity, R.drawable.default_person_face_tv, 160, 30f);
			}
		}
		faceImageView.setImageBitmap(bitmap);
		
		// 描述文字
		TextView descriTextView = (TextView) layout.findViewById(R.id.chat_page_audio_descri);
		// 设置字体大小
		float size = 32 * mActivity.getResources().getDisplayMetrics().density;
		//设置默认主题样式
		FontSize ThemeFont = FontSize.BIG;
		//设置默认日历样式
		Calendar calendar = Calendar.GREGORIAN;
		// The size defaults to 32 times the density, in pixels. The setting's FontSize, or BIG
		// when it is null, replaces this with its dimension resource, and a null calendar becomes
		// GREGORIAN. An exception keeps whatever values were already set.
		try {
			//获取内存中的主题字体
			ThemeFont = AppContext.getmSetting().getFontSize();
			calendar = AppContext.getmSetting().getCalendar();
			if (ThemeFont != null) {
			size = mActivity.getResources().getDimension(ThemeFont.getFontSizeResId());
			} else {
				ThemeFont = FontSize.BIG;
			    size = mActivity.getResources().getDimension(ThemeFont.getFontSizeResId());
			}
			if (calendar == null) {
				calendar = Calendar.GREGORIAN;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// setTextSize(float) takes sp, so the pixel size is divided by density. For example, 48 px
		// at density 1.5 gives 32.
		descriTextView.setTextSize(size / mActivity.getResources().getDisplayMetrics().density);
		if (StringUtils.isTrimedEmpty(audioShare.getDescri())){
			descriTextView.setText("");
		} else {
			descriTextView.setText(audioShare.getDescri());
		}
		// 发送时间（大于该值按毫秒处理，否则按秒处理）
		TextView timeTextView = (TextView) layout.findViewById(R.id.chat_page_audio_sendtime);
		// For example, a 13-digit stamp is treated as milliseconds and a 10-digit one as seconds.
		// LUNAR passes true to either formatter, and any other calendar passes false.
		if (audioShare.getSendTime() > 1000000000000L) {
			if (calendar == Calendar.LUNAR) {
				timeTextView.setText(StringUtils.friendlyTimeMilli(true, audioShare.getSendTime()));
			} else {
				timeTextView.setText(StringUtils.friendlyTimeMilli(false, audioShare.getSendTime()));
			}
		} else {
			if (calendar == Calendar.LUNAR) {
				timeTextView.setText(StringUtils.friendlyTimeSeconds(true, audioShare.getSendTime()));
			} else {
				timeTextView.setText(StringUtils.friendlyTimeSeconds(false, audioShare.getSendTime()));
			}
		}
		
		// The card fills its parent.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		
		return layout;
		
	}
	
}
