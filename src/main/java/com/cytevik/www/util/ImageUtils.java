/*
 * Keeps images in the app's default SharedPreferences as Base64 text of PNG data under a key
 * chosen by the caller. saveBitmap writes an image and loadBitmap reads it back.
 * downloadAndSaveImage fetches a URL in the background with ImageLoader, saves the result on the
 * main thread and then notifies a Handler. The class also shrinks bitmaps by JPEG quality and
 * sample size, and deletes file trees.
 */
package com.cytevik.www.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageUtils {
	/**
	 * 读取图片资源
	 * 
	 * @param key
	 * @return
	 */
	public static Bitmap loadBitmap(Context context,String key) {
		
		
		// A missing key gives an empty string, which decodes to no bytes, so BitmapFactory returns
		// null.
		String bitMapString = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
		
		byte[] bitmapArray=Base64.decode(bitMapString, Base64.DEFAULT); 
		return BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapArray));
	}
	


	/**
	 * 压缩位图
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		Bitmap bmp = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
						
			// 存储对象  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);//质量压缩到原来的50%
			// Bounds for the longer side: 480 for landscape width, 800 for portrait height.
			int w = 480;
			int h = 800;
			int size = os.toByteArray().length / 1024;// 文件大小(k)  
			// If the quality-50 JPEG is still over 1024 KB, it is re-encoded at quality 0, the
			// smallest setting.
			if (size > 1024) {// 判断如果仍未符合要求大小（1024kb）
			                  // 清空输出流  
				os.reset();// 释放内存  
				bitmap.compress(Bitmap.CompressFormat.JPEG, 0, os);//
			}
			
			ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());  

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only width and height, allocates no pixels and leaves bmp null.
			options.inJustDecodeBounds = true;
			
			
			bmp = BitmapFactory.decodeStream(is, null, options);

			options.inJustDecodeBounds = false;

			options.inPurgeable = true;

			options.inInputShareable = true;

			int tempWidth = options.outWidth;
			int tempHeight = options.outHeight;
			int inSampleSize = 2;// 默认像素压缩比例，压缩为原图的1/2
			// The sample size is the truncated ratio of the longer side to its bound, so 1920x1080
			// gives 1920/480 = 4. Square images and images within bounds keep the default 2, so a
			// 300x200 image is still halved.
			if (tempWidth > tempHeight && tempWidth > w) {
				inSampleSize = (int) (options.outWidth / (float) w);
			} else if (tempWidth < tempHeight && tempHeight > h) {
				inSampleSize = (int) (options.outHeight / (float) h);
			}

			if (inSampleSize <= 0) {
				inSampleSize = 1;
			}
			options.inSampleSize = inSampleSize;

			// RGB_565 uses 2 bytes per pixel and has no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			
			  ByteArrayInputStream isBm = new ByteArrayInputStream(os.toByteArray()); 
			  
			// The second pass needs a fresh stream over the same JPEG bytes, because the first
			// stream has already been read.
			bmp = BitmapFactory.decodeStream(isBm, null, options);
			
 
			
			os.close();
			isBm.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null if any step throws.
		return bmp;
	}

	/**
	 * 写入图片文件
	 */
	public static void saveBitmap(Context context,String imageKey,Bitmap b) {
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 80 has no effect on the stored bytes.
		b.compress(Bitmap.CompressFormat.PNG, 80, bStream);
		byte[] byteArray=bStream.toByteArray();  
		String imageString = new String(Base64.encodeToString(byteArray, Base64.DEFAULT));

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(imageKey, imageString);
		editor.commit();
	}
	/**
	 * downloadAndSaveImage(Context context,String imageKey,String imageUrl,Handler handler)      
	 * 方法说明 ：下载并保存图片                              
	 * @param context       
	 * @param imageKey
	 * @param imageUrl
	 * @param handler
	 */
	public static void downloadAndSaveImage(final Context context,final String imageKey,final String imageUrl,final Handler handler){		
		
		AsyncTask<String, Void, Bitmap> saveImageTask = new AsyncTask<String, Void, Bitmap>() {

			private Bitmap downloadBitmap(String... params) {
				Bitmap bitmap = null;
				String url = params[0];
				try {
					// loadImageSync blocks, which is why it runs in doInBackground rather than on
					// the main thread.
					bitmap = ImageLoader.getInstance().loadImageSync(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return bitmap;
			}
			
			@Override
			protected Bitmap doInBackground(String... params) {
				return downloadBitmap(params);
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {


				// On failure nothing is saved and the handler gets no message.
				if (result != null) {
					saveBitmap(context,imageKey, result);
					Message msg = new Message();
					// The handler receives what = 11 with the key as obj only after the save, so
					// it can read the image back with loadBitmap.
					msg.what = 11;
					msg.obj = imageKey;					
					handler.sendMessage(msg);
					
					Log.e("saveImg", "成功");
				}else{
					Log.e("saveImg", "失败");
				}
				super.onPostExecute(result);
			}
			
		};
		saveImageTask.execute(imageUrl);		
	}

	
	  // 递归删除文件夹目录及文件
    public static boolean deleteRecursively(File file) {
		final boolean ret;
		if (file.isFile()) {
			ret = file.delete();
		} else {

			if(file.isDirectory()) {
			File[] files = file.listFiles();
			if (files== null || files.length == 0) {
				// An empty directory, or one whose listing fails, is deleted and that result is
				// returned.
				return file.delete();
			}
			for(File child:files) {
					// Children are deleted, but a non-empty directory itself is not. It falls
					// through and returns false, as does a path that does not exist.
					deleteRecursively(child);
				}
			}
			Log.e("file", "file.delete()");
			ret = false;
		}
		return ret;
    }
}
