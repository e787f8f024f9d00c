/*
 * Lets the user set a password after SMS verification and submits it to the server. Both fields
 * must be non-empty and equal; they are then URL-encoded and posted as pass1/pass2. On rc 1 the
 * code stores login flags and XorCodec-encoded values in the default preferences, triggers
 * auto-login, opens ActLockSetup and finishes with result 88. rc 19 refreshes the session and also
 * finishes with 88. The back button and the hardware back key both return to the main screen.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.util.ServerClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 设置密码界面，成功后跳转到设置手势锁界面
 */
public class ActUserRegist_Setpwd extends BaseActivity {

	ImageView doneButton;
	EditText passwordEdit;
	EditText confirmPasswordEdit;
	ImageView loginButton;
	ImageView backButton;
	
	
	void bindViews() {
		
		doneButton = (ImageView) findViewById(R.id.iv_reg_setpwd_done);
		loginButton = (ImageView) findViewById(R.id.iv_reg_setpwd_login);
		passwordEdit = (EditText) findViewById(R.id.et_reg_setpwd_pwd1);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_reg_setpwd_pwd2);
		backButton = (ImageView) findViewById(R.id.iv_reg_setpwd_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Reuses the live main-screen instance if there is one; otherwise it starts a new
				// ActMainFragment.
				if(ActMainFragment.instance!=null){
					ActMainFragment.instance.showHomeFragment();
				}else{
					startActivity(new Intent(ActUserRegist_Setpwd.this, ActMainFragment.class));
				}
				finish();
				
			}
		});	
		
		loginButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActUserRegist_Setpwd.this, ActLogin.class);
				// Opens login with an empty "phone" extra.
				i.putExtra("phone", "");
				startActivity(i);
				finish();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				String pwd = passwordEdit.getText().toString();
				String pwd2 = confirmPasswordEdit.getText().toString();
				
				// Only the first field is checked for emptiness; an empty confirmation is still
				// caught by the equality check below.
				if("".equals(pwd)){
					ServerClient.showToast(getApplication(), "密码不能为空，请输入密码再试");
					return;
				}
				
				if(!pwd.equals(pwd2)){
					ServerClient.showToast(getApplication(), "密码不一致，请重新输入");
					return;
				}
				
				// Disabled to block duplicate submits; handleResponse re-enables it on every
				// outcome.
				doneButton.setEnabled(false);
				
				try {
					// Encoding is needed because the values are joined into form data with "&" and
					// "="; for example, "a&b" becomes "a%26b". If UTF-8 is unsupported, the raw
					// text is sent.
					pwd = URLEncoder.encode(pwd, "utf-8");
					pwd2 = URLEncoder.encode(pwd2, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			
				AsyncTask setpassword = new AsyncTask(){

					protected String doRequest(String... params) {
						String postData = "pass1=" + params[0] + "&pass2=" + params[1];
						String result = ServerClient.requestServer(
								getApplication(), "okisbankapp/regpasss", postData);
						return result;
					}

					protected void handleResponse(String result) {
						doneButton.setEnabled(true);
						if ("network_not_available".equals(result) || 
								"null".equals(result) ||
								"".equals(result)) {
							ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								int status = json.getInt("rc");
								if(status == 1){
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
											ActUserRegist_Setpwd.this).edit();
									editor.putBoolean("islogin", true);
									editor.putBoolean("userlogin", true);
									// The server's "rp" value is stored as "p". "q" is built from
									// the field's raw text, not the URL-encoded pwd.
									String p = json.getString("rp");
									p = XorCodec.encrypt(p);
									editor.putString("p", p);
									String q = XorCodec.encrypt(passwordEdit.getText().toString());
									editor.putString("q", q);
									// commit writes synchronously, so the flags and values are
									// saved before autoLogin runs.
									editor.commit();
									ServerClient.autoLogin(getApplication());
									ServerClient.showToast(getApplication(), 
											"注册成功，设置手势密码以后登录就方便了");
									startActivityForResult(new Intent(ActUserRegist_Setpwd.this, 
											ActLockSetup.class).putExtra("intentFrom", 1), 0);
									// Result 88 tells the screen that started this one to close as
									// well.
									setResult(88);
									finish();
								}else{
									String msg = json.getString("rm");
									ServerClient.showToast(getApplication(), msg);
									// On rc 19 the server message is shown, the session is
									// refreshed and the screen closes with 88.
									if(status == 19){
										ServerClient.refreshSessionId(getApplication());
										setResult(88);
										finish();
									}
								}
									
							} catch (Exception e) {
								ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
							}
						}
					}

					@Override
					protected Object doInBackground(Object[] params) {
						return doRequest((String[])params);
					}

					@Override
					protected void onPostExecute(Object result) {
						handleResponse((String)result);
					}
				};
				setpassword.execute(new String[]{pwd, pwd2});
			}
		});
		
		
		
	}

	private SharedPreferences prefs = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reg_setpwd);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		bindViews();

	}
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the back key the same way as the back button, and returns true so the default
		// back handling does not also run.
		if(keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN){
			if(ActMainFragment.instance!=null){
				ActMainFragment.instance.showHomeFragment();
			}else{
				startActivity(new Intent(this, ActMainFragment.class));
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	
}
