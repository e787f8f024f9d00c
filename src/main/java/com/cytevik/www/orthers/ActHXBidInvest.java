/*
 * Submits an investment in a bid and shows the resulting page inside a WebView. initViews reads
 * the bid id, the amount and the optional red-packet and rate-increase ids from the launching
 * intent. It then shows a loading dialog, configures the WebView and starts submitBid. The
 * background request returns form data that is POSTed into the WebView, and later page loads are
 * watched until one marks the investment as recorded. That success and the close button both set
 * result code 66 before finishing, so the calling screen receives the same code either way.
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

public class ActHXBidInvest extends BaseActivity {
    ImageView closeButton;
    WebView webView;
    LoadingProgressDialog loadingDialog;

    /**
     * These four fields are filled from the intent extras, and the defaults here are replaced in
     * initViews.
     */
    String bidId = "";
    int amount = 0;
    String redPacketIds = "";
    String addRateId = "";

    SharedPreferences preferences = null;

    public void initViews() {
        loadingDialog = new LoadingProgressDialog(this, "正在加载...");
        loadingDialog.show();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // getExtras() is dereferenced directly, so the activity must be started with a Bundle of
        // extras holding these keys.
        bidId = this.getIntent().getExtras().getString("id");
        // Bundle.getInt returns 0 when the amount key is absent.
        amount = this.getIntent().getExtras().getInt("amount");
        redPacketIds = this.getIntent().getExtras().getString("rpids");
        addRateId = this.getIntent().getExtras().getString("addrateId");
        webView = findViewById(R.id.new_newbidcilks_webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true); //设置此属性，可任意比例缩放。大视图模式
        webSettings.setLoadWithOverviewMode(true); //和setUseWideViewPort(true)一起解决网页自适应问题
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptEnabled(true); //设置支持Javascript
        // Network images are blocked here and unblocked two lines later, so the final setting is
        // that they load.
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDomStorageEnabled(true); //开启DOM storage API 功能
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);//开启 database storage API 功能
        webSettings.setDefaultTextEncodingName("utf-8");
        //购买
        submitBid(bidId, String.valueOf(amount), redPacketIds, addRateId);
        closeButton = findViewById(R.id.iv_newbidcilks_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same code 66 is set when the investment-record page is reached, so the
                // caller gets 66 whether the user closed early or finished.
                setResult(66);
                finish();
            }
        });
    }

    /**
     * Runs the invest request on an AsyncTask. The four arguments are passed to execute in this
     * order and read back as strings[0] to strings[3]. For example, amount 500 from the intent
     * arrives here as bidAmount "500".
     */
    public void submitBid(final String bidId, final String bidAmount, final String redPacketId, final String addRateId) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                Map<String, Object> map = new HashMap<>();
                // The stored user id is decoded through XorCodec and sent as godId. Missing
                // preferences give empty strings.
                map.put("godId", XorCodec.decrypt(preferences.getString("userID", "")));
                map.put("tokenId", preferences.getString("tokenId", ""));
                map.put("creditId", strings[0]);
                map.put("bidAmount", strings[1]);
                // bidMode is a fixed 5 for every request sent from this screen.
                map.put("bidMode", 5);
                map.put("appid", "APP");
                // The red-packet and rate-increase ids are added only when they differ from the
                // empty string. With "", the keys are left out of the map entirely.
                if (!"".equals(strings[2])) {
                    map.put("redp_id", strings[2]);
                }
                if (!"".equals(strings[3])) {
                    map.put("interest_id", strings[3]);
                }
                // Posted with the activity as the context, and the response string goes unchanged
                // to onPostExecute on the main thread.
                return HttpUtils.postJson(ActHXBidInvest.this, "http://203.0.113.10:5050/api?service_name=mbm_invest_req", map);
            }

            @Override
            protected void onPostExecute(String s) {
                // The network-unavailable marker, the text "null" and empty text count as no
                // response. The dialog is hidden and a toast is shown, but the activity stays
                // open.
                if (!"network_not_available".equals(s) && !"null".equals(s) && !"".equals(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // Only "000000" loads the page. Any other code shows the server's
                        // resultdesc and finishes without setting a result.
                        if ("000000".equals(jsonObject.getString("result"))) {
                            JSONObject flFolwMessage = jsonObject.getJSONObject("flFolwMessage");
                            String url = flFolwMessage.getString("requestUrl");
                            String transCode = flFolwMessage.getString("transCode");
                            // The form body is RequestData=<encoded
                            // messageData>&transCode=<encoded transCode>, sent by postUrl as a
                            // POST to requestUrl.
                            String RequestData = "RequestData=" + AppUtils.urlEncode(flFolwMessage.getString("messageData")) + "&transCode=" + AppUtils.urlEncode(transCode);
                            webView.postUrl(url, RequestData.getBytes());
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    String webUrl = URLUtil.guessUrl(url);
                                    Log.e("WebView", "url==:" + webUrl);
                                    if (!"".equals(webUrl)) {
                                        // A page URL containing this marker is taken as the
                                        // investment being recorded, so result 66 is set and the
                                        // screen closes as that page starts.
                                        if (webUrl.indexOf("preLoadInvestRecord.action") != -1) {
                                            //投资成功
                                            setResult(66);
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

                                // Keeps every navigation in this WebView and logs the URL first.
                                // Returning true stops the default handling.
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    Log.e("TAG", "url:" + url);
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
                        // Parsing failures close the screen with no toast and no result code set.
                        loadingDialog.dismiss();
                        finish();
                        e.printStackTrace();
                    }
                } else {
                    loadingDialog.dismiss();
                    ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
                }
            }
        }.execute(bidId, bidAmount, redPacketId, addRateId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_newbidcilks);
        // The layout must be set before initViews, which looks up the WebView and the close button
        // by id.
        initViews();
    }

}
