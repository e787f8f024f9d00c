/*
 * Renders text as a QR code bitmap of the requested size, with an optional logo drawn over its
 * centre. ZXing produces a module matrix that is copied pixel by pixel into an opaque
 * black-and-white ARGB bitmap, and overlayLogo redraws that onto a new bitmap with the scaled logo
 * on top. Null or empty text, or any encoding failure, yields null.
 */
package com.cytevik.www.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {	
	
	public static Bitmap createQrCode(String text, int width, int height,Bitmap logo, String code) {
		Bitmap bitmap = null;
		try {
			if (text != null && !"".equals(text)) {
				/**
				 * 1.CHARACTER_SET：设置字符编码名称
				 * 2.ERROR_CORRECTION： 设置二维码容错率
				 * 3.MARGIN	 设置二维码边框距离
				 */
				Map hints = new HashMap();
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				// Level H is ZXing's highest error correction, which gives the code room to stay
				// readable while the logo covers part of it.
				hints.put(EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H);
				// A margin of 0 removes the quiet-zone border around the code.
				hints.put(EncodeHintType.MARGIN, 0);
				com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width,height, hints);
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						if (matrix.get(x, y)) {
							// The index is row-major: pixel (x, y) sits at y * width + x.
							pixels[y * width + x] = 0xff000000;
						} else {
							pixels[y * width + x] = 0xffffffff;
						}
					}
				}
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				if(logo != null){
					bitmap = overlayLogo(bitmap,logo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * 在二维码中间添加Logo图案
	 */
	private static Bitmap overlayLogo(Bitmap qr, Bitmap logo) {
		if (qr == null) {
			return null; 
		}
		if (logo == null) {
			return qr;
		}
		
		int qrWidth = qr.getWidth();
		int qrHeight = qr.getHeight();
		int logoWidth = logo.getWidth();
		int logoHeight = logo.getHeight();
		if (qrWidth == 0 || qrHeight == 0) {
			return null;
		}
		if (logoWidth == 0 || logoHeight == 0) {
			return qr;
		}

		// logo大小为二维码整体大小的1/4
		float scaleFactor = qrWidth * 1.0f / 4 / logoWidth;
		Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(qr, 0, 0, null);
			canvas.scale(scaleFactor, scaleFactor, qrWidth / 2, qrHeight / 2);
			// The logo is centred in unscaled coordinates and the scale is applied about the
			// centre, so it stays centred: a 200-wide logo at 100 to 300 ends up at 150 to 250.
			canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2,(qrHeight - logoHeight) / 2, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (Exception e) {
			// Any drawing failure returns null rather than the plain code.
			bitmap = null;
			e.getStackTrace();
		}

		return bitmap;
	}
}
