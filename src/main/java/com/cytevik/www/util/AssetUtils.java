/*
 * Reads an asset file fully into memory in 1 KB chunks and returns it as a String decoded with the
 * platform default charset.
 */
package com.cytevik.www.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
	/**
	 * 读取assets文件夹下文件的内容
	 */
	public static String readAssetAsString(Context context, String fileName) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			InputStream assetStream = context.getAssets().open(fileName);
			BufferedInputStream in = new BufferedInputStream(assetStream);
			int temp;
			byte[] data = new byte[1024];
			// On an IOException the bytes read so far are still returned, so a missing asset gives
			// an empty string.
			while (-1 != (temp = in.read(data))) {
				outputStream.write(data, 0, temp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outputStream.toString();
	}
}
