/*
 * Shows a welfare summary screen with two entries: the total of usable red packets and the count
 * of usable add-rate coupons. Both come from the same list service and are fetched again every
 * time the screen resumes. initViews must run first, from onCreate, because the loaders use the
 * prefs, loadingDialog and view fields it sets. Each loader posts the decrypted user ID and token
 * from an AsyncTask, then parses the reply in onPostExecute and writes straight to the views.
 * Tapping the red-packet row first calls markRedPackRead and then opens the red-packet list; the
 * add-rate row only opens the coupon list.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActMyWelfare extends BaseActivity {

	ImageView ivBack;
	RelativeLayout redPackLayout;
	RelativeLayout addRateLayout;
	TextView redPackMoney;
	TextView addRateNumber;
	ImageView addRateDot;
	ImageView redPackDot;

	/**
	 * The loader callbacks add into these fields, and each load resets its field to zero first, so
	 * a second resume never adds onto the previous totals.
	 */
	int redPackTotal = 0;
	int addRateCount = 0;

	SharedPreferences prefs = null;
	LoadingProgressDialog loadingDialog = null;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_act_my_welfare_back:
				finish();
				break;
			case R.id.rl_act_my_welfare_redpack_content:
				// This only starts the request; the activity launch below does not wait for it to
				// finish.
				markRedPackRead();
				
				Intent redPackIntent = new Intent(ActMyWelfare.this,ActMyWelfareRedPack.class);
				startActivity(redPackIntent);
				break;
			case R.id.rl_act_my_welfare_addrate_content:
				Intent addRateIntent = new Intent(ActMyWelfare.this,ActMyWelfareAddRate.class);
				startActivity(addRateIntent);
				break;
			}
		}
	};

	public void initViews() {
		// The dialog and preferences are created here and not at field declaration, because the
		// Activity has no usable Context until onCreate runs.
		loadingDialog = new LoadingProgressDialog(this,"正在加载....");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ivBack = (ImageView) findViewById(R.id.iv_act_my_welfare_back);
		redPackLayout = (RelativeLayout) findViewById(R.id.rl_act_my_welfare_redpack_content);
		addRateLayout = (RelativeLayout) findViewById(R.id.rl_act_my_welfare_addrate_content);
		redPackMoney = (TextView) findViewById(R.id.tv_act_my_welfare_redpack_money);
		addRateNumber = (TextView) findViewById(R.id.tv_act_my_welfare_addrate_number);
		addRateDot = (ImageView) findViewById(R.id.iv_act_my_welfare_addrate_dot);
		redPackDot = (ImageView) findViewById(R.id.iv_act_my_welfare_redpack_dot);
		
		ivBack.setOnClickListener(clickListener);
		redPackLayout.setOnClickListener(clickListener);
		addRateLayout.setOnClickListener(clickListener);
	}
	
	/**
	 * 获取可用红包：
	 * 已领取未过期的
	 * */
	public void loadRedPackData() {
		// Only this loader shows the dialog, and onPostExecute dismisses it at its end on every
		// path, including the network and parse error paths.
		loadingDialog.show();
		redPackTotal = 0;
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				Map<String, Object> map = new HashMap<String,Object>();
				// The user ID read from preferences is passed through XorCodec.decrypt before
				// sending. Missing preference values fall back to empty strings.
				map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				map.put("tokenId", prefs.getString("tokenId", ""));
				
				// Only the first page of up to 100 entries is requested, so entries past the 100th
				// are never counted.
				map.put("pageIndex", 1);
				map.put("pageSize", 100);

				String url = "http://203.0.113.10:5050/api?service_name=mbm_myredpacked_list_req";
				return HttpUtils.postJson(ActMyWelfare.this, url, map);
			}

			@Override
			protected void onPostExecute(String result) {
				// Stays 0 unless some counted packet has red_status 0; that single case is what
				// makes the red dot visible.
				int redPackDotFlag = 0;
				super.onPostExecute(result);
				// These strings from HttpUtils.postJson are treated as no response; anything else
				// is parsed as JSON.
				if ("network_not_available".equals(result) || "null".equals(result)
						|| "".equals(result)) {
					ServerClient.showToast(getApplication(), "网络连接超时");
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("result");
						if ("000000".equals(code)) {
							JSONArray array = json.getJSONArray("object");
							for(int i=0; i< array.length(); i++){
								JSONObject obj = array.getJSONObject(i);
								int creditId = obj.getInt("credit_id");
								String currTime = obj.getString("curr_time");
								String timestamp = obj.getString("timestamp");
								int redPackAmount = obj.getInt("decimal");
								
								// A packet counts only when credit_id is 0 and
								// AppUtils.compareDates(curr_time, timestamp) returns zero or
								// less. For example, packets of 10 and 5 that pass both checks,
								// plus one with credit_id 7, give redPackTotal 15, which is shown
								// as "15 元".
								if(creditId == 0 && AppUtils.compareDates(currTime, timestamp) <= 0){
									redPackTotal += redPackAmount;
									
									int redStatus = obj.getInt("red_status");
									if(redStatus == 0){
										redPackDotFlag = 1;
									}
								}
							}
							if(redPackDotFlag != 0){
								redPackDot.setVisibility(View.VISIBLE);
							}else{
								redPackDot.setVisibility(View.GONE);
							}
							// A zero total shows a single space instead of "0 元".
							if(redPackTotal > 0){
								redPackMoney.setText(redPackTotal + " 元");
							}else{
								redPackMoney.setText(" ");
							}
						} else {
							redPackDot.setVisibility(View.GONE);
							ServerClient.showToast(getApplication(),json.getString("resultdesc"));
							// Any result code other than the expected one shows the server's
							// resultdesc and closes the whole summary screen.
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
					}

				}
				loadingDialog.dismiss();
			}

		}.execute();
	}
	
	/**
	 * 获取可用加息券的个数:
	 * 已领取未过期的
	 * addRateCount
	 * */
	public void loadAddRateData(){
		// Works like loadRedPackData but adds types 1, the same filter ActMyWelfareAddRate sends
		// for its list, and shows no loading dialog.
		addRateCount = 0;
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				map.put("tokenId", prefs.getString("tokenId", ""));
				
				map.put("pageIndex", 1);
				map.put("pageSize", 100);
				map.put("types", 1);

				String url = "http://203.0.113.10:5050/api?service_name=mbm_myredpacked_list_req";
				return HttpUtils.postJson(ActMyWelfare.this, url, map);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if ("network_not_available".equals(result) || "null".equals(result)
						|| "".equals(result)) {
					ServerClient.showToast(getApplication(), "网络连接超时");
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("result");
						if ("000000".equals(code)) {
							JSONArray array = json.getJSONArray("object");
							for(int i=0; i< array.length(); i++){
								JSONObject obj = array.getJSONObject(i);
								int creditId = obj.getInt("credit_id");
								String currTime = obj.getString("curr_time");
								String timestamp = obj.getString("timestamp");
								
								// Same counting rule as for red packets: of three coupons where
								// two have credit_id 0 and pass the date check, addRateCount ends
								// at 2 and is shown as "2 张".
								if(creditId == 0 && AppUtils.compareDates(currTime, timestamp) <= 0){
									addRateCount ++;
								}
								
								int redStatus = obj.getInt("red_status");
								if(redStatus == 0){
								}
							}
							
							if(addRateCount > 0){
								addRateNumber.setText(addRateCount + " 张");
							}else{
								addRateNumber.setText(" ");
							}
						} else {
							addRateDot.setVisibility(View.GONE);
							ServerClient.showToast(getApplication(),json.getString("resultdesc"));
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
					}

				}
			}

		}.execute();
	}
	
	
	/**
	 * 红包领取时候，去除“红点提示”
	 * */
	public void markRedPackRead(){
		// Sends only the user ID and token. Success is silent and other result codes show
		// resultdesc. No view is changed here; the dot is refreshed only by the next
		// loadRedPackData, which onResume runs when the user comes back.
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				map.put("tokenId", prefs.getString("tokenId", ""));
				
				
				String url = "http://203.0.113.10:5050/api?service_name=mbm_updateredpacked_list_req";
				return HttpUtils.postJson(ActMyWelfare.this, url, map);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if ("network_not_available".equals(result) || "null".equals(result)
						|| "".equals(result)) {
					ServerClient.showToast(getApplication(), "网络连接超时");
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("result");
						if (!"000000".equals(code)) {
							ServerClient.showToast(getApplication(),json.getString("resultdesc"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
					}

				}
			}

		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_welfare);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both loads run on every return to this screen, so the figures pick up changes made in
		// the sub-screens. They write to separate fields and views, so their completion order does
		// not matter.
		loadAddRateData();
		loadRedPackData();
	}

}
