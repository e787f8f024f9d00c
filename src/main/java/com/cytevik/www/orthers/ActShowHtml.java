package com.cytevik.www.orthers;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActShowHtml extends BaseActivity {
	WebView webView ;
	TextView titleView ;
	ImageView backButton ;
	
	boolean isHttpUrl(String url){
		Pattern p = Pattern.compile("^http.*");
        Matcher m = p.matcher(url);
        return m.matches();
	}
	
	private boolean isAssetPath(String path){
		// Percent escapes are decoded before splitting on / or \, so a/%2E%2E/b becomes a/../b and
		// is rejected, while docs/help.html passes.
		String decoded = Uri.decode(path);
		for(String segment : decoded.split("[/\\\\]")){
			if("..".equals(segment)){
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.showhtml);
		webView = (WebView) findViewById(R.id.wb_showhtml);
		titleView = (TextView) findViewById(R.id.tv_showhtml_title);
		backButton = (ImageView) findViewById(R.id.iv_showhtml_back);
		
		String htmltitle = getIntent().getStringExtra("title");
		String htmlfilepath = getIntent().getStringExtra("filename");
		titleView.setText(htmltitle);
		Log.d("htmlview", "htmltitle:"+htmltitle);
		Log.d("htmlview", "htmlfilename:"+htmlfilepath);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		// The later setBlockNetworkImage(false) call is the one that stays in effect.
		webSettings.setBlockNetworkImage(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setBlockNetworkLoads(false);
		//需要加上这段代码才能让它支持 HTML 5 的应用，无论是从网上加载的还是从本地加载的
		webSettings.setDomStorageEnabled(true);
		webView.loadDataWithBaseURL("file:///android_asset/","" , "text/html", "utf-8", null);
		
		if(isHttpUrl(htmlfilepath)){
			webSettings.setAllowFileAccess(false);
		}else{
			if(!isAssetPath(htmlfilepath)){
				ActShowHtml.this.finish();
				// Returning here skips loadUrl and the back-button listener.
				return;
			}
			htmlfilepath = "file:///android_asset/"+htmlfilepath;
		}
		Log.d("lzzx", htmlfilepath);
		
		webView.loadUrl(htmlfilepath);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActShowHtml.this.finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
