/*
 * Shows the friend-invitation screen as a two-page ViewPager: the first page carries the user's
 * invite code, share button and a QR code of the invite link, and the second lists invitation
 * earnings and invited investments for a chosen month. onCreate wires the views, then starts three
 * background loads: loadInviteSummary fills the totals and picks which second-page layouts are
 * visible, loadInviteRecords appends month records to inviteRecords for recordAdapter, and
 * loadQrCode stores the bitmap in qrBitmap. All taps go through the shared clickListener, which
 * switches pages, opens dialogs or starts other activities, and the date dialog reloads the
 * records for the newly picked range.
 */
package com.cytevik.www.persional;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.MyListView;
import com.cytevik.www.XView.DateSelectDialog;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.XView.ShareDialog;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.QrCodeUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**好友邀请APP*/
public class ActInviteFriend extends BaseActivity {
	
	/**
	 * First- and second-level invite counts, filled only by loadInviteSummary when the user has at
	 * least one first-level invite.
	 */
	TextView firstLevelCountText;
	TextView secondLevelCountText;
	/**
	 * Shows the queried period as "year - month"; onCreate zero-pads the month, while the date
	 * dialog does not.
	 */
	TextView calendarText;
	
	/**
	 * Both yield texts are written with two decimals, or "0.00" when the server field is null.
	 */
	TextView cumulativeYieldText;
	TextView monthYieldText;
	
	 /**
	  * Holds the display-ready rows for recordAdapter; loadInviteRecords only appends, so callers
	  * clear it before a new range.
	  */
	 MyListView inviteListView;
	 List<HashMap<String, Object>> inviteRecords;
	
	private ImageView backButton;
	TextView inviteRoleText;
	
	/**
	 * inviteNowButton and inviteNowIcon are looked up by the same id on the same page, so both
	 * refer to one view.
	 */
	ImageView inviteNowButton;
	ImageView qrImage;
	ImageView inviteNowIcon;
	ImageView inviteArrowsImage;
	TextView inviteCodeText;
	
	/**
	 * The two title tabs; their selected state mirrors the current ViewPager page both on tap and
	 * on swipe.
	 */
	LinearLayout iwanTab;
	LinearLayout myInviteTab;
	LinearLayout isPromoterLayout;
	LinearLayout noPromoterLayout;
	LinearLayout myInviteLayout;
	LinearLayout listNoDataLayout;
	LinearLayout allNoDataLayout;
	/**
	 * allNoDataLayout and allHaveDataLayout are shown as an exclusive pair depending on whether
	 * the summary reports any first-level invites.
	 */
	LinearLayout allHaveDataLayout;
	
	LinearLayout calendarLayout;
	
	/**
	 * Pages come from pageViews: index 0 is the invite page, index 1 the records page.
	 */
	ViewPager viewPager;
	View firstPageView;
	View secondPageView;
	TextView qrLoadingText;
	
	LoadingProgressDialog loadingDialog=null;
	
	ArrayList<View> pageViews;
	
	SharedPreferences prefs;
	
	Calendar calendar;
	/**
	 * selectedMonth is 0-based like Calendar.MONTH, so every request string adds 1; maxDayOfMonth
	 * is the last day of the queried range.
	 */
	int selectedYear;
	int selectedMonth;
	int maxDayOfMonth;
	
	/**
	 * The invite URL is appended to this text when sharing.
	 */
	String shareText="示例应用是一个不错的平台，你也赶快来试试吧！";
	
	/**
	 * inviteUrl stays empty unless a non-empty invite code is decoded; qrBitmap is written by
	 * loadQrCode's background thread and is null until generation finishes.
	 */
	String inviteUrl="";
	Bitmap qrBitmap=null;
	String inviteCode="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_invite_friend);

		inviteRecords=new ArrayList<HashMap<String, Object>>();
		
		calendar=Calendar.getInstance();
		
		loadingDialog=new LoadingProgressDialog(this, "正在加载....");
		
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		
		backButton=(ImageView)findViewById(R.id.iv_invite_friend_back);
		
		inviteRoleText=(TextView)findViewById(R.id.tv_invite_friend_invite_role);
		
