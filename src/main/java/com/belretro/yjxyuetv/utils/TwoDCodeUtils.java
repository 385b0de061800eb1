/*
 * Renders text as a square QR-code bitmap using ZXing. The encoder produces a BitMatrix of set and
 * unset modules, and each cell is copied into one ARGB pixel, black when set and white otherwise.
 * UTF-8 is set as the character set so that non-ASCII content such as Chinese encodes correctly,
 * and the quiet-zone margin is one module.
 */
package com.belretro.yjxyuetv.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码工具类
 */
public class TwoDCodeUtils {
	/**
	 * 二维码图片的边长(像素)，与扫描光条的移动距离一致
	 */
	private static final int QR_SIZE = 400;

	/**
	 * 生成内容为content的二维码图片(黑码白底)
	 */
	public static Bitmap createTwoDCode(String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The index is row-major: pixel (x, y) sits at y * width + x, which matches the
				// stride width passed to setPixels.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
