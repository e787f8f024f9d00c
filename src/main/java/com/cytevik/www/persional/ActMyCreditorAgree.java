/*
 * Displays one web page whose address comes from the showUrl intent extra, with JavaScript and DOM
 * storage enabled and caching turned off. The loading dialog is shown before anything loads and is
 * dismissed when the WebViewClient reports either a finished page or an error. The back image only
 * closes the activity.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.main.BaseActivity;

public class ActMyCreditorAgree extends BaseActivity {
    ImageView backButton;
    WebView webView;
    String showUrl = "";

    LoadingProgressDialog loadingDialog = null;

    SharedPreferences prefs = null;

    public void initViews() {
        loadingDialog = new LoadingProgressDialog(this, "");
        loadingDialog.show();

        Intent intent = getIntent();
        showUrl = intent.getStringExtra("showUrl");

        backButton = (ImageView) findViewById(R.id.iv_creditor_agree_back);
        webView = (WebView) findViewById(R.id.wb_creditor_agree_webview);

        WebSettings mWebSettings = webView.getSettings();
        // A wide viewport together with overview mode lets the page fit the screen width.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setBlockNetworkImage(false);
        mWebSettings.setBlockNetworkLoads(false);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);
        // No-cache mode and a disabled app cache make every visit fetch the page again.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setAppCacheEnabled(false);


        if (!"".equals(showUrl)) {
            webView.loadUrl(showUrl);
        }

        // Both callbacks dismiss the dialog, so it closes whether the page loads or fails.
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
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActMyCreditorAgree.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_creditor_agree);
        initViews();
    }
}
