/*
 * Displays a news item: the title, content_title and time extras fill three text views, and the
 * filename extra names an HTML file under the app's assets, which a WebView loads with file
 * access, JavaScript and DOM storage enabled.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActDisplayNews extends BaseActivity implements View.OnClickListener {

    TextView titleView;
    TextView contentTitleView;
    TextView timeView;
    WebView webView;

    View backButton;


    void initViews(){
        backButton=findViewById(R.id.iv_displaynews_back);
        backButton.setOnClickListener(this);

        titleView=(TextView)findViewById(R.id.tv_displaynews_title);
        contentTitleView=(TextView)findViewById(R.id.tv_displaynews_contents_title);
        timeView=(TextView)findViewById(R.id.tv_displaynews_time);
        webView=(WebView)findViewById(R.id.wv_displaynews);
    }

    /**
     * All settings are applied before either load call. The later setBlockNetworkImage(false)
     * overrides the earlier true, so network images are loaded.
     */
    void loadContent(String filename){
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptEnabled(true); //设置支持Javascript
        webSettings.setBlockNetworkImage(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDomStorageEnabled(true);

        // First loads an empty page against the assets base URL, then navigates to the asset file,
        // with filename appended as a path relative to the assets root.
        webView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
        webView.loadUrl("file:///android_asset/"+filename);
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener; any other id falls to default and
        // does nothing.
        switch (v.getId()){
            case R.id.iv_displaynews_back:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_displaynews);
        initViews();

        Intent intent=getIntent();
        String title=intent.getStringExtra("title");
        String time=intent.getStringExtra("time");
        String content_title=intent.getStringExtra("content_title");
        String filename=intent.getStringExtra("filename");

        titleView.setText(title);
        contentTitleView.setText(content_title);
        timeView.setText(time);

        loadContent(filename);

    }

}
