/*
 * Lets the user pick experience tickets for one trial bid, shows their running total and projected
 * interest, and posts the purchase. onCreate reads the bid id, rate and term from the intent
 * extras, shows a loading dialog and builds the empty ticket list. It then wires the views and
 * calls loadExperienceTickets, which fills the remaining and maximum amounts and the list.
 * Checkbox listeners in the adapter keep selectedAmount and ticketIds in step. The submit button
 * runs validateAndSubmit and then submitBid, and every server reply ends by closing the activity.
 */
package com.cytevik.www.invest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资输入金额界面
 */
public class ActTiyanBidInput extends BaseActivity implements View.OnClickListener {

	ImageView backView, submitView;
	TextView remainingView, remainingUnitView, selectMoneyView, profitView;
	ListView listView;
	int bidId = 0;
	/**
	 * remainingMoney and maxMoney come from the list response. selectedAmount is the sum of the
	 * checked tickets' amounts, kept up to date by the checkbox listener.
	 */
	double remainingMoney = 0, maxMoney = 0, selectedAmount = 0;
	/**
	 * Each checked ticket's experienceNum is followed by a comma, as in "A1,B2,". The trailing
	 * comma is cut off only just before submitting.
	 */
	String ticketIds = "";
	/**
	 * rate may be a percentage (8.5) or a fraction; calculateInterest normalises it.
	 */
	double rate = 0.0;
	double term = 0.0;
	String termUnit = "";
	List<Map<String, Object>> experienceList;
	LoadingProgressDialog loadingDialog = null;

	/**
	 * Two decimal places; used only for the selected total.
	 */
	DecimalFormat moneyFormat;

	/**
	 * 计算收益
	 */
	public double calculateInterest(double money, double yearRate, double time,
									String longUnit) {
		// A rate above 1 is read as a percentage, so 8 becomes 0.08.
		if (yearRate > 1) {
			yearRate = yearRate / 100;
		}
		// Month units divide by 12, so 10000 at 8 for 3 months gives 10000*0.08*3/12 = 200. Any
		// other unit is counted as days over a 360-day year, so 30 days gives 66.67.
		if ("月".equals(longUnit) || "个月".equals(longUnit)) {
			return money * yearRate * time / 12;
		} else
			return money * yearRate * time / 360;
	}

	/**
	 * 初始化控件
	 */
	public void initViews() {
		backView = (ImageView) findViewById(R.id.iv_tiyan_bid_back);
		submitView = (ImageView) findViewById(R.id.iv_tiyan_bid_submit);
		remainingView = (TextView) findViewById(R.id.iv_tiyan_bid_remaining);
		remainingUnitView = (TextView) findViewById(R.id.iv_tiyan_bid_remaining_unit);
		selectMoneyView = (TextView) findViewById(R.id.iv_tiyan_bid_select_money);
		profitView = (TextView) findViewById(R.id.tv_tiyan_bid_profit);
		listView = (ListView) findViewById(R.id.iv_tiyan_bid_lisview);
		// listAdapter is set up with the object before onCreate runs. Its getCount reads
		// experienceList, so onCreate creates that list before calling this method.
		listView.setAdapter(listAdapter);
		backView.setOnClickListener(this);
		submitView.setOnClickListener(this);
	}

