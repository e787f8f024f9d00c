/*
 * Shows the bound phone number from the "phone" extra and, when it is non-empty, a message that
 * changing it must be done on the desktop website; the back button just closes the screen.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActBindingPhone extends BaseActivity {

    TextView phoneView;
    TextView messageView;
    View contentLayout;

    private ImageView backButton;


    void initViews(){
        backButton=(ImageView)findViewById(R.id.iv_bindingphone_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ActBindingPhone.this.finish();
            }
        });

        phoneView=(TextView)findViewById(R.id.tv_bindingphone_phone);
        messageView=(TextView)findViewById(R.id.tv_bindingphone_message);
        contentLayout=findViewById(R.id.ll_bindingphone_content);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bindingphone);
        initViews();

        Intent intent=getIntent();
        String phone=intent.getStringExtra("phone");

        // The caller must supply the extra, since equals is called on it; an empty string keeps
        // the layout's default texts.
        if(!phone.equals("")){
            phoneView.setText(phone);
            messageView.setText("如需更换绑定手机，请您登陆电脑网页版进行操作");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
