/*
 * Shows the masked bound card and limits the amount input to two decimal places. On submit it
 * posts the amount and the withdrawal password, together with the saved token and the decoded user
 * id, from a background task. onResult then shows success, the server's message or a timeout
 * toast. The submit button stays unclickable from submit until onResult runs.
 */
package com.cytevik.www.orthers;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 普通账户提现：显示绑定的银行卡，输入提现金额和提现密码后提交。
 */
public class ActWithdraw extends BaseActivity {
	/** 当前打开的提现页，设置提现密码页返回时用它关闭本页 */
	public static ActWithdraw instance = null;

	TextView cardText ;
	EditText moneyEdit ;
	EditText pwdEdit ;
	ImageView backButton ;
	ImageView withdrawButton ;
	/**
	 * Kept as a field because onResult reads it for the success message.
	 */
	String amount = "" ; //提现的金额
	String cardNo = "" ; //银行卡卡号
	SharedPreferences prefs = null;
	LoadingProgressDialog loadingDialog = null;
	
	public void initView(){
		prefs = PreferenceManager.getDefaultSharedPreferences(ActWithdraw.this);
		loadingDialog = new LoadingProgressDialog(ActWithdraw.this, "");
		backButton = (ImageView) findViewById(R.id.iv_withdraw_back);
		cardText = (TextView) findViewById(R.id.tv_withdraw_acccard);
		moneyEdit = (EditText) findViewById(R.id.et_withdraw_money);
		pwdEdit = (EditText) findViewById(R.id.et_withdraw_pwd);
		withdrawButton = (ImageView) findViewById(R.id.iv_withdraw_withdraw);
		
		// The stored card number is decoded with XorCodec; if the decoded number is empty, the
		// card line keeps its layout text.
		cardNo = XorCodec.decrypt(prefs.getString("bankCardNo", ""));
		if(!"".equals(cardNo)){
			String head = cardNo.substring(0, 4);
			String tail = cardNo.substring(cardNo.length()-4);
			// Only the first and last four digits are shown: for example, 1234567812345678 becomes
			// "1234 **** **** 5678".
			String cardNotext = head+" **** **** "+tail;
			cardText.setText(cardNotext);
		}
		
		moneyEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				String text = moneyEdit.getText().toString().trim();
				if (text.length() > 0) { //对小数位数的控制
					int dotIndex = text.indexOf(".");
					if (dotIndex > 0) {
						// When more than two digits follow the dot, the character right after the
						// second decimal is deleted, so typing 12.345 leaves 12.34. The deletion
						// runs this watcher again, which then finds two decimals and stops.
						int len = text.length() - (dotIndex + 1);
						if (len > 2)
							s.delete(dotIndex + 3, dotIndex + 4);
					}
				}
			}
		});
		
		withdrawButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_withdraw_back: //后退
				ActWithdraw.this.finish();
				break;
			case R.id.iv_withdraw_withdraw:
				//提现
				amount = moneyEdit.getText().toString().trim();
				String pwd = pwdEdit.getText().toString();
				if("".equals(amount)){
					ServerClient.showToast(ActWithdraw.this, "请输入提现金额！");
				}else if("".equals(pwd)){
					ServerClient.showToast(ActWithdraw.this, "请输入提现密码！");
				}else{
					// Disabled before the request and enabled again in onResult, so a second tap
					// cannot send a second withdrawal.
					withdrawButton.setClickable(false);
					startWithdraw(amount,pwd);
				}
				break;
			}
		}
	};
	
	public void startWithdraw(String outcomeAmount,String withdrawPsw){
		loadingDialog.show();
		// The amount and password travel as execute arguments and arrive in doInBackground as
		// params[0] and params[1].
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String httpURL = "http://203.0.113.10:5050/api?service_name=mbm_outcome_req";
				Map<String, Object> valueMap = new HashMap<String, Object>();
				valueMap.put("tokenId",prefs.getString("tokenId", ""));
				// The user id is stored encoded and decoded just before sending.
				valueMap.put("godId",XorCodec.decrypt(prefs.getString("userID", "")));
				
				valueMap.put("amount", params[0]);
				valueMap.put("withdrawPsw", params[1]); //提现密码
				
				// The raw reply string goes to onPostExecute, which AsyncTask runs on the main
				// thread, and from there to onResult.
				return HttpUtils.postJson(ActWithdraw.this,httpURL, valueMap);
			}
			protected void onPostExecute(String result) {
				onResult(result);
			}
		}.execute(outcomeAmount,withdrawPsw);
	}
	
	protected void onResult(String result) {
		// The literals sit on the left of equals, so a null result reaches the final check without
		// throwing. "network_not_available", the text "null", an empty string and null are all
		// treated as a timeout.
		if(!"network_not_available".equals(result)&&!"null".equals(result)&&!"".equals(result)&&result!=null){
			try {
				JSONObject resultObj = new JSONObject(result);
				// Success is a result field equal to "000000"; the activity then sets result code
				// 300 and shows the amount submitted.
				if("000000".equals(resultObj.getString("result"))){
					setResult(300);
					DialogUtil.showMyDialogNoClose("成功", "您已成功提现"+amount+"元！", "确定", null, ActWithdraw.this, null);
				}else{
					// Any other result code shows the server's resultdesc text.
					ServerClient.showToast(getApplication(),resultObj.getString("resultdesc"));
				}
			} catch (Exception e) {
				// A reply that is not JSON, or lacks the expected fields, closes the screen.
				ActWithdraw.this.finish();
				e.printStackTrace();
			}
		}else{
			ActWithdraw.this.finish();
			ServerClient.showToast(getApplication(), "网络连接超时");
		}
		// Reached on every path, including those that finish the activity, so the button is always
		// restored and the dialog always dismissed.
		withdrawButton.setClickable(true);
		loadingDialog.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_withdraw);
		instance = this;
		initView();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer instance is not lost when an older one
		// is destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
