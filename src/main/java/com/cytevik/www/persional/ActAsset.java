/*
 * Shows the user's assets on a two-page pager, with counts for tiyan money, red packets and rate
 * notes shown outside the pager. Every onResume shows the loading dialog and fetches
 * "okisbankapp/myassets". The callback fills both pages and caches authenticated, fundingEnabled,
 * availableMoney and availableBalance, which onClick later reads to choose between starting
 * recharge or withdraw and prompting the user. The up and next arrows mirror the pager position
 * through the page-change listener.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActHXUserOpenAccount;
import com.cytevik.www.orthers.ActRecharge;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActAsset extends BaseActivity implements View.OnClickListener {

	private TextView allAssetText, investMoneyText, usableMoneyText,
			otherMoneyText, frozenMoneyText;
	ImageView page1WithdrawButton, page1RechargeButton,
			page2WithdrawButton, page2RechargeButton;
	RelativeLayout tiyanMoneyLayout, redPacketLayout,
			addRateNoteLayout;
	TextView tiyanMoneyText, redPacketNumText,
			addRateNoteNumText;
	LoadingProgressDialog loadingDialog;
	View page1View, page2View;
	ArrayList<View> pages;
	ViewPager viewPager;
	private ImageView backButton;
	ImageView upButton, nextButton;
	/**
	 * Cached from the latest successful response so onClick can decide whether a withdrawal may
	 * start; both stay 0 until a load with rc 1 arrives.
	 */
	double availableMoney = 0, availableBalance = 0;
	TextView page2AllAssetText, page2UsableMoneyText,
			page2PrincipalMoneyText, page2FrozenMoneyText, page2RateMoneyText,
			openAccountText;
	/**
	 * authenticated comes from the response's "auth" field and decides what page2View shows;
	 * fundingEnabled comes from "sfsmpt" inside "useraccount" and drives page 1's buttons. Both
	 * stay false until a load with rc 1 sets them.
	 */
	boolean authenticated = false, fundingEnabled = false;
	LinearLayout huaxinDataLayout, huaxinNoDataLayout, page2ContentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_asset_new);
		// Created here but only shown in onResume; onPostExecute dismisses it.
		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		initViews();
	};

	public void initViews() {
		pages = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.asset_viewpage);
		page1View = View.inflate(this, R.layout.act_asset_viewpage_1, null);
		page2View = View.inflate(this, R.layout.act_asset_viewpage_2, null);

		// page2View is added first, so it sits at pager position 0 and page1View at position 1.
		// The page-change listener and the arrow handlers in onClick assume this two-item order.
		pages.add(page2View);
		pages.add(page1View);
		// pagerAdapter is a field initialiser, so it already exists when onCreate runs; it reads
		// pages on demand, which is why pages is filled first.
		viewPager.setAdapter(pagerAdapter);

		backButton = (ImageView) findViewById(R.id.iv_asset_back);
		upButton = (ImageView) findViewById(R.id.iv_asset_up);
		nextButton = (ImageView) findViewById(R.id.iv_asset_next);

		tiyanMoneyText = (TextView) findViewById(R.id.tv_asset_tiyan_money);
		redPacketNumText = (TextView) findViewById(R.id.tv_asset_redpacket_num);
		addRateNoteNumText = (TextView) findViewById(R.id.tv_asset_addratenote_num);

		allAssetText = (TextView) page1View.findViewById(R.id.tv_asset_allasset);
		investMoneyText = (TextView) page1View.findViewById(R.id.tv_asset_viewpage1_touzi_money);
		usableMoneyText = (TextView) page1View.findViewById(R.id.tv_asset_viewpage1_usable_money);
		otherMoneyText = (TextView) page1View.findViewById(R.id.tv_asset_viewpage1_orther_money);
		frozenMoneyText = (TextView) page1View.findViewById(R.id.tv_asset_viewpage1_frozen_money);
		page1WithdrawButton = (ImageView) page1View.findViewById(R.id.iv_asset_viewpage1_withdraw);
		page1RechargeButton = (ImageView) page1View.findViewById(R.id.iv_asset_viewpage1_recharge);

		page2ContentLayout = (LinearLayout) page2View.findViewById(R.id.ll_asset_viewpage2_content);

		huaxinDataLayout = (LinearLayout) page2View.findViewById(R.id.ll_asset_huaxin_data);
		huaxinNoDataLayout = (LinearLayout) page2View.findViewById(R.id.ll_asset_huaxin_no_data);

		page2AllAssetText = (TextView) page2View.findViewById(R.id.tv_asset_viewpage2_allasset);
		page2PrincipalMoneyText = (TextView) page2View.findViewById(R.id.tv_asset_viewpage2_principle_money);
		page2UsableMoneyText = (TextView) page2View.findViewById(R.id.tv_asset_viewpage2_usable_money);
		page2FrozenMoneyText = (TextView) page2View.findViewById(R.id.tv_asset_viewpage2_frozen_money);
		page2RateMoneyText = (TextView) page2View.findViewById(R.id.tv_asset_viewpage2_rate_money);
		page2WithdrawButton = (ImageView) page2View.findViewById(R.id.iv_asset_viewpage2_withdraw);
		page2RechargeButton = (ImageView) page2View.findViewById(R.id.iv_asset_viewpage2_recharge);
		openAccountText = (TextView) page2View.findViewById(R.id.tv_asset_viewpage2_open_now);

		tiyanMoneyLayout = (RelativeLayout) findViewById(R.id.rl_asset_tiyanmoney);
		redPacketLayout = (RelativeLayout) findViewById(R.id.rl_asset_redpacket);
		addRateNoteLayout = (RelativeLayout) findViewById(R.id.rl_addratenote);

		// The listener is not called for the page shown at start, so the arrows keep their initial
		// images and clickability until the first page change.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Position 0 greys out and disables the left arrow and enables the right one;
				// position 1 reverses this. Any other position leaves the arrows unchanged.
				if (position == 0) {
					upButton.setImageResource(R.drawable.invest_detail_showmsm_left_gay);
					upButton.setClickable(false);
					nextButton.setImageResource(R.drawable.invest_detail_showmsm_right);
					nextButton.setClickable(true);
				} else if (position == 1) {
					upButton.setImageResource(R.drawable.invest_detail_showmsm_left);
					upButton.setClickable(true);
					nextButton.setImageResource(R.drawable.invest_detail_showmsm_right_gay);
					nextButton.setClickable(false);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		backButton.setOnClickListener(this);
		upButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		page1WithdrawButton.setOnClickListener(this);
		page1RechargeButton.setOnClickListener(this);

		page2WithdrawButton.setOnClickListener(this);
		page2RechargeButton.setOnClickListener(this);

		openAccountText.setOnClickListener(this);

		tiyanMoneyLayout.setOnClickListener(this);
		redPacketLayout.setOnClickListener(this);
		addRateNoteLayout.setOnClickListener(this);

	}

	/**
	 * Serves the fixed pages list. Each page view is also its own key object, so isViewFromObject
	 * compares identity.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed from the container but stays in pages, so instantiateItem
			// re-adds the same instance and the fields bound in initViews stay valid.
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// Data is reloaded on every resume, so returning from recharge, withdraw or account
		// screens shows fresh figures.
		loadingDialog.show();
		loadAssetData();
	}

	void loadAssetData() {
		AsyncTask<Integer, Integer, String> task = new AsyncTask<Integer, Integer, String>() {

			@Override
			protected String doInBackground(Integer... params) {
				String result = ServerClient.requestServer(ActAsset.this,
						"" + "okisbankapp/myassets", null);
				ServerClient.logDebug("Asset getdata："+result);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				loadingDialog.dismiss();
				// Made visible before the result is checked, so it shows even when parsing later
				// fails.
				page2ContentLayout.setVisibility(View.VISIBLE);
				// Any of these three results counts as a request failure: the screen closes and
				// shows a toast.
				if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
					finish();
					ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
				} else {
					try {
						JSONObject receiveObj = new JSONObject(result);
						// rc 1 fills the screen and rc 0 sends the login broadcast. Any other
						// value only dismisses the dialog and leaves the views as they were.
						int rc = receiveObj.getInt("rc");
						if (rc == 1) {

							JSONObject account = receiveObj.getJSONObject("useraccount");
							// Grouped with exactly two decimals; for example 1234567.5 formats as
							// "1,234,567.50" and 0 as "0.00".
							DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
							availableMoney = account.getDouble("availableMoney");
							double frozenMoney = account.getDouble("frozenMoney");

							int packetNum = receiveObj.getInt("redpacket_num");
							int rateNum = receiveObj.getInt("jxj_num");
							double experienceMoney = account.getDouble("experienceMoney");
							// These two values are shown exactly as the server sends them and are
							// not passed through df.
							String allAsset = receiveObj.getString("ac_netasset");
							String investMoney = receiveObj.getString("ac_investment");

							double otherMoney = account.getDouble("accountSumMoney");

							// getBoolean throws JSONException if the key is missing, which sends
							// control to the catch and closes the screen.
							authenticated = receiveObj.getBoolean("auth");
							fundingEnabled = account.getBoolean("sfsmpt");

							allAssetText.setText(allAsset);
							investMoneyText.setText(investMoney);

							usableMoneyText.setText(df.format(availableMoney));
							otherMoneyText.setText(df.format(otherMoney));
							frozenMoneyText.setText(df.format(frozenMoney));

							tiyanMoneyText.setText(df.format(experienceMoney) + " 元");
							redPacketNumText.setText(packetNum + " 个");
							addRateNoteNumText.setText(rateNum + " 张");

							// Only the images change here; onClick checks fundingEnabled again
							// before acting.
							if (fundingEnabled) {
								page1WithdrawButton.setImageResource(R.drawable.withdraw);
								page1RechargeButton.setImageResource(R.drawable.recharge_recharge);
							} else {
								page1WithdrawButton.setImageResource(R.drawable.withdraw_gray);
								page1RechargeButton.setImageResource(R.drawable.recharge_recharge_gray);
							}

							if (authenticated) {
								huaxinDataLayout.setVisibility(View.VISIBLE);
								huaxinNoDataLayout.setVisibility(View.GONE);
								// These balance keys are read only when authenticated is true, so
								// an unauthenticated response may omit them.
								double principalMoney = receiveObj.getDouble("balance");
								double huaxinFrozenMoney = receiveObj.getDouble("balanceFro");
								double balanceTzje = receiveObj.getDouble("balanceTzje");
								double balancedsvx = receiveObj.getDouble("balancedsvx");
								availableBalance = receiveObj.getDouble("balanceAva");

								// The "balance" value fills the page's all-asset text, while
								// "balanceTzje" fills the principal text.
								page2AllAssetText.setText(df.format(principalMoney));
								page2PrincipalMoneyText.setText(df.format(balanceTzje));
								page2UsableMoneyText.setText(df.format(availableBalance));
								page2FrozenMoneyText.setText(df.format(huaxinFrozenMoney));
								page2RateMoneyText.setText(df.format(balancedsvx));

								page2WithdrawButton.setImageResource(R.drawable.withdraw);
								page2RechargeButton.setImageResource(R.drawable.recharge_recharge);
							} else {
								huaxinDataLayout.setVisibility(View.GONE);
								huaxinNoDataLayout.setVisibility(View.VISIBLE);
								// Placeholder dashes replace the figures while authenticated is
								// false.
								page2PrincipalMoneyText.setText("- - - - - -");
								page2UsableMoneyText.setText("- - - - - -");
								page2FrozenMoneyText.setText("- - - - - -");
								page2RateMoneyText.setText("- - - - - -");

								page2WithdrawButton.setImageResource(R.drawable.withdraw_gray);
								page2RechargeButton.setImageResource(R.drawable.recharge_recharge_gray);
							}

						} else if (rc == 0) {
							ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
							// Broadcasts a login action so another receiver can start the login
							// flow, then closes this screen.
							Intent in = new Intent();
							in.setAction("com.cytevik.www.actpersional.login");
							sendBroadcast(in);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						finish();
						ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					}
				}
			}

		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the rate-note launch uses request code 0, so returning from it always closes this
		// screen, whatever the resultCode.
		if (requestCode == 0) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_asset_back:
			finish();
			break;
		case R.id.rl_addratenote:
			Intent intent = new Intent(ActAsset.this, ActMyAddRateNote.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.rl_asset_redpacket:
			startActivity(new Intent(ActAsset.this, ActMyWelfareRedPack.class));
			break;
		case R.id.rl_asset_tiyanmoney:
			startActivity(new Intent(ActAsset.this, ActTiyanMoney.class));
			break;
		case R.id.iv_asset_up:
			// Both arrows stay within 0 to pages.size()-1; for example, next on index 1 does
			// nothing.
			int prePageIndex = viewPager.getCurrentItem();
			if (prePageIndex > 0) {
				viewPager.setCurrentItem(prePageIndex - 1);
			}
			break;
		case R.id.iv_asset_next:
			int nextPageIndex = viewPager.getCurrentItem();
			if (nextPageIndex < pages.size() - 1) {
				viewPager.setCurrentItem(nextPageIndex + 1);
			}
			break;
		case R.id.iv_asset_viewpage1_recharge:
			if (fundingEnabled) {
				startActivity(new Intent(ActAsset.this, ActRecharge.class));
			} else {
				DialogUtil.showMyDialogWithIntent(
						"未实名", 
						"是否前往实名认证？", 
						"去认证", 
						new Intent(ActAsset.this, ActRealnameVerify.class), 
						ActAsset.this, 
						page1RechargeButton);
			}
			break;
		case R.id.iv_asset_viewpage1_withdraw:
			if (fundingEnabled) {
				// A withdrawal starts only when fundingEnabled is true and the cached
				// availableMoney is above zero; a zero or negative balance shows a toast.
				if(availableMoney <=0) {
					ServerClient.showToast(getApplicationContext(), "账户余额不足，无法提现！");
				} else {
					ServerClient.checkAccountThenOpen(ActAsset.this, page1WithdrawButton, "withdraw");
				}
			} else {
				DialogUtil.showMyDialogWithIntent(
						"未实名", 
						"是否前往实名认证？", 
						"去认证", 
						new Intent(ActAsset.this, ActRealnameVerify.class), 
						ActAsset.this, 
						page1RechargeButton);
			}
			break;
		case R.id.iv_asset_viewpage2_recharge:
			if (authenticated) {
				// Recharge passes an amount of 0.0, while withdraw passes the cached
				// availableBalance.
				DialogUtil.showAssetDialog(ActAsset.this, 0.0, "recharge");
			} else {
				DialogUtil.showMyDialogWithIntent(
						"未开通E账户", 
						"是否前往开通？", 
						"去开通", 
						new Intent(ActAsset.this, ActHXUserOpenAccount.class), 
						ActAsset.this, 
						page1RechargeButton);
			}
			break;
		case R.id.iv_asset_viewpage2_withdraw:
			if (authenticated) {
				DialogUtil.showAssetDialog(ActAsset.this, availableBalance, "withdraw");
			} else {
				DialogUtil.showMyDialogWithIntent(
						"未开通E账户", 
						"是否前往开通？", 
						"去开通", 
						new Intent(ActAsset.this, ActHXUserOpenAccount.class), 
						ActAsset.this, 
						page1RechargeButton);
			}
			break;
		case R.id.tv_asset_viewpage2_open_now:
			// This always opens the account screen, without checking authenticated.
			startActivity(new Intent(ActAsset.this, ActHXUserOpenAccount.class));
			break;
		}
	}

}
