/*
 * Shows the signed-in user's red packets in a pull-to-refresh list. onCreate creates dataList, the
 * loading dialog and the preferences before initViews, because the refresh listener clears
 * dataList and calls loadPage, which shows the dialog and reads the stored user id and token.
 * loadPage posts the request on a background thread. On the UI thread it sorts the returned
 * packets into unused, used and expired groups, orders each group by amount from largest to
 * smallest, and appends them in that order to dataList for the anonymous adapter to draw. The
 * click listener either closes the screen or opens the usage help screen.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActMyWelfareRedPack extends BaseActivity{
	XListView listView;
	ArrayList<View> viewList;
	/**
	 * Rows read by the adapter. loadPage fills each map with redp_id, redp_ms, name, money (an
	 * Integer), timestamp and status, where status is 1 for unused, 2 for expired and 0 for used.
	 */
	List<Map<String, Object>> dataList;
	TextView useRoleView;
	ImageView backButton,noDataView;
	SharedPreferences preferences = null;
	LoadingProgressDialog loadingDialog = null;
	
	/**
	 * Returns a new list sorted by money from largest to smallest, and empties the list passed in.
	 * Each pass scans for the largest value and moves that element into the result. On a tie the
	 * earlier element stays ahead, because only a strictly larger value replaces max. Example:
	 * money 5, 20, 10 gives 20 on the first pass, leaving 5, 10, then 10, then 5. Every money
	 * value must parse as an int, or Integer.valueOf throws NumberFormatException. An empty input
	 * returns an empty list.
	 */
	public ArrayList<Map<String,Object>> sortByMoney(ArrayList<Map<String,Object>> list){
		ArrayList<Map<String,Object>> sortList = new ArrayList<Map<String,Object>>();
        if (list.size() != 0) {
            // The loop has no increment, so i stays 0. It ends only because each pass removes one
            // element until list.size() reaches 0.
            for (int i = 0; i < list.size();) {
               // 每轮取出金额最大的一项放入sortList并从原表移除，得到按金额降序的列表
                Map<String, Object> max = list.get(i);
                int maxMoney = Integer.valueOf(max.get("money").toString());
                // position starts at 0 to match max, which starts as list.get(i) with i always 0.
                // If no later element is larger, the first element is the one removed.
                int position = 0;
                for (int j = 1; j < list.size(); j++) {
                    Map<String, Object> temp = list.get(j);
                    if (maxMoney < Integer.valueOf(temp.get("money").toString())) {
                        maxMoney = Integer.valueOf(temp.get("money").toString());
                        max = list.get(j);
                        position = j;
                    }
                    
                }// end 一次遍历完成
                sortList.add(max);
                list.remove(position);
                Log.e("list", "list == "+list.size());
            }
        }
		return sortList;
	}
	
	//初始化布局信息
	public void initViews(){
		viewList = new ArrayList<View>();
		useRoleView = (TextView) findViewById(R.id.tv_finance_redbag_use_role);
		backButton = (ImageView) findViewById(R.id.iv_finance_redbag_back);
		noDataView = (ImageView) findViewById(R.id.iv_redbag_mine_nodata);
		listView = (XListView) findViewById(R.id.lv_redbag_mine_listview);
		listView.setSelected(false);
		listView.setAdapter(adapter);	
		listView.setXListViewListener(new XListView.XListViewPageListener() {
			
			@Override
			public void onRefresh(int pageIndex) {
				// Clearing first makes a refresh replace the rows instead of appending to them.
				// Notifying at once keeps the adapter's count in step with the emptied list while
				// the request runs.
				dataList.clear();
				adapter.notifyDataSetChanged();
				loadPage(pageIndex);
			}
			
			@Override
			public void onLoadMore(int pageIndex) {
			}
		});
		listView.triggerRefresh();
		useRoleView.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
	}
	
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_finance_redbag_back:
				finish();
				break;
			case R.id.tv_finance_redbag_use_role:
				Intent intent = new Intent(ActMyWelfareRedPack.this, ActMyWelfareRedPackUseHelp.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 我的红包数据加载完成后的适配器
	 * **/
	BaseAdapter adapter = new BaseAdapter() {
		
		// Reuses convertView when one is given and looks up the row's child views on every call.
		// Colours, background and the state label are chosen from status: 1 gets the bright
		// background and red amount, 2 gets the grey style labelled expired, and any other value
		// gets the grey style labelled used.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ActMyWelfareRedPack.this).inflate(R.layout.act_my_welfare_red_pack_list_item, null);
			}
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_redbag_mine_list_item);
			TextView money = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_money);
			TextView moneyunit = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_money_unit);
			TextView title = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_title);
			TextView redbag_id = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_id);
			TextView limit = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_limit);
			TextView howlong = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_clock);
			TextView endTime = (TextView) convertView.findViewById(R.id.tv_redbag_mine_list_item_timeto);
			
			// Every row map must hold status and timestamp, or toString throws
			// NullPointerException. loadPage always sets both.
			int status = Integer.valueOf(dataList.get(position).get("status").toString());
			String timeend = dataList.get(position).get("timestamp").toString();
			if(status == 1){
				money.setTextColor(Color.parseColor("#ff533f"));
				moneyunit.setTextColor(Color.parseColor("#ff533f"));
				title.setTextColor(Color.parseColor("#333333"));
				redbag_id.setTextColor(Color.parseColor("#808080"));
				limit.setTextColor(Color.parseColor("#808080"));
				endTime.setTextColor(Color.parseColor("#808080"));
				howlong.setTextColor(Color.parseColor("#ff533f"));
				
				layout.setBackgroundResource(R.mipmap.act_redbag_mine_bg_briht);
				howlong.setText("未使用");
			}else if(status == 2){
				money.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				moneyunit.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				title.setTextColor(Color.parseColor("#999999"));
				redbag_id.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				limit.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				endTime.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				howlong.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				
				layout.setBackgroundResource(R.mipmap.act_redbag_mine_bg_gay);
				howlong.setText("已过期");
			}else{
				money.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				moneyunit.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				title.setTextColor(Color.parseColor("#999999"));
				redbag_id.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				limit.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				endTime.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				howlong.setTextColor(getResources().getColor(R.color.finance_redbag_mine_text));
				
				layout.setBackgroundResource(R.mipmap.act_redbag_mine_bg_gay);
				howlong.setText("已使用");
			}
			
			money.setText(dataList.get(position).get("money").toString());
			title.setText(dataList.get(position).get("name").toString());
			// String concatenation turns a missing redp_id into the text "null" instead of
			// throwing, unlike the toString calls on the other fields.
			redbag_id.setText("红包ID："+dataList.get(position).get("redp_id"));
			limit.setText(dataList.get(position).get("redp_ms").toString());
			endTime.setText("有效期至"+timeend);
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}
	};
	
	
	/**
	 * Shows the dialog, then sends pageIndex with a fixed pageSize of 100. Only onPostExecute
	 * touches dataList and the views, so every change to the list stays on the UI thread.
	 */
	public void loadPage(final int pageIndex) {
		loadingDialog.show();
		new AsyncTask<Integer, Void, String>(){

			@Override
			protected String doInBackground(Integer... params) {
				Map<String, Object> data = new HashMap<String, Object>();
				// The stored user id goes through XorCodec.decrypt before it is sent, while the
				// token is sent as stored. A missing key falls back to the getString default.
				data.put("godId", XorCodec.decrypt(preferences.getString("userID", "")));
				data.put("tokenId", preferences.getString("tokenId", ""));
				data.put("pageIndex", params[0]);
				data.put("pageSize", 100);
				return HttpUtils.postJson(ActMyWelfareRedPack.this, "http://203.0.113.10:5050/api?service_name=mbm_myredpacked_list_req", data);
			}
			
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The three listed result strings count as no response. They skip parsing, show
				// the timeout toast and pass 202 to stopLoading.
				if(!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result))
				{
					try {
						JSONObject js = new JSONObject(result);
						String resultId = js.getString("result");
						// Only this result code is parsed as data. Any other code shows the
						// server's resultdesc and closes the screen.
						if("000000".equals(resultId))
						{
							ArrayList<Map<String, Object>> usableList = new ArrayList<Map<String,Object>>();
							ArrayList<Map<String, Object>> usedList = new ArrayList<Map<String,Object>>();
							ArrayList<Map<String, Object>> expiredList = new ArrayList<Map<String,Object>>();
							JSONArray js_list = js.getJSONArray("object");
							int len = js_list.length(); 
				            if(len != 0){
		                        for (int i = 0; i < len; i++){
		                        	JSONObject jo = js_list.getJSONObject(i);
		                        	Map<String, Object> map = new HashMap<String, Object>();
		                        	// A packet is sorted by credit_id and the date comparison. If
		                        	// credit_id is 0 and compareDates(curr_time, timestamp)
		                        	// returns 0 or less, it gets status 1 and goes to usableList.
		                        	// If credit_id is 0 and the comparison is positive, it gets
		                        	// status 2 and goes to expiredList. Any non-zero credit_id
		                        	// gives status 0 and usedList.
		                        	int creditId = jo.getInt("credit_id");
		                        	String nowTime = jo.getString("curr_time");
		                        	String overTime = jo.getString("timestamp");
		                        	
		                        	map.put("redp_id", jo.getString("redp_id")); 	
		                        	map.put("redp_ms", jo.getString("redp_ms")); 	
		                        	map.put("name", jo.getString("redpack_name")); 	
		                        	// money is stored as an Integer from getInt. sortByMoney and
		                        	// the adapter read it back through toString.
		                        	map.put("money", jo.getInt("decimal")); 	
		                        	map.put("timestamp", jo.getString("timestamp")); 	
		                        	
		                        	if(creditId == 0){
		                        		if(AppUtils.compareDates(nowTime,overTime)<=0){
		                        			map.put("status", 1);
		                                    usableList.add(map);
		                        		}else{
	                        				map.put("status", 2);
			                                expiredList.add(map);
		                        		}
		                        	}else{
		                        		map.put("status", 0);
		                                usedList.add(map);
		                        	}
		                        }
			                    // ---------红包列表按金额降序排列---------
			                        if(usableList.size() > 1){
									usableList = sortByMoney(usableList);} 
			                        if(usedList.size() > 1){
										usedList = sortByMoney(usedList);} 
			                    	if(expiredList.size() > 1){
									expiredList = sortByMoney(expiredList);}
			                    // ---------红包列表按金额降序排列---------
			                    	for(int j = 0; j< usableList.size(); j++){
								    	dataList.add(usableList.get(j));
								    }
								    for(int j = 0; j< usedList.size(); j++){
								        dataList.add(usedList.get(j));
								    }
								    for(int j = 0; j< expiredList.size(); j++){
								        dataList.add(expiredList.get(j));
								    }
								    
									// len is compared with the fixed pageSize. A page with fewer
									// than 100 items passes 201 to stopLoading, and a full page
									// passes 203.
									if(len<100){
										listView.stopLoading(201);
									}else{
										listView.stopLoading(203);
									}
									adapter.notifyDataSetChanged();
									noDataView.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
			                    
				            }else{
				            	// When the page is empty and rows already exist, the list only
				            	// stops loading with 201. Otherwise the no-data image takes the
				            	// list's place.
				            	if(dataList.size()>0){
				            		listView.stopLoading(201);
				            	}else{
				            		noDataView.setVisibility(View.VISIBLE);
					            	listView.setVisibility(View.GONE);
				            	}
				            }
						}else
						{
							ServerClient.showToast(getApplication(),js.getString("resultdesc"));
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
						listView.stopLoading(202);
					}
				}else{
					ServerClient.showToast(getApplication(), "网络连接超时");
					listView.stopLoading(202);
				}
				// The dialog is dismissed on every path, including the branch that has already
				// called finish().
				loadingDialog.dismiss();
			};
			
		}.execute(pageIndex);
			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_welfare_red_pack);
		// dataList must exist before initViews, because the adapter's getCount and the refresh
		// listener both read it.
		dataList = new ArrayList<Map<String,Object>>();
		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		initViews();
	
	}
	

}
