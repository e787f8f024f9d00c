/*
 * Collects the SMS verification code for the phone number passed in the intent, checks it with the
 * server, then opens the password screen. onCreate reads the "phone" and "invite" extras before
 * bindViews, because bindViews ends by showing the sent-to message and starting the first
 * 60-second resend countdown. registerSmsReceiver then listens for incoming SMS and fills the code
 * field when a message matches. The resend button asks the server for a new code and restarts the
 * countdown. The next button posts the code and, on rc 1, opens ActUserRegist_Setpwd. onDestroy
 * unregisters the receiver and cancels the latest timer.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.orthers.SMSBroadcastReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 输入验证码界面，成功后跳转设置密码界面
 */
public class ActUserRegist_Check_Sms extends BaseActivity {

	ImageView nextButton;
	EditText codeInput;
	
	String phoneNumber;
	ImageView resendButton;
	TextView resendText;
	ImageView loginButton;
	ImageView backButton;
	
	TextView messageText;
	TextView messageText2;
	TextView hotlineText;
	
	String inviteCode;
	ResendTimer resendTimer;
	
	/**
	 * Counts down the resend wait and shows the seconds left in resendText on each tick. For
	 * example, millisUntilFinished 59000 gives "(59)重新获取". onFinish re-enables the resend button,
	 * restores its image and hides the countdown text.
	 */
	class ResendTimer extends CountDownTimer{
		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			resendButton.setEnabled(true);
			resendButton.setImageDrawable(
					getResources().getDrawable(R.drawable.reg_reget_sms));
			resendText.setVisibility(View.GONE);
			Log.d("lzzx", "Reg begin get onFinish");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String text = "(" + (millisUntilFinished / 1000) + ")重新获取";
			resendText.setText(text);
		}
	}
	
	/**
	 * Each call builds a new 60 s timer with 1 s ticks and stores it in resendTimer, which is the
	 * one onDestroy cancels.
	 */
	void startResendTimer(){
		resendTimer = new ResendTimer(60000L, 1000L);		
		resendTimer.start();
	}
	
	int counter = 0;
	
	/**
	 * The resend button is disabled and the countdown started before the request goes out, so the
	 * button cannot be tapped again while the request is pending. The background step posts the
	 * phone number and invite code; the reply is handled on the UI thread.
	 */
	public void requestSmsCode(String phone, String invitecode){
		resendButton.setEnabled(false);
		resendText.setVisibility(View.VISIBLE);
		resendButton.setImageDrawable(getResources().getDrawable(R.drawable.reg_regetcheckword));
		startResendTimer();
		AsyncTask t = new AsyncTask(){

			protected String doRequest(String... params) {
				String postData = "phonetel=" + params[0] +
						"&invitecode=" + params[1];			
				String result = ServerClient.requestServer(
						getApplication(), "okisbankapp/getsmsfsfsfsfsfsei", postData);
				return result;
			}

			protected void handleResponse(String result) {
				// These three values are treated as no usable reply and give a network toast.
				if ("network_not_available".equals(result) || 
						"null".equals(result) ||
						"".equals(result)) {
					ServerClient.showToast(getApplication(), "网络不给力，请稍后再试。");
				} else {
					// A non-1 rc shows the server's "rm" message. A reply that fails to parse is
					// dropped without any toast.
					try {
						JSONObject json = new JSONObject(result);
						int rc = json.getInt("rc");
						if(rc!=1){
							String rm = json.getString("rm");
							ServerClient.showToast(getApplication(), rm);	
						}
					} catch (Exception e) {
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
		// The String[] becomes the varargs array itself, which is why doInBackground can cast
		// params to String[].
		t.execute(new String[]{phone, invitecode});
	}
	private SMSBroadcastReceiver smsReceiver;  
	
	boolean receiverRegistered = false;
	
	/**
	 * Registers a runtime receiver for the SMS_RECEIVED broadcast at the highest priority.
	 * receiverRegistered lets onDestroy unregister only when registration has actually happened.
	 */
	void registerSmsReceiver(){  
		smsReceiver = new SMSBroadcastReceiver();  
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");  
		filter.setPriority(Integer.MAX_VALUE);  
		registerReceiver(smsReceiver, filter); 
		receiverRegistered = true;

		smsReceiver.setCallback(new SMSBroadcastReceiver.SmsCallback() {
			
			@Override
			public void onSmsReceived(String body) {
				Log.d("lzzx", "onReceived ActReg");
				// The greedy ".*" makes group 1 the last run of six digits after the marker text.
				// For example, a body ending "...123456" fills the field with "123456".
				Pattern p = Pattern.compile(".*18配资.*(\\d{6})");
				Matcher m = p.matcher(body);
			    if (m.find()) {
			        String checkcode = m.group(1);
			        codeInput.setText(checkcode);
			    }				
			}
		});
	}  
	
	/**
	 * Reads the hotline from the "tellphone" preference, falling back to a built-in default, and
	 * formats it into the prompt sentence.
	 */
	void showHotline(){
		String format = "请拔打客服电话 %s";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hotline = prefs.getString("tellphone", "400-555-0123");
		String htmlString = String.format(format, hotline);
		SpannableStringBuilder style=new SpannableStringBuilder(htmlString);     
		// The orange span runs from the first "400" in the formatted text to its end.
		int index = htmlString.indexOf("400");
		
		
		ForegroundColorSpan lightBlue = new ForegroundColorSpan(Color.parseColor("#ffa300"));  
		style.setSpan(lightBlue, index, htmlString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		hotlineText.setText(style);
	}
	
	/**
	 * Must run after setContentView, because every findViewById here depends on the inflated
	 * layout. It also needs phoneNumber set first, since showSmsSentHint uses it.
	 */
	void bindViews() {
		
		resendButton = (ImageView) findViewById(R.id.bt_reg_check_sms_regetcheckword);
		nextButton = (ImageView) findViewById(R.id.iv_reg_check_next);
		loginButton = (ImageView) findViewById(R.id.iv_reg_check_login);
		codeInput = (EditText) findViewById(R.id.et_reg_check_check);
		backButton = (ImageView) findViewById(R.id.iv_reg_check_back);
		resendText = (TextView) findViewById(R.id.tv_reg_check_sms_regetmessage);
		messageText = (TextView) findViewById(R.id.tv_reg_check_sms_message);
		messageText2 = (TextView) findViewById(R.id.tv_reg_check_sms_message2);
		hotlineText = (TextView) findViewById(R.id.tv_reg_check_sms_message3);
		
		showHotline();
		
		backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActUserRegist_Check_Sms.this, ActLogin.class);
				String phone = codeInput.getText().toString().trim();
				i.putExtra("phone", phone);
				startActivity(i);
				finish();
			}
		});
		
		resendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestSmsCode(phoneNumber, inviteCode);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a trimmed code of exactly 4 characters is sent; for example, "12345" is
				// rejected with a toast and no request.
				String code = codeInput.getText().toString().trim();
				if(code.length()!=4){
					ServerClient.showToast(getApplication(), "请输入4位数验证码后重试");
					return;
				}
				AsyncTask t = new AsyncTask(){

					protected String doRequest(String... params) {

						String postData = "smscode=" + params[0];
						String result = ServerClient.requestServer(
								getApplication(), "" + "okisbankapp/yzyzm", postData);
						return result;
					}

					protected void handleResponse(String result) {
						if ("network_not_available".equals(result) || 
								"null".equals(result) ||
								"".equals(result)) {
							ServerClient.showToast(getApplication(), 
									"网络不给力，请稍后再试");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								int status = json.getInt("rc");
								if(status != 1){
									String msg = json.getString("rm");
									ServerClient.showToast(getApplication(), msg);
								}else{
									// On rc 1 the password screen is opened and this screen is
									// closed.
									startActivityForResult(new Intent(ActUserRegist_Check_Sms.this, 
											ActUserRegist_Setpwd.class), 0);
									finish();
								}
							} catch (Exception e) {
								// A reply that fails to parse is reported the same way as a
								// network failure.
								ServerClient.showToast(getApplication(), 
										"网络不给力，请稍后再试");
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
				t.execute(new String[]{code});				
			}
		});
		showSmsSentHint();
	}

	/**
	 * Only updates the UI: it shows the target number, disables resend and starts the countdown.
	 * No code request is sent from here.
	 */
	void showSmsSentHint(){
		messageText.setText("短信发送至" + phoneNumber + "，请注意查收！");

		resendButton.setEnabled(false);
		resendButton.setImageDrawable(
				getResources().getDrawable(R.drawable.reg_regetcheckword));
		startResendTimer();
	}

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
       
    	// Result code 88 from a screen started here is passed on to this screen's caller, and this
    	// screen is closed.
    	if(resultCode==88){
			setResult(88);
			finish();
		}
    }  
        
	private SharedPreferences prefs = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reg_check_sms);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		phoneNumber = getIntent().getStringExtra("phone");
        inviteCode = getIntent().getStringExtra("invite");

		bindViews();
		registerSmsReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The guard avoids unregistering a receiver that was never registered.
		if(receiverRegistered)
			unregisterReceiver(smsReceiver);
		if(resendTimer!=null)
			resendTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