		iwanTab=(LinearLayout)findViewById(R.id.act_invite_friend_title_iwan);
		myInviteTab=(LinearLayout)findViewById(R.id.act_invite_friend_title_myinvite);
		
		// The first page is selected initially, so its tab starts highlighted.
		iwanTab.setSelected(true);
		myInviteTab.setSelected(false);
		
		// This anonymous listener is later replaced by clickListener, since a view keeps only one
		// click listener.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActInviteFriend.this.finish();
			}
		});
		 
		pageViews=new ArrayList<View>();
		
		viewPager=(ViewPager)findViewById(R.id.invite_friend_viewpage);
		
		// Both pages are inflated once and reused by pageAdapter, so their children can be looked
		// up here before the pager attaches them.
		firstPageView=View.inflate(this, R.layout.invite_friend_view_01, null);
		secondPageView=View.inflate(this, R.layout.invite_friend_view_02, null);
		
		pageViews.add(firstPageView);
		pageViews.add(secondPageView);
		
		viewPager.setAdapter(pageAdapter);
		
		inviteNowButton=(ImageView)firstPageView.findViewById(R.id.iv_invite_friend_invite_now);
		qrImage=(ImageView)firstPageView.findViewById(R.id.iv_invite_friend_my_erweima);
		inviteCodeText=(TextView)firstPageView.findViewById(R.id.tv_invite_friend_my_invitecode);
		qrLoadingText=(TextView)firstPageView.findViewById(R.id.tv_invite_friend_myerweima_loading);
		inviteNowIcon=(ImageView)firstPageView.findViewById(R.id.iv_invite_friend_invite_now);
		
		isPromoterLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_is_promoter);
		noPromoterLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_no_promoter);
		
		myInviteLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_myinvite);
		listNoDataLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_listview_nodata);
		allNoDataLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_all_nodata);
		allHaveDataLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_all_havedata);
		calendarLayout=(LinearLayout)secondPageView.findViewById(R.id.ll_invite_friend_calendar);
		
		cumulativeYieldText=(TextView)secondPageView.findViewById(R.id.tv_invite_friend_leiji_yield);
		monthYieldText=(TextView)secondPageView.findViewById(R.id.tv_invite_friend_benyue_yield);
		firstLevelCountText=(TextView)secondPageView.findViewById(R.id.tv_invite_friend_myinvite);
		inviteArrowsImage=(ImageView)secondPageView.findViewById(R.id.iv_invite_friend_myinvite_arrows);
		secondLevelCountText=(TextView)secondPageView.findViewById(R.id.tv_invite_friend_erji_invite);
		calendarText=(TextView)secondPageView.findViewById(R.id.tv_invite_friend_calendar);
		inviteListView=(MyListView)secondPageView.findViewById(R.id.lv_invite_friend_listview);
		// The list starts empty; rows appear when loadInviteRecords adds data and notifies the
		// adapter.
		inviteListView.setAdapter(recordAdapter);
		
		// Keeps the tabs in step when the user swipes instead of tapping a tab.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(position==0){
					iwanTab.setSelected(true);
					myInviteTab.setSelected(false);
				}else if(position==1){
					iwanTab.setSelected(false);
					myInviteTab.setSelected(true);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		selectedYear=calendar.get(Calendar.YEAR);
		selectedMonth=calendar.get(Calendar.MONTH);
		// The actual maximum for the current month, e.g. 28 or 29 for February, so the first query
		// covers the whole month.
		maxDayOfMonth=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// The summary and the record list load independently; their callbacks may arrive in either
		// order.
		loadInviteSummary();
		
		// Zero-pads single-digit months: selectedMonth 2 gives "03", so the range runs from
		// "-03-01" to "-03-31" with maxDayOfMonth 31.
		if(selectedMonth+1<10){
			loadInviteRecords(selectedYear+"-"+"0"+(selectedMonth+1)+"-"+"01", selectedYear+"-"+"0"+(selectedMonth+1)+"-"+maxDayOfMonth);
			calendarText.setText(selectedYear+" - "+"0"+(selectedMonth+1));
		}else{
			loadInviteRecords(selectedYear+"-"+(selectedMonth+1)+"-"+"01", selectedYear+"-"+(selectedMonth+1)+"-"+maxDayOfMonth);
			calendarText.setText(selectedYear+" - "+(selectedMonth+1));
		}
		
		 // The invite code is the decoded value stored under "userPhone"; an empty preference
		 // leaves the page without code, link or QR code.
		 inviteCode=XorCodec.decrypt(prefs.getString("userPhone", ""));
		 
		 // With no value stored under "HXEAcount", a guide dialog is shown on top of this screen.
		 if("".equals(prefs.getString("HXEAcount", ""))){
				DialogUtil.showHxGuideDialog(ActInviteFriend.this);
			}
		 
		 // The link and QR code are built only when a code exists; otherwise sharing uses the
		 // empty inviteUrl.
		 if(!"".equals(inviteCode)){
			 inviteCodeText.setText("我的邀请码："+inviteCode);
             inviteUrl="http://www.invite.example/mobile/access/register.jsp?recommended="+inviteCode;
             loadQrCode(inviteUrl);
		 }
		 
		// Replaces the earlier back listener; clickListener also finishes the activity for this
		// id.
		backButton.setOnClickListener(clickListener);
		inviteRoleText.setOnClickListener(clickListener);
		iwanTab.setOnClickListener(clickListener);
		myInviteTab.setOnClickListener(clickListener);
		inviteNowButton.setOnClickListener(clickListener);
		qrImage.setOnClickListener(clickListener);
		
		calendarLayout.setOnClickListener(clickListener);
	}
	
	/**
	 * Dispatches every clickable view on the screen by id; loadInviteSummary also attaches it to
	 * myInviteLayout, and it must be assigned before onCreate runs, which field initialization
	 * guarantees.
	 */
	View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_invite_friend_back:
				finish();
				break;
			case R.id.tv_invite_friend_invite_role:
				Intent intent=new Intent(ActInviteFriend.this, ActInviteFriendRole.class);
				startActivity(intent);
				break;
			case R.id.act_invite_friend_title_iwan:
				viewPager.setCurrentItem(0);
				break;
			case R.id.act_invite_friend_title_myinvite:
				viewPager.setCurrentItem(1);
				break;
			case R.id.iv_invite_friend_my_erweima:
				// Taps on the QR image are ignored until the background generation has stored a
				// bitmap.
				if(qrBitmap!=null){
					ActInviteFriend.this.showQrDialog();
				}
				break;
			case R.id.iv_invite_friend_invite_now:
				 // Shares the invite link as both target and content, with the promotional text in
				 // front of it.
				 ShareDialog shareDialog=new ShareDialog(ActInviteFriend.this,"示例应用",inviteUrl,shareText+inviteUrl,inviteUrl,"");
				 shareDialog.show();
				break;
			case R.id.ll_invite_friend_myinvite:
				Intent myFriendIntent=new Intent(ActInviteFriend.this, ActMyFriend.class);
				startActivity(myFriendIntent);
				break;
			case R.id.ll_invite_friend_calendar:
				
				// The dialog is seeded with the current selection, and its listener receives the
				// newly picked values.
				new DateSelectDialog(ActInviteFriend.this, selectedYear, selectedMonth, maxDayOfMonth, new DateSelectDialog.DateSelectListener() {
					
					@Override
					public void onDateSelected(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						
						   // monthOfYear is shown without zero-padding, so March appears as "3"
						   // here but as "03" after onCreate.
						   calendarText.setText(year+" - "+monthOfYear);
						   Log.e("DatePicker", "year= "+year+"  month= "+monthOfYear+"  day= "+dayOfMonth);
						   
						   selectedYear=year;
						   // The listener treats monthOfYear as 1-based, so it is stored minus one
						   // to keep selectedMonth 0-based; the picked day becomes the end of the
						   // range.
						   selectedMonth=monthOfYear-1;
						   maxDayOfMonth=dayOfMonth;
						   
						   if(monthOfYear<10){
							   // Clearing before the reload is required because loadInviteRecords
							   // appends; without it the rows for the old month would stay in the
							   // list.
							   inviteRecords.clear();
							   recordAdapter.notifyDataSetChanged();
							    loadInviteRecords(selectedYear+"-"+"0"+monthOfYear+"-"+"01", selectedYear+"-"+"0"+monthOfYear+"-"+maxDayOfMonth);
						   }else{
							   inviteRecords.clear();
							   recordAdapter.notifyDataSetChanged();
							    loadInviteRecords(selectedYear+"-"+monthOfYear+"-"+"01", selectedYear+"-"+monthOfYear+"-"+maxDayOfMonth);
						   }
					}
				});
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Renders inviteRecords rows; each map must hold all six keys, which loadInviteRecords always
	 * puts, or toString would throw on a missing value.
	 */
	BaseAdapter recordAdapter =new BaseAdapter() {

		@Override
		public int getCount() {
			return inviteRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return inviteRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and every field is rewritten below, so no stale text
			// survives.
			if(convertView==null){
				convertView = LayoutInflater.from(ActInviteFriend.this).inflate(
						R.layout.invite_list_item, null);
			}
			TextView userName=(TextView)convertView.findViewById(R.id.tv_invite_list_item_name);//用户名
			TextView applyTime=(TextView)convertView.findViewById(R.id.tv_invite_list_item_time);//申请时间
			TextView investAmount=(TextView)convertView.findViewById(R.id.tv_invite_list_item_acoumt);//投资金额
			TextView period=(TextView)convertView.findViewById(R.id.tv_invite_list_item_riatn);//周期
			TextView profit=(TextView)convertView.findViewById(R.id.tv_invite_list_item_yiled);//收益
			TextView typeTitle=(TextView)convertView.findViewById(R.id.tv_invite_list_item_calss);//借款标类型
			
			userName.setText(inviteRecords.get(position).get("userName").toString());
			applyTime.setText(inviteRecords.get(position).get("bidTime").toString());
			investAmount.setText(inviteRecords.get(position).get("zcTimeStr").toString());
			period.setText(inviteRecords.get(position).get("ever").toString());
			profit.setText(inviteRecords.get(position).get("earningAmount").toString());
			typeTitle.setText(inviteRecords.get(position).get("classAgent").toString());
			return convertView;
		}
	};
	
	/**加载邀请汇总数据*/
	void loadInviteSummary(){
		// Fetches the first-level invite totals off the UI thread, then updates the second page in
		// onPostExecute.
		new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				Map<String, Object> datas=new HashMap<String, Object>();
				datas.put("tokenId", prefs.getString("tokenId", ""));
				datas.put("leve",1);
				datas.put("pageSize",10);
				datas.put("pageIndex",0);
				return HttpUtils.postJson(ActInviteFriend.this, "http://203.0.113.10:5050/uc/api?service_name=god.getMyRecommendGodList",datas);
			}
			protected void onPostExecute(String result) {
				// Skips the sentinel results "network_not_available", "null" and the empty string,
				// leaving the layouts as inflated.
				if(!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)){
					try {
							JSONObject resultJson = new JSONObject(result);
							// "000000" marks success; any other code shows the server's message
							// and closes the screen.
							if("000000".equals(resultJson.getString("result"))){
								int firstLevelCount=resultJson.getInt("totalFirstLevGods");
								// Any first-level invite shows the promoter and data layouts; zero
								// or fewer shows the no-promoter and no-data layouts instead.
								if(firstLevelCount>0){
									isPromoterLayout.setVisibility(View.VISIBLE);
									noPromoterLayout.setVisibility(View.GONE);
									allNoDataLayout.setVisibility(View.GONE);
									allHaveDataLayout.setVisibility(View.VISIBLE);
									
									if(!resultJson.isNull("totalRegAmount")){
										// Formats to two decimals, e.g. 12.5 becomes "12.50".
										cumulativeYieldText.setText(String.format("%.2f", resultJson.getDouble("totalRegAmount")));
									}else{
										cumulativeYieldText.setText("0.00");
									}
								
									if(!resultJson.isNull("totalMonthAmount")){
										monthYieldText.setText(String.format("%.2f", resultJson.getDouble("totalMonthAmount")));
									}else{
										monthYieldText.setText("0.00");
									}
									
									
								  if(!resultJson.isNull("totalFirstLevGods")){
									    firstLevelCount=resultJson.getInt("totalFirstLevGods");
									    firstLevelCountText.setText(firstLevelCount+"");
									    if(firstLevelCount>0){
									    	inviteArrowsImage.setVisibility(View.VISIBLE);
									    	// The friend-list shortcut becomes clickable only when
									    	// there is at least one first-level invite.
									    	myInviteLayout.setOnClickListener(clickListener);
									    }else{
									    	inviteArrowsImage.setVisibility(View.GONE);
									    }
									    Log.e("sdasd", "tgr_num=="+firstLevelCount);
								   }else{
										firstLevelCountText.setText(0);
										inviteArrowsImage.setVisibility(View.GONE);
									}
									
								  if(!resultJson.isNull("totalSecondLevGods")){
									    secondLevelCountText.setText(resultJson.getString("totalSecondLevGods"));
									}else{
										secondLevelCountText.setText("0");
									}
									
								}else{
									isPromoterLayout.setVisibility(View.GONE);
									noPromoterLayout.setVisibility(View.VISIBLE);
									
									allNoDataLayout.setVisibility(View.VISIBLE);
									allHaveDataLayout.setVisibility(View.GONE);
								}
							}else {
								// A failed result ends the activity after the toast, so the other
								// loads' callbacks may run after finish.
								ServerClient.showToast(ActInviteFriend.this.getApplication(), resultJson.getString("resultdesc"));
								ActInviteFriend.this.finish();
							}
					} catch (JSONException e) {
						// Malformed JSON shows a toast and the empty-list placeholder, but the
						// screen stays open.
						e.printStackTrace();
						ServerClient.showToast(ActInviteFriend.this.getApplication(),"网络异常，请稍后再试");
						listNoDataLayout.setVisibility(View.VISIBLE);
						inviteListView.setVisibility(View.GONE);
					}
				}
			};
		}.execute();
	}
		
	/**加载邀请二维码*/
	public void loadQrCode(String url){
		// Generates the QR code in the background, then shows it and hides the loading text on the
		// UI thread.
		new AsyncTask<String, Void, Bitmap>(){
			protected Bitmap doInBackground(String... params) {
				// Builds a 250x250 QR image of the URL with the app icon resource passed in, and
				// stores it in qrBitmap before returning it.
				qrBitmap=QrCodeUtils.createQrCode(params[0], 250, 250, BitmapFactory.decodeResource(getResources(), R.mipmap.invite_frend_qrcode_icon), "");
				return qrBitmap;
			};
			protected void onPostExecute(Bitmap result) {
				// On a null result the loading text stays visible and qrBitmap remains null, so
				// taps on the image do nothing.
				if(result!=null){
					qrImage.setImageBitmap(result);
					qrLoadingText.setVisibility(View.GONE);
				}
				super.onPostExecute(result);
			}
		}.execute(url);
	}
	
	/**加载邀请记录*/
	 void loadInviteRecords(final String starttime,final String endtime){
		// Requests the records between starttime and endtime (strings like "yyyy-MM-01") and
		// appends the parsed rows to inviteRecords.
		new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				Map<String, Object> datas=new HashMap<String, Object>();
				// The user id is decoded from preferences the same way as the invite code.
				datas.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				datas.put("tokenId", prefs.getString("tokenId", ""));
				// Asks for a single page of up to 100 records; nothing here requests further
				// pages.
				datas.put("pageSize", 100);
				datas.put("pageIndex", 1);
				datas.put("starttime", params[0]);
				datas.put("endtime", params[1]);
				return HttpUtils.postJson(ActInviteFriend.this, "http://203.0.113.10:5050/api?service_name=mbm_getmyrecommend_req",datas);
			}
			protected void onPostExecute(String result) {
				if(!"network_not_available".equals(result) && !"null".equals(result)){
					// An empty response leaves the list and placeholder unchanged.
					if(!"".equals(result)){
					try {
							JSONObject resultJson = new JSONObject(result);
							if("000000".equals(resultJson.getString("result"))){
								JSONArray jsonArray=resultJson.getJSONArray("object");
								// An empty array shows the no-data placeholder instead of the
								// list.
								if(jsonArray.length()>0){
									for (int i = 0; i <jsonArray.length(); i++) {
										JSONObject jsonObject=jsonArray.getJSONObject(i);
										double bidMoney=jsonObject.getDouble("bidMoney");
										int dateType=jsonObject.getInt("dateType");
										int deadline=jsonObject.getInt("deadline");
										String period="";
										// dateType 2 means a term in months, anything else days:
										// deadline 3 gives "3个月" or "3天".
										if(dateType==2){
											period=deadline+"个月";
										}else{
											period=deadline+"天";
										}
										String classAgent=jsonObject.getString("level");
										// Drops the first character of the level string, e.g. "x1"
										// becomes "1"; "" and "null" pass through unchanged.
										if(!"".equals(classAgent) && !"null".equals(classAgent)){
											classAgent=classAgent.substring(1, classAgent.length());
										}
										String name=jsonObject.getString("name");
										if(!"".equals(name) && !"null".equals(name)){
											// Masks the name to its first character plus "**",
											// e.g. "abc" becomes "a**".
											name=name.substring(0, 1)+"**";
										}
										
										String bidTime=jsonObject.getString("bidTime");
										if(!"".equals(bidTime) && !"null".equals(bidTime)){
											// Keeps only the first ten characters of the bid time,
											// so a longer timestamp is cut to its date part.
											bidTime=bidTime.substring(0, 10);
										}
										
										HashMap<String, Object> map=new HashMap<String, Object>();
										map.put("userName", name);
										// The bid amount is divided by 10000 before formatting,
										// e.g. 25000 becomes "2.50".
										map.put("zcTimeStr", String.format("%.2f", bidMoney/10000));
										map.put("classAgent", classAgent);
										map.put("ever", period);
										map.put("bidTime", bidTime);
										map.put("earningAmount", String.format("%.2f", jsonObject.getDouble("money")));
										
										inviteRecords.add(map);
									}
									// Notifies once after the whole batch is added, then swaps the
									// placeholder for the list.
									recordAdapter.notifyDataSetChanged();
									listNoDataLayout.setVisibility(View.GONE);
									inviteListView.setVisibility(View.VISIBLE);
								}else{
									listNoDataLayout.setVisibility(View.VISIBLE);
									inviteListView.setVisibility(View.GONE);
								}
							}else {
								ServerClient.showToast(ActInviteFriend.this.getApplication(), resultJson.getString("resultdesc"));
								ActInviteFriend.this.finish();
							}
					} catch (JSONException e) {
						e.printStackTrace();
						ServerClient.showToast(ActInviteFriend.this.getApplication(),"网络异常，请稍后再试");
						listNoDataLayout.setVisibility(View.VISIBLE);
						inviteListView.setVisibility(View.GONE);
					}
					}
				}
			};
		}.execute(starttime,endtime);
	}
	 
	    /**
	     * Shows the QR code enlarged in a full-width dialog that closes when touched outside.
	     */
	    public void showQrDialog() {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			View view = LayoutInflater.from(this).inflate(R.layout.act_invite_friend_qr_dialog, null);
			WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
			// The window is widened to full width before the content is set; height follows the
			// content.
			layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(layoutParams);
			ImageView qrDialogImage=(ImageView)view.findViewById(R.id.act_invite_friend_qr_dialog_img);
			// If no QR bitmap exists yet, a logo resource is shown in its place.
			if(qrBitmap!=null){
				qrDialogImage.setImageBitmap(qrBitmap);
			}else{
				qrDialogImage.setImageResource(R.mipmap.lzzxlogo);
			}
			dialog.setContentView(view);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	
	/**
	 * Serves the two pre-inflated pages; each page view itself is the key object for the pager.
	 */
	PagerAdapter pageAdapter=new PagerAdapter(){
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in pageViews so instantiateItem can add it back
			// later.
			container.removeView(pageViews.get(position));
		}
		
		@Override
		public int getCount() {
			return pageViews.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The returned key is the page view, which is why isViewFromObject can compare by
			// identity.
			container.addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
	};

	@Override
	public void finish() {
		Log.e("ActInviteFriend", "finish()");
		if(qrBitmap!=null && !qrBitmap.isRecycled()){
			qrBitmap=null;
		}
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("ActInviteFriend", "onResume()");
	}
	
}
