/*
 * Shows the add-rate coupon usage help page, which is opened from the rule text in
 * ActMyWelfareAddRate; its back button finishes the activity and returns the user to that list.
 */
package com.cytevik.www.persional;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActMyWelfareAddRateUseHelp extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_welfare_add_rate_usehelp);
		ImageView backButton = (ImageView) findViewById(R.id.iv_add_rate_ueshelp_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			//监听返回键
				ActMyWelfareAddRateUseHelp.this.finish();
			}
		});
	}

}
