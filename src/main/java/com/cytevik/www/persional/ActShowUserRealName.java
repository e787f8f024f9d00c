/*
 * Displays the user's stored full name and identification number. Both are read once from the
 * default shared preferences when the screen is created, and the ID value is passed through
 * XorCodec.decrypt before display.
 */
package com.cytevik.www.persional;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

public class ActShowUserRealName extends BaseActivity {


    private ImageView backButton;
    TextView nameText,idText;
    View contentLayout;
    SharedPreferences prefs = null;

    LoadingProgressDialog loadingDialog;


    void initViews(){
       loadingDialog = new LoadingProgressDialog(this,"正在加载....");

        backButton = (ImageView) findViewById(R.id.iv_realname2_back);
        nameText = (TextView) findViewById(R.id.tv_realname2_name);
        idText = (TextView) findViewById(R.id.tv_realname2_id);
        contentLayout = findViewById(R.id.ll_realname2_ll);


        // When fullName is absent or empty, neither text view is set, so the decoded ID is not
        // shown even if one is stored.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String fullName = prefs.getString("fullName", "");
		String storedIdNumber = prefs.getString("idNumber", "");
		// the ID number is stored encoded
		String idNumber = XorCodec.decrypt(storedIdNumber);
		
		if(!"".equals(fullName)){
            nameText.setText(fullName);
            idText.setText(idNumber);
		}
        // The back arrow only finishes this activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });


    }


   
    @Override
    protected void onDestroy() {
        super.onDestroy();
       
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_user_realname);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
