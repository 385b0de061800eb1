/*
 * Bitmap drawing helpers. One builds a reflected face image with a centered caption of address and
 * name. The other paints a resource icon at the center of a video frame.
 */
package com.belretro.yjxyuecore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.belretro.androidcore.utils.BitmapUtils;

public class MyBitmapUtils {
	
	public static final Integer PARAM_HANDSPCE_NUM=1;
	public static final Integer PARAM_UN_HANDSPCE_NUM=2;
	public static final Integer PARAM_LARGER_PICNUM_ONE_LINE=3;

	/**
	 * The caption "address realName" is drawn in 28 px black anti-aliased text, centered
	 * horizontally, with its baseline at 11/12 of the reflected bitmap's height; a 240 px tall
	 * bitmap gives y = 220. Canvas drawing needs the bitmap from createReflectedImage to be
	 * mutable.
	 */
	public static Bitmap getPersonFace(Bitmap face,String address,String realName){
		Bitmap reflectBitmap=BitmapUtils.createReflectedImage(face);
		Canvas canvas=new Canvas(reflectBitmap);
		Paint paint=new Paint();
		paint.setTextSize(28);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		String text=address+" "+realName;
		float w=paint.measureText(text);
		// If the caption is wider than the bitmap, x goes negative and the text is clipped on both
		// sides.
		float x=(reflectBitmap.getWidth()-w)/2;
		float y=(float) (reflectBitmap.getHeight()*11/12.0);
		canvas.drawText(text, x, y, paint);
		return reflectBitmap;
	}
	
	/**
	 * Draws onto frame in place and returns nothing, so frame must be mutable.
	 */
	public static void getVideoImage(Context context,Bitmap frame,int playImgId){
		
		Canvas canvas=new Canvas(frame);

		Bitmap playImg=BitmapFactory.decodeResource(context.getResources(), playImgId);
		playImg = playImg.copy(Bitmap.Config.ARGB_8888, true);
		// Center the icon: a 640 px wide frame with a 100 px wide icon gives x = (640 - 100) / 2 =
		// 270.
		float x=(frame.getWidth()-playImg.getWidth())/2.0f;
		float y=(frame.getHeight()-playImg.getHeight())/2.0f;
		canvas.drawBitmap(playImg, x, y, null);
	}
}
