/*
 * Shows one investment listing, identified by the "id" intent extra, and lets the user invest in
 * it. initPage binds the views, then starts loadCreditInfo and loadInvestRecords in parallel;
 * loadCreditInfo fills the listing header and contractList, then chains to loadAccountInfo for the
 * balances. The two other tabs load their content once, the first time they are opened: the remark
 * HTML in a WebView, and the contract images in a grid. A submit click runs validateAndSubmit,
 * then loadRedPackets, then checkRedPacketsThenInvest, which ends in one of three places:
 * ActBidInputSure (answered in onActivityResult), the confirm dialog that calls submitInvest, or
 * ActHXBidInvest. The submit button's clickable flag, loadingDialog and the balance fields are
 * shared by all of these steps.
 */
package com.cytevik.www.invest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytevik.www.R;
import com.cytevik.www.XListView.MyListView;
import com.cytevik.www.XView.MyGridView;
import com.cytevik.www.XView.ProgressBarRound_BidDetails;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ImageUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActHXBidInvest;
import com.cytevik.www.orthers.ActRecharge;
import com.cytevik.www.orthers.ActRegistAndCreditAgree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//标的详情(投资页面)
public class ActBidDetailes extends BaseActivity {

	/**
	 * Views bound in initPage. submitButton is a TextView used as a button; its click listener is
	 * attached only when loadCreditInfo sees creditStatus 3, and its clickable flag works as a
	 * guard against submitting twice.
	 */
	TextView rateText, awardText, progressText, amountText, termText, termUnitText, availableMoneyText, availableScoreText,
			repayHintText, repayText, dueDateHintText, dueDateText, lendingHintText, lendingText, guaranteeHintText, guaranteeText, describeText, availableBalanceText, availableUnitText, benefitText, buyLimitText,submitButton;
	/**
	 * Must be checked before a submit click goes on to validateAndSubmit; otherwise the button is
	 * re-enabled and a toast is shown.
	 */
	CheckBox agreeCheckBox;
	TextView agreementText;
	ImageView backButton, autoInputButton;
	EditText amountInput;

	/**
	 * Exactly one tab is selected at a time; clickListener sets the selected state and the
	 * matching content visibility together.
	 */
	LinearLayout investRecordTab, bidDetailsTab, relativeDataTab; //投资记录   //标的详情	//相关资料  标签
	LinearLayout investRecordContent, bidDetailsContent, relativeDataContent; //投资记录   //标的详情    //相关资料  内容
	//悬浮视图
	LinearLayout investRecordSuspendView, bidDetailsSuspendView, relativeDataSuspendView, riskMessageSuspendView;

	//加载进度条对话框
	LoadingProgressDialog loadingDialog = null;
	//共享参数
	SharedPreferences prefs = null;
	/**
	 * Taken from the intent in initPage and sent with every listing request; it also appears in
	 * the confirm dialog text and is passed on to the next activities.
	 */
	String creditId = "";
	/**
	 * Filled by loadAccountInfo from godOther.hxacno, or set to "" when either is null. The submit
	 * and recharge paths check it for listings with creditCategory 2.
	 */
	String hxAccount = "";
	/**
	 * Read from the "isIDNumber" preference with default "0"; only the recharge dialog checks it,
	 * and it must equal "1" to open ActRecharge.
	 */
	String idNumberStatus = "";
	//是否加载了标的详情数据
	boolean bidDetailsLoaded = false;
	//是否加载了相关资料数据
	boolean relativeDataLoaded = false;
	boolean telEnable = false;

	//投资记录,用于展示的投资列表数据
	ArrayList<Map<String, String>> investRecords;
	//相关资料列表
	ArrayList<Map<String, String>> contractList;
	//红包列表
	ArrayList<Map<String, Object>> redPacketList;
	//加息券列表
	ArrayList<Map<String, Object>> addRateList;
	//相关资料  图片下载  缓存图片,用于小图显示的压缩bitmpap
	List<Bitmap> contractBitmaps;

	//投资记录投资列表
	MyListView investRecordList;
	//相关资料 Gridview
	MyGridView relativeDataGrid;
	//标的详情 WebBiew
	WebView bidDetailsWebView;
	//风控保障  WebView
	WebView riskMessageWebView;
	//投资记录无数据提示
	ImageView investRecordNoData;
	//相关资料无数据提示
	ImageView relativeDataNoData;
	//风控保障无数据提示
	ImageView riskMessageNoData;

	//缩放切换  相关资料画廊
	Gallery galleryView;
	//缩放切换  相关资料画廊索引
	int galleryIndex;

	//最低投资金额
	int creditLimit = 0;
	//剩余可投
	int restBidAmount = 0;
	//自动填入数据
	int maxAutoInput = 0;
	String pendingNote = "";
	//标的详情中用于展示的html内容
	String remark = "";
	//标的类型
	int creditCategory = -1;
	//是否已经登录
	boolean isLoggedIn = false;
	//投资金额
	int investAmount = 0;
	//标的状态
	int creditStatus = 0;
	//充值标志
	int isRecharge = 0;
	//还款方式
	int creditType = 0;
	//标的所属期限
	int deadline = 0;
	//标的所属日期类型
	int dateType = 0;
	//标的年化利率
	double creditRate = 0;
	//平台帐户可提金额
	double platformBalance = 0;
	//海西银行资产中可取现金额
	double hxBalance = 0;


