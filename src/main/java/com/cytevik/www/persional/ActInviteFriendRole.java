/*
 * Shows the invitation rules screen opened from the invite page's rules link; its only behaviour
 * is a back button that closes the activity.
 */
package com.cytevik.www.persional;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActInviteFriendRole extends BaseActivity {

	ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invite_friend_role);
		
		backButton=(ImageView)findViewById(R.id.iv_invite_friend_role_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
