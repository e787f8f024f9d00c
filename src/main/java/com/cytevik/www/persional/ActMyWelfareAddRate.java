/*
 * Lists the user's add-rate coupons in an XListView, grouped as unused, then used, then expired,
 * with each group ordered by descending rate. The list's refresh callback clears rateList and
 * calls loadPage. loadPage posts to the list service with types 1, gives each entry a status,
 * sorts the three groups with sortByDecimal and appends them to rateList for the adapter to
 * render. onCreate must create rateList, the dialog and prefs before initViews, because initViews
 * triggers the first refresh at once. Used coupons link to ActBidDetailes with their credit id.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.invest.ActBidDetailes;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActMyWelfareAddRate extends BaseActivity{
	
	
	/**
	 * Shared by the adapter and loadPage. Each map holds limit, desc, title, decimal, timestamp,
	 * creditId and status, and getView calls toString on them, so every key must be present and
	 * non-null.
	 */
	List<Map<String,Object>> rateList;
	
	
	TextView useRoleText;
	ImageView backButton;
	ImageView noDataImage;
	XListView listView;
	
	SharedPreferences prefs = null;
	LoadingProgressDialog loadingDialog = null;
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.iv_my_welfare_add_rate_back:
				finish();
				break;
			case R.id.tv_my_welfare_add_rate_use_role:
				Intent intent = new Intent(ActMyWelfareAddRate.this,ActMyWelfareAddRateUseHelp.class);
				startActivity(intent);
				
				break;
			}
		}
	};
	
	
	/**
	 * Reads rateList directly, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return rateList.size();
		}

		@Override
		public Object getItem(int position) {
			return rateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so each status branch below sets every color, the background and
			// the status text, so that a reused row never keeps another status's look.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActMyWelfareAddRate.this).inflate(R.layout.act_my_welfare_add_rate_list_item, null);
			}
			LinearLayout cardLayout = (LinearLayout) convertView.findViewById(R.id.ll_mywelfare_addrate_list_item);
			TextView decimalView = (TextView) convertView.findViewById(R.id.tv_mywelfare_addrate_list_item_decimal);
			TextView titleView = (TextView) convertView.findViewById(R.id.tv_mywelfare_addrate_list_item_title);
			TextView limitView = (TextView) convertView.findViewById(R.id.tv_mywelfare_addrate_list_item_limit);
			TextView clockView = (TextView) convertView.findViewById(R.id.tv_mywelfare_addrate_list_item_clock);
			TextView timeOutView = (TextView) convertView.findViewById(R.id.tv_mywelfare_addrate_list_item_timeout);
			TextView investView = (TextView) convertView.findViewById(R.id.tv_mywelfare_addrate_list_item_invest);
			
			
			// status is stored as an Integer by loadPage and is parsed back from its string form
			// here.
			int status = Integer.valueOf(rateList.get(position).get("status").toString());
			
			if(status == 1){  //亮的  未使用
				decimalView.setTextColor(Color.parseColor("#ff533f"));
				titleView.setTextColor(Color.parseColor("#333333"));
				limitView.setTextColor(Color.parseColor("#808080"));
				timeOutView.setTextColor(Color.parseColor("#808080"));
				clockView.setTextColor(Color.parseColor("#ff533f"));
				cardLayout.setBackgroundResource(R.mipmap.act_redbag_mine_bg_briht);
				
				clockView.setText("未使用");
				investView.setText("");
			}else if(status == 2){
				decimalView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				titleView.setTextColor(Color.parseColor("#999999"));
				limitView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				timeOutView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				clockView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				cardLayout.setBackgroundResource(R.mipmap.act_redbag_mine_bg_gay);
				
				clockView.setText("已过期");
				investView.setText("");
			}else{
				decimalView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				titleView.setTextColor(Color.parseColor("#999999"));
				limitView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				timeOutView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				clockView.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				cardLayout.setBackgroundResource(R.mipmap.act_redbag_mine_bg_gay);
				
				clockView.setText("已使用");
				investView.setText("投资标的："+ rateList.get(position).get("desc").toString());
				investView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				final String creditId = rateList.get(position).get("creditId").toString();
				investView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(ActMyWelfareAddRate.this,ActBidDetailes.class);
						intent.putExtra("id", creditId);
						startActivity(intent);
					}
					
				});
			}
			// decimal is stored as a Double, so 1.5 shows as "1.5%" and 2 shows as "2.0%".
			decimalView.setText(rateList.get(position).get("decimal").toString() + "%");
			titleView.setText(rateList.get(position).get("title").toString());
			limitView.setText(rateList.get(position).get("limit").toString());
			timeOutView.setText("有效期至" + rateList.get(position).get("timestamp").toString());
			
			return convertView;
		}
	};
	

	/**
	 * 添加排序规则（从大到小）
	 * */
	public ArrayList<Map<String, Object>> sortByDecimal(ArrayList<Map<String, Object>> list){
		ArrayList<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
		if(list.size() != 0){
			// repeatedly move the entry with the largest decimal to the new list
			while(0 < list.size()){
				Map<String, Object> maxElement = list.get(0);
				double decimal = Double.valueOf(maxElement.get("decimal").toString());
				int maxIndex = 0;
				for(int j=1; j<list.size(); j++){
					double tmpDecimal = Double.valueOf(list.get(j).get("decimal").toString());
					if(decimal < tmpDecimal){
						maxElement = list.get(j);
						decimal = tmpDecimal;
						maxIndex = j;
					}
				}
				newList.add(maxElement);
				list.remove(maxIndex);
				Log.e("list", "list == "+list.size());
			}
		}
		
		return newList;
	}
	
	public void initViews(){
		useRoleText = (TextView) findViewById(R.id.tv_my_welfare_add_rate_use_role);
		backButton = (ImageView) findViewById(R.id.iv_my_welfare_add_rate_back);
		noDataImage = (ImageView) findViewById(R.id.iv_my_welfare_add_rate_nodata);
		listView = (XListView) findViewById(R.id.lv_my_welfare_add_rate_listview);
		
		listView.setSelected(false);
		listView.setAdapter(adapter);
		
		listView.setXListViewListener(new XListView.XListViewPageListener() {

			@Override
			public void onRefresh(int pageIndex) {
				// Clearing and notifying before the load makes the list show empty while fetching,
				// and stops the new page from being appended after the old rows.
				rateList.clear();
				adapter.notifyDataSetChanged();
				loadPage(pageIndex);
			}
			
			@Override
			public void onLoadMore(int pageIndex) {
			}
		});
		
		// Fires onRefresh straight away, which is why rateList, prefs and loadingDialog must
		// already exist when initViews runs.
		listView.triggerRefresh();
		
		useRoleText.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	
	public void loadPage(int pageIndex) {
		loadingDialog.show();
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				map.put("tokenId", prefs.getString("tokenId", ""));
				
				// The page index from XListView arrives here through execute(pageIndex) as
				// params[0].
				map.put("pageIndex", params[0]);
				map.put("pageSize", 100);
				map.put("types", 1);

				String url = "http://203.0.113.10:5050/api?service_name=mbm_myredpacked_list_req";
				return HttpUtils.postJson(ActMyWelfareAddRate.this, url, map);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if ("network_not_available".equals(result) || "null".equals(result)
						|| "".equals(result)) {
					ServerClient.showToast(getApplication(), "网络连接超时");
					listView.stopLoading(202);
				} else {
					try {
						JSONObject json = new JSONObject(result);
						String code = json.getString("result");
						if ("000000".equals(code)) {
							// Each status gets its own bucket so that each can be sorted on its
							// own before the buckets are joined.
							ArrayList<Map<String, Object>> unlockRedBag = new ArrayList<Map<String, Object>>();
							ArrayList<Map<String, Object>> usedUnlockRedBag = new ArrayList<Map<String, Object>>();
							ArrayList<Map<String, Object>> expireRedBag = new ArrayList<Map<String, Object>>();
							JSONArray array = json.getJSONArray("object");
							int n = array.length();
							if(n != 0){
								for (int i = 0; i < n; i++) {
									JSONObject obj = array.getJSONObject(i);
									Map<String, Object> map = new HashMap<String,Object>();
									
									int creditId = obj.getInt("credit_id");
									String currTime = obj.getString("curr_time");
									String timestamp = obj.getString("timestamp");
									
									map.put("limit", obj.getString("redp_ms"));
									map.put("desc", obj.getString("title"));
									map.put("title", obj.getString("redpack_name"));
									map.put("decimal", obj.getDouble("decimal"));
									map.put("timestamp", timestamp);
									map.put("creditId", String.valueOf(creditId));
									// credit_id 0 with compareDates zero or less gives status 1
									// (unused). credit_id 0 with a positive compareDates gives
									// status 2, shown as "已过期". Any other credit_id gives status
									// 0, a used coupon linked to that bid. For example, credit_id
									// 0 and compareDates 1 puts the entry in expireRedBag.
									if(creditId == 0){	
										if(AppUtils.compareDates(currTime, timestamp) <= 0){
											map.put("status", 1);
											unlockRedBag.add(map);
										}else{
											map.put("status", 2);
											expireRedBag.add(map);
										}
									}else{	
										map.put("status", 0);
										usedUnlockRedBag.add(map);
									}
								}

								// Lists of zero or one entry are already in order, so sorting is
								// skipped.
								if(unlockRedBag.size() > 1){
									unlockRedBag = sortByDecimal(unlockRedBag);
								}
								if(usedUnlockRedBag.size() > 1){
									usedUnlockRedBag = sortByDecimal(usedUnlockRedBag);
								}
								if(expireRedBag.size() > 1){
									expireRedBag = sortByDecimal(expireRedBag);
								}
								
								// This append order sets the display order: unused first, then
								// used, then expired.
								for(int i=0; i<unlockRedBag.size(); i++){
									rateList.add(unlockRedBag.get(i));
								}
								for(int i=0; i<usedUnlockRedBag.size(); i++){
									rateList.add(usedUnlockRedBag.get(i));
								}
								for(int i=0; i<expireRedBag.size(); i++){
									rateList.add(expireRedBag.get(i));
								}
								
								// The status passed depends on whether the reply held fewer
								// entries than the requested page size of 100.
								if (n < 100) {
									listView.stopLoading(201);
								} else {
									listView.stopLoading(203);
								}
								adapter.notifyDataSetChanged();
								noDataImage.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							} else {
								// On an empty reply, rows already shown are kept; otherwise the
								// list is swapped for the no-data image. Right after a refresh
								// rateList is empty, so the image is what appears.
								if(rateList.size() >0) {
									listView.stopLoading(201);
								}else{
									noDataImage.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							}
						} else {
							ServerClient.showToast(getApplication(),json.getString("resultdesc"));
							// A result code other than the expected one shows resultdesc and
							// closes the screen.
							finish();
						}
					} catch (Exception e) {
						// Rows are appended only after the whole array has parsed, so a bad entry
						// leaves rateList unchanged. Loading then stops with the same status as a
						// network failure.
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
						listView.stopLoading(202);
					}

				}
				// Dismissed on every path, including the error paths.
				loadingDialog.dismiss();
				
			}

		}.execute(pageIndex);
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_welfare_add_rate);

		// Created before initViews, because the adapter's getCount and the immediate refresh both
		// touch rateList.
		rateList = new ArrayList<Map<String,Object>>();
		
		loadingDialog = new LoadingProgressDialog(this,"正在加载....");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		initViews();
	}

	
}
