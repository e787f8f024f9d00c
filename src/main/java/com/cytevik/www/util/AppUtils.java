/*
 * Static helpers used across the app: loan interest for three repayment schemes, comparing,
 * formatting and range-checking date strings, URL encoding, launching activities, connectivity,
 * package and storage checks, and reading a channel value from manifest meta-data. No method reads
 * or writes state shared with another. Several helpers catch exceptions, print them and return a
 * fallback value instead of throwing.
 */
package com.cytevik.www.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 存放工具类 
 *
 */
public class AppUtils {
	static ArrayList<Map<String, Object>> items=new ArrayList<Map<String,Object>>();
	/**
	 *计算利息 
	 * @param disbAmount 本金 
	 * @param intRate 利率
	 * @param loanTerm 期数
	 * @param termType 利率类型 1 是天 ,2 是月
	 * @param interestType 还款方式  1 是一次性还本付息,2 等额本息 ，3 等额本金，
	 * @return 利息
	 */
	public static double calculateInterest(int disbAmount,double intRate,int loanTerm,int termType,int interestType){
		double interest=0;
		// Rates above 1 are read as percentages, so 36 becomes 0.36, while 0.5 or exactly 1 are
		// used as given.
		if(intRate>1)
		intRate=intRate/100;
		// Any interestType other than 1, 2 or 3 leaves interest at 0.
		if(interestType==1)	{	
		if(termType==1){						
		// Daily term on a 360-day year: 10000 at 36 for 30 days gives 10000*0.36*30/360 = 300.
		interest = disbAmount*intRate*loanTerm/360;				
		} else {					
			// Each month counts as 30 days: 10000 at 36 over 3 months gives 10000*3*0.36*30/360 =
			// 900.
			interest = disbAmount*loanTerm*intRate*30/360;
						
		}
		} else if(interestType==2){
		double monthIntRate=intRate/12;
		double sum=0;
		for(int i=loanTerm;i>0;i--){							
			// Each term adds the interest part of one equal payment,
			// P*r*((1+r)^n-(1+r)^(i-1))/((1+r)^n-1); with n = 1 and r = 0.36/12 = 0.03 this is
			// 10000*0.03 = 300. A loanTerm of 0 skips the loop and yields 0.
			sum = sum +( (disbAmount*monthIntRate*(Math.pow(1+monthIntRate,loanTerm)-Math.pow(1+monthIntRate,i-1)))/(Math.pow(1+monthIntRate,loanTerm)-1) );
		}
		interest = sum;
		} else if(interestType==3){
		// Annual rate times months over twelve: 10000 at 36 over 3 months gives 10000*0.36*3/12 =
		// 900.
		interest = (disbAmount*intRate*loanTerm)/12;
		
		}

		return interest;
		}

	/** 
	* 比较两个日期
	* @param DATE1 
	* @param DATE2 
	* @return 

	*/

	public static int compareDates(String DATE1, String DATE2) {
	try {
	DateFormat df ;
	// The pattern is chosen from DATE1's length only. A timed DATE1 with a date-only DATE2 fails
	// to parse, while a date-only DATE1 reads just the leading date of DATE2.
	if(DATE1.length()>10){
		 df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}else{
		 df = new SimpleDateFormat("yyyy-MM-dd");
	}
	Date dt1 = df.parse(DATE1);
	Date dt2 = df.parse(DATE2);
	// Date.compareTo gives a negative, zero or positive value for earlier, equal or later.
	return  dt1.compareTo(dt2);
	} catch (Exception e) {
	e.printStackTrace();
	}
	// A parse failure also yields -1, the same value as DATE1 being earlier.
	return -1;
	}



