/*
 * Shows the user's bank binding in two tabs. On creation, loadBindCardPage requests
 * "okisbankapp/BindCard" and posts the returned RequestData and transCode as a form body into the
 * first tab's WebView at a fixed service URL. The second tab loads the card list from
 * "okisbankapp/bankcardsget" only the first time it is selected, guarded by needLoadCards. Both
 * requests share loadingDialog, and each callback dismisses it.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActBankdisplay extends BaseActivity {

	LinearLayout haveDataLayout, noDataLayout;
	TextView bankNameText, cardIdText;

	TabHost tabHost;
	View backButton;
	WebView webView;
	/**
	 * Created in onCreate after initViews. The request started inside initViews delivers its
	 * result only after onCreate returns, so the dialog exists by then.
	 */
	LoadingProgressDialog loadingDialog = null;

	/**
	 * Cleared once the first card response arrives, whatever its outcome, so switching tabs again
	 * never repeats the request.
	 */
	boolean needLoadCards = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bankdisplay);
		initViews();
		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		loadingDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	void initViews() {
		haveDataLayout = (LinearLayout) findViewById(R.id.ll_bankdisplay_content2_havedata);
		noDataLayout = (LinearLayout) findViewById(R.id.ll_bankdisplay_content2_nodata);
		bankNameText = (TextView) findViewById(R.id.tv_bankdisplay_content2_name);
		cardIdText = (TextView) findViewById(R.id.tv_bankdisplay_content2_cardid);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before addTab because this TabHost is found by id.
		tabHost.setup();
		tabHost.addTab(tabHost
				.newTabSpec("one")
				.setIndicator(
						LayoutInflater.from(this)
								.inflate(
										R.layout.display_bank_tab_title_item1,
										null))
				.setContent(R.id.display_bank_tab_content_item1));
		tabHost.addTab(tabHost
				.newTabSpec("two")
				.setIndicator(
						LayoutInflater.from(this)
								.inflate(
										R.layout.display_bank_tab_title_item2,
										null))
				.setContent(R.id.display_bank_tab_content_item2));

		// Registered after both tabs are added, so adding the tabs does not trigger a card load.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				// Only the tag "two", the second tab, triggers the lazy card load.
				if ("two".equals(arg0)) {
					if (needLoadCards) {
						loadingDialog.show();
						loadBankCards();
					}
				}
			}
		});

		webView = (WebView) findViewById(R.id.display_bank_tab_content_webview);
		WebSettings setting = webView.getSettings();
		setting.setUseWideViewPort(true);
		setting.setJavaScriptEnabled(true);
		setting.setDefaultTextEncodingName("utf-8");
		loadBindCardPage();

		backButton = findViewById(R.id.iv_bankdisplay_back);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	void loadBankCards() {
		AsyncTask<Integer, Integer, String> task = new AsyncTask<Integer, Integer, String>() {

			@Override
			protected String doInBackground(Integer... arg0) {
				String address = "okisbankapp/bankcardsget";
				String result = ServerClient.requestServer(getApplication(),
						address, null);
				// the response carries card numbers, so only its arrival is logged
				Log.e("BANkCARDSGET：", "response received");
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				loadingDialog.dismiss();
				// Cleared before the result is checked, so a failed or empty response is not
				// retried on the next switch to this tab.
				needLoadCards = false;
				if ("network_not_available".equals(result)
						|| "null".equals(result) || "".equals(result)) {
					ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					finish();
				} else {
					try {
						JSONObject obje = new JSONObject(result);
						int rc = obje.getInt("rc"); // "1成功.0您还没登录"
						if (rc == 1) {
							int cards = obje.getInt("cards");
							// A count above zero shows the data layout even if no card is marked
							// default; in that case the name and card id views keep their previous
							// text.
							if (cards > 0) {
								JSONArray bankList = obje
										.getJSONArray("allcards");
								for (int i = 0; i < bankList.length(); i++) {
									JSONObject bankObj = (JSONObject) bankList
											.get(i);
									String def = bankObj.getString("default");
									// The default flag is compared as the string "true".
									if (def.equals("true")) {
										String cardIdALL = bankObj
												.getString("cardid");
										// Keeps the first four and the last three characters; for
										// example "1234567890123456" becomes "1234 **** **** ****
										// 456". A cardid shorter than four characters throws
										// StringIndexOutOfBoundsException, which the JSONException
										// catch does not handle.
										String cardid = cardIdALL.substring(0,
												4)
												+ " **** **** **** "
												+ cardIdALL
														.substring(cardIdALL
																.length() - 3);
										cardIdText.setText(cardid);

										String bankid = bankObj
												.getString("bankid");
										// bankid is parsed as an int and used as an index into the
										// banknames array, so it must be numeric and in range.
										String bankName = getResources()
												.getStringArray(
														R.array.banknames)[Integer
												.parseInt(bankid)];
										bankNameText.setText(bankName);
										// Only the first card marked default is shown.
										break;
									}
								}
								haveDataLayout.setVisibility(View.VISIBLE);
								noDataLayout.setVisibility(View.GONE);
							} else {
								haveDataLayout.setVisibility(View.GONE);
								noDataLayout.setVisibility(View.VISIBLE);
							}
						} else if (rc == 0) {
							ServerClient.showToast(getApplication(),
									"您还没登录，请登录后再试");
							// Starts login but leaves this screen open.
							ServerClient.startLogin(ActBankdisplay.this);
						}

					} catch (JSONException e) {
						ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
						finish();
					}
				}
			}
		};
		task.execute();
	}

	void loadBindCardPage() {
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String bindcard_address = "okisbankapp/BindCard";
				String result = ServerClient.requestServer(getApplication(),
						bindcard_address, null);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if ("network_not_available".equals(result)
						|| "null".equals(result) || "".equals(result)) {
					loadingDialog.dismiss();
					finish();
					ServerClient.showToast(getApplication(), "网络不给力，请稍后再试。");
				} else {
					try {
						JSONObject receiveObj = new JSONObject(result);
						int rc = receiveObj.getInt("rc");
						if (rc == 1) {
							String RequestData = receiveObj
									.getString("RequestData");
							String transCode = receiveObj
									.getString("transCode");

							// Builds a form body: each key, then "=", then the URL-encoded value,
							// with the pairs joined by "&".
							String bindCard = "RequestData"
									+ "=" + AppUtils.urlEncode(RequestData)
									+ "&transCode"
									+ "=" + AppUtils.urlEncode(transCode);
							// getBytes() uses the platform default charset; the values are already
							// URL-encoded.
							webView.postUrl(
									HttpUtils.serverUrl("http://203.0.113.10:40013/extService/ghbExtService.do"),
									bindCard.getBytes());
							webView.setWebViewClient(new WebViewClient() {

								@Override
								public void onPageStarted(WebView view,
										String url, Bitmap favicon) {
									Log.e("WebView",
											"url==:" + URLUtil.guessUrl(url));
									// The URL is normalised with URLUtil.guessUrl before
									// comparing; reaching the return page closes this screen.
									if ("http://www.return-page.example/"
											.equals(URLUtil.guessUrl(url))) {
										finish();
									}
									super.onPageStarted(view, url, favicon);
								}

								@Override
								public void onReceivedError(WebView view,
										int errorCode, String description,
										String failingUrl) {
									// Dismissed on both error and page finish, so the dialog shown
									// in onCreate always closes.
									loadingDialog.dismiss();
									Log.e("error", "errorCode ==: " + errorCode);
									super.onReceivedError(view, errorCode,
											description, failingUrl);
								}

								@Override
								public void onPageFinished(WebView view,
										String url) {
									loadingDialog.dismiss();
									super.onPageFinished(view, url);
								}

								@Override
								public boolean shouldOverrideUrlLoading(
										WebView view, String url) {
									// keep navigation inside this WebView
									view.loadUrl(url);

									return true;
								}
							});
						} else {
							// Any rc other than 1 shows the server's "rm" message and closes the
							// screen.
							loadingDialog.dismiss();
							ServerClient.showToast(getApplication(),
									receiveObj.getString("rm"));
							finish();
						}

					} catch (Exception e) {
						loadingDialog.dismiss();
						ServerClient.showToast(getApplication(), "服务异常，请稍后再试！");
						finish();
						e.printStackTrace();
					}
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
