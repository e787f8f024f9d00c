/*
 * Shows two paged lists of the user's records on a two-tab TabHost: the left tab lists items from
 * listmytiyanjuan and the right tab lists items from listmytiyanbiao. Each list's XListView
 * listener calls a loader with a page number. The loader fetches 20 items on a background task,
 * turns each JSON object into a HashMap whose keys the matching adapter reads, appends the maps to
 * the shared list and reports through stopLoading whether more pages may follow. The left list is
 * refreshed once its lists are set up; the right one is refreshed only when its tab is selected
 * before a bid response has been parsed.
 */
package com.cytevik.www.persional;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActTiyanMoney extends BaseActivity{

	TabHost tabHost;

	ImageView backButton;

	XListView bidList,juanList;

	LayoutInflater inflater;

	/**
	 * Row data for the two adapters; each map holds values under the keys that the adapter's
	 * getView reads. Both lists are created in initLists.
	 */
	List<HashMap<String,Object>> bidData;
	List<HashMap<String,Object>> juanData;

	/**
	 * Set in the finally block once a bid response reaches parsing. It stays false after a network
	 * failure, so selecting the tab again retries.
	 */
	boolean bidLoaded = false;

	LoadingProgressDialog loadingDialog = null;

	/**
	 * Needs inflater already set, since the tab indicators are inflated from layouts here.
	 */
	public void initTabs(){

		backButton = (ImageView) findViewById(R.id.iv_creditor_rights_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tabHost = (TabHost) findViewById(R.id.edit_item_tab_host);
		// setup must come before addTab for a TabHost looked up by id.
		tabHost.setup();
		tabHost.addTab(
				tabHost.newTabSpec("myTiyanJuan").setIndicator(
                    inflater.inflate(
                        R.layout.act_tiyan_money_title_left,
                        null
                    )
                ).setContent(
					R.id.ll_tiyan_money_conten_left
                )
		);
		tabHost.addTab(
				tabHost.newTabSpec("myTiyanBid").setIndicator(
                    inflater.inflate(
                        R.layout.act_tiyan_money_title_right,
                        null
                    )
                ).setContent(
					R.id.ll_tiyan_money_conten_right
                )
		);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// the bid list is loaded lazily the first time its tab is shown
				if ("myTiyanBid".equals(tabId) && !bidLoaded) {
					bidList.refresh(true);

				}
			}
		});

		initLists();

	}


	/**
	 * Loads one page of the left list; the page number comes from the XListView listener.
	 */
	public void loadJuanPage(int page) {

        loadingDialog.show();

        new AsyncTask(){
			protected String requestJuan(Integer ... params) {
				// The page size is fixed at 20, and the last-page check below compares against the
				// same number.
				String request = "page="+params[0]+"&pagesize=20";
				return ServerClient.requestServer(
                    ActTiyanMoney.this.getApplication(),
                    "okisbankapp/listmytiyanjuan",
                    request
                );
			}

			protected void applyJuan(String response) {
                loadingDialog.dismiss();
				// On a failed request: a toast and stopLoading(202), with the list data left
				// unchanged.
				if(
                    "network_not_available".equals(response) ||
                    "null".equals(response) ||
                    "".equals(response)
                ){
                    ServerClient.showToast(
                        ActTiyanMoney.this.getApplication(),
                        "网络不可用，请稍后再试"
                    );
					juanList.stopLoading(202);
				}else{
					try {
						
						JSONObject result = new JSONObject(response);
						JSONArray jarray = result.getJSONArray("list");
						int itemcount = jarray.length();
						if(itemcount != 0){

							for(int i = 0;i < itemcount;i++){
								JSONObject obj = jarray.getJSONObject(i);
								String exNum = obj.getString("experienceNum");
								String amount = obj.getString("amount");
								String statusString = obj.getString("experienceGoldStatus");
								String endTime = obj.getString("endTime");
								String status = "";
								// Four known status codes map to labels; any other code gets the
								// same label as YGQ.
								if ("WLY".equals(statusString)) {
									status = "未领取";
								}else if ("YLY".equals(statusString)) {
									status = "未使用";
								}else if ("YSY".equals(statusString)) {
									status = "已使用";
								}else if ("YGQ".equals(statusString)) {
									status = "已过期";
								}else{
									status = "已过期";
								}
								HashMap<String,Object> item = new HashMap<String,Object>();
								item.put(
										"exNum",
										exNum
								);
								item.put(
										"amount",
										amount 
								);
								item.put(
										"status",
										status
								);
								item.put(
										"endTime",
										endTime 
								);
								// Pages are appended; this class never clears juanData, so the
								// list grows with each page loaded.
								juanData.add(item);	
							}
							juanAdapter.notifyDataSetChanged();
							if (juanData.size() > 0) {
								// A page shorter than 20 is treated as the last one. For example,
								// 13 items give stopLoading(205), while exactly 20 give 203.
								if (itemcount < 20) {
									Log.e("datalistjuan", "datalistjuan==:"+juanData.size()+"\n" +
				                        "itemcount==:"+itemcount);
		                            juanList.stopLoading(205);
		                        }else{
		                        	juanList.stopLoading(203);
		                        }
							}else{
								juanList.stopLoading(205);
							}
							
							
						}else{
							// An empty page gives 201 when earlier pages already filled the list
							// and 205 when the list is still empty.
							if (juanData.size() > 0) {
								juanList.stopLoading(201);
							}else{
								juanList.stopLoading(205);
							}
							
						}
					} catch (JSONException e) {
                        ServerClient.showToast(
                            ActTiyanMoney.this.getApplication(),
                            "网络不可用，请稍后再试"
                        );
						juanList.stopLoading(202);
					}
				}
				super.onPostExecute(response);
			}

			// execute passes the Integer[] holding the page as params, so the cast holds and
			// params[0] is the page number.
			protected Object doInBackground(Object[] params) {
				return requestJuan((Integer[]) params);
			}

			protected void onPostExecute(Object o) {
				applyJuan((String) o);
			}


		}.execute(new Integer[]{page});

	}

	/**
	 * The adapters are field initialisers that read bidData and juanData only when called. They
	 * are built before those lists exist, so nothing may query them until initLists has created
	 * the lists.
	 */
	BaseAdapter bidAdapter = new BaseAdapter() {
        
		@Override
		public int getCount() {
			return bidData.size();
		}

		@Override
		public Object getItem(int position) {
			return bidData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Reuses convertView when one is given. Each value is shown through toString, so every key
		// must be present in the row's map.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.act_tiyan_money_list_item_right, null);
			}else{
				view = convertView;
			}

			TextView id,amount,rate,nextDay,status;

			id = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_right_id);
			amount = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_right_amount);
			rate = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_right_rate);
			nextDay = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_right_nextday);
			status = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_right_status);

			id.setText(bidData.get(position).get("planId").toString());
			amount.setText(bidData.get(position).get("addMoney").toString());
			rate.setText(bidData.get(position).get("rate").toString());
			nextDay.setText(bidData.get(position).get("nextDay").toString());
			status.setText(bidData.get(position).get("zhuangtai").toString());

			return view;
		}
	};
	BaseAdapter juanAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return juanData.size();
		}

		@Override
		public Object getItem(int position) {
			return juanData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.act_tiyan_money_list_item_left, null);
			}else{
				view = convertView;
			}

			TextView id,amount,status,endTime;

			id = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_left_id);
			amount = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_left_amount);
			status = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_left_status);
			endTime = (TextView) view.findViewById(R.id.act_tiyan_money_listitem_left_endtime);

			id.setText(juanData.get(position).get("exNum").toString());
			amount.setText(juanData.get(position).get("amount").toString());
			status.setText(juanData.get(position).get("status").toString());
			endTime.setText(juanData.get(position).get("endTime").toString());

			return view;
		}
	};


	/**
	 * Creates the backing lists before setAdapter, because the adapters call size on them.
	 */
	public void initLists(){
		bidList = (XListView) findViewById(R.id.tiyan_money_conten_right_list);
		juanList = (XListView) findViewById(R.id.tiyan_money_conten_left_list);

		bidData = new ArrayList<HashMap<String, Object>>();
		juanData = new ArrayList<HashMap<String, Object>>();

		bidList.setPullRefreshEnable(false);
		// Refresh and load-more both simply load the page number they are given.
		bidList.setXListViewListener(new XListView.XListViewPageListener() {

			@Override
			public void onRefresh(int page) {
				loadBidPage(page);
			}

			@Override
			public void onLoadMore(int page) {
				loadBidPage(page);
			}
		});
		bidList.setAdapter(bidAdapter);
		
		juanList.setPullRefreshEnable(false);
		juanList.setXListViewListener(new XListView.XListViewPageListener() {

			@Override
			public void onRefresh(int page) {
				loadJuanPage(page);
			}

			@Override
			public void onLoadMore(int page) {
				loadJuanPage(page);
			}
		});
		juanList.setAdapter(juanAdapter);
		juanList.refresh(true);
	}

	/**
	 * Loads one page of the right list, in the same shape as loadJuanPage.
	 */
	public void loadBidPage(int page) {

        loadingDialog.show();

        new AsyncTask(){

			@Override
			protected Object doInBackground(Object[] params) {
				return requestBid((Integer[]) params);
			}

			@Override
			protected void onPostExecute(Object o) {
				applyBid((String) o);
			}

			protected String requestBid(Integer ... params) {
				String request = "page="+params[0]+"&pagesize=20";
				return ServerClient.requestServer(
                    ActTiyanMoney.this.getApplication(),
                    "okisbankapp/listmytiyanbiao",
                    request
                );
			}
		protected void applyBid(String response) {
			loadingDialog.dismiss();
		if(
            "network_not_available".equals(response) ||
            "null".equals(response) ||
            "".equals(response)
        ){
                ServerClient.showToast(
                    ActTiyanMoney.this.getApplication(),
                    "网络不可用，请稍后再试"
                );
			bidList.stopLoading(202);
		}else{
			try {
				JSONObject result= new JSONObject(response);
				JSONArray jarray = result.getJSONArray("list");
				int itemcount = jarray.length();
				if (itemcount != 0) {
					for (int i = 0; i < itemcount; i++) {
						JSONObject bidObj = jarray.getJSONObject(i);
						// planId is parsed as an int and stored boxed; getView turns it back into
						// text.
						int planid = bidObj.getInt("planId");
						
						String addmoney = bidObj.getString("addMoney");
						String status = bidObj.getString("zhuangtai");
						String nextday = bidObj.getString("nextDay");
						Double rate = bidObj.getDouble("rate");
						// The rate is shown as a percentage with two decimals. For example, 0.085
						// times 100 formats as 8.50, which becomes 8.50%.
						DecimalFormat df = new DecimalFormat("#0.00");
						Log.e("planid", "planid==: "+planid);
						// YH and WH map to two labels; any other code gets the WH label.
						if ("YH".equals(status)) {
							status = "已还";
						}else if ("WH".equals(status)) {
							status = "未还";
						}else
						{
							status = "未还";
						}
						HashMap<String,Object> item = new HashMap<String,Object>();
						item.put(
								"planId",
								planid
                            );
						item.put(
								"addMoney",
								addmoney
                            );
						item.put(
								"zhuangtai",
								status 
                            );
						item.put(
								"nextDay",
								nextday 
                            );
						item.put(
								"rate",
								df.format(rate*100) +"%"
                            );
						
						bidData.add(item);
						
					}
					bidAdapter.notifyDataSetChanged();
					if (bidData.size()>0) {
						// Unlike the juan list, a short page here ends with 201 rather than 205;
						// for example, 7 items give 201 and 20 give 203.
						if (itemcount<20) {
							bidList.stopLoading(201);
						}else{
							bidList.stopLoading(203);
						}
					}else{
						bidList.stopLoading(205);
					}
					
				}else{
					if (bidData.size() > 0) {
						bidList.stopLoading(201);
					}else{
						bidList.stopLoading(205);
					}

				}
			} catch (JSONException e) {
                ServerClient.showToast(
                    ActTiyanMoney.this.getApplication(),
                    "网络不可用，请稍后再试"
                );
				bidList.stopLoading(202);
				
			}finally{
				bidLoaded = true;
			}
			}
			super.onPostExecute(response);
		}


		}.execute(new Integer[]{page});
		

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tiyan_money);
        // Must be set before initTabs, which inflates the tab indicators with it.
        inflater = LayoutInflater.from(ActTiyanMoney.this);

        // Created before initTabs so it already exists whenever a list listener calls a loader,
        // which shows it.
        loadingDialog = new LoadingProgressDialog(this,"正在加载....");
        initTabs();
    }
}
