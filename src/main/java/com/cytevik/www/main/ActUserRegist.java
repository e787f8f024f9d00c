/*
 * Registers a new user by phone number in three server steps. On creation it fetches a verify
 * token, and the first token also loads the image captcha. The user then requests an SMS code with
 * the token, phone and image code, and finally submits phone, password, SMS code and an optional
 * inviter phone. Each request runs in an AsyncTask whose onPostExecute updates views on the UI
 * thread, and verifyToken and pendingPassword are the fields that carry data between the click
 * handlers and those tasks. On success the session is written to default SharedPreferences and the
 * user is sent to gesture-lock setup.
 */
package com.cytevik.www.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.orthers.ActRegistAndCreditAgree;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActUserRegist extends BaseActivity {

	TextView nextButton,getSmsCodeButton;
	LinearLayout inviteContentLayout,showInviteLayout,loginLayout;
	EditText phoneInput,passwordInput,imageCodeInput,smsCodeInput,inviteInput;
	ImageView backIcon,imageCodeRefreshIcon,passwordEyeIcon,inviteTrigonIcon,imageCodeView;
	ImageView phoneClearIcon,passwordClearIcon,imageCodeClearIcon,smsCodeClearIcon,inviteClearIcon;
	TextView agreementView;
	int retryCount=0;
	String cachedText="";

	/**
	 * One dialog is shared by all requests: fetchVerifyToken, requestSmsCode and registerUser show
	 * it. For the token flow it is dismissed in loadImageCode's callback rather than in the token
	 * callback.
	 */
	LoadingProgressDialog loadingDialog=null;
	/**
	 * Built in initViews and started only after the server accepts an SMS request. finish cancels
	 * it and sets it to null, which is why requestSmsCode checks for null before starting it.
	 */
	CountDownTimer countDownTimer = null;
	SharedPreferences prefs=null;

	ImageLoader imageLoader=null;
	/**
	 * Stays empty until the first successful token fetch, and fetchVerifyToken uses that emptiness
	 * to decide whether to load the image code. The token is then sent with every image code and
	 * SMS request.
	 */
	String verifyToken="";
	/**
	 * Written by submit just before registerUser runs. It is read on the background thread for the
	 * request body and again after success when the credentials are stored.
	 */
	String pendingPassword="";
	/**
	 * Starts false to match the masked input. The eye-icon case flips it and swaps the
	 * transformation method to match.
	 */
	boolean passwordVisible=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reg);
		imageLoader = ImageLoader.getInstance();
		initViews();

	}

	/**
	 * The loading dialog and prefs must exist before fetchVerifyToken runs, because it shows the
	 * dialog at once and the later callbacks use both. The network result arrives asynchronously,
	 * so the listeners and timer set up below are in place before any callback fires.
	 */
	void initViews(){
		loadingDialog=new LoadingProgressDialog(this,"正在加载....");
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		backIcon=(ImageView) findViewById(R.id.iv_reg_back);
		loginLayout=(LinearLayout) findViewById(R.id.ll_reg_login);
		nextButton=(TextView) findViewById(R.id.iv_act_reg_next);
		agreementView=(TextView) findViewById(R.id.tv_reg_agreement);
		passwordEyeIcon=(ImageView) findViewById(R.id.iv_act_reg_pwd_eye);
		getSmsCodeButton=(TextView) findViewById(R.id.tv_act_reg_get_smscode);
		imageCodeView=(ImageView) findViewById(R.id.iv_act_reg_img_code);
		imageCodeRefreshIcon=(ImageView) findViewById(R.id.iv_act_reg_img_code_refresh);
		inviteTrigonIcon=(ImageView) findViewById(R.id.iv_act_reg_invite_trigon);
		inviteContentLayout=(LinearLayout) findViewById(R.id.ll_act_reg_invite_content);
		showInviteLayout=(LinearLayout) findViewById(R.id.ll_act_reg_show_invite_content);
		phoneInput=(EditText) findViewById(R.id.et_act_reg_tellphone);
		passwordInput=(EditText) findViewById(R.id.et_act_reg_passd);
		imageCodeInput=(EditText) findViewById(R.id.et_act_reg_img_code);
		smsCodeInput=(EditText) findViewById(R.id.et_act_reg_sms_code);
		inviteInput=(EditText) findViewById(R.id.et_act_reg_invite);


		phoneClearIcon=(ImageView) findViewById(R.id.iv_act_reg_tellphone_clear);
		passwordClearIcon=(ImageView) findViewById(R.id.iv_act_reg_passd_clear);
		imageCodeClearIcon=(ImageView) findViewById(R.id.iv_act_reg_img_code_clear);
		smsCodeClearIcon=(ImageView) findViewById(R.id.iv_act_reg_smscode_clear);
		inviteClearIcon=(ImageView) findViewById(R.id.iv_act_reg_invite_clear);

		this.fetchVerifyToken();



		// This check runs only when focus leaves the field and only shows a toast; it never blocks
		// input. An empty field is skipped. For example, "21234567890" has 11 digits but does not
		// start with 1, so it triggers the toast.
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					String phoneString=phoneInput.getText().toString().trim();
					if(!"".equals(phoneString)&&(phoneString.length()!=11||!phoneString.subSequence(0, 1).equals("1"))){

						ServerClient.showToast(getApplication(), "请输入正确的手机号码");
						return;
					}
				}
			}
		});

		// Like the phone check, this warns only on focus loss, and only for non-empty trimmed
		// passwords shorter than 6 characters. Submit enforces the same limit again.
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					String pwdString=passwordInput.getText().toString().trim();
					if(!"".equals(pwdString)&&pwdString.length()<6){

						ServerClient.showToast(getApplication(), "密码过于简单，请重新输入");
						return;
					}
				}
			}
		});

		// Each watcher also recomputes whether the next button is active, so a change in any one
		// of these fields re-evaluates the whole form.
		bindClearButton(phoneInput,phoneClearIcon);
		bindClearButton(passwordInput,passwordClearIcon);
		bindClearButton(imageCodeInput,imageCodeClearIcon);
		bindClearButton(smsCodeInput,smsCodeClearIcon);
		bindClearButton(inviteInput,inviteClearIcon);


		// Runs 60 seconds in 1-second ticks. Integer division gives the label's seconds, so the
		// first tick at about 59999 ms shows 59s. onFinish restores clickability and the original
		// styling, which is the success path's only way to re-enable the button.
		countDownTimer=new CountDownTimer(60*1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				String count="("+millisUntilFinished/1000+"s)重新获取";
				getSmsCodeButton.setText(count);
			}

			@Override
			public void onFinish() {
				getSmsCodeButton.setClickable(true);
				getSmsCodeButton.setText("获取验证码");
				getSmsCodeButton.setTextColor(Color.WHITE);
				getSmsCodeButton.setBackgroundResource(R.color.titlebar_color);
			}

		};




		// The next button is deliberately not bound here; bindClearButton attaches or removes its
		// listener as the fields change.
		backIcon.setOnClickListener(clickListener);
		loginLayout.setOnClickListener(clickListener);
		passwordEyeIcon.setOnClickListener(clickListener);
		showInviteLayout.setOnClickListener(clickListener);
		agreementView.setOnClickListener(clickListener);
		imageCodeRefreshIcon.setOnClickListener(clickListener);
		getSmsCodeButton.setOnClickListener(clickListener);


		phoneClearIcon.setOnClickListener(clickListener);
		passwordClearIcon.setOnClickListener(clickListener);
		imageCodeClearIcon.setOnClickListener(clickListener);
		smsCodeClearIcon.setOnClickListener(clickListener);
		inviteClearIcon.setOnClickListener(clickListener);

	}

	/**
	 * Shows the clear icon while its field has text. It attaches the click listener and the active
	 * background to the next button only when phone, password, image code and SMS code are all
	 * non-empty; the invite field is not required. The password is not trimmed here, so a password
	 * made only of spaces enables the button, but submit trims it and rejects it as empty.
	 */
	public void bindClearButton(final EditText input,final ImageView clearButton){
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(input.getText().toString().length()>0){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.GONE);
				}

				String phoneString=phoneInput.getText().toString().trim();
				String pwdString=passwordInput.getText().toString();
				String codeString=imageCodeInput.getText().toString().trim();
				String smsCodeString=smsCodeInput.getText().toString().trim();

				if (phoneString.length()>0 && pwdString.length()>0 && codeString.length()>0 && smsCodeString.length()>0) {
					nextButton.setOnClickListener(clickListener);
					nextButton.setBackgroundResource(R.drawable.act_login_login_bg_sel);
				} else {
					nextButton.setOnClickListener(null);
					nextButton.setBackgroundResource(R.mipmap.act_login_button_gay);
				}

			}
		});
	}



	/***************************************************************************************
	 *监听器
	 */
	View.OnClickListener clickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches by view id. Clear icons only empty their field, and the watcher then
			// hides the icon and re-evaluates the next button.
			switch (v.getId()) {
			// Returns to the home fragment of the existing main activity when its static instance
			// is set, otherwise starts that activity. In both cases this screen then finishes, the
			// same as in onKeyDown.
			case R.id.iv_reg_back:
				if(ActMainFragment.instance!=null) {
					ActMainFragment.instance.showHomeFragment();
				}else {
					startActivity(new Intent(ActUserRegist.this,ActMainFragment.class));
				}
				finish();
				break;

			case R.id.iv_act_reg_tellphone_clear:
				phoneInput.setText("");
				break;
			case R.id.iv_act_reg_img_code_clear:
				imageCodeInput.setText("");
				break;

			// The refresh icon is disabled until loadImageCode's callback re-enables it. The same
			// verifyToken is reused; no new token is fetched.
			case R.id.iv_act_reg_img_code_refresh:
				imageCodeRefreshIcon.setClickable(false);
				imageCodeView.setImageResource(R.mipmap.iv_act_reg_img_code_loading);
				loadImageCode(verifyToken);
				break;
			case R.id.iv_act_reg_smscode_clear:
				smsCodeInput.setText("");
				break;
			// Here the phone only needs to be at least 11 characters and start with 1, whereas
			// submit requires exactly 11. The image code only has to be non-empty; it is checked
			// by the server.
			case R.id.tv_act_reg_get_smscode:
				String phoneString=phoneInput.getText().toString().trim();
				String imgCode=imageCodeInput.getText().toString().trim();
				if("".equals(phoneString)){
					ServerClient.showToast(getApplication(), "请输入手机号码");
					return;
				}else if(!(phoneString.length()>=11 && phoneString.subSequence(0, 1).equals("1"))){
					ServerClient.showToast(getApplication(), "请输入正确的手机号码");
					return;
				}
				if("".equals(imgCode)){
					ServerClient.showToast(getApplication(), "请输入图形验证码");
					return;
				}
				// The button is disabled before the request. requestSmsCode re-enables it on every
				// failure path, and on success the countdown's onFinish does so.
				getSmsCodeButton.setClickable(false);
				requestSmsCode(verifyToken,phoneString,imgCode);
				break;

			case R.id.iv_act_reg_passd_clear:
				passwordInput.setText("");
				break;
			case R.id.iv_act_reg_pwd_eye:
				if (passwordVisible) {
					passwordVisible = false;
					passwordEyeIcon.setImageResource(R.mipmap.act_login_pwd_close);
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					passwordVisible = true;
					passwordEyeIcon.setImageResource(R.mipmap.act_login_pwd_open);
					passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				// Swapping the transformation method can move the caret, so it is put back after
				// the last character. An empty password is skipped because there is nothing to
				// select.
				String pswd=passwordInput.getText().toString();
				if(pswd.length()>0)
					passwordInput.setSelection(pswd.length());
				break;
			// Besides toggling the arrow, this visibility decides in submit whether the invite
			// code is validated and sent at all.
			case R.id.ll_act_reg_show_invite_content:
				if (inviteContentLayout.getVisibility() == View.VISIBLE ) {
					inviteTrigonIcon.setImageResource(R.mipmap.act_regist_trigon_right);
					inviteContentLayout.setVisibility(View.GONE);
				}else {
					inviteTrigonIcon.setImageResource(R.mipmap.act_regist_trigon_down);
					inviteContentLayout.setVisibility(View.VISIBLE);
				}

				break;
			case R.id.iv_act_reg_invite_clear:
				inviteInput.setText("");
				break;
			// This case is reachable only while bindClearButton has attached the listener, meaning
			// all four required fields are non-empty.
			case R.id.iv_act_reg_next:
				submit();
				break;

			case R.id.tv_reg_agreement:
				Intent agreementIntent =new Intent(ActUserRegist.this,ActRegistAndCreditAgree.class);
				agreementIntent.putExtra("show_title", "云小豆注册协议");
				agreementIntent.putExtra("articleId", "106");
				startActivity(agreementIntent);
				break;

			// Passes the current trimmed phone to the login screen as the "phone" extra, then
			// closes this screen.
			case R.id.ll_reg_login:
				Intent loginIntent=new Intent(ActUserRegist.this,ActLogin.class);
				loginIntent.putExtra("phone", phoneInput.getText().toString().trim());
				startActivity(loginIntent);
				finish();
				break;
			default:
				break;
			}
		}

	};

	/**
	 *加载图形验证码
	 * @param token
	 */
	public void loadImageCode(String token){
		// Builds the captcha URL with logicType=1 and the given token, passes it through
		// HttpUtils.serverUrl, and loads the bitmap synchronously on the background thread. A null
		// bitmap produces a toast instead of an image.
		AsyncTask<String, Void, Bitmap>  imageCodeLoader =new AsyncTask<String, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(String... params) {
				StringBuilder builder = new StringBuilder("");
				builder.append("http://203.0.113.10:5050");
				builder.append("/common/getVerifyCode");
				builder.append("?logicType=1");
				builder.append("&token=").append(params[0]);
				String imageURL=builder.toString();

				Bitmap bitmap=ImageLoader.getInstance().loadImageSync(HttpUtils.serverUrl(imageURL));
				Log.e("ImgCode", "ImgCode URL="+builder.toString());
				return bitmap;
			}
			@Override
			protected void onPostExecute(Bitmap bit) {
				if(bit!=null){
					imageCodeView.setImageBitmap(bit);

				}else{
					ServerClient.showToast(getApplication(),"网络不给力，请稍后再试");
				}
				// These steps run whether or not the image loaded, so the refresh icon is always
				// usable again. The dismiss also closes the dialog opened by fetchVerifyToken.
				imageCodeRefreshIcon.setClickable(true);
				loadingDialog.dismiss();
			}
		};
		imageCodeLoader.execute(token);
	}

	/**
	 * The arguments map in order to params[0..2] as phone, code and recommend. The password is not
	 * a parameter but is read from pendingPassword, which submit sets first.
	 */
	public void registerUser(String phone,String code,String invite){
		loadingDialog.show();
		AsyncTask<String, Void, String > registTask =new AsyncTask<String, Void, String>(){

			@Override
			protected String doInBackground(String... params) {
				Map<String, Object> postMap = new HashMap<String, Object>();
				postMap.put("phone", params[0]);
				postMap.put("loginKey", pendingPassword);
				postMap.put("code", params[1]);
				postMap.put("recommend", params[2]);
				postMap.put("godType", 1);
				// marketName carries the raw channel value from AppUtils. godType is a fixed
				// constant sent with every registration.
				postMap.put("marketName", AppUtils.getRawChannel(ActUserRegist.this));
				StringBuilder builder = new StringBuilder("");
				builder.append("http://203.0.113.10:5050");
				builder.append("/uc/api");
				builder.append("?service_name=god.regCustomer");
				String completed=HttpUtils.postJson(getApplication(), builder.toString(), postMap);
				return completed;
			}

			@Override
			protected void onPostExecute(String result) {
				loadingDialog.dismiss();
			
				
				// HttpUtils results "network_not_available", the literal "null" and the empty
				// string are treated as failures. The same three checks appear in every callback
				// in this class.
				if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
					try {
						JSONObject resultJsonObject=new JSONObject(result);
						String resultCodeString=resultJsonObject.getString("result");
						// Every field is read before anything is stored. If any key is missing,
						// getString or getJSONObject throws, the catch below shows a generic
						// toast, and the preferences are left unchanged.
						if("000000".equals(resultCodeString)){
							String tokenIdString=resultJsonObject.getString("tokenId");
							JSONObject godJsonObject=resultJsonObject.getJSONObject("god");

							String telephone=godJsonObject.getString("phone");
							String userIDString=godJsonObject.getString("id");
							String photoURLString=godJsonObject.getString("picture");

							String aliasesString=godJsonObject.getString("aliases");
							String userNameString=godJsonObject.getString("fullName");

							String isIDNumber=godJsonObject.getString("isIDNumber");
							

							// userID, phone and the password are passed through XorCodec.encrypt
							// before storage, while idNumber and bankCardNo are reset to empty.
							// commit writes synchronously, so the session is saved before the next
							// screen starts.
							prefs.edit()
							.putBoolean("userislogin", true)
							.putString("tokenId", tokenIdString)
							.putString("userID", XorCodec.encrypt(userIDString))
							.putString("userPhone", XorCodec.encrypt(telephone))
							.putString("photoURL",photoURLString)
							.putString("fullName", userNameString)
							.putString("idNumber","")
							.putString("userAliases", aliasesString)
							.putString("loginKey", XorCodec.encrypt(pendingPassword))
							.putString("bankCardNo", "")
							.putString("isIDNumber", isIDNumber)
							
							.commit();
							
							
						
							ServerClient.showToast(getApplication(), "注册成功，设置手势密码以后登录就方便了");
							
								// Opens gesture-lock setup with intentFrom 1, then finishes this
								// screen immediately.
								Intent intent=new Intent(ActUserRegist.this,ActLockSetup.class);
								intent.putExtra("intentFrom", 1);
								startActivityForResult(intent,0);
								
								finish();
							
						}else{
							// For any other result code, the server's resultdesc text is shown as
							// is.
							String resultdesc = resultJsonObject.getString("resultdesc");
							ServerClient.showToast(getApplication(), resultdesc);
						}
					} catch (Exception e) {
						ServerClient.showToast(getApplication(),"网络不可用，请稍后再试");
					
						
					}
				}else{
					ServerClient.showToast(getApplication(),"网络不可用，请稍后再试");
					
				}
			}

		};
		registTask.execute(phone,code,invite);
	}

	/**
	 * Fields are validated in the order phone (exactly 11 characters starting with 1), password
	 * (at least 6 after trimming), SMS code, then inviter. The first failure shows a toast and
	 * stops. The image code is not rechecked here.
	 */
	public void submit(){
		String phoneValue=phoneInput.getText().toString().trim();
		String passwordValue=passwordInput.getText().toString().trim();
		String smsCodeValue=smsCodeInput.getText().toString().trim();
		String inviteCodeValue=inviteInput.getText().toString().trim();

		if ("".equals(phoneValue)) {
			ServerClient.showToast(getApplication(), "请输入手机号码");
			return;
		} else if (!(phoneValue.length()==11 && phoneValue.subSequence(0, 1).equals("1"))){
			ServerClient.showToast(getApplication(), "请输入正确的手机号码");
			return;
		}
		if ("".equals(passwordValue)) {
			ServerClient.showToast(getApplication(), "请输入登录密码");
			return;
		}else if(passwordValue.length()<6){
			ServerClient.showToast(getApplication(), "密码过于简单，请重新输入");
			return;
		}
		if ("".equals(smsCodeValue)) {
			ServerClient.showToast(getApplication(), "请输入短信验证码");
			return;
		}

		// The inviter phone is validated only when the section is open and its value is longer
		// than one character. A single character such as "5" therefore passes unchecked and is
		// sent. When the section is collapsed, any typed value is replaced by the empty string.
		if(inviteContentLayout.getVisibility() == View.VISIBLE){
			if(inviteCodeValue.length()>1)
				if (!(inviteCodeValue.length()==11 && inviteCodeValue.subSequence(0, 1).equals("1")))
				{
					ServerClient.showToast(getApplication(), "请输入正确的邀请人手机号码");
					return;
				}
		}else
			inviteCodeValue="";


		// This must be set before registerUser, whose background task reads the field rather than
		// taking the password as a parameter.
		pendingPassword=passwordValue;
		registerUser(phoneValue, smsCodeValue, inviteCodeValue);
	}



	/**
	 * Sends the token, phone and image code, with logicType and type both 1. The caller has
	 * already disabled the SMS button.
	 */
	public void requestSmsCode(final String token, final String phone,final String verifyCode){
		loadingDialog.show();
		AsyncTask<String, Void, String > smsCodeTask =new AsyncTask<String, Void, String>(){

			@Override
			protected String doInBackground(String... params) {
				Map<String, Object> postMap = new HashMap<String, Object>();
				postMap.put("token", params[0]);
				postMap.put("phone", params[1]);
				postMap.put("verifyCode", params[2]);
				postMap.put("logicType", 1);
				postMap.put("type", 1);

				StringBuilder builder = new StringBuilder("");
				builder.append("http://203.0.113.10:5050");
				builder.append("/uc/api");
				builder.append("?service_name=activeCode.phone");
				String completed=HttpUtils.postJson(ActUserRegist.this, builder.toString(), postMap);
				return completed;

			}

			@Override
			protected void onPostExecute(String result) {
				if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
					try {
						String url = "http://203.0.113.10:5050/";
						JSONObject resultJsonObject=new JSONObject(result);
						String resultCodeString=resultJsonObject.getString("result");
						if("000000".equals(resultCodeString)){
							if (!url.equals("http://203.0.113.10:5050/")) {
								AlertDialog dialog = new AlertDialog.Builder(ActUserRegist.this).create();
								String resultdesc = resultJsonObject.getString("resultdesc");
								dialog.setMessage(resultdesc);
								dialog.show();
							}
							// On success the countdown starts and the button is greyed out; it
							// stays unclickable until onFinish. Every failure path below
							// re-enables it immediately so the user can retry.
							if (countDownTimer != null)
								countDownTimer.start();
							getSmsCodeButton.setTextColor(Color.BLACK);
							getSmsCodeButton.setBackgroundColor(Color.parseColor("#dcdcdc"));
							ServerClient.showToast(getApplication(), "短信验证码已发送至手机");
						}else{
							getSmsCodeButton.setClickable(true);
							String resultdesc = resultJsonObject.getString("resultdesc");
							ServerClient.showToast(getApplication(), resultdesc);
						}
					} catch (Exception e) {
						getSmsCodeButton.setClickable(true);
						e.printStackTrace();
						ServerClient.showToast(getApplication(),"网络不给力，请稍后再试。");
					}
				}else{
					getSmsCodeButton.setClickable(true);
					ServerClient.showToast(getApplication(),"网络不给力，请稍后再试。");
				}
				// Dismissing at the end covers the success, error and exception paths alike.
				loadingDialog.dismiss();
			}

		};
		smsCodeTask.execute(token,phone,verifyCode);
	}

	/**
	 * Posts an empty body with HttpUtils.postWithRedirect. The whole response string is used as
	 * the token, with no JSON parsing.
	 */
	public void fetchVerifyToken(){
		
		loadingDialog.show();
		AsyncTask<String, Void, String > tokenTask =new AsyncTask<String, Void, String>(){

			@Override
			protected String doInBackground(String... params) {
				StringBuilder builder = new StringBuilder("");
				builder.append("http://203.0.113.10:5050");
				builder.append("/common/getVerifyToken");
				String completed=HttpUtils.postWithRedirect(ActUserRegist.this, builder.toString(), "");
				return completed;
			}

			@Override
			protected void onPostExecute(String result){
				// On success the loading dialog stays open and is closed by loadImageCode's
				// callback. If verifyToken was already set, the new token replaces it without
				// reloading the image. Only the failure path dismisses the dialog here.
				if(!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)){
					// the first token also loads the image code
					if("".equals(verifyToken))
						loadImageCode(result);

					verifyToken=result;
				}else{
					loadingDialog.dismiss();
					ServerClient.showToast(getApplication(),"网络不给力，请稍后再试。");
				}
				
			}
		};
		tokenTask.execute();
	}

	/**
	 * Cancelling stops pending ticks from updating the SMS button after the screen closes. Setting
	 * the field to null makes requestSmsCode skip starting the timer.
	 */
	@Override
	public void finish() {
		countDownTimer.cancel();
		countDownTimer=null;
		super.finish();
	}

	/**
	 * Only result code 88 is handled: it is passed up with setResult and this screen closes. All
	 * other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==88){
			setResult(88);
			finish();
		}
	}

	/**
	 * The back key behaves like the back icon, returning to the main activity's home fragment. It
	 * returns true so the default back handling does not also run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if(ActMainFragment.instance!=null) {
				ActMainFragment.instance.showHomeFragment();
			}else {
				startActivity(new Intent(ActUserRegist.this,ActMainFragment.class));
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
