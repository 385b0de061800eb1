/*
 * Shows a code image as the view's background, with a scan-light strip sliding down over it. Both
 * constructors call init, which loads the scan_light drawable, adds it as a full-width child with
 * a 20-pixel left margin, and starts a looping animation on it. setIamgeCodeSrc then sets the
 * given bitmap as the background behind that strip.
 */
package com.belretro.yjxyuetv.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belretro.yjxyuetv.R;

public class imageCodeView extends LinearLayout{
	private Context mcontext;
	private Drawable drawable = null;
	private Resources resources = null;
	private Animation translate = null;
	private ImageView image_scan_light;
	
	public imageCodeView(Context context) {
		super(context);
		mcontext = context;
		init(mcontext);				
	}
	
	public imageCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;
		init(mcontext);
	}
	
	@SuppressWarnings("deprecation")
	private void init(Context context) {
		resources = context.getResources();	
		drawable = resources.getDrawable(R.drawable.scan_light);
		image_scan_light = new ImageView(context);
		
		if(drawable != null) {
			image_scan_light = new ImageView(context);
			image_scan_light.setImageDrawable(drawable);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 20;
			addView(image_scan_light,layoutParams);
			// The strip moves from y 0 to y 400 pixels over 4000 ms, about 100 pixels a second.
			// With the linear interpolator the speed is constant, and on each repeat it restarts
			// from the top.
			translate = new TranslateAnimation(0,0,0,400);
			translate.setDuration(4000);
			translate.setRepeatCount(Animation.INFINITE);//设置动画循环直至结束，当值为整型值时为次数
			translate.setInterpolator(new LinearInterpolator());
			
			image_scan_light.startAnimation(translate);
		}	
	}
	
	/**
	 * A null bitmap is ignored, so the current background stays in place.
	 */
	public void setIamgeCodeSrc(Bitmap bitmap) {
		if(bitmap != null) {
			BitmapDrawable bDrawable = new BitmapDrawable(bitmap);
			this.setBackgroundDrawable(bDrawable);
		}
	}
		
}
