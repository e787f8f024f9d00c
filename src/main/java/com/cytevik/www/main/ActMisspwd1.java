/*
 * Recovers a password by phone. On open it shows the saved phone number and fetches a verify
 * token, then loads the image code using that token. After the user types the image code,
 * sendSmsCode asks the server for an SMS code and starts a 60-second countdown on the SMS button.
 * findPassword then sends the phone number, the SMS code and the new password. On success the new
 * password is stored encoded in preferences, and a dialog leads to login or back to the home tab.
 * verifyToken is shared by the image code load and the SMS request, and each network call runs in
 * an AsyncTask that updates views in onPostExecute.
 */
package com.cytevik.www.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActMisspwd1  extends BaseActivity {

	ImageView backButton;
	ImageView actionButton;
	ImageView loginButton;
	EditText phoneEdit;
	EditText newPasswordEdit;// 新密码输入框
	EditText confirmPasswordEdit;// 确认密码输入框
	EditText imgCodeEdit, smsCodeEdit;
	/**
	 * Decoded from preferences in onCreate before initViews, which puts it into the phone field.
	 */
	String savedPhone = "";// 已保存手机号
	/**
	 * Set just before findPassword; the background task reads this field rather than a parameter.
	 */
	String newPassword = "";// 新密码
	SharedPreferences preferences = null;
	/**
	 * Created in initViews and started only after a successful SMS request; finish cancels it and
	 * sets it to null.
	 */
	CountDownTimer smsTimer = null;// 短信验证码计时器

	TextView smsButton;// 短信验证码按钮
	ImageView imgCodeView;// 图形验证码
	LoadingProgressDialog loadingDialog = null;
	/**
	 * Filled by fetchVerifyToken and passed with both the image code reload and the SMS request.
	 */
	String verifyToken = "";

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Switches an existing main screen to the home tab; if there is none, it starts a new
			// main screen.
			case R.id.iv_misspwd1_back:
				if (ActMainFragment.instance != null) {
					ActMainFragment.instance.showHomeFragment();
				} else {
					startActivity(new Intent(ActMisspwd1.this,
							ActMainFragment.class));

				}
				finish();
				break;
			case R.id.iv_misspwd1_login:
				startActivity(new Intent(ActMisspwd1.this, ActLogin.class)
						.putExtra("phone", ""));
				finish();
				break;

			case R.id.iv_act_misspwd_img_code:// 点击重新获取图形验证码
				// Tapping is disabled until the image loads or fails, which prevents overlapping
				// reloads.
				imgCodeView.setClickable(false);
				imgCodeView
						.setImageResource(R.mipmap.iv_act_reg_img_code_loading);
				loadImageCode(verifyToken);
				break;
			case R.id.tv_act_misspwd_get_smscode:// 获取短信验证码
				String phone = phoneEdit.getText().toString().trim();
				String IMGCode = imgCodeEdit.getText().toString().trim();
				if ("".equals(phone)) {
					ServerClient.showToast(getApplication(), "请输入手机号码");
					return;
				}
				// Accepts 11 or more characters beginning with 1; a 10-character entry is rejected
				// here.
				if (phone.length() < 11
						|| !phone.subSequence(0, 1).equals("1")) {
					ServerClient.showToast(getApplication(), "请输入正确的手机号码");
					return;
				}
				if ("".equals(IMGCode)) {
					ServerClient.showToast(getApplication(), "请输入图形验证码");
					return;
				}
				// Stays unclickable until a failure path in sendSmsCode or the timer's onFinish
				// turns it back on.
				smsButton.setClickable(false);
				sendSmsCode(phone, IMGCode, verifyToken);
				break;
			case R.id.iv_misspwd1_action:// 提交修改
				String phone1 = phoneEdit.getText().toString().trim();
				if ("".equals(phone1)) {
					ServerClient.showToast(getApplication(), "请输入手机号码");
					return;
				}
				// Submitting requires exactly 11 characters beginning with 1.
				if (phone1.length() != 11
						|| !phone1.subSequence(0, 1).equals("1")) {
					ServerClient.showToast(getApplication(), "请输入正确的手机号码");
					return;
				}
				String password1 = newPasswordEdit.getText().toString().trim();
				if ("".equals(password1)) {
					ServerClient.showToast(getApplication(), "请输入新密码");
					return;
				}
				// The length is counted after trimming, so "  abcde " has 5 characters and is
				// rejected.
				if (password1.length() < 6) {
					ServerClient.showToast(getApplication(), "密码过于简单，请重新输入");
					return;
				}
				String password2 = confirmPasswordEdit.getText().toString()
						.trim();
				if ("".equals(password2)) {
					ServerClient.showToast(getApplication(), "请确认新密码");
					return;
				}
				if (!password1.equals(password2)) {
					ServerClient.showToast(getApplication(), "密码输入不一致");
					return;
				}
				String sms_code = smsCodeEdit.getText().toString().trim();
				if ("".equals(sms_code)) {
					ServerClient.showToast(getApplication(), "请输入短信验证码");
					return;
				}
				// Stored in the field because findPassword's background task reads newPassword.
				newPassword = password2;
				findPassword(phone1, sms_code);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 初始化参数
	 */
	void initViews() {
		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		backButton = (ImageView) findViewById(R.id.iv_misspwd1_back);
		actionButton = (ImageView) findViewById(R.id.iv_misspwd1_action);
		loginButton = (ImageView) findViewById(R.id.iv_misspwd1_login);
		phoneEdit = (EditText) findViewById(R.id.et_act_misspwd_tellphone);
		phoneEdit.setText(savedPhone);
		// Puts the cursor after the prefilled number.
		phoneEdit.setSelection(savedPhone.length());// 光标移动到字符最后
		newPasswordEdit = (EditText) findViewById(R.id.et_act_misspwd_passwd1);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_act_misspwd_passwd2);
		imgCodeEdit = (EditText) findViewById(R.id.et_act_misspwd_img_code);
		smsCodeEdit = (EditText) findViewById(R.id.et_act_misspwd_sms_code);
		imgCodeView = (ImageView) findViewById(R.id.iv_act_misspwd_img_code);
		smsButton = (TextView) findViewById(R.id.tv_act_misspwd_get_smscode);

		backButton.setOnClickListener(clickListener);
		loginButton.setOnClickListener(clickListener);
		actionButton.setOnClickListener(clickListener);
		imgCodeView.setOnClickListener(clickListener);
		smsButton.setOnClickListener(clickListener);

		// Runs 60000 ms with a tick every 1000 ms; a tick at 59000 ms remaining shows "(59)",
		// because the integer division drops the fraction.
		smsTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onFinish() {
				// After the countdown ends, the button becomes clickable again and gets its
				// original text and colours back.
				smsButton.setClickable(true);
				smsButton.setText("获取验证码");
				smsButton.setTextColor(Color.WHITE);
				smsButton
						.setBackgroundResource(R.color.titlebar_color);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				String remainTime = "(" + (millisUntilFinished / 1000) + ")重新获取";
				smsButton.setText(remainTime);
			}
		};

		// Called last because its callback uses imgCodeView and the loading dialog, which are set
		// up above.
		fetchVerifyToken();

		/**
		 * 手机
		 */
		phoneEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Checks only when focus leaves and only a non-empty number; it shows a
						// toast but blocks nothing.
						if (!hasFocus) {
							String phone = phoneEdit.getText().toString()
									.trim();
							if (!"".equals(phone)) {
								if (phone.length() != 11
										|| !phone.subSequence(0, 1)
												.equals("1")) {
									ServerClient.showToast(
											getApplication(), "请输入正确的手机号码");
									return;
								}
							}
						}
					}
				});

		/**
		 * 新密码
		 */
		newPasswordEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							String password1 = newPasswordEdit.getText()
									.toString().trim();
							if (!"".equals(password1)) {
								if (password1.length() < 6) {
									ServerClient.showToast(
											getApplication(), "密码过于简单，请重新输入");
									return;
								}
							}
						}
					}
				});

		/**
		 * 确认密码
		 */
		confirmPasswordEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							String password = newPasswordEdit.getText()
									.toString().trim();
							String repassword = confirmPasswordEdit.getText()
									.toString().trim();
							// Compares only when the first password is non-empty, so an empty
							// first field never shows the mismatch toast.
							if (!"".equals(password)) {
								if (!password.equals(repassword)) {
									ServerClient.showToast(
											getApplication(), "两次密码输入不一致！");
									return;
								}
							}
						}
					}
				});

	}

	/**
	 * 加载图形验证码
	 * 
	 * @param token
	 */
	public void loadImageCode(final String token) {
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				String token = params[0];// 已获取的token
				String IMGUrl = "http://203.0.113.10:5050/common/getVerifyCode?logicType=2&token="
						+ token;
				// loadImageSync blocks, which is why it runs on the background thread; a null
				// result leads to the toast below.
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(HttpUtils.serverUrl(IMGUrl));
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					imgCodeView.setImageBitmap(result);
					imgCodeView.setClickable(true);
				} else {
					// Clickable is restored on both outcomes, so the user can tap again to retry.
					imgCodeView.setClickable(true);
					ServerClient.showToast(getApplication(),
							"网络不给力，请稍后再试。");
				}
				// Closes the loading dialog that fetchVerifyToken left open on success.
				loadingDialog.dismiss();
			}
		}.execute(token);
	}

	/**
	 * 找回密码
	 */
	public void findPassword(final String phone, final String sms_code) {
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("phone", params[0]);
				map.put("code", params[1]);
				// The new password goes in plain form; only the local copy stored below is
				// encoded.
				map.put("loginKey", newPassword);
				String result = HttpUtils.postJson(ActMisspwd1.this,
						"http://203.0.113.10:5050/uc/api?service_name=god.findPassword", map);
				return result;
			}

			@Override
			protected void onPostExecute(String response) {
				actionButton.setEnabled(true);
				// The strings "network_not_available", "null" and "" are treated as no response.
				if (!"network_not_available".equals(response)
						&& !"null".equals(response)
						&& !"".equals(response)) {
					try {
						JSONObject obj = new JSONObject(response);
						// "000000" is the server's success code; any other result shows
						// resultdesc.
						if ("000000".equals(obj.getString("result"))) {
							// Stores the new password encoded with XorCodec under loginKey.
							preferences
									.edit()
									.putString(
											"loginKey",
											XorCodec
													.encrypt(newPassword)).commit();
							showResetSuccessDialog();
						}else {
							smsButton.setClickable(true);
							ServerClient.showToast(getApplication(),
									obj.getString("resultdesc"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(),
								"网络不可用，请稍后再试");
					}
				} else {
					ServerClient.showToast(getApplication(),
							"网络连接超时");
				}

				loadingDialog.dismiss();
			}

		}.execute(phone, sms_code);
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param phone
	 * @param imgCode
	 * @param token
	 */
	void sendSmsCode(final String phone, 
			final String imgCode, final String token) {
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("phone", params[0]);
				map.put("verifyCode", params[1]);
				// logicType 2 matches the logicType the image code URL uses, so the image code and
				// this SMS request use the same setting.
				map.put("logicType", 2);
				map.put("type", 1);
				map.put("token", params[2]);
				String result = HttpUtils.postJson(
						ActMisspwd1.this, "http://203.0.113.10:5050/uc/api?service_name=activeCode.phone",
						map);
				return result;
			}

			@Override
			protected void onPostExecute(String response) {
				actionButton.setEnabled(true);
				if (!"network_not_available".equals(response)
						&& !"null".equals(response)
						&& !"".equals(response)) {
					try {
						JSONObject obj = new JSONObject(response);
						if ("000000".equals(obj.getString("result"))) {
							if (!"http://203.0.113.10:5050/"
									.equals("http://203.0.113.10:5050/")) {

								AlertDialog alertDialog = new AlertDialog.Builder(
										ActMisspwd1.this).create();
								alertDialog.setMessage(obj
										.getString("resultdesc"));
								alertDialog.show();
							}
							// 启动计时器
							if (smsTimer != null)
								smsTimer.start();

							// The grey style marks the button as waiting until the timer's
							// onFinish restores it.
							smsButton.setTextColor(Color.BLACK);// 设置文字颜色
							smsButton.setBackgroundColor(Color
									.parseColor("#dcdcdc"));// 设置背景色
							ServerClient.showToast(getApplication(),
									"短信验证码已发送至手机");
						} else {
							// Every failure path turns the SMS button back on, because the click
							// handler disabled it before the request.
							smsButton.setClickable(true);
							ServerClient.showToast(getApplication(),
									obj.getString("resultdesc"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						smsButton.setClickable(true);
						ServerClient.showToast(getApplication(),
								"网络不可用，请稍后再试");
					}
				} else {
					smsButton.setClickable(true);
					ServerClient.showToast(getApplication(),
							"网络不可用，请稍后再试");
				}

				loadingDialog.dismiss();
			}
		}.execute(phone, imgCode, token);
	}

	/**
	 * 获取验证码token
	 */
	public void fetchVerifyToken() {
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				// Posts an empty body; the whole response text is used as the token.
				String result = HttpUtils.postWithRedirect(
						ActMisspwd1.this,
						"http://203.0.113.10:5050/common/getVerifyToken", "");
				return result;
			}

			@Override
			protected void onPostExecute(String response) {
				// On failure the dialog closes here; on success it stays open until
				// loadImageCode's callback closes it.
				if ("network_not_available".equals(response)
						|| "null".equals(response) || "".equals(response)) {
					loadingDialog.dismiss();
					ServerClient.showToast(getApplication(),
							"网络不给力，请稍后再试。");
					return;
				}

				// The image code loads here only while no token has been stored yet; later reloads
				// come from taps and use verifyToken.
				if ("".equals(verifyToken)) {// 首次获取token时加载图形验证码
					loadImageCode(response);
				}
				verifyToken = response;// 重置验证码表示
			}

		}.execute();
	}

	/**
	 * 密码重置成功，重新登录
	 */
	public void showResetSuccessDialog() {
		// Builds a full-width dialog with no padding and a transparent background, so only the
		// layout's own content shows.
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		View view = LayoutInflater.from(this).inflate(
				R.layout.show_my_dialog, null);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		p.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度充满屏幕
		p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应内容
		dialog.getWindow().setAttributes(p);
		final TextView sure = (TextView) view
				.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView close = (ImageView) view
				.findViewById(R.id.tv_show_my_dialog_close);
		TextView title = (TextView) view
				.findViewById(R.id.tv_show_my_dialog_title);
		TextView content = (TextView) view
				.findViewById(R.id.tv_show_my_dialog_content);
		title.setText("温馨提示");
		content.setText("您已成功找回密码\n" + "请重新登录！");
		sure.setText("确定");

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActMisspwd1.this,
						ActLogin.class);
				// Closes the dialog and this screen after opening login, so the back button does
				// not return to recovery.
				startActivityForResult(intent, 0);
				dialog.dismiss();
				finish();
			}

		});
		// Closing goes to the home tab in the same way as the back button.
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (ActMainFragment.instance != null) {
					ActMainFragment.instance.showHomeFragment();
				} else {
					startActivity(new Intent(ActMisspwd1.this,
							ActMainFragment.class));
				}
				finish();
			}
		});

		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Touches outside are ignored, so the user must choose one of the two buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void finish() {
		// Cancelling stops ticks from touching the SMS button after the screen is gone; setting it
		// to null makes later checks skip it.
		if (smsTimer != null) {
			smsTimer.cancel();
			smsTimer = null;
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 88 is passed to this screen's caller before finishing.
		if (88 == resultCode) {
			setResult(88);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_misspwd1);
		// Preferences must be loaded before initViews, because both savedPhone and findPassword's
		// callback use them.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		savedPhone = XorCodec
				.decrypt(preferences.getString("userPhone", ""));
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key behaves the same as the back icon.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (ActMainFragment.instance != null) {
				ActMainFragment.instance.showHomeFragment();
			} else {
				startActivity(new Intent(ActMisspwd1.this,
						ActMainFragment.class));

			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};


}
