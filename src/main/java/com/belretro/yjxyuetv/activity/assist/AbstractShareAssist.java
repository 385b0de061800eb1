/*
 * Base for helpers that build share views. It holds the hosting activity and a left/right margin
 * in static fields, so each constructor call replaces the activity for every subclass. Its addView
 * returns null; subclasses declare their own static addView, which hides this one rather than
 * overriding it.
 */
package com.belretro.yjxyuetv.activity.assist;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.yjxyuetv.bean.IShare;

public abstract class AbstractShareAssist {
	
	/**
	 * 显示在主页上时的左右边距
	 */
	protected static int maginLeftOrRight = 15;
	
	protected static Activity mActivity;
	
	public AbstractShareAssist(Activity activity){
		mActivity = activity;
	}
	
	public static RelativeLayout addView(IShare share) throws Exception {
		return null;
	}
	
	/**
	 * Only collectBtn's selected state follows isCollected.
	 */
	protected static void updateCollectUI(boolean isCollected, ImageButton collectBtn, TextView collectTextView, RelativeLayout showArea) {
		 if (isCollected){
			 collectBtn.setSelected(true);
		 } else {
			 collectBtn.setSelected(false);
		 }
	}
	
	public static int getMaginLeftOrRight() {
		return maginLeftOrRight;
	}

	public static void setMaginLeftOrRight(int maginLeftOrRight) {
		AbstractShareAssist.maginLeftOrRight = maginLeftOrRight;
	}

	public static Activity getmActivity() {
		return mActivity;
	}

	public static void setmActivity(Activity mActivity) {
		AbstractShareAssist.mActivity = mActivity;
	}

}
