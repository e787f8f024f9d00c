/*
 * Sends HTTP POST requests and returns the response body as a String, turning failures into marker
 * strings instead of exceptions. A missing network or a thrown exception gives
 * "network_not_available", and an unhandled status gives "ERRCO= " plus the code. Both request
 * methods check connectivity through isNetworkAvailable and pass their address through serverUrl,
 * so the server.host system property moves the fixed server address to another host.
 * postWithRedirect sends an empty POST and follows redirects by calling itself, while postJson
 * sends a map as a JSON body.
 */
package com.cytevik.www.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils { 
	private static String TAG = "HTTPUtils";

	/**
	 * 服务器地址：设置了系统属性 server.host 时，用它替换 203.0.113.1 / 203.0.113.10 的主机，端口不变
	 */
	public static String serverUrl(String url) {
		String host = System.getProperty("server.host");
		// The pattern matches only at the start, after http or https, and only when the host is
		// followed by a port, a path or the end, so a longer address with the same prefix is left
		// alone. "$1" keeps the scheme.
		return host == null ? url : url.replaceFirst("^(https?://)203\\.0\\.113\\.10?(?=[:/]|$)", "$1" + host);
	}

	/**    
	 * @decription post提交，遇到重定向时向新地址重新提交    
	 * @param hostUrl    
	 * @param url    
	 * @return    
	 */    
	public static String postWithRedirect(Context context,String hostUrl,String url){		
		// On 301, 302 or 303 the Location header is kept. After this connection is released, the
		// full address it names becomes hostUrl of a recursive call with an empty url, and that
		// call's result is returned.
		String res = null;  
		String location = null;  
		HttpURLConnection conn = null;    

		if(isNetworkAvailable(context)){
			try {
				URL requestUrl = new URL(serverUrl(hostUrl + url));
				Log.e(TAG, "Http url==:"+requestUrl);
				conn = (HttpURLConnection) requestUrl.openConnection();
				conn.setConnectTimeout(30*1000);//30s
				conn.setReadTimeout(30000);  	
				conn.setRequestMethod("POST");
				// No request body is written, so this POST carries only the URL and headers.
				conn.setDoOutput(false);//是否向server发送资料
				conn.setDoInput(true);//是否向server收取资料
				conn.setRequestProperty("Connection","close");
				conn.setRequestProperty("Pragma","no-cache");
				conn.setRequestProperty("Accept","*/*");
				conn.setRequestProperty("Accept-Language","zh_CN");
				conn.setRequestProperty("Content-Encoding","utf-8");
				conn.setRequestProperty("Cache-Control","no-store,max-age=0,no-cache");
				conn.setRequestProperty("Expires","0");
				// getResponseCode sends the request and blocks for at most the timeouts set above.
				int errorcode = conn.getResponseCode(); 
									
				if((errorcode == 302)||(errorcode == 301)||(errorcode == 303)) {
					location = conn.getHeaderField("location");
				} 
				else if(errorcode == 200) {
					try {
						InputStream inputStream = conn.getInputStream();
						ByteArrayOutputStream bops = new ByteArrayOutputStream();
						byte[] b = new byte[512];
						int ch = 0;
						// Reads in 512-byte chunks and decodes as UTF-8 only once the body is
						// complete, so a multi-byte character split across chunks stays intact.
						while((ch = inputStream.read(b)) > 0){
							bops.write(b,0,ch);
						}
						byte[] bb = bops.toByteArray();
						res = new String(bb,"utf-8");
						bops.close();    
						inputStream.close();    
					} catch (Exception e) {    
						e.printStackTrace();
						// A read failure after a 200 status is reported the same way as a network
						// failure.
						res = "network_not_available";
					}    
				}   
				else{
					// Any other status, for example 404, gives "ERRCO= 404".
					res = "ERRCO= " + errorcode;
				}
			} catch (Exception e) {
				e.printStackTrace(); 
				res = "network_not_available";
				e.printStackTrace();
			}
			finally {
				try {
					OutputStream os = null;
					if (null != os) {
						os.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					conn.disconnect();
				} catch (Exception e) {
					// 连接未建立时忽略
				}
			}
		}else {
			res = "network_not_available";
		}
		Log.e(TAG, "response-->result=:"+ res);
		if(location!=null){
			res=postWithRedirect(context,location,"");
		}
		return res;
	}

	/**
	 * post提交请求json类型参数
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	public static String postJson(Context context,String url,Map<String, Object> params) {
		String result="";

		// Without a network no connection is opened.
		if (!isNetworkAvailable(context)) {
			result = "network_not_available";
			return result;
		}

		StringBuffer stringBuffer = new StringBuffer("");
		HttpURLConnection httpConnection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		URL requestUrl = null;

		try {

			requestUrl = new URL(serverUrl(url));
			httpConnection = (HttpURLConnection) requestUrl.openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Connection","close");
			httpConnection.setRequestProperty("Pragma","no-cache");
			httpConnection.setRequestProperty("Accept","*/*");
			httpConnection.setRequestProperty("Accept-Language","zh_CN");
			httpConnection.setRequestProperty("Content-Type","application/json");
			httpConnection.setRequestProperty("Content-Encoding","utf-8");
			httpConnection.setRequestProperty("Cache-Control","no-store,max-age=0,no-cache");
			httpConnection.setRequestProperty("Expires","0");

			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setConnectTimeout(30*1000);//30s
			httpConnection.setReadTimeout(30000);

			
			outputStream = httpConnection.getOutputStream();  
			OutputStreamWriter outWrite = new OutputStreamWriter(outputStream, "UTF-8");   
			String s = "";
			if(params != null){			
				// Gson leaves characters such as < and = unescaped and writes null map values as
				// JSON null.
				String paramsJason = new com.google.gson.GsonBuilder()  
				.disableHtmlEscaping()
				.serializeNulls()
				.create().toJson(params);	
				if(!"".equals(paramsJason)){
					// Removes the escaped two-character sequence backslash-n, so a value holding a
					// newline between a and b is sent as "ab".
					s = (paramsJason.replace("\\n", "")); 
				}
				// With null params nothing is written and the POST body is empty.
				outWrite.write(s);  
			}            
			outWrite.flush();  
			outWrite.close();			

			
			
			Log.e(TAG, "Http url==:"+requestUrl+"\n"+s);
			int errorcode = httpConnection.getResponseCode();
			// Every non-200 status, redirects included, becomes "ERRCO= " plus the code.
			if(errorcode != 200){

				stringBuffer.append("ERRCO="+" "+errorcode);
			} else {
				inputStream = httpConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line = null;   
				// readLine strips line terminators, so a multi-line response is joined into one
				// line.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuffer.append(line);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The marker is appended, so any lines read before the failure stay in front of it.
			stringBuffer.append("network_not_available");

		} finally {

			try {
				if (null != outputStream) {
					outputStream.close();
				}
				if (null != inputStream) {
					inputStream.close();
				}
				if (null != bufferedReader) {
					bufferedReader.close();
				}
				if (null != httpConnection) {
					httpConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		result = stringBuffer.toString();
		Log.e(TAG, "response-->result=:"+ result);
		return result;
	}
  
	/**  
	 * 检查网络是否可用 
	 *   
	 * @return 
	 */  
	public static boolean isNetworkAvailable(Context context) { 
		// A null context or no active network counts as unavailable.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context  
					.getSystemService(Context.CONNECTIVITY_SERVICE);     
			NetworkInfo mNetworkInfo = mConnectivityManager   .getActiveNetworkInfo();  
			if (mNetworkInfo != null) {  
				return mNetworkInfo.isAvailable();  
			}  
		}    

		return false;    
	}  

}
