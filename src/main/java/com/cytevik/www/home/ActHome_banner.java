/*
 * Shows a page from the link passed in the intent inside a web view, with a loading dialog that
 * onCreate shows before initViews runs. The dialog is dismissed when the page finishes or fails,
 * or at once if the link is rejected. Links tapped inside the page open in the same view. The back
 * button and the hardware back key share one rule: when intent_type is 2, control returns to the
 * home fragment of the main screen, then this screen finishes.
 */
package com.cytevik.www.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.BaseActivity;

/**
 *	首页广告Banner条显示Activity
 */
public class ActHome_banner extends BaseActivity {
	ImageView backButton;
	WebView webView,otherWebView;
	TextView titleView;
	int intentType=-1;
	String link="";
	SharedPreferences preferences=null;
	LoadingProgressDialog loadingDialog=null;

	public void initViews(){
		backButton=(ImageView)findViewById(R.id.act_notice_details_back);
		webView=(WebView)findViewById(R.id.act_notice_details_webView);
		otherWebView=(WebView)findViewById(R.id.act_notice_details_webView_other);
		titleView=(TextView)findViewById(R.id.act_notice_details_title);
		titleView.setText("活动详情");

		String showlink=this.getIntent().getStringExtra("showlink");
		Log.e("showlink", "showlink ==: "+showlink);
		// getInt returns 0 for a missing key, so only an explicit value of 2 triggers the return
		// to the home screen.
		intentType=this.getIntent().getExtras().getInt("intent_type");
		Log.e("intent_type", "intent_type ==: "+intentType);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings wSettings =webView.getSettings();
		wSettings.setUseWideViewPort(true);  
		wSettings.setAllowFileAccess(false);
		wSettings.setJavaScriptEnabled(true);
		wSettings.setBlockNetworkImage(false);
		wSettings.setLoadsImagesAutomatically(true);
		wSettings.setBlockNetworkLoads(false);
		wSettings.setDomStorageEnabled(true);
		wSettings.setLoadWithOverviewMode(true);
		wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wSettings.setAppCacheEnabled(true);
		wSettings.setDatabaseEnabled(true);
		// setMixedContentMode exists only from API 21, so older devices keep the default
		// mixed-content behaviour.
		if (Build.VERSION.SDK_INT >= 21) {        
			wSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
		}
 
		// The page loads only when the link passes both checks; otherwise neither web view is
		// touched, nothing is loaded and the loading dialog is dismissed at once.
		if (ServerClient.hasText(showlink) && URLUtil.isNetworkUrl(showlink)){
			// Only the first web view is used for the page; the second is hidden whenever a valid
			// link is shown.
			otherWebView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(showlink);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					loadingDialog.dismiss();
					super.onPageFinished(view, url);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					loadingDialog.dismiss();
					Log.e("error", "errorCode ==: "+errorCode);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					// Returning true stops the web view from handling the URL itself: network URLs
					// are reloaded in this view, and any other scheme is ignored.
					if (URLUtil.isNetworkUrl(url)) {
						view.loadUrl(url); 
					}
					return true; 
				} 
			});
		}else{
			loadingDialog.dismiss();
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 2 means the caller expects a return to home: an existing ActMainFragment
				// instance is switched to its home tab, otherwise a new one is started.
				if (intentType==2){
					if (ActMainFragment.instance!=null){
						ActMainFragment.instance.showHomeFragment();					
					}else{
						startActivity(new Intent(ActHome_banner.this,ActMainFragment.class));
					}
				}				
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_details);
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
		// The dialog must exist before initViews, because initViews dismisses it straight away
		// when the link is rejected.
		loadingDialog=new LoadingProgressDialog(this, "正在加载....");
		loadingDialog.show();
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Same navigation as the back button's click handler, so a change here should be made
			// in both places.
			if (intentType==2){
				if (ActMainFragment.instance!=null){
					ActMainFragment.instance.showHomeFragment();					
				}else{
					startActivity(new Intent(ActHome_banner.this,ActMainFragment.class));
				}
			}
			finish();
		}
		// The back event is still passed to the superclass after finish has been called.
		return super.onKeyDown(keyCode, event);
	}
}
