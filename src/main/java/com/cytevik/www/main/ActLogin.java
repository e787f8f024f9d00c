/*
 * A phone-and-password login screen. bindViews fills the account field from the stored userPhone
 * and adds text watchers that attach the login click handler only while both fields hold text.
 * attemptLogin checks the input locally, then LoginTask posts phone and password through
 * HttpUtils.postJson on a worker thread and handles the JSON reply on the main thread. On success,
 * the token, the profile and the password go into the default SharedPreferences, several of them
 * through XorCodec.encrypt, and ActLockSetup opens with intentFrom 2. onCreate creates prefs and
 * loadingDialog before calling bindViews, which reads prefs.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActLogin extends com.cytevik.www.main.BaseActivity {
	TextView regButton, loginButton, missPassButton;
    ImageView backButton, cleanAccountButton, cleanPwdButton,pwdEyeButton;
    LinearLayout regRedpackLayout;
	EditText accountEdit = null;
	EditText pwdEdit = null;
	/**
	 * loginKey carries the password from attemptLogin to LoginTask. Both the request body and the
	 * saved preferences read it from this field.
	 */
	String userPhone = "", loginKey = "";
	boolean pwdVisible = false;
	private SharedPreferences prefs = null;
	LoadingProgressDialog loadingDialog = null;
	void bindViews(){
		backButton = (ImageView) findViewById(R.id.iv_login_back);
		regButton = (TextView) findViewById(R.id.tv_login_reg);
		loginButton = (TextView) findViewById(R.id.tv_login_login);
		accountEdit = (EditText) findViewById(R.id.et_login_account);
		pwdEdit = (EditText) findViewById(R.id.et_login_pwd);
		cleanAccountButton = (ImageView) findViewById(R.id.iv_login_clean_text);
		cleanPwdButton = (ImageView) findViewById(R.id.iv_pwd_clean_text);
		pwdEyeButton = (ImageView) findViewById(R.id.iv_login_pwd_eye);
		missPassButton = (TextView) findViewById(R.id.tv_login_misspass);
		regRedpackLayout = (LinearLayout) findViewById(R.id.ll_login_reg_redpack);

		// The stored value goes through XorCodec.decrypt. If it comes back empty, the field stays
		// blank and the clear button keeps its layout visibility.
		userPhone = XorCodec.decrypt(prefs.getString("userPhone", ""));
		if(userPhone.length() > 0) {
			accountEdit.setText(userPhone);
			accountEdit.setSelection(userPhone.length());
			cleanAccountButton.setVisibility(View.VISIBLE);
		}

		backButton.setOnClickListener(clickListener);
		missPassButton.setOnClickListener(clickListener);
		regButton.setOnClickListener(clickListener);
		cleanAccountButton.setOnClickListener(clickListener);
		cleanPwdButton.setOnClickListener(clickListener);
		pwdEyeButton.setOnClickListener(clickListener);
		regRedpackLayout.setOnClickListener(clickListener);
		accountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// The login button is turned on and off by attaching or removing the shared click
			// listener, with its background changed to match. The account is trimmed before its
			// length is checked.
			@Override
			public void afterTextChanged(Editable s) {
				if(accountEdit.getText().toString().trim().length() > 0){
					cleanAccountButton.setVisibility(View.VISIBLE);
					if(pwdEdit.getText().toString().length()>0){
						loginButton.setOnClickListener(clickListener);
						loginButton.setBackgroundResource(R.drawable.act_login_login_bg_sel);
					} else {
						loginButton.setOnClickListener(null);
						loginButton.setBackgroundResource(R.mipmap.act_login_button_gay);
					}
				} else {
					cleanAccountButton.setVisibility(View.GONE);
					loginButton.setOnClickListener(null);
					loginButton.setBackgroundResource(R.mipmap.act_login_button_gay);
				}
			}
		});
		pwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// This watcher mirrors the account watcher. Both fields must be non-blank after
				// trimming before the login listener is attached.
				if(pwdEdit.getText().toString().trim().length()>0){
					cleanPwdButton.setVisibility(View.VISIBLE);
					if(accountEdit.getText().toString().trim().length()>0){
						loginButton.setOnClickListener(clickListener);
						loginButton.setBackgroundResource(R.drawable.act_login_login_bg_sel);
					} else {
						loginButton.setOnClickListener(null);
						loginButton.setBackgroundResource(R.mipmap.act_login_button_gay);
					}
				} else {
					cleanPwdButton.setVisibility(View.GONE);
					loginButton.setOnClickListener(null);
					loginButton.setBackgroundResource(R.mipmap.act_login_button_gay);
				}
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()){
				// Returns to the home page of the main activity if one is live, and otherwise
				// starts a new one.
				case R.id.iv_login_back:
					if(ActMainFragment.instance != null) ActMainFragment.instance.showHomeFragment();
					else ActLogin.this.startActivity(new Intent(ActLogin.this, ActMainFragment.class));
					finish();
					break;
				case R.id.iv_login_clean_text:
					accountEdit.setText("");
					break;
				case R.id.iv_pwd_clean_text:
					pwdEdit.setText("");
					break;
				case R.id.iv_login_pwd_eye:
					if(pwdVisible) {
						pwdVisible = false;
						pwdEyeButton.setImageResource(R.mipmap.act_login_pwd_close);
						pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					} else {
						pwdVisible = true;
						pwdEyeButton.setImageResource(R.mipmap.act_login_pwd_open);
						pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					}
					// After the transformation changes, the cursor is put back at the end of the
					// text.
					String s = pwdEdit.getText().toString();
					if (s.length() > 0) pwdEdit.setSelection(s.length());
					break;
				case R.id.tv_login_login:
					attemptLogin();
					break;
				case R.id.tv_login_reg:
				case R.id.ll_login_reg_redpack:
					startActivity(new Intent(ActLogin.this, ActUserRegist.class));
					finish();
					break;
				case R.id.tv_login_misspass:
					startActivity(new Intent(ActLogin.this, ActMisspwd1.class).putExtra("phone", ""));
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Checks in order: a non-empty account, then an account of 11 characters starting with '1',
	 * then a non-empty password. The first failure shows a toast and stops. Example: '13800000000'
	 * passes, while '23800000000' fails on its first character.
	 */
	void attemptLogin() {
		String loginName = accountEdit.getText().toString().trim();
		String pwdStr = pwdEdit.getText().toString();
		// Check for a valid name.
		if ("".equals(loginName) || null == loginName) {
			Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
			loginButton.setClickable(true);
		}  else if(loginName.length() != 11 || !loginName.subSequence(0, 1).equals("1")){
			ServerClient.showToast(getApplication(), "请输入正确的手机号码");
			loginButton.setClickable(true);
		} else if ("".equals(pwdStr) || null == pwdStr) {
			Toast.makeText(getApplicationContext(), "请输入登录密码", Toast.LENGTH_SHORT).show();
			loginButton.setClickable(true);
		} else {
			loadingDialog.show();
			loginKey = pwdStr;
			// Only the phone number is passed to the task as an argument; the password is read
			// from loginKey.
			new LoginTask().execute(loginName);
		}
	}
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the main thread, so all work on
	 * views and the dialog stays in handleLoginResponse.
	 */
	class LoginTask extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... args) {
			return this.doLoginRequest(args);
		}
		protected String doLoginRequest(String... args) {
			Map<String, Object> map = new HashMap<>();
			map.put("phone", args[0]);
			map.put("loginKey", loginKey);
			String rc = HttpUtils.postJson(ActLogin.this, "http://203.0.113.1:5050/uc/api?service_name=god.login", map);
			return rc;
		}
		protected void onPostExecute(String rc) {
			handleLoginResponse(rc);
		}
		protected void handleLoginResponse(String rc) {
			Log.d("lzzx", "Login rc received");
			// Treats these reply strings as no usable response and shows a timeout toast.
			if ("network_not_available".equals(rc) || "null".equals(rc) || "".equals(rc)) {
				ServerClient.showToast(getApplicationContext(), "网络连接超时");
				loadingDialog.dismiss();
			}else{
				try {
					JSONObject json = new JSONObject(rc);

					// Any other result value takes the error branch and shows resultdesc from the
					// reply. If a field is missing in the success object, getString throws
					// JSONException, and the catch only dismisses the dialog.
					if("000000".equals(json.getString("result"))){
						String tokenId = json.getString("tokenId");
						JSONObject thisJsonObj = json.getJSONObject("god");

						String phone = thisJsonObj.getString("phone");
						String userId = thisJsonObj.getString("id");

						String headPhoto = thisJsonObj.getString("picture");
						String userAlias = thisJsonObj.getString("aliases");
						String fullName = thisJsonObj.getString("fullName");
						String idNumber = thisJsonObj.getString("idNumber");
						String bankCardNo = thisJsonObj.getString("bankCardNo");
						String idNumberFlags = thisJsonObj.getString("isIDNumber");

						// Everything is written in one commit before the next screen opens.
						// userID, userPhone, idNumber, bankCardNo and loginKey go through
						// XorCodec.encrypt, which matches the decrypt of userPhone in bindViews.
						prefs.edit().putBoolean("userislogin", true).putString("tokenId", tokenId)
								.putString("userID", XorCodec.encrypt(userId))
								.putString("userPhone", XorCodec.encrypt(phone))
								.putString("photoURL", headPhoto).putString("fullName", fullName)
								.putString("idNumber", XorCodec.encrypt(idNumber))
								.putString("userAliases", userAlias)
								.putString("bankCardNo", XorCodec.encrypt(bankCardNo))
								.putString("loginKey", XorCodec.encrypt(loginKey))
								.putString("isIDNumber",idNumberFlags)
								.commit();

						// intentFrom 2 makes ActLockSetup ask for the personal page with
						// loginAction once the pattern is saved.
						startActivity(new Intent(ActLogin.this, ActLockSetup.class).putExtra("intentFrom", 2));
						loadingDialog.dismiss();
						ActLogin.this.finish();
					}else{
						loadingDialog.dismiss();
						loginButton.setEnabled(true);
						ServerClient.showToast(getApplication(), json.getString("resultdesc"));

					}
				} catch (Exception e) {
					loadingDialog.dismiss();
					e.printStackTrace();
				}
			}
			// Runs on every outcome, so the button is clickable again after the reply.
			loginButton.setClickable(true);
		}

	}

	@Override
	public void finish() {
		Log.e("loging", "finish！");
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// -1 is the value of Activity.RESULT_OK, so an OK result from any activity started from
		// here closes this screen too.
		if(resultCode == -1) finish();
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadingDialog = new LoadingProgressDialog(this, "正在登录....");
		bindViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		Log.d("lzzx", "home click back");
		// Back is fully handled here and reported as consumed: it returns to the main activity,
		// saves only the version code and closes. Every other key goes to the default handler.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(ActMainFragment.instance != null) ActMainFragment.instance.showHomeFragment();
			else startActivity(new Intent(ActLogin.this, ActMainFragment.class));
			try {
				// 向SharedPreferences存入变量
				prefs.edit().putInt("versionCode", ServerClient.getVersionCode(getApplication())).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			finish();
			flag = true;
		} else flag = super.onKeyDown(keyCode, event);
		return flag;
	}
}
