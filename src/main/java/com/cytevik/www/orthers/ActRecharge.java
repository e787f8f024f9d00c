/*
 * Lets the user top up the account from the stored bank card. The screen shows the card number
 * masked and keeps the typed amount to two decimals. On tap it posts an income request in the
 * background. A successful reply supplies payment data, which goes with resultHandler to
 * MobileSecurePayer.payAuth. The payment outcome comes back as a message to that handler, which
 * shows the result dialog and sets the activity result. amount is written on click and read again
 * when the handler reports success, so the dialog repeats the submitted value.
 */
package com.cytevik.www.orthers;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.pay.BaseHelper;
import com.cytevik.pay.MobileSecurePayer;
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

public class ActRecharge extends BaseActivity {
	TextView cardText ;
	TextView sumMoneyText ;
	EditText moneyEdit ;
	ImageView backButton ;
	ImageView rechargeButton ;
	String amount = "" ; //充值的总金额
	String cardNo = "" ; //银行卡卡号
	SharedPreferences prefs = null;
	LoadingProgressDialog loadingDialog = null;
	
	public void initView(){
		prefs = PreferenceManager.getDefaultSharedPreferences(ActRecharge.this);
		loadingDialog = new LoadingProgressDialog(ActRecharge.this, "");
		backButton = (ImageView) findViewById(R.id.iv_recharge_back);
		cardText = (TextView) findViewById(R.id.tv_recharge_acccard);
		sumMoneyText = (TextView) findViewById(R.id.tv_recharge_summoney);
		moneyEdit = (EditText) findViewById(R.id.et_recharge_money);
		rechargeButton = (ImageView) findViewById(R.id.iv_recharge_recharge);
		
		// An empty stored value leaves the card label as laid out. Otherwise only the first and
		// last four characters are kept, e.g. 1111222233334444 shows as 1111 **** **** 4444.
		cardNo = XorCodec.decrypt(prefs.getString("bankCardNo", ""));
		if(!"".equals(cardNo)){
			String head = cardNo.substring(0, 4);
			String tail = cardNo.substring(cardNo.length()-4);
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
				// Each pass deletes the third digit after the dot: for 12.345, dotIndex is 2 and
				// len is 3, so index 5 is removed, leaving 12.34. Deleting fires this listener
				// again, so pasted input such as 1.23456 is cut one digit per pass until two
				// remain.
				String text = moneyEdit.getText().toString().trim();
				if (text.length() > 0) { //对小数位数的控制
					int dotIndex = text.indexOf(".");
					if (dotIndex > 0) {
						int len = text.length() - (dotIndex + 1);
						if (len > 2)
							s.delete(dotIndex + 3, dotIndex + 4);
					}
				}
			}
		});
		
		rechargeButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_recharge_back: //后退
				ActRecharge.this.finish();
				break;
			case R.id.iv_recharge_recharge:
				//充值
				amount = moneyEdit.getText().toString().trim();
				// Only emptiness is checked here; the text goes to the server as typed.
				if(!"".equals(amount)){
					startRecharge(amount,cardNo);
				}else{
					ServerClient.showToast(ActRecharge.this, "请输入充值金额！");
				}
				break;
			}
		}
	};
	
	/**
	 * incomeAmount and bankId arrive in doInBackground as params[0] and params[1]. The loading
	 * dialog shown here is dismissed at the end of onResult.
	 */
	public void startRecharge(String incomeAmount,String bankId){
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String httpURL = "http://203.0.113.10:5050/api?service_name=mbm_income_req";
				Map<String, Object> valueMap = new HashMap<String, Object>();
				// The token is sent as stored, while the user id goes through XorCodec.decrypt
				// like the card number.
				valueMap.put("tokenId",prefs.getString("tokenId", ""));
				valueMap.put("godId",XorCodec.decrypt(prefs.getString("userID", "")));
				
				valueMap.put("incomeAmount", params[0]);
				valueMap.put("bankId", params[1]); //送对应一个选中的银行卡
				valueMap.put("payMode",5 ); //充值
				valueMap.put("payWay",1 ); //充值渠道为1
				
				return HttpUtils.postJson(ActRecharge.this,httpURL, valueMap);
			}
			// Runs on the main thread, so onResult can touch views and dialogs directly.
			protected void onPostExecute(String result) {
				onResult(result);
			}
		}.execute(incomeAmount,bankId);
	}
	
	protected void onResult(String result) {
		// network_not_available, "null" and the empty string all take the timeout branch. Every
		// branch except a 000000 result finishes the activity, and the loading dialog is closed in
		// all of them.
		if(!"network_not_available".equals(result)&&!"null".equals(result)&&!"".equals(result)){
			try {
				JSONObject resultObj = new JSONObject(result);
				if("000000".equals(resultObj.getString("result"))){
					// postData goes through ServerClient.removeMatches before payAuth. The payment
					// outcome reaches resultHandler later and is not returned here.
					String data = ServerClient.removeMatches(resultObj.getString("postData"));
					MobileSecurePayer msp = new MobileSecurePayer();
					msp.payAuth(data, resultHandler, 1, ActRecharge.this, false);
				}else{
					ServerClient.showToast(getApplication(),resultObj.getString("resultdesc"));
					ActRecharge.this.finish();
				}
			} catch (Exception e) {
				ActRecharge.this.finish();
				e.printStackTrace();
			}
		}else{
			ActRecharge.this.finish();
			ServerClient.showToast(getApplication(), "网络连接超时");
		}
		loadingDialog.dismiss();
	}
	
	
	/**
	 * Only messages whose what is 1 are parsed. In every case the recharge button is made
	 * clickable again afterwards.
	 */
	Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			String strRet = (String) msg.obj;
			Log.e("handleMessage....", strRet);
			switch (msg.what) {
			case 1: {
				JSONObject objContent = BaseHelper.string2JSON(strRet);
				String retCode = objContent.optString("ret_code");
				String retMsg = objContent.optString("ret_msg");
				// Result 300 is set both for a successful payment and for a cancel (1006), so the
				// caller gets the same code either way. A 2008 reply shows a dialog only when
				// result_pay is PROCESSING and is otherwise silent.
				if ("0000".equals(retCode)) { // 支付成功
					String resultPay = objContent.optString("result_pay");
					if ("SUCCESS".equalsIgnoreCase(resultPay)) {
						setResult(300);
						DialogUtil.showMyDialogNoClose("成功", "您已成功充值"+amount+"元！", "确定", null, ActRecharge.this, null);							
					} else {
						BaseHelper.showDialog(ActRecharge.this, "提示",	retMsg + "，" + "交易状态码:" + retCode,	android.R.drawable.ic_dialog_alert);
					}
				} else if ("2008".equals(retCode)) { // 订单处理中
					String resultPay = objContent.optString("result_pay");
					if ("PROCESSING".equalsIgnoreCase(resultPay)) {
						BaseHelper.showDialog(ActRecharge.this, "提示", objContent.optString("ret_msg") + "交易状态码：" + retCode,android.R.drawable.ic_dialog_alert);
					}
				} else if("1006".equals(retCode)){
					setResult(300);
					DialogUtil.showMyDialogNoClose("取消", "您已取消充值！", "确定", null, ActRecharge.this, null);	
				} else { // 其他状态
					BaseHelper.showDialog(ActRecharge.this, "提示",	retMsg + "，" + "交易状态码:" + retCode,	android.R.drawable.ic_dialog_alert);
				}
				break;
			}
			default:
				break;
			}
			ActRecharge.this.rechargeButton.setClickable(true);
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_recharge);
		initView();
	}

}
