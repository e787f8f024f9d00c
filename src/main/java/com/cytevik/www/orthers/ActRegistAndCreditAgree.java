/*
 * Shows an agreement article in a WebView. The article id and header title come from the launching
 * intent, a background post fetches the article, and its contents field is rendered inline as
 * HTML. The loading dialog opened in initView is closed by onPageFinished after a successful
 * render, and directly on every failure path.
 */
package com.cytevik.www.orthers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//查看注册和债权转让协议
public class ActRegistAndCreditAgree extends BaseActivity {
	ImageView backButton;
	WebView webView;
	TextView titleView ;
	String articleId = "";
	String showTitle = "";
	LoadingProgressDialog loadingDialog = null;
	
	public void initView(){
		loadingDialog = new LoadingProgressDialog(ActRegistAndCreditAgree.this, "正在加载....");
		loadingDialog.show();
		backButton = (ImageView) findViewById(R.id.iv_act_regist_and_creditor_agree_back);
		webView = (WebView) findViewById(R.id.wb_act_regist_and_creditor_agree_webview);
		titleView = (TextView) findViewById(R.id.tv_act_regist_and_creditor_agree_title);
		// 将要显示页面的id
		articleId = getIntent().getStringExtra("articleId");
		// 显示页面的头部
		showTitle = getIntent().getStringExtra("show_title");
		
		titleView.setText(showTitle);
		
		// shouldOverrideUrlLoading loads every tapped link in this same WebView and returns true,
		// so navigation stays inside the activity.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ActRegistAndCreditAgree.this.loadingDialog.dismiss();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
		        return true;
			}
		});
		// The load starts only after the WebViewClient is set, so the dismiss in onPageFinished is
		// already in place when the content renders.
		loadArticle(articleId);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActRegistAndCreditAgree.this.finish();
			}
		});
	}
	
	public void loadArticle(String articleId){
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String httpURL = "http://203.0.113.10:5050/api?service_name=cms_article_req";
				Map<String, Object> valueMap = new HashMap<String, Object>();
				valueMap.put(" articleTypeId",17);// 17：APP注册和债权转让协议
				valueMap.put("articleId", params[0]);
				return HttpUtils.postJson(ActRegistAndCreditAgree.this,httpURL, valueMap);
			}
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The empty string, "null" and network_not_available only close the dialog, with
				// no message. A result other than 000000 also shows resultdesc as a toast.
				if(!"network_not_available".equals(result)&&!"null".equals(result)&&!"".equals(result)){
					try {
						JSONObject resultObj = new JSONObject(result);
						if("000000".equals(resultObj.getString("result"))){
							String contents = resultObj.getString("contents");
							// The dialog is not dismissed here; onPageFinished closes it once this
							// HTML has rendered.
							webView.loadDataWithBaseURL(null, contents, "text/html", "utf-8", null);
							if(!"".equals(contents)){
							}
						}else{
							loadingDialog.dismiss();
							ServerClient.showToast(getApplication(),resultObj.getString("resultdesc"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
					}
				}else{
					loadingDialog.dismiss();
				}
			}
		}.execute(articleId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist_and_creditor_agree);
		initView();
	}

}
