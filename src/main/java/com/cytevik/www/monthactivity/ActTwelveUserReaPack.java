/*
 * Runs a new-user reward campaign screen. On each resume it rereads the login flag and, if the
 * user is logged in, asks the server whether the reward can still be collected (type 1). The reply
 * sets canCollect, errorMessage and the collect button's image and clickability, which the click
 * listener then reads. When a logged-in user taps collect and canCollect is set, a confirmation
 * dialog opens, and confirming sends the collect request (type 2). The back button, the back key
 * and invest reuse ActMainFragment.instance when it exists, otherwise start ActMainFragment, and
 * then close this screen.
 */
package com.cytevik.www.monthactivity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.persional.ActMyWelfare;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActTwelveUserReaPack extends BaseActivity{
	
	ImageView backButton,explainButton,getNowButton,investButton,collectButton;
	
	/**
	 * Mirrors the "userislogin" preference; onResume refreshes it, so returning from ActLogin
	 * updates it.
	 */
	boolean loggedIn = false;
	
	/**
	 * Starts true, and only a server reply lowers it.
	 */
	boolean canCollect = true;
	
	/**
	 * Message toasted when a collect tap is refused; it comes from the reply's "resultdesc" or is
	 * the timeout text.
	 */
	String errorMessage = "";
	
	LoadingProgressDialog loadingDialog = null;

	SharedPreferences prefs = null;
	
	/**
	 * Must run after setContentView because it looks up the buttons. It also creates prefs and the
	 * loading dialog, which onResume and requestCollect rely on.
	 */
	public void initViews(){
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadingDialog = new LoadingProgressDialog(this,"正在加载....");
		
		backButton = (ImageView)findViewById(R.id.iv_newuser_reapack_back);
		explainButton = (ImageView)findViewById(R.id.iv_newuser_reapack_explain);
		getNowButton = (ImageView)findViewById(R.id.iv_newuser_reapack_getnow);
		investButton = (ImageView)findViewById(R.id.iv_newuser_reapack_invest);
		collectButton = (ImageView)findViewById(R.id.iv_newuser_reapack_collect);
		
		
		backButton.setOnClickListener(clickListener);
		explainButton.setOnClickListener(clickListener);
		getNowButton.setOnClickListener(clickListener);
		investButton.setOnClickListener(clickListener);
		collectButton.setOnClickListener(clickListener);
		
	}
	
	/**
	 * Shows the loading dialog, then posts the decrypted user id, the token and the type in the
	 * background, and updates the button on the main thread. Type 2 is the collect request sent
	 * from the confirmation dialog.
	 */
	public void requestCollect(final int type){
		//type == 1表示如果打开Activity后判断是否此次活动已经领取
		
		loadingDialog.show();
		
		AsyncTask<String, Void, String> t = new AsyncTask<String, Void, String>(){

			@Override
			protected String doInBackground(String... arg0) {
				Map<String,Object> valueMaps = new HashMap<String,Object>();
				
				// The stored user id is decoded with XorCodec and sent under the key "godId".
				String userId = XorCodec.decrypt(prefs.getString("userID", ""));
				String tokenId = prefs.getString("tokenId", "");

				valueMaps.put("godId", userId);
				valueMaps.put("tokenId", tokenId);
				valueMaps.put("type", type);
				
				return HttpUtils.postJson(ActTwelveUserReaPack.this, "http://203.0.113.10:5050//api?service_name=activity_actnewregister_req", valueMaps);
			}
			
			@Override
			protected void onPostExecute(String result) {
				handleResponse(result);
			}
			
			protected void handleResponse(String response){
				
				// Any reply other than these three strings is parsed as JSON; the three strings
				// produce a toast with the timeout text.
				if(!"network_not_available".equals(response) && !"null".equals(response) && !"".equals(response)){
					
					try {
						JSONObject json = new JSONObject(response);
						String returnCode = json.getString("result");
						// For a collect request, any parseable reply locks the button. Success
						// swaps in the collected image, while failure keeps the current image and
						// toasts "resultdesc".
						if(type == 2){
							if("000000".equals(returnCode)){
								canCollect = false;
								collectButton.setClickable(false);
								collectButton.setImageResource(R.mipmap.act_newuser_reapack_collected);
							}else{
								canCollect = false;
								collectButton.setClickable(false);
								errorMessage = json.getString("resultdesc");
								ServerClient.showToast(getApplication(),errorMessage);
							}

						}else {
							// For a status check, "000000" enables collecting and "400005" is
							// shown like a finished collection. Any other code leaves the button
							// tappable but sets canCollect false, so a tap toasts the stored
							// errorMessage.
							if("000000".equals(returnCode)){
								canCollect = true;
								collectButton.setClickable(true);
								collectButton.setImageResource(R.drawable.act_new_user_reapack_collect_sel);
							}else if("400005".equals(returnCode)){
								canCollect = false;
								collectButton.setClickable(false);
								collectButton.setImageResource(R.mipmap.act_newuser_reapack_collected);
							}else{
								canCollect = false;
								errorMessage = json.getString("resultdesc");
								collectButton.setClickable(true);
								collectButton.setImageResource(R.drawable.act_new_user_reapack_collect_sel);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply or a missing "resultdesc" stores the timeout text
						// without a toast, and any button changes made before the failing read
						// stay.
						errorMessage = "网络连接超时";
					}
					
				}else{
					errorMessage = "网络连接超时";
					ServerClient.showToast(getApplication(), errorMessage);
				}
				
				// Reached on every handled path, success or failure.
				loadingDialog.dismiss();
				
			}
			
			
		};
		t.execute();
		
	}
	
	/**
	 * One handler for all five buttons, dispatched by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			// With no ActMainFragment instance a new one is started; otherwise the existing one
			// switches to its home tab. Either way this screen closes.
			case R.id.iv_newuser_reapack_back:
				if(ActMainFragment.instance==null){
					Intent mainIntent = new Intent(ActTwelveUserReaPack.this, ActMainFragment.class);
					startActivity(mainIntent);
				}else{
					ActMainFragment.instance.showHomeFragment();
				}
				ActTwelveUserReaPack.this.finish();
					break;
			case R.id.iv_newuser_reapack_explain:
				showExplainDialog();
				break;
				
			// A logged-in user goes to ActMyWelfare. Otherwise, with no main instance it starts
			// ActMainFragment and closes; with one it opens ActLogin and stays, so onResume runs
			// the status check again afterwards.
			case R.id.iv_newuser_reapack_getnow:
				if(loggedIn){
					Intent welfareIntent = new Intent(ActTwelveUserReaPack.this, ActMyWelfare.class);
					startActivity(welfareIntent);
					finish();
				}else{
					if(ActMainFragment.instance == null){
						Intent mainIntent = new Intent(ActTwelveUserReaPack.this, ActMainFragment.class);
						startActivity(mainIntent);
						finish();
					}else{
						Intent loginIntent = new Intent(ActTwelveUserReaPack.this, ActLogin.class);
						startActivity(loginIntent);
					}

				}

					break;
			case R.id.iv_newuser_reapack_invest:

				if(ActMainFragment.instance == null){
					Intent mainIntent = new Intent(ActTwelveUserReaPack.this, ActMainFragment.class);
					startActivity(mainIntent);
				}else{
					// Switches the existing main screen to its invest tab, index 0.
					ActMainFragment.instance.showInvestFragment(0);
				}
				ActTwelveUserReaPack.this.finish();

					break;
			case R.id.iv_newuser_reapack_collect:

				// Without a login it opens ActLogin and closes itself only when
				// ActMainFragment.instance is null.
				if(loggedIn){
					if(canCollect){
						 showCollectDialog();
					}else{
						ServerClient.showToast(ActTwelveUserReaPack.this,errorMessage);
					}
				}else{
					Intent loginIntent = new Intent(ActTwelveUserReaPack.this, ActLogin.class);
					startActivity(loginIntent);
					if(ActMainFragment.instance ==null){
						finish();
					}
				}
					break;
			}
					
		}
		
	};
	
	/**
	 * Shows the campaign explanation in a wrap-content dialog with a transparent background. Taps
	 * outside it do not dismiss it; its close button does.
	 */
	public void showExplainDialog(){
		
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View view = LayoutInflater.from(ActTwelveUserReaPack.this).inflate(R.layout.act_new_user_rea_pack_activity_dialog, null);
		
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(layoutParams);
		
		ImageView closeButton = (ImageView)view.findViewById(R.id.iv_newuser_reapack_explain_dialog_close);
		
		closeButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										dialog.dismiss();
									}
								});
						
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(
								android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Full-width confirmation dialog that shows the decrypted "userPhone" preference as the
	 * recharge target. OK sends requestCollect(2) and closes the dialog; the close button only
	 * closes it.
	 */
	public void showCollectDialog(){
		
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View view = LayoutInflater.from(ActTwelveUserReaPack.this)
				.inflate(R.layout.show_my_dialog, null);
		Window window = dialog.getWindow();
		// Clearing the decor view's padding lets the MATCH_PARENT width span the whole window.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(layoutParams);

		TextView OKButton = (TextView) view
				.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView closeButton = (ImageView) view
				.findViewById(R.id.tv_show_my_dialog_close);
		TextView title = (TextView) view
				.findViewById(R.id.tv_show_my_dialog_title);
		TextView content = (TextView) view
				.findViewById(R.id.tv_show_my_dialog_content);

		title.setText("温馨提示");
		String userPhone = XorCodec.decrypt(prefs.getString("userPhone", ""));
		content.setText("7个工作日内充值\n至" + userPhone
				+ "号码");
		OKButton.setText("确认领取");

		OKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The request starts before the dialog closes, and its reply locks the button
				// whatever the result code.
				requestCollect(2);
				dialog.dismiss();

			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_new_user_rea_pack_activity);
		
		initViews();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key behaves like the back button: the home tab on an existing main screen, or a
		// new ActMainFragment, then close. The event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if(ActMainFragment.instance!=null){
				ActMainFragment.instance.showHomeFragment();
			}else{
				startActivity(new Intent(ActTwelveUserReaPack.this, ActMainFragment.class));
			}
			
			ActTwelveUserReaPack.this.finish();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Reread on every resume so a login done in ActLogin takes effect; only logged-in users
		// trigger the type 1 status check.
		loggedIn = prefs.getBoolean("userislogin",false);
		if(loggedIn){
			requestCollect(1);
		}

	}

}
