/*
 * Re-checks the user's phone and password before gesture-lock setup. The account field is filled
 * with the stored userPhone preference after XorCodec.decrypt. Pressing check requires both fields
 * to be non-empty, then posts them as phone and loginKey to the god.login service. Code 000000
 * opens ActLockSetup with intentFrom 4 for a result, and a later result 88 closes this screen.
 * Code 203003 counts down from five attempts; at zero it clears the login preferences, logs out
 * and sends the user to ActLogin.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.ActLockSetup;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActGestures_checkpassword extends BaseActivity {

	EditText accountInput;
	EditText passwordInput;
	/**
	 * initViews writes this into the account field, then onCreate replaces it with the stored
	 * phone.
	 */
	String initialAccount="";
	ImageView checkButton;
	ImageView backButton;
	TextView titleView;
	private SharedPreferences preferences=null;
    LoadingProgressDialog loadingDialog=null;
	/**
	 * Failures left before forced logout. It lives only in this activity instance, so reopening
	 * the screen starts again at five.
	 */
	int remainingAttempts=5;
	
	void initViews(){
	    backButton=(ImageView)findViewById(R.id.iv_gestures_checkpwd_back);
		checkButton=(ImageView)findViewById(R.id.iv_gestures_checkpwd_check);
		titleView=(TextView)findViewById(R.id.tv_gestures_chepwd_title);
		
		accountInput=(EditText)findViewById(R.id.et_gestures_checkpwd_account);
		accountInput.setText(initialAccount);
		passwordInput=(EditText)findViewById(R.id.et_gestures_checkpwd_pwd);
		

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActGestures_checkpassword.this.finish();
			}
		});
		
		
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String account=accountInput.getText().toString();
				String pwd=passwordInput.getText().toString();
				// The account is checked first, so when both fields are empty only the phone
				// prompt appears.
				if(account.equals("")){
					ServerClient.showToast(getApplicationContext(), "请输入手机号再试");
				}else if(pwd.equals("")){
					ServerClient.showToast(getApplicationContext(), "请输入密码再试");
				}else{
					login(account,pwd);
				}
				
				
				
			}
		});
		
		
		
		
	}
	
	/**
	 * Shows the loading dialog, runs the POST on a background thread and handles the reply on the
	 * main thread. The dialog is dismissed there whatever the reply contains.
	 */
	void login(String account,String password){
	   loadingDialog.show();
       AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {


           protected String requestLogin(String... strings) {
               Map<String, Object> params = new HashMap<String, Object>();

               // strings[0] is the account and strings[1] the password, matching the
               // execute(account, password) order.
               params.put("phone", strings[0]);
               params.put("loginKey", strings[1]);

               String value = HttpUtils.postJson(ActGestures_checkpassword.this, "http://203.0.113.10:5050/uc/api?service_name=" + "god.login", params);
               return value;

           }

           protected void handleLoginResult(String result) {
               // A sentinel reply for no network, a null body or an empty body shows no message;
               // it only ends the loading dialog.
               if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                   try {
                       JSONObject jsonObject = new JSONObject(result);

                       String errcode = jsonObject.getString("result");


                       // 000000 continues to lock setup, 203003 is a wrong account or password,
                       // and any other code shows the server's resultdesc.
                       if("000000".equals(errcode)){
						   Intent intent=  new Intent(ActGestures_checkpassword.this,ActLockSetup.class);
						   intent.putExtra("intentFrom",4);
						   startActivityForResult(intent, 0);
					   }else if("203003".equals(errcode)){
							remainingAttempts=remainingAttempts-1;
						   // Example: starting from 5, the first four 203003 replies report 4, 3,
						   // 2 and 1 chances left, and the fifth reaches 0 and forces logout.
						   if(remainingAttempts==0){
							   ServerClient.showToast(ActGestures_checkpassword.this.getApplication(), "账号密码错误，请重新登陆");
							   // Clears the login flag, the token and the gesture-password flag,
							   // and commits them synchronously before ServerClient.logout and the
							   // switch to ActLogin.
							   SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActGestures_checkpassword.this).edit();
							   editor.putBoolean("userislogin", false);
							   editor.putString("tokenId","");
							   editor.putBoolean("handPWD", false);
							   editor.commit();
							   ServerClient.logout(ActGestures_checkpassword.this);
							   Intent intent=new Intent(ActGestures_checkpassword.this, ActLogin.class);
							   startActivity(intent);
							   ActGestures_checkpassword.this.finish();
						   }else{
							   ServerClient.showToast(ActGestures_checkpassword.this.getApplication(), "账号密码错误，您还有"+remainingAttempts+"次机会");
						   }
					   }else{
							String resultdesc = jsonObject.getString("resultdesc");
							ServerClient.showToast(ActGestures_checkpassword.this.getApplication(), resultdesc);
						}
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
               }
               loadingDialog.dismiss();
           }

           @Override
           protected String doInBackground(String... strings) {
               return requestLogin(strings);
           }

           @Override
           protected void onPostExecute(String s) {
               handleLoginResult(s);
           }
       };
       asyncTask.execute(account,password);


	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result 88 from ActLockSetup closes this screen; any other code leaves it open for
		// another attempt.
		if (resultCode == 88) {
			ActGestures_checkpassword.this.finish();
		}

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gestures_checkpassword);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The phone is stored encoded in preferences and decoded here before it fills the account
		// field.
		String phone= XorCodec.decrypt(preferences.getString("userPhone", ""));
		// Created before initViews so that login can show it.
		loadingDialog =new LoadingProgressDialog(this, "正在加载....");
		initViews();
		accountInput.setText(phone);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	
}