	/**
	 * 编码转换
	 * @param str
	 * @return
	 */
	public static String urlEncode(String str) {		
		try {
			// Encodes as UTF-8 form data, so spaces become '+'. On failure the input is returned
			// unchanged.
			str=URLEncoder.encode(str, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return  str;
	}

	/**
	 * 启动一个Intent
	 * @param activity
	 * @param intent
	 */

	public static void startActivitySafely(Activity activity,Intent intent){
		try{
			// ActivityNotFoundException is rethrown as is, so callers still have to handle a
			// missing target activity.
			activity.startActivity(intent);
		} catch(ActivityNotFoundException e){
			throw e;
		}
	}

	/**
	 * 检查是否连接WiFi
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnected(Context context){
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// True only when an active network exists and it is Wi-Fi.
		if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
			return true;
		}else {
			return false;
		}				
	}


	/**
	 * 检验程序是否安装
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(Context context,String packageName) {
		boolean installed = false;
		List<PackageInfo> packinfos=context.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packinfos.size();i++)
		{
			if(packageName.equals(packinfos.get(i).packageName))
			{
				installed=true;
				break;	
			}
		}

		return installed;
	}

	/**
	 * 时间戳转为时间
	 * @param timestamp
	 * @return
	 */
	public static String formatTimestamp (String timestamp) {
		SimpleDateFormat sdfout = new SimpleDateFormat("yyyy-MM-dd");
		// The string must be a decimal count of milliseconds since the epoch, or
		// NumberFormatException is thrown. The date is rendered in the device's default time zone.
		long lt = new Long(timestamp);
		Date date = new Date(lt);
		return sdfout.format(date);
	}



	/**
	 * 判断应用是否有写SD卡权限且SD卡已挂载
	 * @return
	 */
	public static boolean isStorageReady(Context context) {
		boolean permission=false;
		// Permission is checked for the fixed package name given here, not for
		// context.getPackageName().
		if(context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, "com.cytevik.www")==PackageManager.PERMISSION_GRANTED)
			permission=true;	

		boolean mounted=	Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		Log.e("checkSDCard", "permission=:"+permission + mounted);
		
		// Both write permission and mounted external storage are required.
		if(!(permission && mounted))
			return false;
		
		return true;
	}

	
	/**
	 * 获取应用市场渠道号
	 * @param context
	 * @return
	 */
	public static String getChannelId(Context context)
	{
		String channel="";
		try{
			//从 AndroidManifest.xml 中获取到的应用的设定
			ApplicationInfo appInfo=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key yields null, which makes the substring call below throw, and the catch
			// then returns an empty string.
			channel=appInfo.metaData.getString("UMENG_CHANNEL");
			if(!"".equals(channel)){
				// Keeps the text after the first underscore, so "abc_xyz" becomes "xyz". With no
				// underscore indexOf gives -1 and the whole value is kept.
				channel=channel.substring(channel.indexOf("_")+1, channel.length());
			}
		}catch(Exception e){
			e.printStackTrace();
			channel="";
		}
		return channel;
	}
	
	/**
	 * 设定在期间内的提示
	 * @return
	 */
	public static boolean isInDateRange(String date){
		try{
			SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
			// An empty argument means today. Otherwise the input must be in Date.toString form
			// with the literal zone text CST, parsed with English day and month names.
			if("".equals(date)){
				date = format.format(new Date());
			}else{
				String strFormat = "EEE MMM dd HH:mm:ss 'CST' yyyy";
				SimpleDateFormat sdf = new SimpleDateFormat(strFormat, Locale.US);
				Date sDate = sdf.parse(date);
				// Reformatting to yyyy-MM-dd drops the time of day, so only calendar dates are
				// compared.
				date = format.format(sDate);
			}
			
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
			Date d1 = s.parse(date);
			Date d2 = s.parse("2018-01-11");
			Date d3 = s.parse("2017-11-30");
			// Both bounds are exclusive: a date equal to either fixed bound returns false, as does
			// any unparseable input.
			if(d1.after(d3) && d1.before(d2)){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * 获取应用市场渠道号
	 * @param context
	 * @return
	 */
	public static String getRawChannel(Context context)
	{
		String channel="";
		try{
			//从 AndroidManifest.xml 中获取到的应用的设定
			ApplicationInfo appInfo=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The value is returned unstripped, and a missing key returns null; only an exception
			// leaves the initial empty string.
			channel=appInfo.metaData.getString("UMENG_CHANNEL");
		}catch(Exception e){
			e.printStackTrace();
		}
		return channel;
	}
}
