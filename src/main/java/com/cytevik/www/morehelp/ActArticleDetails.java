/*
 * Shows one article's HTML in a WebView. initViews reads the "id" extra, shows a loading dialog
 * and a placeholder page, and configures the WebView and its client. loadArticle then fetches the
 * article body on a background thread and loads it with loadDataWithBaseURL. The dialog is closed
 * either by the WebViewClient when a page finishes or fails, or directly by the error branches of
 * the reply handler. Failures replace the page with errorHtml.
 */
package com.cytevik.www.morehelp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActArticleDetails extends BaseActivity {
    ImageView backButton;

    String articleId;

    WebView webView;

    LoadingProgressDialog loadingDialog = null;

    /**
     * Inline page shown instead of the article when the network fails, the reply cannot be parsed
     * or the content is empty.
     */
    String errorHtml = "<br/><br/><br/><h4 align=\"center\">加载失败！</h4>";

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.act_notice_details_back);
        webView = (WebView) findViewById(R.id.act_notice_details_webView);
        loadingDialog = new LoadingProgressDialog(ActArticleDetails.this, "正在加载....");
        loadingDialog.show();

        // getExtras() returns null when the intent has no extras, which would throw here. The
        // screen expects a String "id" extra, as ActArticle supplies.
        articleId = getIntent().getExtras().getString("id");

        Log.d("notify","id=="+articleId);
        webView.loadDataWithBaseURL(null, "<br/><br/><br/><h4 align=\"center\">正在加载...</h4>", "text/html", "utf-8", null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Both the finished and the error callbacks close the dialog. shouldOverrideUrlLoading
        // loads each link into this same view and returns true, so navigation stays inside the
        // WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                loadingDialog.dismiss();
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void loadArticle(String articleId) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("articleId", params[0]);

                String result = HttpUtils.postJson(ActArticleDetails.this, "http://203.0.113.10:5050/api?service_name=cms_article_req", data);

                return result;
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A failed request closes the dialog itself, because the error page load may not
                // be the event that the client's callbacks are waiting for.
                if ("network_not_available".equals(s) || "null".equals(s) || "".equals(s)) {
                    loadingDialog.dismiss();
                    webView.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);
                } else {
                    try {
                        JSONObject jobj = new JSONObject(s);

                        if ("000000".equals(jobj.getString("result"))) {

                            // getString throws if "contents" is missing. The catch below then
                            // shows errorHtml.
                            String html =jobj.getString("contents");
                            if (!"".equals(html)) {
                                // Every "<img" gets an inline style that fits the image to the
                                // width: "<img src=a.png>" becomes "<img
                                // style='max-width:100%;height:auto;' src=a.png>".
                                html = html.replace("<img" ,"<img style='max-width:100%;height:auto;'");
                                // The dialog is not dismissed on this path. onPageFinished closes
                                // it once the HTML has loaded.
                                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                            }else{
                                webView.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);
                            }
                        }else{
                            // On a non-success result the WebView keeps whatever it last showed,
                            // and only a toast reports the error.
                            loadingDialog.dismiss();
                            ServerClient.showToast(getApplication(), jobj.getString("resultdesc"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);
                    }
                }
            }
        }.execute(articleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_details);
        initViews();
        loadArticle(articleId);
    }
}
