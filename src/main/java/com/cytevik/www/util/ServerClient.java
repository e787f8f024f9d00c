/*
 * Static helpers for a single HTTP backend: they send GET requests that carry a stored session
 * cookie, keep login and session state in the default shared preferences, and drive the UI steps
 * that follow, such as toasts, dialogs, activity launches and installing an update. requestServer
 * is the central call. login, checkAccountThenOpen and logout go through it, treat the string
 * "network_not_available" as the failure marker, and otherwise parse the body as JSON.
 * fetchSessionId stores the session id and the joined Set-Cookie header. requestServer later reads
 * both back to rebuild the Cookie header, so the cookie is only sent once a session has been
 * fetched. downloadUpdate streams a file to external storage on a background task and then hands
 * it to the package installer, while showToast shares static toast state across every caller.
 */
package com.cytevik.www.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevik.www.R;
import com.cytevik.www.XView.DownloadProgressDialog;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.orthers.ActRecharge;
import com.cytevik.www.orthers.ActWithdraw;
import com.cytevik.www.persional.Acttxpwd1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {

	// 正式的登录注册服务器地址
	private static final String DOMAIN = "http://203.0.113.1:6060";
	/**
	 * Shared toast state: showToast reuses the one Toast below and uses the last message and its
	 * time to decide whether a repeat is shown again.
	 */
	private static String lastToastMessage = "";
	private static Toast toast = null;
	/**
	 * With a delay of zero, any positive time since the last toast lets a repeated message show
	 * again.
	 */
	private static final long TOAST_DELAY = 0;
	private static long lastToastTime = 0;
	private static long toastTime = 0;

	/**
	 * Broadcast by login after the session and credentials have been committed.
	 */
	private static final String ACTION_REFRESH = "action.refresh";

	/**
	 * Blocks on the network, so it must run off the main thread, as autoLogin does. It returns -1
	 * when requestServer reports no network or when parsing fails before the code is read;
	 * otherwise it returns the server's integer code, where 1 means success.
	 */
	public static int login(String userid, String userpw, Context context) {
		int rc = -1;
		// Both values are URL-encoded so that characters such as & or = in a password cannot split
		// the query string.
		String rawResult = requestServer(context, "okisbankapp/logins", "userid=" + AppUtils.urlEncode(userid) + "&userpw=" + AppUtils.urlEncode(userpw));
		logDebug("login return:---11>" + rawResult);
		if (!"network_not_available".equals(rawResult)) {
			try {
				JSONObject jsonObject = new JSONObject(rawResult);
				// A non-JSON body, such as an "ERRCO,500" string, throws here, lands in the empty
				// catch and leaves rc at -1.
				rc = jsonObject.getInt("");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				// On success, the session id, its timestamp, the encoded credentials and the
				// logged-in flag are written in one commit. commit blocks until the write is done,
				// so the flag is stored before the broadcast goes out.
				if (rc == 1) {
					String sessionId = jsonObject.getString("");
					Log.w("login", "login mmsession====");
					editor.putString("sessionid", sessionId);
					editor.putLong("sessionidtime", System.currentTimeMillis());

					editor.putString("", XorCodec.encrypt(userid));
					editor.putString("", XorCodec.encrypt(userpw));
					editor.putBoolean("userlogin", true);
					editor.commit();
					Intent intent = new Intent();
					intent.setAction(ACTION_REFRESH);
					context.sendBroadcast(intent);
				}

			} catch (Exception e) {

			}
		}
		return rc;

	}

	/**
	 * Returns the response body as UTF-8 text and reports failures in-band:
	 * "network_not_available" means no connectivity or any exception, "ERRCO,<status>" means a
	 * status other than 200 or a redirect. A 301, 302 or 303 is followed by calling this method
	 * again with the Location value.
	 */
	public static String requestServer(Context context, String urlStr, String params) {
		String result = "";

		String redirectUrl = null;


		URL url = null;
		HttpURLConnection conn = null;
		OutputStream os = null;


		// Read before the connectivity check; the session id is used only to replace the value
		// inside the stored cookie.
		String sessionId = getSessionId(context);
		String cookie = getCookie(context);
		if (isNetworkAvailable(context)) {

			try {
				urlStr = DOMAIN + "/" + urlStr; // 替换成服务器地址端口号请求地址
				// getVersionCode can throw NameNotFoundException, which the outer catch turns into
				// "network_not_available".
				String parameters = "" + getVersionCode(context) + "&imei=" + getImei(context) + "&channelid=" + AppUtils.getChannelId(context);

				// With params, the common fields come after an "&", for example path + "a=1" + "&"
				// + fields. With null params they start the query after a "?".
				if (params != null) {
					if (params.indexOf("?") < 0) {
						params = "" + params;
					}
					url = new URL(HttpUtils.serverUrl(urlStr + params + "&" + parameters));
				} else {
					url = new URL(HttpUtils.serverUrl(urlStr + "?" + parameters));
				}

				Log.e("", "Http url==: " + urlStr);
				conn = (HttpURLConnection) url.openConnection();
				// 30-second connect and read timeouts keep a stalled server from holding the
				// background task indefinitely.
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestMethod("GET");

				conn.setDoOutput(false);
				conn.setDoInput(true);


				conn.setRequestProperty("Connection", "close");
				conn.setRequestProperty("Pragma", "no-cache");
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Accept-Language", "");
				conn.setRequestProperty("Content-Encoding", "utf-8");
				conn.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
				conn.setRequestProperty("Expires", "0");

				// Rebuilds the cookie: it keeps the name up to and including the first '=', puts
				// in the current session id, and keeps everything from the first ';' onward. For
				// example, "SID=old; Path=/" with session "abc" becomes "SID=abc; Path=/". A
				// stored cookie with no ';' makes substring throw, and the result is
				// "network_not_available".
				if (!"".equals(cookie) && cookie != null && cookie.length() != 0) {
					String cookies = cookie.substring(0, cookie.indexOf("=") + 1);
					cookies = cookies + sessionId;
					cookies = cookies + cookie.substring(cookie.indexOf(";"), cookie.length());
					logDebug("doget cookie2222");
					conn.addRequestProperty("Cookie", cookies);
				}

				// getResponseCode sends the request and blocks until the status line arrives or
				// the timeout expires.
				int rec = conn.getResponseCode();

				// For a redirect, result is set to null; the recursive call after the finally
				// block replaces it.
				if (rec == HttpURLConnection.HTTP_MOVED_TEMP || rec == HttpURLConnection.HTTP_MOVED_PERM || rec == HttpURLConnection.HTTP_SEE_OTHER) {
					redirectUrl = conn.getHeaderField("location");
					if (redirectUrl != null) {
						redirectUrl = replaceAll2(redirectUrl, "", "&");
					}
					result = null;
				} else if (rec == HttpURLConnection.HTTP_OK) {
					InputStream in = null;
					ByteArrayOutputStream o = null;
					result = null;
					try {
						in = conn.getInputStream();
						o = new ByteArrayOutputStream();
						byte[] bs = new byte[512];
						int length = 0;
						do {
							length = in.read(bs);
							if (length > 0) {
								o.write(bs, 0, length);
							}
						} while (length > 0);

						byte[] byteData = o.toByteArray();


						result = new String(byteData, "utf-8");

						o.close();
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
						result = "network_not_available";
					}
				} else {
					// Callers that parse JSON get a JSONException on this value and handle it as a
					// bad response.
					result = "ERRCO," + (rec);
				}

			} catch (Exception e) {
				// Covers URL building, connecting, the cookie substring and the version lookup
				// alike.
				result = "network_not_available";
				e.printStackTrace();
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {

					}
				}
				// Disconnecting here, together with the "Connection: close" header, keeps
				// connections from being pooled between calls.
				try {
					if (conn != null) {
						conn.disconnect();
					}

				} catch (Exception e) {

				}
			}

		} else {
			Log.e("", "Network ==: " + isNetworkAvailable(context));
			result = "network_not_available";
		}

		logDebug("-->result=:" + result);
		// Runs only after the finally block has released the first connection; params are passed
		// again unchanged.
		if (redirectUrl != null) {
			result = requestServer(context, redirectUrl, params);
		}

		return result;
	}

	/**
	 * POSTs postString as UTF-8 when it is non-empty and otherwise sends a GET. It returns the
	 * body only for status 200; any other status or any exception returns null.
	 */
	public static String requestHttps(String urlStr, String postString) {
		String result = null;

		URL url = null;
		HttpsURLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			Log.e("", urlStr + "," + postString);
			TrustManager[] tm = { new BksTrustManager() };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tm, new SecureRandom());

			X509HostnameVerifier v = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

			// These setters change the process-wide defaults, so they also apply to every later
			// HttpsURLConnection in the app, not just this request.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(v);

			url = new URL(urlStr);

			conn = (HttpsURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
			conn.setRequestProperty("Expires", "0");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Connection", "close");

			if (postString != null && postString.length() > 0) {
				byte[] entity = postString.getBytes("utf-8");
				conn.setRequestMethod("POST");
				// The length is the UTF-8 byte count, not the character count, so multi-byte
				// characters are counted correctly.
				conn.setRequestProperty("Content-Length", Integer.toString(entity.length));
				conn.setDoInput(true);
				conn.setDoOutput(true);
				os = conn.getOutputStream();
				os.write(entity);
				os.flush();
				// The output stream is closed before getResponseCode, so the whole body is sent
				// before the response is read.
				os.close();
			} else {
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
			}

			if (conn.getResponseCode() == 200) {

				byte[] b = new byte[512];
				is = conn.getInputStream();

				ByteArrayOutputStream o = new ByteArrayOutputStream();
				int len = 0;
				do {
					len = is.read(b);
					if (len > 0) {
						o.write(b, 0, len);
					}
				} while (len > 0);

				result = new String(o.toByteArray(), "utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Replaces each occurrence of oldS by scanning with indexOf and copying the text between
	 * matches. For example, ("a;b;c", ";", "&") gives "a&b&c", and a source with no match comes
	 * back unchanged.
	 */
	public static String replaceAll2(String sourceStr, String oldS, String newS) {
		StringBuffer sb = new StringBuffer();
		int next = 0;
		int old = 0;
		int len = oldS.length();
		next = sourceStr.indexOf(oldS);
		while (next != -1) {
			sb.append(sourceStr.substring(old, next)).append(newS);
			old = next + len;
			next = sourceStr.indexOf(oldS, old);
		}

		sb.append(sourceStr.substring(old, sourceStr.length()));
		return sb.toString();
	}

	public static void startLogin(Activity activity) {
		Intent intent = new Intent(activity, ActLogin.class);
		activity.startActivity(intent);
	}

	@SuppressLint("StaticFieldLeak")
	public static void checkAccountThenOpen(final Activity activity, final View view, final String type) {
		final Dialog progressDialog = new LoadingProgressDialog(activity, "");
		progressDialog.show();

		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				return requestServer(activity, "okisbankapp/account", null);
			}

			@Override
			protected void onPostExecute(String result) {
				if (!"network_not_available".equals(result)) {
					try {

						JSONObject jsonObject = new JSONObject(result);
						int rc = jsonObject.getInt("");
						if (rc == 1) {
							JSONObject json = jsonObject.getJSONObject("data");

							// The card count is read from the top-level object, while the password
							// flag comes from the nested data object.
							int cardNum = jsonObject.getInt("cardnum");// 是否绑定过银行卡
							boolean hasPass = json.getBoolean("withdrawPsw");// 是否设置提现密码

							if (cardNum > 0) {
								// When a card and a password both exist, any type other than
								// "withdraw" or "recharge" opens nothing.
								if (hasPass) {
									if ("withdraw".equals(type)) {// 提现
										Intent withdrawIntent = new Intent(activity, ActWithdraw.class);
										activity.startActivity(withdrawIntent);
									} else if ("recharge".equals(type)) {// 充值
										Intent rechargIntent = new Intent(activity, ActRecharge.class);
										activity.startActivity(rechargIntent);
									}
								} else {
									// No withdraw password yet: the dialog offers to open the
									// password setup screen.
									DialogUtil.showMyDialogWithIntent("",
											"是否进行提现密码设置？", "", new Intent(activity, Acttxpwd1.class), activity, view);
								}
								view.setClickable(true);// 放开提现跳转提示框按钮
							} else if (cardNum < 1) {
								view.setClickable(true);// 放开提现跳转提示框按钮
								DialogUtil.showMyDialogWithIntent("未绑定银行卡",
										"是否进行银行卡绑定？", "", new Intent(activity, ActRealnameVerify.class), activity, view);
							}

						}

					} catch (JSONException e) {
						showToast(activity, "网络不可用，请稍后再试");
						view.setClickable(true);// 放开提现跳转提示框按钮
					} catch (Exception e) {
						view.setClickable(true);// 放开提现跳转提示框按钮
					}
				} else {
					view.setClickable(true);// 放开提现跳转提示框按钮
					showToast(activity, "网络不可用，请稍后再试");
				}
				// Dismissed after whichever branch ran, including the caught exceptions.
				progressDialog.dismiss();
			}
		}.execute();
	}

	/**
	 * The first call creates the shared Toast. Later calls with the same message re-show it once
	 * more than TOAST_DELAY has passed; a different message attaches a freshly inflated view with
	 * the new text.
	 */
	public static void showToast(Context activity, String msg) {
		// A new view is inflated on every call but attached only when the toast is created or the
		// message changes.
		View toast_view = LayoutInflater.from(activity).inflate(R.layout.toast_layout, null);
		TextView tv_massage = (TextView) toast_view.findViewById(R.id.tv_toast_message);

		Log.e("toast", "msg==:" + msg);
		if (toast == null) {

			toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
			toast.setView(toast_view);
			tv_massage.setText(msg);
			toast.show();

			lastToastTime = System.currentTimeMillis();
			lastToastMessage = msg;
		} else {
			toastTime = System.currentTimeMillis();
			if (msg.equals(lastToastMessage)) {
				if (toastTime - lastToastTime > TOAST_DELAY) {
					toast.show();
					Log.e("toast", "currentTimeMillis==:" + (toastTime - lastToastTime));
				}
			} else {
				lastToastMessage = msg;

				toast.setView(toast_view);
				tv_massage.setText(msg);
				toast.show();
				Log.e("toast", "toast times==:" + (toastTime - lastToastTime));
			}
		}
		lastToastTime = toastTime;
	}

	@SuppressLint("StaticFieldLeak")
	public static void downloadUpdate(final Context context, String urlStr, int priority) {
		logDebug("into downloadfile");
		if (!AppUtils.isStorageReady(context)) {
			Intent local = new Intent();
			local.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			local.setData(Uri.fromParts("package", "", null));
			DialogUtil.showMyDialogWithIntent("", "无SD卡权限\n请打开设置授予权限", "", local, (Activity) context, null);
		} else {
			final String fileName = Environment.getExternalStorageDirectory().getPath() + "";

			final DownloadProgressDialog progressDialog = new DownloadProgressDialog(context);
			if (priority == 1) {
				progressDialog.setCancelable(false);
			} else {
				progressDialog.setCancelable(true);
			}
			new AsyncTask<String, String, String>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					InputStream input = null;
					OutputStream output = null;
					HttpURLConnection connection = null;

					try {
						URL url = new URL(params[0]);
						logDebug(params[0]);
						connection = (HttpURLConnection) url.openConnection();
						connection.connect();

						// When the server sends no length, getContentLength returns -1 and the
						// computed percentage comes out negative.
						float fileLength = connection.getContentLength();

						// download the file
						input = connection.getInputStream();

						String path = params[1];
						File file = new File(path);

						output = new FileOutputStream(file);

						float total = 0;
						byte data[] = new byte[1024];
						int count;
						while ((count = input.read(data)) > 0) {
							total += count;
							// Progress travels as one comma-joined string "percent,done,total"
							// that onProgressUpdate splits again. For example, 512000 of 1024000
							// bytes gives (int)(0.5 * 100) = 50.
							publishProgress((int) (total / fileLength * 100) + "," + String.format("", total / (1024 * 1000)) + "," + String.format("", fileLength / (1024 * 1000)));

							output.write(data, 0, count);
						}
						output.close();
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
						logDebug(e.getMessage());
						// "" marks failure and "1" marks success; onPostExecute installs only on
						// "1".
						return "";
					}
					return "1";
				}

				@Override
				protected void onProgressUpdate(String... count) {
					Log.e("Update", "count== " + count[0]);
					if (!"".equals(count[0]) && count[0] != null) {
						String[] datas = count[0].split(",");
						progressDialog.setProgressText(datas[0] + " %");
						progressDialog.setSizeText(datas[1] + "/" + datas[2] + "");
						// The first field is the integer percentage, so parseInt matches the
						// format built in doInBackground.
						progressDialog.setProgress(Integer.parseInt(datas[0]));
					}
				}

				@Override
				protected void onPostExecute(String filepath) {
					progressDialog.dismiss();
					Log.w("filepath", "unused===:" + filepath);

					if (filepath.equals("1")) {
						File file = new File(fileName);
						// The size check skips installing a file too small to be a real package,
						// such as an error page.
						if (file.length() > 1000) {
							installApk(file, context);
						}

					}
				}
			}.execute(urlStr, fileName);
		}


	}

	/**
	 * Opens the package installer through ACTION_VIEW with the APK MIME type and a file URI.
	 * NEW_TASK is set because the context passed in may not be an Activity.
	 */
	public static void installApk(final File file, Context activity) {
		// 安装app
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = "application/vnd.android.package-archive";
		Uri uri = Uri.fromFile(file);

		intent.setDataAndType(uri, type);
		activity.startActivity(intent);
	}

	public static void logDebug(String msg) {
		Log.e("", msg);
	}

	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public static boolean isNetworkAvailable(Context activity) {
		if (activity != null) {
			ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null) {
				if (networkinfo.isAvailable()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Picks one of three icons by the position of the entry that equals term, and returns null
	 * when none match.
	 */
	public static Drawable getIconDrawable(Context context, String term) {
		Drawable iconDrawable = null;
		String[] terms = { "", "", "" };
		int[] icons = { R.mipmap.invest_fgm_itemt_day, R.mipmap.invest_fgm_itemt_month, R.mipmap.invest_fgm_itemt_year };

		for (int i = 0; i < terms.length; i++) {
			if (terms[i].equals(term)) {
				iconDrawable = context.getResources().getDrawable(icons[i]);
			}
		}
		return iconDrawable;
	}

	/**
	 * getDeviceId requires the phone-state permission and can return null, which then appears as
	 * "null" in the request query.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 删除字符串中与模式匹配的部分，null 时返回空字符串
	 */
	public static String removeMatches(String str) {

		if (str != null) {
			String regex = "";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(str);
			str = m.replaceAll("");
		} else {
			str = "";
		}
		return str;

	}

	/**
	 * 字符串是否有内容
	 */
	public static boolean hasText(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * 获得屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	/**
	 * 判断整个字符串是否与模式匹配
	 */
	public static boolean matchesPattern(String str) {
		// A null str throws here, unlike removeMatches, which maps null to "".
		String regex = "";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 是否登录
	 */
	public static boolean isUserLoggedIn(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("userlogin", false);
	}

	/**
	 * 获得当前session id
	 */
	public static String getSessionId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to "", which requestServer inserts as the cookie value if no session was
		// stored.
		return preferences.getString("sessionid", "");
	}

	/**
	 * 获得cookie
	 */
	public static String getCookie(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty default makes requestServer skip the Cookie header.
		return preferences.getString("cookie", "");
	}

	@SuppressLint("StaticFieldLeak")
	public static void refreshSessionId(final Context context) {
		new AsyncTask<Object, Integer, String>() {
			@Override
			protected String doInBackground(Object... params) {
				return fetchSessionId((Context) params[0]);
			}
		}.execute(context);
	}

	/**
	 * Requests a new session and joins the Set-Cookie values. When the code is 1 it stores the
	 * session id, the cookie and the time. It returns "" for a status other than 200, for any
	 * other code, or for an exception, including a missing Set-Cookie header, which leaves value
	 * null.
	 */
	public static String fetchSessionId(Context activity) {
		String sessionId = "";
		try {
			URL url = new URL(HttpUtils.serverUrl(DOMAIN + "/okisbankapp/getsessionid"));
			Log.d("", "url:" + url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			Log.d("", "getResponseCode:wait");
			int code = conn.getResponseCode();
			Map<String, List<String>> cookie = conn.getHeaderFields();
			List<String> value = cookie.get("Set-Cookie");
			String set_cookie = "";
			// "; " is added only after the first value. For example, ["A=1; Path=/", "B=2"]
			// becomes "A=1; Path=/; B=2", and a single "A=1" becomes "A=1; ", which gives
			// requestServer the ';' it splits on.
			for (int i = 0; i < value.size(); i++) {
				set_cookie += value.get(i);
				if (i == 0)
					set_cookie += "; ";
			}
			Log.w("set_cookie", "set_cookie received");

			Log.w("set_cookie", "set_cookie received");

			Log.d("", "getResponseCode:" + code);
			// 通过connection连接，获取输入流
			if (code == 200) {
				InputStream is = conn.getInputStream();
				// 将输入流转成字符串
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream temp = new ByteArrayOutputStream();
				int length;
				while ((length = is.read(buffer)) != -1) {
					temp.write(buffer, 0, length);
				}
				is.close();
				// The body is decoded as UTF-8 only after the stream is fully read, so a
				// multi-byte character split across buffers stays intact.
				JSONObject jsonObject = new JSONObject(temp.toString("utf-8"));
				int rc = jsonObject.getInt("");
				if (rc == 1) {
					sessionId = jsonObject.getString("sessionid");
					Log.d("", "sessionid received");
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sessionid", sessionId);
					editor.putString("cookie", set_cookie);
					editor.putLong("sessionidtime", System.currentTimeMillis());
					editor.commit();
				} else {
					sessionId = "";
				}
			} else {
				sessionId = "";
			}
		} catch (Exception e) {
			Log.d("", e.toString(), e);
		} finally {
			Log.d("", "getResponseCode:end");
		}

		Log.d("", "getSessionId:" + !sessionId.isEmpty());
		return sessionId;
	}

	/**
	 * Throws when the package is not found; requestServer relies on its catch for that case.
	 */
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

		return packInfo.versionCode;
	}

	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

		return packInfo.versionName;
	}

	@SuppressLint("StaticFieldLeak")
	public static void autoLogin(final Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String userName = preferences.getString("", "");
		String password = preferences.getString("", "");
		userName = XorCodec.decrypt(userName);
		password = XorCodec.decrypt(password);

		new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				return ServerClient.login(params[0], params[1], context);
			}

			@Override
			protected void onPostExecute(Integer rc) {

			}
		}.execute(userName, password);
	}

	@SuppressLint("StaticFieldLeak")
	public static void logout(final Context context) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				return ServerClient.requestServer(context, "okisbankapp/logout", "");
			}

			@Override
			protected void onPostExecute(String rawResult) {
				if (!"network_not_available".equals(rawResult)) {
					try {
						JSONObject jsonObject = new JSONObject(rawResult);
						int rc = jsonObject.getInt("");
						Log.w("ActPersion", "ActPersion rc:" + rc);

					} catch (JSONException e) {

						ActMainFragment.instance.showHomeFragment();
					}
				}
			}
		}.execute();
	}

}
