/*
 * Loads the URL passed in the showlink intent extra into a WebView, with JavaScript and DOM
 * storage on. onCreate shows a loading dialog before initViews, and the WebViewClient's
 * onPageFinished dismisses it. Link navigation stays inside the same WebView, and the back image
 * closes the screen.
 */
package com.cytevik.www.persional;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.main.BaseActivity;

public class ActSafetyeEnsure extends BaseActivity{

	WebView webView = null;
	LoadingProgressDialog loadingDialog = null;
	
	public void initViews() {
		webView = (WebView) findViewById(R.id.act_safety_ensure_webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings set = webView.getSettings();
		set.setUseWideViewPort(true);
		set.setAllowFileAccess(true);
		set.setJavaScriptEnabled(true);
		// The later setBlockNetworkImage(false) call overrides this one, so network images do
		// load.
		set.setBlockNetworkImage(true);
		set.setLoadsImagesAutomatically(true);
        set.setBlockNetworkImage(false);
		set.setBlockNetworkLoads(false);
		set.setDomStorageEnabled(true);
		set.setLoadWithOverviewMode(true);
		
		// LOAD_NO_CACHE makes pages come from the network rather than the HTTP cache, even though
		// app cache and database storage are also switched on.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		set.setAppCacheEnabled(true);
		set.setDatabaseEnabled(true);
		String showlink = getIntent().getStringExtra("showlink");
		webView.loadUrl(showlink);
		
		webView.setWebViewClient(new WebViewClient(){
	    	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		view.loadUrl(url);
				return true;
			}
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		// This runs for every finished page, but the dialog is shown only once in
	    		// onCreate, so later navigations show no loading dialog.
	    		loadingDialog.dismiss();
	    		super.onPageFinished(view, url);
	    	}
	    });
		findViewById(R.id.act_safety_ensure_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_safetye_ensure);
		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		loadingDialog.show();
		initViews();
	}
}
