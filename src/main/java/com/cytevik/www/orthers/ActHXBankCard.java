/*
 * Opens a bank-card binding page inside a WebView. On create, a background request asks the server
 * for bind data, and the reply drives everything after it. On the success code "000000", the
 * returned form data is POSTed into the WebView. Any other code, a no-response value or a parsing
 * error shows a toast and closes the screen. The loading dialog stays up until the first page
 * finishes or fails. The screen closes itself when a page carrying the card-added marker starts
 * loading, or when the back button is tapped.
 */
package com.cytevik.www.orthers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActHXBankCard extends BaseActivity {
    ImageView backButton;
    WebView webView;
    SharedPreferences preferences;
    LoadingProgressDialog loadingDialog = null;

    public void initViews() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        backButton = findViewById(R.id.iv_act_hx_bankcard_back);
        webView = findViewById(R.id.wb_act_hx_bankcard_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);//设置webview推荐使用的窗口
        webSettings.setJavaScriptEnabled(true); //设置支持Javascript
        webSettings.setDefaultTextEncodingName("utf-8");
        // Starts the background request once the WebView settings above are in place, because the
        // response handler posts straight into this view.
        requestBindCard();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //  绑定银行卡
    public void requestBindCard() {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, Object> map = new HashMap<>();
                // Missing preference values fall back to an empty string rather than null, so the
                // map always carries all three keys.
                map.put("tokenId", preferences.getString("tokenId", ""));
                // The stored account is kept encoded and is decoded through XorCodec before it is
                // sent.
                map.put("acno", XorCodec.decrypt(preferences.getString("HXEAcount", "")));
                map.put("appid", "APP");
                // Runs off the main thread, and the returned string is handed unchanged to
                // onPostExecute.
                return HttpUtils.postJson(getApplication(), "http://203.0.113.10:5050/uc/api?service_name=god.hxBindCard", map);

            }

            @Override
            protected void onPostExecute(String s) {
                // Three values count as no usable response: the network-unavailable marker, the
                // text "null" and an empty string. Each of them closes the screen with a network
                // toast.
                if (!"network_not_available".equals(s) && !"null".equals(s) && !"".equals(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // Only the exact result code "000000" counts as success. Any other code
                        // shows the server's resultdesc text and closes the screen.
                        if ("000000".equals(jsonObject.getString("result"))) {
                            JSONObject flFolwMessage = jsonObject.getJSONObject("flFolwMessage");
                            String url = flFolwMessage.getString("requestUrl");
                            // The body is a form-encoded pair list, RequestData=<encoded
                            // messageData>&transCode=<encoded transCode>, which postUrl sends as a
                            // POST to requestUrl.
                            String RequestData = "RequestData=" + AppUtils.urlEncode(flFolwMessage.getString("messageData")) + "&transCode=" + AppUtils.urlEncode(flFolwMessage.getString("transCode"));
                            webView.postUrl(url, RequestData.getBytes());
                            // The client is installed right after the POST is issued, on the same
                            // main-thread turn, so it receives that load's page callbacks.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    String webUrl = URLUtil.guessUrl(url);
                                    Log.e("WebView", "url==:" + webUrl);
                                    if (!"".equals(webUrl)) {
                                        // Reaching a page whose URL contains this marker is taken
                                        // as the card having been added, and the screen closes
                                        // without waiting for the page to finish.
                                        if (webUrl.indexOf("hxpreBankCardAdd.action") != -1) {
                                            //添加成功
                                            finish();
                                        }
                                    }
                                    super.onPageStarted(view, url, favicon);
                                }

                                public void onPageFinished(WebView view, String url) {
                                    // Called after each finished page, and this is what first
                                    // hides the loading dialog shown in onCreate.
                                    loadingDialog.dismiss();
                                    super.onPageFinished(view, url);
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                    loadingDialog.dismiss();
                                    Log.e("error", "errorCode ==: " + errorCode);
                                    super.onReceivedError(view, errorCode, description, failingUrl);
                                }

                                // Every navigation is reloaded inside this same WebView and true
                                // is returned, so links are never handed to the default handling.
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.loadUrl(url);
                                    return true;
                                }
                            });

                        } else {
                            loadingDialog.dismiss();
                            ServerClient.showToast(getApplication(), jsonObject.getString("resultdesc"));
                            finish();

                        }
                    } catch (Exception e) {
                        // A JSON error, such as a missing flFolwMessage or requestUrl key, lands
                        // here and closes the screen with a generic service-error toast.
                        loadingDialog.dismiss();
                        ServerClient.showToast(getApplication(), "服务异常，请稍后再试！");
                        finish();
                        e.printStackTrace();
                    }
                } else {
                    // On this path finish runs before the toast, and the toast is given the
                    // application context rather than the activity.
                    loadingDialog.dismiss();
                    finish();
                    ServerClient.showToast(getApplication(), "网络不给力，请稍后再试。");
                }
            }
        }.execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.act_hx_bank_card);
        initViews();
        // The dialog is created after initViews has already started the request. This still works
        // because onPostExecute is delivered on the main thread only after onCreate returns.
        loadingDialog = new LoadingProgressDialog(this, "正在加载....");
        loadingDialog.show();
        super.onCreate(savedInstanceState);
    }
}
