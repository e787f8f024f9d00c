/*
 * Shows one message's title, time and body, taken from the Intent extras "title", "time" and
 * "contents" that the list screen puts; if an extra is missing, its field is left empty.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActMyMsg_details extends BaseActivity {

    private ImageView backButton;

    TextView contents;
    TextView title;
    TextView time;
    TextView actTitle;

    /**
     * 初始化控件
     */
    void initViews() {
        //初始化控件
        backButton = (ImageView) findViewById(R.id.iv_mymsg_details_back);
        title = (TextView) findViewById(R.id.tv_mymsg_details_title);
        time = (TextView) findViewById(R.id.tv_mymsg_details_time);
        contents = (TextView) findViewById(R.id.tv_mymsg_details_contenes);
        actTitle = (TextView) findViewById(R.id.tv_mymsg_acttitle);

        // Back only closes this screen; it sets no result.
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //返回
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mymsg_details);

        Intent intent = getIntent();
        // These empty defaults are what gets shown when the matching extra is absent.
        String new_title = "";
        String new_time = "";
        String new_contents = "";
        if (intent.hasExtra("title"))
            new_title = intent.getStringExtra("title");
        if (intent.hasExtra("time"))
            new_time = intent.getStringExtra("time");
        if (intent.hasExtra("contents"))
            new_contents = intent.getStringExtra("contents");

        // initViews must run before the setText calls, because it is what assigns the TextView
        // fields.
        initViews();

        title.setText(new_title);
        time.setText(new_time);
        contents.setText(new_contents);
    }
}
