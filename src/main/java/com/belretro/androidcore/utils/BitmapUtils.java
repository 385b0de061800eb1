/*
 * Decodes pictures scaled down to about a wanted size and composes new bitmaps from them: rounded
 * squares and mirrored reflections. Each load decodes twice, first only the bounds, then the
 * pixels at the sample size getSampleSize picks from those bounds. The rounded-corner path then
 * stretches that result onto a size-by-size canvas and recycles it.
 */
package com.belretro.androidcore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 图片工具类
 */
public class BitmapUtils
{
	/**
	 * 按宽高缩小采样读取图片文件，以节省内存；不能解码时返回null
	 */
	public static Bitmap getSelfAdaptionBitmap(String path, int maxW, int maxH)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled and no pixels are allocated; the flag must be
		// reset before the second decode, or that decode would return no bitmap either.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = getSampleSize(opts, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * 按宽高缩小采样读取图片资源；不能解码时返回null
	 */
	public static Bitmap getSelfAdaptionBitmap(Context context, int resId, int maxW, int maxH)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		opts.inSampleSize = getSampleSize(opts, maxW, maxH);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(context.getResources(), resId, opts);
	}

	/**
	 * 读取图片文件，缩放为size*size并切圆角；不能解码时返回null
	 */
	public static Bitmap getZoomAndRoundedCornerBitmap(String path, int size, float roundPx)
	{
		// The sampled picture is stretched to the square, so a non-square source loses its aspect
		// ratio.
		return getRoundedCornerBitmap(getSelfAdaptionBitmap(path, size, size), size, roundPx);
	}

	/**
	 * 读取图片资源，缩放为size*size并切圆角；不能解码时返回null
	 */
	public static Bitmap getZoomAndRoundedCornerBitmap(Context context, int resId, int size, float roundPx)
	{
		return getRoundedCornerBitmap(getSelfAdaptionBitmap(context, resId, size, size), size, roundPx);
	}

	/**
	 * 生成带倒影的图片：原图下方为渐隐的镜像（原图高度的一半），返回的新图片可修改
	 */
	public static Bitmap createReflectedImage(Bitmap src)
	{
		final int gap = 4;
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// The strip is the lower half of src flipped vertically; src must be at least 2 pixels
		// high, because a half height of 0 makes createBitmap throw.
		Bitmap reflection = Bitmap.createBitmap(src, 0, height / 2, width, height / 2, matrix, false);

		// Example: width 200 and height 100 give a 200 x 154 result, with the 4-pixel gap left
		// transparent.
		Bitmap result = Bitmap.createBitmap(width, height + gap + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + gap, null);
		reflection.recycle();

		// The reflection fades from half opaque to transparent.
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height + gap, 0, result.getHeight(),
				0x80ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the drawn pixels and scales their alpha by the gradient's alpha; the
		// gradient's colour is ignored.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + gap, width, result.getHeight(), paint);
		return result;
	}

	/**
	 * Largest power of two that still leaves the picture at least maxW x maxH. Bounds of 0 (not
	 * known yet) keep the full size.
	 */
	private static int getSampleSize(BitmapFactory.Options opts, int maxW, int maxH)
	{
		int sampleSize = 1;
		if (maxW > 0 && maxH > 0)
		{
			// Example: 4000 x 3000 with a 500 x 500 bound halves to 2000 x 1500, then to 1000 x
			// 750; a third halving would give 375 < 500, so 4 is returned.
			while (opts.outWidth / (sampleSize * 2) >= maxW
					&& opts.outHeight / (sampleSize * 2) >= maxH)
			{
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int size, float roundPx)
	{
		if (bitmap == null)
		{
			return null;
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawRoundRect(new RectF(0, 0, size, size), roundPx, roundPx, paint);
		// The round rectangle drawn first is the mask; SRC_IN then keeps the picture only where
		// the mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, size, size), paint);
		// The input is recycled, so callers must not use it after this call.
		bitmap.recycle();
		return output;
	}
}
