/*
 * Shows the red packet usage help layout, which is opened from the list's rules text. Its back
 * image only calls finish(), which returns to the list that started it.
 */
package com.cytevik.www.persional;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActMyWelfareRedPackUseHelp extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_welfare_red_pack_usehelp);
		
		ImageView back = (ImageView) findViewById(R.id.iv_redpacket_ueshelp_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