	/**
	 * 提交去购买
	 */
	public void submitBid(String money, String ticket) {
		// The request runs off the UI thread. The execute arguments arrive in order as the bid id,
		// the money and the ticket string.
		new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... params) {
				String body = "tybid=" + params[0] + "&money=" + params[1] + "&ticket=" + params[2];
				return ServerClient.requestServer(ActTiyanBidInput.this, "okisbankapp/bidtiyan", body);
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// These three strings returned by requestServer all count as a network failure.
				if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
					try {
						JSONObject json = new JSONObject(result);
						int rc = json.getInt("rc");
						String rm = json.getString("rm");
						// rc 1 is success, rc 0 means not logged in, and any other code shows the
						// server's rm text. The activity finishes in every branch.
						if (rc == 1) {
							ServerClient.showToast(ActTiyanBidInput.this, "购买成功，您此次购买金额为" + selectedAmount + "元");
							// Result code 88 is set only on success, so the caller can tell a
							// completed purchase apart.
							ActTiyanBidInput.this.setResult(88);
						} else if (rc == 0) {
							ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
						} else {
							ServerClient.showToast(ActTiyanBidInput.this, rm);
						}
						ActTiyanBidInput.this.finish();
					} catch (JSONException e) {
						e.printStackTrace();
						ServerClient.showToast(ActTiyanBidInput.this, "网络不可用，请稍后再试");
						ActTiyanBidInput.this.finish();
					}
				} else {
					ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					ActTiyanBidInput.this.finish();
				}
			}
		}.execute(String.valueOf(bidId), money, ticket);
	}

	/**
	 * 列出体验标体验金
	 */
	public void loadExperienceTickets() {
		new AsyncTask<Integer, Integer, String>() {
			protected String doInBackground(Integer... params) {
				String body = "tybid=" + params[0];
				String resultString = ServerClient.requestServer(ActTiyanBidInput.this, "okisbankapp/listtiyanjuan", body);
				Log.e("listtiyanjuan", resultString);
				return resultString;
			}

			protected void onPostExecute(String result) {
				// The dialog shown in onCreate is dismissed before the result is checked, so it
				// closes on failures too.
				loadingDialog.dismiss();
				if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
					try {
						JSONObject json = new JSONObject(result);
						int rc = json.getInt("rc");
						if (rc == 1) {
							remainingMoney = json.getDouble("syMoney");
							maxMoney = json.getDouble("maxMoney");
							DecimalFormat df = new DecimalFormat("###,###,##0");
							remainingView.setText("￥" + df.format(remainingMoney));
							// The cast binds before the division: 12345.6 becomes 12345, then
							// 12345/100 gives 123 shares.
							int shareCount = (int) remainingMoney / 100;
							remainingUnitView.setText("(" + shareCount + "份)");
							JSONArray jsonarray = json.getJSONArray("list");
							// Amounts are stored as strings; the checkbox listener parses them
							// with Double.valueOf.
							for (int i = 0; i < jsonarray.length(); i++) {
								JSONObject temp_json = jsonarray.getJSONObject(i);
								Map<String, Object> temp_map = new HashMap<String, Object>();
								temp_map.put("amount", temp_json.getString("amount"));
								temp_map.put("experienceNum", temp_json.getString("experienceNum"));
								experienceList.add(temp_map);
							}
							listAdapter.notifyDataSetChanged();
						} else if (rc == 0) {
							ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
							ActTiyanBidInput.this.finish();
						} else {
							ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
							ActTiyanBidInput.this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
						ActTiyanBidInput.this.finish();
					}
				} else {
					ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					ActTiyanBidInput.this.finish();
				}
				super.onPostExecute(result);
			}
		}.execute(bidId);
	}

	/**
	 * 验证是否可去购买
	 */
	public void validateAndSubmit() {
		// Checks run in order: tickets exist, some are selected, the per-person maximum, then the
		// remaining amount. If ticketIds is empty, nothing is sent and no message is shown.
		if (experienceList.size() == 0) {
			ServerClient.showToast(ActTiyanBidInput.this, "您当前没有足够的体验金");
		} else if (selectedAmount <= 0) {
			ServerClient.showToast(ActTiyanBidInput.this, "请勾选体验券");
		} else if (selectedAmount > maxMoney) {
			ServerClient.showToast(ActTiyanBidInput.this, "体验标每人限购" + maxMoney + "元");
		} else if (selectedAmount > remainingMoney) {
			ServerClient.showToast(ActTiyanBidInput.this, "您的投资金额大于剩余可投金额");
		} else if (!"".equals(ticketIds) && ticketIds != null) {
			// Removes the trailing comma: "A1,B2," becomes "A1,B2". The field itself is
			// overwritten.
			ticketIds = ticketIds.substring(0, ticketIds.lastIndexOf(","));
			Log.e("ticket", "ticket2==: " + ticketIds);
			submitBid(String.valueOf(selectedAmount), ticketIds);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_tiyan_bid_back:
				this.finish();
				break;
			case R.id.iv_tiyan_bid_submit:
				validateAndSubmit();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tiyan_bid);
		// The extras must hold the int "id" and the strings "rate", "term" and "term_unit". A term
		// that is not an integer string makes parseInt throw.
		bidId = getIntent().getExtras().getInt("id");
		moneyFormat = new DecimalFormat("###,###,##0.00");
		Log.e("tybid", "id=: " + bidId);
		String rateBid = getIntent().getExtras().getString("rate");
		term = Integer.parseInt(getIntent().getExtras().getString("term"));
		termUnit = getIntent().getExtras().getString("term_unit");
		// Text such as "8.5 %" becomes 8.5. A rate with no percent sign is parsed whole.
		int pos = rateBid.indexOf("%");
		Log.e("pos", "pos=" + pos);
		if (pos != -1) {
			rate = Double.parseDouble(rateBid.substring(0, pos).trim());
		} else {
			rate = Double.parseDouble(rateBid);
		}
		// The dialog is shown before the load starts and is closed in that load's onPostExecute.
		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		loadingDialog.show();
		experienceList = new ArrayList<Map<String, Object>>();
		initViews();
		loadExperienceTickets();

	}

	/**
	 * Each row is one entry of experienceList, shown as a checkbox labelled with its number and
	 * amount.
	 */
	BaseAdapter listAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(ActTiyanBidInput.this).inflate(R.layout.act_tiyanbid_list_items, null);
			}
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.act_tiyanbid_list_items_box);
			checkbox.setText("  " + experienceList.get(position).get("experienceNum") + " (" + experienceList.get(position).get("amount") + "元)");
			// A new listener is set on every bind because rows are recycled, and it must read the
			// current position's ticket; a recycled box first shows whether this ticket is chosen.
			checkbox.setOnCheckedChangeListener(null);
			// Adding a leading comma makes the match whole-token. With ticketIds "11,", the search
			// for ",1," in ",11," fails, so ticket 1 is not shown as checked.
			checkbox.setChecked(("," + ticketIds).contains("," + experienceList.get(position).get("experienceNum") + ","));
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String tempExp = experienceList.get(position).get("experienceNum").toString() + ",";
					if (isChecked) {
						// Unchecking subtracts the same parsed amount, so the total returns to its
						// earlier value.
						selectedAmount = Double.valueOf(experienceList.get(position).get("amount").toString()) + selectedAmount;
						ticketIds = ticketIds + tempExp;
					} else {
						selectedAmount = selectedAmount - Double.valueOf(experienceList.get(position).get("amount").toString());
						if (!"".equals(ticketIds) && ticketIds != null && ticketIds.contains(tempExp)) {
							// Wrapping with commas removes only the exact token. With "1,11," and
							// tempExp "11,", ",1,11," becomes ",1,", then "1,".
							ticketIds = ("," + ticketIds).replace("," + tempExp, ",").substring(1);
						}
					}
					selectMoneyView.setText(moneyFormat.format(selectedAmount) + "元");
					// A zero total skips calculateInterest and shows a fixed zero profit.
					if (selectedAmount != 0.0) {
						double pro = calculateInterest(selectedAmount, rate, term, termUnit);// 收益计算
						String profit = String.format("%.2f", pro);
						profitView.setText(profit + "元");
					} else {
						profitView.setText("0.0元");
					}
				}
			});
			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return experienceList.get(position);
		}

		public int getCount() {
			return experienceList.size();
		}
	};
}
