/*
 * Shows one web page in a full-screen WebView under a caller-supplied title. onCreate inflates the
 * layout, and initWebView reads the "showlink" URL and "title" extras from the launching Intent,
 * configures the WebView and starts loading. A progress dialog is shown before loading starts. The
 * WebViewClient dismisses it when the page finishes or a load error arrives, and the back image
 * just finishes the activity.
 */
package com.cytevik.www.morehelp;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.main.BaseActivity;

public class ActPTInfoShow extends BaseActivity {
	ImageView back;
	TextView title;
	WebView webView;
	String showlink="";
	String titleText="信息披露";
	
	String emptyPageHtml = "";
	LoadingProgressDialog loadingDialog=null;
	
	public void initWebView(){
		
		// This single dialog instance is what both onPageFinished and onReceivedError dismiss, so
		// it must be created and shown before any loading starts.
		loadingDialog=new LoadingProgressDialog(ActPTInfoShow.this,"正在加载....");
		loadingDialog.show();
		
		webView=(WebView) findViewById(R.id.wb_act_pt_info_show_webview);
		back=(ImageView) findViewById(R.id.iv_act_pt_info_show_back);
		
		title=(TextView) findViewById(R.id.tv_act_pt_info_show_title);
		
		// Both extras are written by PtInfoFragment's click listener; getStringExtra yields null
		// for an absent key, which replaces the default title above.
		showlink=getIntent().getStringExtra("showlink");
		
		titleText=getIntent().getStringExtra("title");
		
		title.setText(titleText);
		
		emptyPageHtml = "<br/>"
				+ "<br/>"
				+ "<br/>"
				+ "<br/>"
				+ "<br/>"
				+ "<br/>"
				+ "<br/>"
				+ "<br/>"
				+ " <div align=\"center\"> <img src=\"file:///android_res/mipmap/all_nodata_develop.png\"></div>";
		
		WebSettings webSettings = webView.getSettings();
        // 把图片调整到适合webview的大小
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(false); // 不允许访问文件数据
		// 设置支持javascript脚本
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
		webSettings.setBlockNetworkLoads(false);
		
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
        // 设置缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDatabaseEnabled(true);
        
        // Mixed-content mode exists only from API 21; NEVER_ALLOW stops http resources from
        // loading inside an https page, and older devices keep their default behaviour.
        if (Build.VERSION.SDK_INT >= 21) { // Android 5.0 以上
			webSettings
					.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
        
        Log.e("showlink", "showlink=="+showlink);
        webView.loadUrl(showlink);
        
      // 覆盖本地浏览器,防止跳转到外部浏览器
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
				Log.e("WebView", "onPageFinished ==: " + view.getUrl());
				super.onPageFinished(view, url);

			}

			@Override
			public void onReceivedError(WebView view,
					WebResourceRequest request, WebResourceError error) {
				loadingDialog.dismiss();
				super.onReceivedError(view, request, error);
			}

			// Loading the new URL into the same view and returning true keeps every link
			// navigation inside this WebView instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 将显示的地址重定向到新的地址
				view.loadUrl(url);
				return true;
			}

		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	
	
	/**
	 * 信息披露详情
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pt_info_show);
		initWebView();

	}
	
	

}
