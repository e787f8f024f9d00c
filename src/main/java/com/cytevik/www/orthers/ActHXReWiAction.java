/*
 * Runs either a top-up or a withdrawal through a WebView, chosen by the "flag" extra. onCreate
 * prepares preferences and a loading dialog. initViews then reads the flag and the amount, sets
 * the title and starts recharge or withdraw. Each method sends its request on an AsyncTask and, on
 * the success code, POSTs the returned form data into the WebView. A WebViewClient then hides the
 * dialog when pages finish and closes the screen when a page URL carries the record marker for
 * that operation. The two paths share the same response handling and differ only in service name,
 * request fields and marker.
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
import android.widget.TextView;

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

public class ActHXReWiAction extends BaseActivity {

    TextView titleView;
    ImageView closeButton;
    WebView webView;

    LoadingProgressDialog loadingDialog;


    SharedPreferences preferences;
    /**
     * Both fields are replaced from the intent in initViews, and amount stays a string all the way
     * from the extra to the request map.
     */
    String flag = "";
    String amount = "0";

    public void initViews() {
        // getExtras() is used without a null check, so whatever starts this screen must always
        // supply extras holding flag and amount.
        flag = this.getIntent().getExtras().getString("flag");
        // Read with getString and passed through unchanged, so the caller supplies the amount as a
        // String extra.
        amount = this.getIntent().getExtras().getString("amount");
        titleView = findViewById(R.id.tv_huaxin_re_wi_bc_title);
        closeButton = findViewById(R.id.iv_huaxin_re_wi_bc_close);
        webView = findViewById(R.id.tv_huaxin_re_wi_bc_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true); //设置此属性，可任意比例缩放。大视图模式
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptEnabled(true); //设置支持Javascript
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDomStorageEnabled(true); //开启DOM storage API 功能
        webSettings.setLoadWithOverviewMode(true);//设置网页自适应
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);//开启 database storage API 功能
        webSettings.setDefaultTextEncodingName("utf-8");
        // Only the exact values "recharge" and "withdraw" start a request. Any other flag leaves
        // the WebView empty and the dialog from onCreate still showing.
        if ("recharge".equals(flag)) {
            titleView.setText("充值");
            recharge(amount);
        } else if ("withdraw".equals(flag)) {
            titleView.setText("提现");
            withdraw(amount);

        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Requests a top-up page for the given amount, which goes into execute and comes back as
     * strings[0].
     */
    public void recharge(final String amount) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, Object> map = new HashMap<>();
                // preferences is assigned in onCreate before initViews runs, so it is already set
                // when this background step reads it.
                map.put("tokenId", preferences.getString("tokenId", ""));
                map.put("godId", XorCodec.decrypt(preferences.getString("userID", "")));
                map.put("incomeAmount", strings[0]);
                // payMode is a fixed 9 and payWay a fixed "APP" for every top-up.
                map.put("payMode", 9);
                map.put("payWay", "APP");
                // Runs off the main thread, and the response text is passed unchanged to
                // onPostExecute.
                return HttpUtils.postJson(getApplication(), "http://203.0.113.10:5050/api?service_name=mbm_income_req", map);
            }

            @Override
            protected void onPostExecute(String s) {
                // No response means the network-unavailable marker, the text "null" or an empty
                // string. Each of these closes the screen with a timeout toast.
                if (!"network_not_available".equals(s) && !"null".equals(s) && !"".equals(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // Only "000000" continues to the page. Any other result shows the server's
                        // resultdesc and finishes.
                        if ("000000".equals(jsonObject.getString("result"))) {
                            JSONObject flFolwMessage = jsonObject.getJSONObject("flFolwMessage");
                            String url = flFolwMessage.getString("requestUrl");
                            // The form body is RequestData=<encoded
                            // messageData>&transCode=<encoded transCode>, POSTed to the requestUrl
                            // the server returned.
                            String RequestData = "RequestData=" + AppUtils.urlEncode(flFolwMessage.getString("messageData")) + "&transCode=" + AppUtils.urlEncode(flFolwMessage.getString("transCode"));
                            webView.postUrl(url, RequestData.getBytes());
                            // Installed right after postUrl on the same main-thread turn, so it
                            // handles the callbacks of that load and of every later navigation.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    String webUrl = URLUtil.guessUrl(url);
                                    Log.e("WebView", "url==:" + webUrl);
                                    if (!"".equals(webUrl)) {
                                        // Starting a page whose normalized URL contains the
                                        // charge-record marker ends the screen, without waiting
                                        // for the page itself.
                                        if (webUrl.indexOf("preLoadChargeRecord.action") != -1) {
                                            //充值成功
                                            finish();
                                        }
                                    }
                                    super.onPageStarted(view, url, favicon);
                                }

                                // The first finished page hides the loading dialog that has been
                                // showing since onCreate, and later pages call dismiss again.
                                public void onPageFinished(WebView view, String url) {
                                    loadingDialog.dismiss();
                                    super.onPageFinished(view, url);
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                    loadingDialog.dismiss();
                                    Log.e("error", "errorCode ==: " + errorCode);
                                    super.onReceivedError(view, errorCode, description, failingUrl);
                                }

                                // All links stay in this WebView. Returning true skips the default
                                // handling after loadUrl.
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
                        // Any JSON error, such as a missing flFolwMessage key, shows a generic
                        // service error and closes the screen.
                        loadingDialog.dismiss();
                        ServerClient.showToast(getApplication(), "服务异常，请稍后再试！");
                        finish();
                        e.printStackTrace();
                    }
                } else {
                    loadingDialog.dismiss();
                    finish();
                    ServerClient.showToast(getApplication(), "网络连接超时");
                }
            }
        }.execute(amount);
    }

    /**
     * Follows the same flow as recharge, but posts to the withdrawal service. The amount goes
     * under the key amount, with appid "APP" in place of the payment-mode fields.
     */
    public void withdraw(final String amount) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, Object> map = new HashMap<>();
                map.put("tokenId", preferences.getString("tokenId", ""));
                // The stored user id is decoded with XorCodec, and missing preferences become
                // empty strings.
                map.put("godId", XorCodec.decrypt(preferences.getString("userID", "")));
                map.put("amount", strings[0]);
                map.put("appid", "APP");
                return HttpUtils.postJson(getApplication(), "http://203.0.113.10:5050/api?service_name=mbm_hx_outcome_req", map);
            }

            @Override
            protected void onPostExecute(String s) {
                if (!"network_not_available".equals(s) && !"null".equals(s) && !"".equals(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if ("000000".equals(jsonObject.getString("result"))) {
                            JSONObject flFolwMessage = jsonObject.getJSONObject("flFolwMessage");
                            String url = flFolwMessage.getString("requestUrl");

                            // Built the same way as the top-up body: RequestData=<encoded
                            // messageData>&transCode=<encoded transCode>.
                            String RequestData = "RequestData=" + AppUtils.urlEncode(flFolwMessage.getString("messageData")) + "&transCode=" + AppUtils.urlEncode(flFolwMessage.getString("transCode"));
                            webView.postUrl(url, RequestData.getBytes());
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    String webUrl = URLUtil.guessUrl(url);
                                    Log.e("WebView", "url==:" + webUrl);
                                    if (!"".equals(webUrl)) {
                                        // The withdrawal is taken as done once a page URL
                                        // containing the withdraw-record marker starts loading.
                                        if (webUrl.indexOf("preLoadWithdrawRecord.action") != -1) {
                                            // 提现成功
                                            finish();
                                        }
                                    }
                                    super.onPageStarted(view, url, favicon);
                                }

                                public void onPageFinished(WebView view, String url) {
                                    loadingDialog.dismiss();
                                    super.onPageFinished(view, url);
                                }

                                @Override
                                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                    loadingDialog.dismiss();
                                    Log.e("error", "errorCode ==: " + errorCode);
                                    super.onReceivedError(view, errorCode, description, failingUrl);
                                }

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
                        // Parsing errors here close the screen with the same generic service toast
                        // as in recharge.
                        loadingDialog.dismiss();
                        ServerClient.showToast(getApplication(), "服务异常，请稍后再试！");
                        finish();
                        e.printStackTrace();
                    }
                } else {
                    // A network failure finishes the activity first and shows the timeout toast
                    // afterwards, with the application context.
                    loadingDialog.dismiss();
                    finish();
                    ServerClient.showToast(getApplication(), "网络连接超时");
                }
            }
        }.execute(amount);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_re_wi_bc_action);
        // Preferences and the dialog are created before initViews. initViews at once starts a
        // request whose background step reads preferences and whose callbacks dismiss the dialog.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadingDialog = new LoadingProgressDialog(this, "正在加载...");
        loadingDialog.show();
        initViews();
    }
}