	/**
	 * Called once from onCreate after the layout is set. All views and lists are created here
	 * before the two loads start, because their callbacks write to these fields.
	 */
	public void initPage() {
		creditId = getIntent().getStringExtra("id");
		//显示加载对话框,请稍后
		loadingDialog = new LoadingProgressDialog(ActBidDetailes.this,
				"正在加载....");
		// This dialog stays up until loadAccountInfo's callback dismisses it, or until
		// loadCreditInfo dismisses it on a server error or parse failure.
		loadingDialog.show();

		//共享参数实例化
		prefs = PreferenceManager
				.getDefaultSharedPreferences(ActBidDetailes.this);
		//是否实名认证标志,"0"--没有实名认证  "1"--已实名认证
		idNumberStatus = prefs.getString("isIDNumber", "0");
		//登录判断
		isLoggedIn = prefs.getBoolean("userislogin", false);

		// Not being logged in only shows a toast; the page still loads, and the submit branch in
		// clickListener checks isLoggedIn again.
		if (!isLoggedIn) {
			ServerClient.showToast(getApplication(), "您未登录，请先登录！");
		}

		// The lists must exist before the adapters are attached below, because getCount reads
		// their sizes right away.
		investRecords = new ArrayList<Map<String, String>>();
		/*
		* 相关资料
		* */
		contractList = new ArrayList<Map<String, String>>();
		// validateAndSubmit clears both coupon lists before each attempt; loadRedPackets and
		// checkRedPacketsThenInvest then append to them.
		redPacketList = new ArrayList<Map<String, Object>>();
		addRateList = new ArrayList<Map<String, Object>>();
		// Both the grid adapter and GalleryAdapter take their count from this list and look up
		// names in contractList by the same index.
		contractBitmaps = new ArrayList<Bitmap>();
		/*
		*控件实例化与事件添加
		 */
		//返回
		backButton = (ImageView) findViewById(R.id.iv_bid_details_back);
		//投资进度条
		progressBar = (ProgressBarRound_BidDetails) findViewById(R.id.rp_bid_details_roundprogress);
		rateText = (TextView) findViewById(R.id.tv_bid_details_rate);
		awardText = (TextView) findViewById(R.id.tv_bid_details_award);
		progressText = (TextView) findViewById(R.id.tv_bid_details_progress);
		amountText = (TextView) findViewById(R.id.tv_bid_details_amount);
		termText = (TextView) findViewById(R.id.tv_bid_details_term);
		termUnitText = (TextView) findViewById(R.id.tv_bid_details_term_unit);
		availableMoneyText = (TextView) findViewById(R.id.tv_bid_details_ketou_money);
		availableScoreText = (TextView) findViewById(R.id.tv_bid_details_ketou_fenshu);
		//还款方式
		repayHintText = (TextView) findViewById(R.id.tv_bid_details_hint1);
		repayText = (TextView) findViewById(R.id.tv_bid_details_msg1);
		//待还日期
		dueDateHintText = (TextView) findViewById(R.id.tv_bid_details_hint2);
		dueDateText = (TextView) findViewById(R.id.tv_bid_details_msg2);
		//放款方式
		lendingHintText = (TextView) findViewById(R.id.tv_bid_details_hint3);
		lendingText = (TextView) findViewById(R.id.tv_bid_details_msg3);
		//保障方式  提供保障方
		guaranteeHintText = (TextView) findViewById(R.id.tv_bid_details_hint4);
		guaranteeText = (TextView) findViewById(R.id.tv_bid_details_msg4);
		//标的用途说明
		describeText = (TextView) findViewById(R.id.tv_bid_details_describe);
		//可投余额
		availableBalanceText = (TextView) findViewById(R.id.tv_bid_details_keyongyue);
		availableUnitText = (TextView) findViewById(R.id.tv_bid_details_kemai_unit);
		//预期收益
		benefitText = (TextView) findViewById(R.id.tv_bid_details_benefit);
		//起投金额
		buyLimitText = (TextView) findViewById(R.id.tv_bid_details_buy_limit);
		//同意协议
		agreeCheckBox = (CheckBox) findViewById(R.id.cb_bid_details_argee);
		//协议地址
		agreementText = (TextView) findViewById(R.id.tv_bid_details_agreement);
		//自动填入输入框
		autoInputButton = (ImageView) findViewById(R.id.iv_bid_details_autoinput);
		//投资输入框
		amountInput = (EditText) findViewById(R.id.et_bid_details_rengoufenshu);
		// Puts the cursor after any preset text in the amount field.
		amountInput.setSelection(amountInput.getText().length());//将光标放置到输入框尾部
		//提交投资
		submitButton = (TextView) findViewById(R.id.iv_bid_details_submit);
		//投资记录  标题栏
		investRecordTab = (LinearLayout) findViewById(R.id.ll_act_bid_details_invest_record_title);
		//标的详情   标题栏
		bidDetailsTab = (LinearLayout) findViewById(R.id.ll_act_bid_details_bid_details_title);
		//相关资料   标题栏
		relativeDataTab = (LinearLayout) findViewById(R.id.ll_act_bid_details_relative_data_title);
		//默认选中  投资记录标签
		investRecordTab.setSelected(true);
		//投资记录   内容
		investRecordContent = (LinearLayout) findViewById(R.id.ll_act_bid_details_invest_record_content);
		//标的详情   内容
		bidDetailsContent = (LinearLayout) findViewById(R.id.ll_act_bid_details_bid_details_content);
		//相关资料   内容
		relativeDataContent = (LinearLayout) findViewById(R.id.ll_act_bid_details_relative_data_content);
		//各个标签点击事件
		investRecordTab.setOnClickListener(clickListener);
		// All three tabs share clickListener, which tells them apart by view id.
		bidDetailsTab.setOnClickListener(clickListener);
		relativeDataTab.setOnClickListener(clickListener);
		//投资记录-ListView实例化与设置适配器
		investRecordList = (MyListView) findViewById(R.id.lv_bid_detailes_invest_recrd_listview);
		// The adapter reads investRecords directly, so loadInvestRecords only appends and calls
		// notifyDataSetChanged.
		investRecordList.setAdapter(investRecordAdapter);
		//投资记录无数据时提示
		investRecordNoData = (ImageView) findViewById(R.id.iv_bid_detailes_invest_recrd_nodata);
		//标的详情(WebView)实例化
		bidDetailsWebView = (WebView) findViewById(R.id.wb_bid_details_bid_details);
		//相关资料-网络图片展示(Gridview)实例化与数据加载
		relativeDataGrid = (MyGridView) findViewById(R.id.gv_relative_data_gridview);
		//相关资料无数据
		relativeDataNoData = (ImageView) findViewById(R.id.iv_relative_data_nodata);
		//相关资料  图片适配器
		relativeDataGrid.setAdapter(relativeDataAdapter);
		//相关资料  图片点击
		relativeDataGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// arg2 is the tapped grid position; it becomes the gallery's initial selection.
				showContractGallery(arg2);
			}
		});
		//风控保障 webView展示
		riskMessageWebView = (WebView) findViewById(R.id.wb_risk_message_webview);
		//风控保障无数据提示
		riskMessageNoData = (ImageView) findViewById(R.id.iv_item_risk_message_nodata);
		//投资输入框内容变化监听器
		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, including the setText calls made by auto-input, by the clamp
				// below and by the confirm dialog.
				Editable text = amountInput.getText();
				String trim = text.toString().trim();
				// The length limit keeps Integer.valueOf in int range: 9 digits reach at most
				// 999,999,999, below Integer.MAX_VALUE.
				if (!"".equals(trim) && trim != null && trim.length() < 10) {

					int number = Integer.valueOf(trim).intValue();

					Log.e("number", "number= " + number);
					// The expected return comes from AppUtils.calculateInterest using the
					// listing's rate, term, term unit and repayment type, all set by
					// loadCreditInfo. It is shown to two decimals, so 1234.567 becomes "1234.57元".
					double interest = AppUtils.calculateInterest(number, creditRate, deadline, dateType, creditType);
					benefitText.setText(String.format("%.2f", interest) + "元");

					//当前输入金额大于标的剩余可投金额时
					if (number > restBidAmount) {
						String allStr = String.valueOf(restBidAmount);
						amountInput.setText(allStr);
						amountInput.setSelection(allStr.length());
						ServerClient.showToast(ActBidDetailes.this, "输入金额大于标的剩余可投金额");
					}
				} else {
					// An empty field, or 10 or more characters, shows a zero return instead of
					// being parsed.
					benefitText.setText("0.0元");
				}
			}
		});
		investRecordSuspendView = (LinearLayout) findViewById(R.id.ll_suspend_view_invest_record);
		bidDetailsSuspendView = (LinearLayout) findViewById(R.id.ll_suspend_view_bid_details);
		relativeDataSuspendView = (LinearLayout) findViewById(R.id.ll_suspend_view_relative_data);
		riskMessageSuspendView = (LinearLayout) findViewById(R.id.ll_suspend_view_risk_message);
		/*
		 * 数据加载
		 */
		//标的信息加载
		loadCreditInfo(creditId);
		//投资记录加载
		loadInvestRecords(creditId);
		/*
		 * 控件添加点击事件
		 */
		//返回点击事件
		backButton.setOnClickListener(clickListener);
		//协议
		agreementText.setOnClickListener(clickListener);
	}

	//点击事件
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the agreement branch uses this; the other cases need no new activity.
			Intent intent;
			switch (v.getId()) {
				//返回Main页面
				case R.id.iv_bid_details_back:
					finish();
					break;
				// maxAutoInput is already a multiple of 100 (see loadAccountInfo). setText fires
				// the text watcher, which recalculates the expected return.
				case R.id.iv_bid_details_autoinput:
					//自动填入金额
					amountInput.setText("" + maxAutoInput);
					amountInput.setSelection(String.valueOf(maxAutoInput).length());
					break;
				//出借协议编号
				case R.id.tv_bid_details_agreement:
					// Opens the agreement page with a fixed title and article id.
					intent = new Intent(ActBidDetailes.this, ActRegistAndCreditAgree.class);
					intent.putExtra("show_title", "示例平台借款协议");
					intent.putExtra("articleId", "107");
					startActivity(intent);
					break;
				//提交投资
				case R.id.iv_bid_details_submit:

					//判断是否已经登录
					if (isLoggedIn) {
						// A creditCategory 2 listing needs a bound account; without one the guide
						// dialog is shown. This returns before the button is disabled, so it stays
						// clickable.
						if (creditCategory == 2) {
							if ("".equals(hxAccount) || hxAccount == "" || hxAccount == "null") {
								DialogUtil.showHxGuideDialog(ActBidDetailes.this);
								return;
							}
						}
						//防止重复提交
						submitButton.setClickable(false);
						//协议勾选判断
						if (agreeCheckBox.isChecked()) {
							//提交投资  具体实现见：validateAndSubmit 方法
							validateAndSubmit();
						} else {
							submitButton.setClickable(true);
							ServerClient.showToast(getApplication(), "同意示例平台借款协议才可以投标");
						}
					} else {
						ServerClient.showToast(getApplication(), "您未登录，请先登录！");
					}
					break;
				//投资记录标签点击事件
				case R.id.ll_act_bid_details_invest_record_title:
					// Invest records tab: only its content stays visible; its data was loaded in
					// initPage.
					investRecordTab.setSelected(true);
					bidDetailsTab.setSelected(false);
					relativeDataTab.setSelected(false);
					investRecordContent.setVisibility(View.VISIBLE);
					bidDetailsContent.setVisibility(View.GONE);
					relativeDataContent.setVisibility(View.GONE);
					break;
				//标的详情标签点击事件
				case R.id.ll_act_bid_details_bid_details_title:
					investRecordTab.setSelected(false);
					bidDetailsTab.setSelected(true);
					relativeDataTab.setSelected(false);
					investRecordContent.setVisibility(View.GONE);
					bidDetailsContent.setVisibility(View.VISIBLE);
					relativeDataContent.setVisibility(View.GONE);
					// Loads once. loadBidDetailsWeb sets bidDetailsLoaded only in onPageFinished,
					// so a load that never finishes is tried again on the next tab click.
					if (!bidDetailsLoaded) {
						loadBidDetailsWeb();
					}
					break;
				//相关资料标签点击事件
				case R.id.ll_act_bid_details_relative_data_title:
					investRecordTab.setSelected(false);
					bidDetailsTab.setSelected(false);
					relativeDataTab.setSelected(true);

					investRecordContent.setVisibility(View.GONE);
					bidDetailsContent.setVisibility(View.GONE);
					relativeDataContent.setVisibility(View.VISIBLE);

					// Loads the images once per activity; loadContractImages sets
					// relativeDataLoaded itself.
					if (!relativeDataLoaded) {
						loadContractImages(contractList);
					}
					break;
			}
		}
	};

	/**
	 * Rows for the invest records list, read from the string maps built by loadInvestRecords with
	 * the keys godphone, bidTime, amount and phoneId.
	 */
	BaseAdapter investRecordAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return investRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return investRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses a recycled row when there is one; the child views are still looked up on
				// every call.
				convertView = LayoutInflater.from(ActBidDetailes.this).inflate(R.layout.act_bid_details_invest_record_item, null);

			}
			//对应 godphone显示
			TextView usernameText = (TextView) convertView.findViewById(R.id.tv_invest_record_item_username);
			//对应 bidTime
			TextView timeText = (TextView) convertView.findViewById(R.id.tv_invest_record_item_time);
			//对应 amount
			TextView moneyText = (TextView) convertView.findViewById(R.id.tv_invest_record_item_money);
			//对应 phoneId; 如果用户是客户端投资显示图标; 否则，客户端不显示图标
			ImageView iphoneImg = (ImageView) convertView.findViewById(R.id.iv_invest_record_item_username_iphone);

			// The displayed values are the strings stored by loadInvestRecords, with bidTime
			// already cut to 10 characters.
			usernameText.setText(investRecords.get(position).get("godphone").toString());
			timeText.setText(investRecords.get(position).get("bidTime").toString());
			moneyText.setText(investRecords.get(position).get("amount").toString());
			String phoneId = investRecords.get(position).get("phoneId").toString();
			// The phone icon shows only for a non-empty phoneId that parses to a positive int: "3"
			// shows it, while "0" and "" hide it.
			if ("".equals(phoneId)) {
				iphoneImg.setVisibility(View.GONE);
			} else {
				if (Integer.valueOf(phoneId).intValue() > 0) {
					iphoneImg.setVisibility(View.VISIBLE);
				} else {
					iphoneImg.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	};

	//Holder 缓存
	static class RelativeDataHolder {
		/**
		 * Holds the thumbnail and caption views so recycled grid cells skip findViewById.
		 */
		ImageView image;
		TextView text;
	}

	/**
	 * Grid of contract thumbnails. The count follows contractBitmaps, so cells appear one by one
	 * as each image task adds its bitmap.
	 */
	BaseAdapter relativeDataAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return contractBitmaps.size();
		}

		@Override
		public Object getItem(int position) {
			return contractBitmaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeDataHolder holder = null;
			if (convertView == null) {
				holder = new RelativeDataHolder();
				convertView = LayoutInflater.from(ActBidDetailes.this).inflate(R.layout.act_bid_details_relative_data_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.iv_showmsm_img);
				holder.text = (TextView) convertView.findViewById(R.id.tv_showmsm_text);
				// The holder is stored in the view's tag and read back in the else branch when the
				// cell is recycled.
				convertView.setTag(holder);
			} else {
				holder = (RelativeDataHolder) convertView.getTag();
			}
			//显示压缩之后的bitmap
			holder.image.setImageBitmap(contractBitmaps.get(position));
			// The caption comes from contractList at the same position as the bitmap.
			holder.text.setText(contractList.get(position).get("name").toString());
			return convertView;
		}
	};

	//加载红包列表
	public void loadRedPackets(final int nAmount) {
		// The dialog stays up through the next request; checkRedPacketsThenInvest dismisses it.
		loadingDialog.show();
		AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				//创建参数集合
				Map<String, Object> param = new HashMap<String, Object>();
				// The user id comes from preferences through XorCodec.decrypt, and the token is
				// sent unchanged.
				param.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				param.put("tokenId", prefs.getString("tokenId", ""));
				param.put("pageIndex", 1);
				param.put("pageSize", 100);
				//发送请求获取返回结果
				return HttpUtils.postJson(ActBidDetailes.this, "http://203.0.113.10:5050/api?service_name=mbm_myredpacked_list_req", param);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				//判断是否从服务器获取到正常数据
				if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
					loadingDialog.dismiss();
					finish();
					ServerClient.showToast(getApplication(),
							"网络不可用，请稍后再试");
					return;
				} else {
					try {
						JSONObject json = new JSONObject(result);
						//服务处理结果,返回码：000000 表示正常
						String returnCode = json.getString("result");

						// Only the result code "000000" is treated as success; any other code
						// shows the server's resultdesc.
						if ("000000".equals(returnCode)) {
							JSONArray array = json.getJSONArray("object");

							int len = array.length();
							if (len != 0) {
								for (int i = 0; i < len; i++) {
									JSONObject redPacketObj = array
											.getJSONObject(i);
									//credit_id
									int credit_id = redPacketObj
											.getInt("credit_id");
									//xiantouMoney 投资满多少金额可用
									double xiantouMoney = redPacketObj
											.getDouble("xiantouMoney");
									//xiantouType
									int xiantouType = redPacketObj.getInt("xiantouType");
									//xiantouTypeQx
									int xiantouTypeQx = redPacketObj.getInt("xiantouTypeQx");
									//解析 红包有效时间 timestamp
									String timeStr = redPacketObj.getString("timestamp");
									//解析 当前系统时间 curr_time
									String cTimeStr = redPacketObj.getString("curr_time");

									//当前红包不是标的专享,红包现在时间可用时间小于后台设置可用时间,当前的投资金额达到可用金额
									if (credit_id == 0
											&& AppUtils.compareDates(cTimeStr, timeStr) <= 0
											&& nAmount >= xiantouMoney) {
										// A packet gets this far only if credit_id is 0,
										// compareDates(curr_time, timestamp) is at most 0, and
										// nAmount is at least xiantouMoney. If its xiantouType
										// equals the listing's dateType, deadline must also be at
										// least xiantouTypeQx. A type of 1 or 2 that differs is
										// dropped, and any other type is kept without a term
										// check. Example with dateType 2 and deadline 6: type 2
										// with qx 3 is kept, type 1 is dropped, type 0 is kept.
										if (xiantouType == dateType) {
											if (deadline >= xiantouTypeQx) {
												HashMap<String, Object> redPacket = new HashMap<String, Object>();
												redPacket.put("redp_id",
														redPacketObj.getString("redp_id"));
												redPacket.put("redpack_name",
														redPacketObj.getString("redpack_name"));
												redPacket.put("decimal",
														redPacketObj.getInt("decimal"));
												redPacket.put("timestamp",
														redPacketObj.getString("timestamp"));
												// Each kept entry stores redp_id, redpack_name,
												// decimal as an int, and timestamp;
												// checkRedPacketsThenInvest later serializes the
												// list with Gson.
												redPacketList.add(redPacket);
											}
										} else if (xiantouType == 1 || xiantouType == 2) {
											//继续下个循环
										} else {
											HashMap<String, Object> redPacket = new HashMap<String, Object>();
											redPacket.put("redp_id", redPacketObj.getString("redp_id"));
											redPacket.put("redpack_name", redPacketObj.getString("redpack_name"));
											redPacket.put("decimal", redPacketObj.getInt("decimal"));
											redPacket.put("timestamp", redPacketObj.getString("timestamp"));
											redPacketList.add(redPacket);
										}
									}
								}//end of "for(int i=0; i<len; i++){"
							}//end of "if(len != 0){"

							// Runs after the loop even when no packet qualified, so a successful
							// response always goes on to the add-rate request.
							checkRedPacketsThenInvest();
							//返回码有错误
						} else {
							loadingDialog.dismiss();
							ServerClient.showToast(getApplication(), json.getString("resultdesc"));
						}
					} catch (Exception e) {
						// A missing key or a malformed response closes the activity, the same as a
						// network failure.
						e.printStackTrace();
						loadingDialog.dismiss();
						finish();
						ServerClient.showToast(getApplication(),
								"网络不可用，请稍后再试");
					}
				}
			}
		};
		asyncTask.execute();
	}

	//加载标的信息
	public void loadCreditInfo(String creditId) {
		// The listing id comes in as params[0] through execute(creditId).
		AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				//创建参数集合
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("creditId", params[0]);
				//发送请求获取返回结果
				return HttpUtils.postJson(ActBidDetailes.this, "http://203.0.113.10:5050/api?service_name=mbm_creditinfo_req", param);
			}

			@Override
			protected void onPostExecute(String result) {
				//判断是否从服务器获取到正常数据
				if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
					loadingDialog.dismiss();
					ServerClient.showToast(getApplication(), "网络连接超时");
					finish();
					return;
				} else {
					try {
						JSONObject json = new JSONObject(result);
						//服务处理结果,返回码：000000 表示正常
						String returnCode = json.getString("result");

						if ("000000".equals(returnCode)) {
							//标的类型
							creditCategory = json.getInt("creditCate");
							//标的还款方式
							creditType = json.getInt("creditType");
							JSONArray rateArray = json.getJSONArray("ladderGainsList");
							// Only the first ladder entry's rate is used. If the list is empty,
							// creditRate stays 0 and the expected return shown is 0.
							if (rateArray.length() > 0) {
								JSONObject beanJson = rateArray.getJSONObject(0);
								//标的利率
								creditRate = beanJson.getDouble("creditRate");
							}

							//年化利率
							rateText.setText(String.format("%.1f", creditRate * 100));


							//投资进度
							int percent = (int) Math.round(json.getDouble("bidPercentage") * 100);
							progressText.setText("投资进度：" + percent + " %");
							progressBar.setProgress(percent);

							//标的总额
							double amount = json.getDouble("amount");
							// Shown in units of ten thousand: 1,500,000 becomes "150.00万".
							amountText.setText(String.format("%.2f", amount / 10000) + "万");

							//剩余可投
							restBidAmount = json.getInt("restBidAmount");
							availableMoneyText.setText(String.format("%.2f", restBidAmount * 1.0) + " 元");
							//标的所属期限
							deadline = json.getInt("deadline");
							//期限单位
							dateType = json.getInt("dateType");
							termText.setText("" + deadline);
							// dateType 2 means months; every other value is shown as days.
							if (dateType == 2) {
								termUnitText.setText("个月");
							} else {
								termUnitText.setText("天");
							}

							//标的起投金额
							creditLimit = json.getInt("creditLimit");
							buyLimitText.setText(creditLimit + "元起投");

							//还款方式
							int returnType = json.getInt("creditType");
							repayHintText.setText("还款方式：");
							// Repayment types 1, 2 and 3 have their own labels; any other value
							// falls back to the type-1 label.
							if (returnType == 1) {
								repayText.setText("一次性");
							} else if (returnType == 2) {
								repayText.setText("等额本息");
							} else if (returnType == 3) {
								repayText.setText("按月付息到期还本");
							} else {
								repayText.setText("一次性");
							}

							//待还日期
							String returnDate = json.getString("repayDate");
							dueDateHintText.setText("待还日期：");
							dueDateText.setText(returnDate);

							String usefulness = json.getString("usefulness");
							// The usefulness text goes through ServerClient.removeMatches before
							// it is shown.
							usefulness = ServerClient.removeMatches(usefulness);

							//借款用途
							describeText.setText("借款用途：" + usefulness);

							//标的状态
							creditStatus = json.getInt("creditStatus");
							// Only status 3 gets the bright button and the click listener. Other
							// statuses get the grey background and no listener; 1, 4, 5, 6 and 11
							// get their own labels, and any other status keeps the layout's text.
							if (creditStatus == 3) {
								submitButton.setBackgroundResource(R.mipmap.invest_detaile_button_bright);
								submitButton.setText("立即投标");
								submitButton.setOnClickListener(clickListener);
							} else {
								submitButton.setBackgroundResource(R.mipmap.invest_detaile_button_gay);
								submitButton.setOnClickListener(null);
								if (creditStatus == 1) {
									submitButton.setText("未审核");
								} else if (creditStatus == 4) {
									submitButton.setText("核保审批中");
								} else if (creditStatus == 5) {
									submitButton.setText("还款中");
								} else if (creditStatus == 6) {
									submitButton.setText("还款完成");
								} else if (creditStatus == 11) {
									submitButton.setText("流标");
								}
							}

							//加载账户信息
							loadAccountInfo();

							//标的详情页面内容
							remark = json.getString("remark");

							//contractList 相关资料
							JSONArray contractArray = json.getJSONArray("creditContractList");
							// Entries are added in server order, and this order is the index used
							// by the grid, the gallery and their captions.
							if (contractArray.length() > 0) {
								for (int i = 0; i < contractArray.length(); i++) {
									JSONObject object = contractArray.getJSONObject(i);
									//网络图片原始url
									String imageUrl = object.getString("url");
									Map<String, String> contract = new HashMap<String, String>();
									contract.put("pkId", object.getString("pkId"));
									contract.put("name", object.getString("name"));
									contract.put("url", imageUrl);
									contractList.add(contract);
								}
							}

						} else {
							// On a server error code the page stays open with whatever was filled;
							// loadAccountInfo is never started in this case.
							loadingDialog.dismiss();
							ServerClient.showToast(getApplication(), json.getString("resultdesc"));
						}
					} catch (Exception e) {
						// A parse failure only dismisses the dialog and leaves the page partly
						// filled.
						loadingDialog.dismiss();
						e.printStackTrace();
					}
				}
			}
		};
		asyncTask.execute(creditId);
	}

	//提交投资
	public void submitInvest(final String id, final String amount, final String rpids, final String addRateId) {
		//加载条
		loadingDialog.show();

		AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				//创建参数集合
				Map<String, Object> param = new HashMap<String, Object>();
				// The same user id and token handling as the other account requests.
				param.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				param.put("tokenId", prefs.getString("tokenId", ""));
				param.put("creditId", params[0]);
				param.put("bidAmount", params[1]);
				//投标模式
				param.put("bidMode", 5);

				// An empty string leaves the key out of the request; the confirm dialog passes ""
				// for both coupon ids.
				if (!"".equals(params[2])) {
					param.put("redp_id", params[2]);
				}
				if (!"".equals(params[3])) {
					param.put("interest_id", params[3]);
				}
				//发送请求获取返回结果
				return HttpUtils.postJson(ActBidDetailes.this, "http://203.0.113.10:5050/api?service_name=mbm_invest_req", param);
			}

			@Override
			protected void onPostExecute(String result) {
				//判断是否从服务器获取到正常数据
				loadingDialog.dismiss();

				if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
					ServerClient.showToast(getApplication(), "网络连接超时");
					finish();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String returnCode = json.getString("result");
						String returnMsg = json.getString("resultdesc");

						//投资成功
						if ("000000".equals(returnCode)) {
							// On success the user stays on this page and only a dialog is shown.
							DialogUtil.showMyDialogNoClose("", "恭喜您!\n投资已成功！", "确定", null, ActBidDetailes.this, null);
						} else {
							// On failure the server message is shown, the main screen switches to
							// its home fragment, and this page closes.
							ServerClient.showToast(getApplication(), returnMsg);
							ActMainFragment.instance.showHomeFragment();
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
						finish();
					}
				}
				//投资完成 设置可点击
				submitButton.setClickable(true);
			}
		};
		// The order of the arguments must match the params indexes read in doInBackground.
		asyncTask.execute(id, amount, rpids, addRateId);
	}

	//相关资料网络图片加载
	public void loadContractImages(final ArrayList<Map<String, String>> contractList) {
		// Shown and then dismissed at the end of this method, which returns right after starting
		// the image tasks, not after they finish.
		loadingDialog.show();
		//循环加载图片
		if (contractList.size() > 0) {
			// One AsyncTask per contract URL. The parameter shadows the field, and the tab click
			// passes in the same list.
			for (int i = 0; i < contractList.size(); i++) {
				//获取图片路径
				final String url = contractList.get(i).get("url");
				new AsyncTask<String, String, Bitmap>() {
					@Override
					protected Bitmap doInBackground(String... params) {
						//开始网络请求加载图片
						return ImageLoader.getInstance().loadImageSync(params[0]);
					}

					@Override
					protected void onPostExecute(Bitmap bitmap) {
						try {
							// Successful downloads are compressed for the small thumbnails. A
							// failed one is replaced with the app logo, so contractBitmaps still
							// gets one entry for each contract.
							if (bitmap != null) {
								contractBitmaps.add(ImageUtils.compressBitmap(bitmap));
							} else {
								contractBitmaps.add(BitmapFactory.decodeResource(getResources(),
										R.mipmap.forture_logo));
							}
							// Refreshes the grid after each image, so thumbnails appear one by
							// one.
							relativeDataAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onPostExecute(bitmap);
					}
				}.execute(url);
			}
			// Visibility is decided from the number of contracts, before any image has arrived.
			relativeDataGrid.setVisibility(View.VISIBLE);
			relativeDataNoData.setVisibility(View.GONE);
		} else {
			relativeDataGrid.setVisibility(View.GONE);
			relativeDataNoData.setVisibility(View.VISIBLE);
		}
		// Set once the tasks are started, so later tab clicks do not start them again.
		relativeDataLoaded = true;
		loadingDialog.dismiss();
	}

	//加载跟本人账户有关的数据
	public void loadAccountInfo() {
		// Loads the user's balances and bank account after loadCreditInfo succeeds. It then
		// derives maxAutoInput and enables or disables the auto-input button based on the listing
		// state already loaded.
		AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				//创建参数集合
				Map<String, Object> param = new HashMap<String, Object>();

				//从共享参数获取tokenid
				param.put("tokenId", prefs.getString("tokenId", ""));
				//从共享参数获取用户名
				param.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				//发送请求获取返回结果
				return HttpUtils.postJson(ActBidDetailes.this, "http://203.0.113.10:5050/api?service_name=mbm_mbminfo_req", param);
			}

			@Override
			protected void onPostExecute(String resultJson) {
				// A network failure skips all updates; the dialog is still dismissed at the end.
				if (!"network_not_available".equals(resultJson) && !"null".equals(resultJson) && !"".equals(resultJson)) {
					try {
						JSONObject objJson = new JSONObject(resultJson);
						//服务处理结果,返回码：000000 表示正常
						String returnCode = objJson.getString("result");
						if ("000000".equals(returnCode)) {
							//平台帐户余额
							platformBalance = objJson.getDouble("platformAvailablebal");
							//海西银行帐号可用余额
							hxBalance = objJson.getDouble("hxAvailablebal");
							// hxAccount becomes "" when either godOther or hxacno is null, so the
							// checks elsewhere see an empty value.
							if (!objJson.isNull("godOther")) {
								JSONObject otherObj = objJson.getJSONObject("godOther");
								//绑定海西银行
								if (!otherObj.isNull("hxacno")) {
									hxAccount = otherObj.getString("hxacno");
								} else {
									hxAccount = "";
								}
							} else {
								hxAccount = "";
							}

							//充值标志
							isRecharge = objJson.getInt("isRecharge");

							// The account is stored through XorCodec.encrypt under the HXEAcount
							// preference; commit writes it synchronously.
							prefs.edit().putString("HXEAcount", XorCodec.encrypt(hxAccount)).commit();
							if (creditCategory == 0) {
								availableBalanceText.setText(String.format("%.2f", platformBalance));
								// The largest amount both affordable and still open, truncated to
								// hundreds. Example: balance 2,345.67 and restBidAmount 10,000
								// give min 2345.67, then int 2345, then 2345 / 100 * 100 = 2300.
								// This matches the multiple-of-100 rule in validateAndSubmit.
								maxAutoInput = ((int) Math.min(platformBalance, restBidAmount)) / 100 * 100;
							} else {
								availableBalanceText.setText(String.format("%.2f", hxBalance));
								maxAutoInput = ((int) Math.min(hxBalance, restBidAmount)) / 100 * 100;
							}


							// Auto-input follows the same status-3 rule as the submit button.
							if (creditStatus == 3) {
								autoInputButton.setImageResource(R.drawable.bid_autoinput_button);
								autoInputButton.setOnClickListener(clickListener);
							} else {
								autoInputButton.setImageResource(R.drawable.bid_autoinput_button_gay);
								autoInputButton.setOnClickListener(null);
							}

						}//close of if(returnCode
					} catch (Exception e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络异常，请稍后重试！");
						finish();
					}
				}//close of if(resultJson

				// Closes the dialog that initPage opened, both on success and after a network
				// failure.
				loadingDialog.dismiss();
			}
		};
		asyncTask.execute();
	}

	//确认购买对话框
	void showConfirmDialog(final int amount) {
		// Confirmation for platform listings with no coupons, opened by checkRedPacketsThenInvest.
		// It uses the shared show_my_dialog layout stretched to full width.
		final Dialog dialog = new Dialog(ActBidDetailes.this, R.style.dialog_style);
		//加载布局文件
		LayoutInflater localInflater = LayoutInflater.from(ActBidDetailes.this);
		View dialogView = localInflater.inflate(R.layout.show_my_dialog, null);
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		LayoutParams lp = window.getAttributes();
		// Full width with no decor padding, so the layout's own margins define the edges.
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		TextView okButton = (TextView) dialogView
				.findViewById(R.id.tv_show_my_dialog_OK);
		View closeView = dialogView
				.findViewById(R.id.tv_show_my_dialog_close);
		TextView dialogTitle = (TextView) dialogView
				.findViewById(R.id.tv_show_my_dialog_title);
		TextView dialogContent = (TextView) dialogView
				.findViewById(R.id.tv_show_my_dialog_content);

		dialogTitle.setText("确认购买");
		okButton.setText("确定");

		// The message shows the amount and creditId so the user can check both before submitting.
		dialogContent.setText("您即将投资" + amount + "元\n至" + creditId + "号借款标，\n是否确认购买？");

		//点击确定背后事件操作
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//提交投资
				amountInput.setText("0");
				// Submits with no red packet and no add-rate coupon.
				submitInvest(creditId, String.valueOf(amount), "", "");
				dialog.dismiss();
			}
		});

		//关闭对话框
		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing sends no request, so the submit button must be re-enabled here.
				submitButton.setClickable(true);
				dialog.dismiss();
			}
		});
		//加载对话框
		dialog.setContentView(dialogView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		// Only the two buttons can close the dialog, so the submit button is always re-enabled or
		// a request is always sent.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	//设置投资记录
	public void loadInvestRecords(String creditId) {
		// Fetches page 1 of the listing's investments (up to 100) and fills investRecords.
		AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				//创建参数集合
				Map<String, Object> param = new HashMap<String, Object>();
				// Reads the creditId field rather than params[0]; both hold the same id passed in
				// from initPage.
				param.put("creditId", ActBidDetailes.this.creditId);
				param.put("pageIndex", 1);
				param.put("pageSize", 100);
				//发送请求获取返回结果
				return HttpUtils.postJson(ActBidDetailes.this, "http://203.0.113.10:5050/api?service_name=mbm_credit_invest_list_req", param);
			}

			@Override
			protected void onPostExecute(String result) {
				//判断是否从服务器获取到正常数据
				if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
					try {
						//取得回应结果,创建jsonobj对象josn
						JSONObject json = new JSONObject(result);
						String returnCode = json.getString("result");

						if ("000000".equals(returnCode)) {
							JSONArray dataArray = json.getJSONArray("object");
							int len = dataArray.length();
							if (len > 0) {
								for (int i = 0; i < len; i++) {
									JSONObject obj = dataArray.getJSONObject(i);
									String godphone = obj.getString("godphone");
									String amount = obj.getString("thisAmount");
									String bidTime = obj.getString("bidTime");
									String phoneId = obj.getString("phoneId");
									// Keeps only the first 10 characters of a non-empty bidTime.
									if (!"".equals(bidTime)) {
										bidTime = bidTime.substring(0, 10);
									}
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("godphone", godphone);
									map.put("amount", amount);
									map.put("bidTime", bidTime);
									map.put("phoneId", phoneId);
									investRecords.add(map);
								}
								// The list is shown only when there is at least one record; an
								// empty array and an error code both show the no-data image.
								investRecordNoData.setVisibility(View.GONE);
								investRecordList.setVisibility(View.VISIBLE);
								//刷新投资记录适配器
								investRecordAdapter.notifyDataSetChanged();
							} else {
								investRecordList.setVisibility(View.GONE);
								investRecordNoData.setVisibility(View.VISIBLE);
							}
						} else {//投资记录没有
							investRecordList.setVisibility(View.GONE);
							investRecordNoData.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
					}
				}
			}
		};
		asyncTask.execute(creditId);
	}

	//封装Html内容方法
	public String wrapHtml(String body) {
		// A viewport with a fixed scale and max-width on images keeps the server's remark HTML
		// inside the screen width.
		return "<html>"
				+ "<head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> "
				+ "<style>img{max-width: 100%; width:auto; height:auto;}</style>"
				+ "</head>" + "<body>" + body + "</body>" + "</html>";
	}

	//投资进度条
	ProgressBarRound_BidDetails progressBar;

	//显示充值对话框
	void showRechargeDialog() {
		// Shown when the balance is too low. The button's action depends on the listing category,
		// the bound account, the recharge flag and the real-name status.
		final Dialog dialog = new Dialog(ActBidDetailes.this,
				R.style.dialog_style);
		LayoutInflater localInflater = LayoutInflater.from(ActBidDetailes.this);
		View dialogView = localInflater.inflate(R.layout.show_my_dialog, null);
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		TextView okTextView = (TextView) dialogView
				.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView closeButton = (ImageView) dialogView
				.findViewById(R.id.tv_show_my_dialog_close);
		TextView dialogTitle = (TextView) dialogView
				.findViewById(R.id.tv_show_my_dialog_title);
		TextView dialogContent = (TextView) dialogView
				.findViewById(R.id.tv_show_my_dialog_content);
		// The same shared layout as the confirm dialog, with an empty title and a recharge button.
		dialogTitle.setText("");
		dialogContent.setText("账户余额不足\n请先充值！");
		okTextView.setText("充值");
		okTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//存管用户
				if (creditCategory == 2) {
					//海西用户
					if (!"".equals(hxAccount) && hxAccount != "" && hxAccount != "null") {
						// Listings with creditCategory 2 and a bound account open the asset dialog
						// in "recharge" mode with an amount of 0.0; without an account the guide
						// dialog is shown.
						DialogUtil.showAssetDialog(ActBidDetailes.this, 0.0, "recharge");
					} else {
						DialogUtil.showHxGuideDialog(ActBidDetailes.this);
					}
				} else {
					// For other categories, an isRecharge value of 1 only shows a toast. Otherwise
					// ActRecharge opens if idNumberStatus is "1", or the real-name dialog is
					// shown.
					if (isRecharge != 1) {
						//判断是否已经实名认证
						if ("1".equals(idNumberStatus)) {
							Intent intent = new Intent(ActBidDetailes.this, ActRecharge.class);
							startActivity(intent);
						} else {
							DialogUtil.showNoRealnameDialog(ActBidDetailes.this);
						}
					} else {
						ServerClient.showToast(ActBidDetailes.this, "账户余额不足！");
					}
				}
				// The dialog is dismissed after any branch of the button's action.
				dialog.dismiss();
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(dialogView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	//加载标的详情网页
	public void loadBidDetailsWeb() {
		// Dismissed in onPageFinished or onReceivedError below.
		loadingDialog.show();
		WebSettings ws = bidDetailsWebView.getSettings();
		//自动下载图片
		ws.setLoadsImagesAutomatically(true);
		//支持图片加载
		ws.setBlockNetworkImage(false);
		//支持网页的加载
		ws.setBlockNetworkLoads(false);
		//Android 默认 不支持 网页中的存储
		ws.setDomStorageEnabled(true);
		// File access is off and JavaScript is on for the remark content.
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setAllowFileAccess(false);
		//网页中支持Javascript
		ws.setJavaScriptEnabled(true);
		// Text autosizing needs API 19; older versions use the normal layout.
		if (Build.VERSION.SDK_INT >= 19) {
			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);   //支持内容自适应屏幕大小
		} else {
			ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
		bidDetailsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
				// Set only when a page finishes, so clickListener loads again only if no page has
				// ever finished.
				bidDetailsLoaded = true;
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view,
										WebResourceRequest request,
										WebResourceError error) {
				loadingDialog.dismiss();
				super.onReceivedError(view, request, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this same WebView, and returning true stops any
				// other app from handling it.
				Log.e("url", "Client url=:" + URLUtil.guessUrl(url));
				view.loadUrl(url);
				return true;
			}
		});

		// Loads the wrapped remark as inline HTML; the charset is given in the MIME type.
		bidDetailsWebView.loadData(wrapHtml(remark), "text/html; charset=UTF-8", null);
	}

	//结束当前Activity
	@Override
	public void finish() {
		//清空集合
		contractList.clear();
		// Every path that closes the page clears the contract data and bitmaps first.
		contractBitmaps.clear();
		// Only asks the VM to collect the released bitmaps.
		System.gc();
		super.finish();
	}

	//页面返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ActBidInputSure and ActHXBidInvest are both started with request code 0, so only
		// resultCode tells their replies apart: 100 carries the chosen coupons, RESULT_CANCELED
		// re-enables submit, and 66 closes the page.
		Log.e("ActBuyCreditor", "resultCode=: " + resultCode);
		//界面跳转返回
		if (resultCode == 100) {
			//获取红包和加息券
			String rplist = data.getStringExtra("rplist");
			// rplist and addrateId are passed on unchanged to submitInvest or ActHXBidInvest.
			String addrate = data.getStringExtra("addrateId");
			// The red packet value counts toward the balance. Example: investAmount 1000,
			// platformBalance 950 and red_money 50 give 1000 > 1000, which is false, so the bid is
			// submitted.
			int useRpMoney = data.getIntExtra("red_money", 0);

			Log.e("ActBidDetailes", "redpackStr=: " + rplist + "   addrateStr=: " + addrate);
			//平台标
			if (creditCategory == 0) {
				//如果投资金额大于可用金额
				if (investAmount > (useRpMoney + platformBalance)) {
					showRechargeDialog();
				} else {
					//投资金额
					submitInvest(creditId, String.valueOf(investAmount), rplist, addrate);
				}
			} else {
				//如果投资金额大于可用金额
				if (investAmount > (useRpMoney + hxBalance)) {
					showRechargeDialog();
				} else {
					// The bank listing path passes the choice on; ActHXBidInvest answers through
					// this same method with request code 0.
					Intent hxIntent = new Intent(ActBidDetailes.this, ActHXBidInvest.class);
					hxIntent.putExtra("amount", investAmount);
					hxIntent.putExtra("id", creditId);
					hxIntent.putExtra("rpids", rplist);
					hxIntent.putExtra("addrateId", addrate);
					startActivityForResult(hxIntent, 0);
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			submitButton.setClickable(true);
		} else if (resultCode == 66) {
			finish();
		}
	}

	//相关资料   图片放大缩小显示   画廊适配器   Adapter
	class GalleryAdapter extends BaseAdapter {
		/**
		 * Full-size contract pager inside the gallery dialog. Its count comes from
		 * contractBitmaps, and getItem returns the contract map.
		 */
		private Context context;
		private List<Map<String, String>> contracts;

		public GalleryAdapter(Context context,
							  List<Map<String, String>> contracts) {
			// contracts is the same contractList field passed in by showContractGallery.
			this.context = context;
			this.contracts = contracts;
		}

		@Override
		public int getCount() {
			return contractBitmaps.size();
		}

		@Override
		public Object getItem(int position) {
			return contracts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new ImageView each time, with no recycling. It is sized to the gallery's measured
			// size, so one image fills the view.
			ImageView image = new ImageView(context);

			image.setImageBitmap(contractBitmaps.get(position));
			// galleryView is assigned in showContractGallery before this adapter is attached.
			float itemWidth = galleryView.getMeasuredWidth();
			float itemHieght = galleryView.getMeasuredHeight();
			image.setLayoutParams(new Gallery.LayoutParams((int) itemWidth, (int) itemHieght));
			return image;
		}
	}

	//展示相关资料的大图
	public void showContractGallery(final int selected) {
		//弹窗
		final Dialog dialog = new Dialog(ActBidDetailes.this, R.style.dialog_style);
		//加载布局文件
		LayoutInflater localInflater = LayoutInflater
				.from(ActBidDetailes.this);
		// Each call inflates a new dialog and replaces the galleryView field used by
		// GalleryAdapter.
		View dialogView = localInflater.inflate(R.layout.act_bid_details_relative_data_gallery, null);
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		final TextView galleryText = (TextView) dialogView.findViewById(R.id.tv_relative_data_gallery_text);
		ImageView galleryClose = (ImageView) dialogView.findViewById(R.id.iv_relative_data_gallery_close);
		ImageView relativeDataGalleryRight = (ImageView) dialogView.findViewById(R.id.iv_relative_data_gallery_right);
		ImageView relativeDataGalleryLeft = (ImageView) dialogView.findViewById(R.id.iv_relative_data_gallery_left);
		galleryView = (Gallery) dialogView.findViewById(R.id.ga_relative_data_gallery_gallery);

		// The adapter reads names from contractList and images from contractBitmaps by the same
		// index.
		GalleryAdapter galleryAdapter = new GalleryAdapter(this, contractList);
		galleryView.setAdapter(galleryAdapter);

		galleryView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The caption follows the selected position, including swipes.
				galleryText.setText(contractList.get(position).get("name").toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//选中点击的图片
		galleryView.setSelection(selected);

		// Uses galleryView.setSelection(selected) above to open on the tapped thumbnail. The arrow
		// buttons then move one step at a time.
		relativeDataGalleryRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the live selection on every click, so swipes in between are counted. With
				// 5 images at position 4, this shows the "last one" toast.
				galleryIndex = galleryView.getSelectedItemPosition();
				if (galleryIndex < contractBitmaps.size() - 1) {
					galleryIndex++;
					//显示下一张
					galleryView.setSelection(galleryIndex);
				} else {
					ServerClient.showToast(getApplication(), "已是最后一张!");
				}
			}
		});

		relativeDataGalleryLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				galleryIndex = galleryView.getSelectedItemPosition();
				// Position 0 shows the "first one" toast; any higher position moves back by one.
				if (galleryIndex >= 1) {
					galleryIndex--;
					galleryView.setSelection(galleryIndex);
				} else {
					ServerClient.showToast(getApplication(), "已是第一张!");
				}
			}
		});

		galleryClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(dialogView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	//加载加息券,然后进入投资流程
	public void checkRedPacketsThenInvest() {
		// Second step of the submit chain. It sends the same request as loadRedPackets plus types
		// 1, filters the result into addRateList the same way but without a minimum amount, and
		// then picks where the bid goes next.
		AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				//创建参数集合
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				param.put("tokenId", prefs.getString("tokenId", ""));
				param.put("pageIndex", 1);
				param.put("pageSize", 100);
				// This extra parameter is the only difference from the red packet request; the
				// entries are stored as add-rate coupons with decimal as a double.
				param.put("types", 1);

				//发送请求获取返回结果
				return HttpUtils.postJson(ActBidDetailes.this, "http://203.0.113.10:5050/api?service_name=mbm_myredpacked_list_req", param);
			}

			@Override
			protected void onPostExecute(String resultJson) {
				super.onPostExecute(resultJson);
				//判断是否从服务器获取到正常数据
				if ("network_not_available".equals(resultJson)
						|| "null".equals(resultJson) || "".equals(resultJson)) {
					loadingDialog.dismiss();
					finish();
					ServerClient.showToast(getApplication(),
							"网络不可用，请稍后再试");
					return;
				} else {
					try {
						JSONObject json = new JSONObject(resultJson);
						//服务处理结果,返回码：000000 表示正常
						String returnCode = json.getString("result");
						if ("000000".equals(returnCode)) {
							JSONArray array = json.getJSONArray("object");

							int len = array.length();
							if (len != 0) {
								for (int i = 0; i < len; i++) {
									JSONObject redPacketObj = array
											.getJSONObject(i);
									int credit_id = redPacketObj
											.getInt("credit_id");
									//xiantouType
									int xiantouType = redPacketObj.getInt("xiantouType");
									//xiantouTypeQx
									int xiantouTypeQx = redPacketObj.getInt("xiantouTypeQx");
									//解析 红包有效时间 timestamp
									String timeStr = redPacketObj.getString("timestamp");
									//解析 当前系统时间 curr_time
									String cTimeStr = redPacketObj.getString("curr_time");

									//当前红包不是标的专享,红包现在时间可用时间小于后台设置可用时间
									if (credit_id == 0
											&& AppUtils.compareDates(cTimeStr, timeStr) <= 0) {
										// The same rules as in loadRedPackets: a matching
										// xiantouType needs deadline of at least xiantouTypeQx, a
										// type of 1 or 2 that differs is dropped, and any other
										// type is kept.
										if (xiantouType == dateType) {
											if (deadline >= xiantouTypeQx) {
												HashMap<String, Object> addRate = new HashMap<String, Object>();
												addRate.put("addrate_id",
														redPacketObj.getString("redp_id"));
												addRate.put("addrate_name",
														redPacketObj.getString("redpack_name"));
												addRate.put("decimal",
														redPacketObj.getDouble("decimal"));
												addRate.put("timestamp",
														redPacketObj.getString("timestamp"));
												addRateList.add(addRate);
											}
										} else if (xiantouType == 1 || xiantouType == 2) {
											//不做处理
										} else {
											HashMap<String, Object> addRate = new HashMap<String, Object>();
											addRate.put("addrate_id", redPacketObj.getString("redp_id"));
											addRate.put("addrate_name", redPacketObj.getString("redpack_name"));
											addRate.put("decimal", redPacketObj.getDouble("decimal"));
											addRate.put("timestamp", redPacketObj.getString("timestamp"));
											addRateList.add(addRate);
										}
									}
								}// end of "for(int i=0; i<len; i++){"
							}// end of "if(len != 0){"
							//根据红包和加息券集合是否存在决定是否跳转页面
							if (redPacketList.size() > 0
									|| addRateList.size() > 0) {
								// If either list has entries, both are serialized with Gson for
								// ActBidInputSure; its reply with resultCode 100 continues in
								// onActivityResult.
								Gson gson = new Gson();
								String rplist = gson.toJson(redPacketList);
								String addrate = gson.toJson(addRateList);
								Intent intent = new Intent(ActBidDetailes.this, ActBidInputSure.class);
								intent.putExtra("amount", investAmount);
								intent.putExtra("id", creditId);
								intent.putExtra("redpack_list", rplist);
								intent.putExtra("addrate_list", addrate);
								startActivityForResult(intent, 0);
							} else {
								//平台标
								if (creditCategory == 0) {
									// With no coupons, platform listings go to the confirm dialog
									// and all other categories go straight to ActHXBidInvest with
									// empty coupon ids.
									showConfirmDialog(investAmount);
								} else {
									Intent hxIntent = new Intent(ActBidDetailes.this, ActHXBidInvest.class);
									hxIntent.putExtra("amount", investAmount);
									hxIntent.putExtra("id", creditId);
									hxIntent.putExtra("rpids", "");
									hxIntent.putExtra("addrateId", "");
									startActivityForResult(hxIntent, 0);
								}
							}
							// Dismissed after the next screen or dialog has been opened.
							loadingDialog.dismiss();
						} else {
							//返回结果有异常
							loadingDialog.dismiss();
							// A server error here dismisses the dialog and shows resultdesc, and
							// the page stays open.
							ServerClient.showToast(getApplication(),
									json.getString("resultdesc"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						finish();
						ServerClient.showToast(getApplication(),
								"网络不可用，请稍后再试");
					}
				}// close of "if(resultJson"
			}
		};
		asyncTask.execute();
	}

	//提交验证,列表添加
	public void validateAndSubmit() {
		//手动输入金额
		String amountStr = amountInput.getText().toString().trim();
		//输入框判断
		if (amountStr.length() < 1) {
			ServerClient.showToast(getApplication(), "请先输入投资金额");
			submitButton.setClickable(true);
		} else {
			// A value of up to 9 digits always fits in an int, with 999,999,999 as the largest.
			if (amountStr.length() > 0 && 10 > amountStr.length()) {
				investAmount = Integer.valueOf(amountStr).intValue();
			}

			if (investAmount == 0) {
				ServerClient.showToast(getApplication(), "投资金额不能为0，请重新输入");
				submitButton.setClickable(true);
			} else if (investAmount % 100 != 0) {
				ServerClient.showToast(getApplication(), "投资金额须为100的整数倍");
				submitButton.setClickable(true);
			} else {
				//平台标检查账户余额是否够用
				if ((creditCategory == 0 && investAmount > platformBalance) || (creditCategory == 2 && investAmount > hxBalance)) {
					// On a platform listing, an isRecharge value of 1 shows only a toast instead
					// of the recharge dialog.
					if (isRecharge == 1 && creditCategory == 0) {
						ServerClient.showToast(ActBidDetailes.this, "账户余额不足！");
					} else {
						showRechargeDialog();
					}
					submitButton.setClickable(true);
				} else if (creditLimit > investAmount) {//判断是否小于最低投资金额
					ServerClient.showToast(getApplication(), "标的起投金额 " + creditLimit);
					submitButton.setClickable(true);
				} else {
					// Both coupon lists are cleared so entries from an earlier attempt do not
					// carry over; the two loaders then append to them.
					redPacketList.clear();
					addRateList.clear();
					//加载红包
					loadRedPackets(investAmount);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initPage, because initPage looks up every view in it.
		setContentView(R.layout.act_bid_detaile);
		initPage();
	}

}
