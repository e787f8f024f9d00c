/*
 * Loads one 体验标's details, its voucher list and its investment records from three server endpoints
 * when the screen opens, and lets the user tick vouchers and submit a purchase. onCreate builds
 * the views, shows a loading dialog, then starts three AsyncTasks. Each task parses a JSON reply
 * on the UI thread and fills fields or lists that the two adapters draw. Ticking a voucher
 * checkbox updates the running total selectedMoney, the comma-terminated id string
 * selectedTicketIds and an expected profit from calcInterest, using the rate, period and unit that
 * loadDetails saved. The submit click checks that total against the per-person and remaining
 * limits before posting the purchase, and a successful purchase returns result code 88 to the
 * caller.
 */
package com.cytevik.www.invest;

import android.content.Intent;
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
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.MyListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.XView.ProgressBarRound_BidDetails;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资--体验标详情界面
 */
public class ActTiyanBidDetaile extends BaseActivity implements View.OnClickListener {
    ImageView backButton, submitButton, noDataView;
    TextView rateText, awardText, progressText, availableCountText,
            availableMoneyText, amountText, termText, termUnitText,
            investTypeText, earningsWayText, dateRangeText,
            maxMoneyText, describeText, selectedMoneyText, profitText;
    MyListView voucherListView, investRecordListView;
    ProgressBarRound_BidDetails progressBar;
    /**
     * Bid id read from the "id" intent extra in onCreate; it is sent with all three load requests
     * and with the purchase.
     */
    String tiyanId = "";
    /**
     * Kept in percent form: loadDetails stores yqsy times 100, so 0.08 becomes 8.0, and
     * calcInterest divides it back to a fraction.
     */
    double yieldRate = 0;// 收益率
    /**
     * Kept as text from lockqx; the voucher checkbox listener parses it with Double.valueOf when
     * it computes profit.
     */
    String lockPeriod = "";// 期限
    /**
     * Holds hkzq; only "月" picks the month unit, both for the label and for the 12-per-year
     * divisor in calcInterest.
     */
    String repaymentMethod = "";
    /**
     * Created in onCreate before any load starts, and dismissed only by the detail request's
     * callback.
     */
    LoadingProgressDialog loadingDialog = null;

    /**
     * Both limits are set by loadDetails and stay 0 until it succeeds, so before then any positive
     * selection fails the per-person check in onClick.
     */
    double remainingMoney = 0;// 可投余额
    double maxBidMoney = 0;//每人限投
    /**
     * Running sum kept by the voucher checkbox listener: a voucher's amount is added when it is
     * ticked and subtracted when it is unticked.
     */
    double selectedMoney = 0;// 总共选多少钱
    /**
     * Each selected id is followed by a comma, for example "A1,C3,"; onClick trims the last comma
     * before it sends the list.
     */
    String selectedTicketIds = "";// 总共选中的体验券ID号
    /**
     * Entries hold "amount" and "experienceNum" strings from loadVouchers; voucherAdapter draws
     * them and onClick treats an empty list as having no funds.
     */
    List<Map<String, Object>> voucherList;
    /**
     * Entries hold tenderName, tenderMoney and tenderTime strings filled by loadInvestRecords.
     */
    List<Map<String, Object>> investRecordList;

    /**
     * Must run before the loads start, because every callback writes to these views and lists. The
     * adapters already exist as field initializers and read the lists only when drawn.
     */
    void initViews() {
        voucherList = new ArrayList<Map<String, Object>>();
        investRecordList = new ArrayList<Map<String, Object>>();
        backButton = (ImageView) findViewById(R.id.iv_tiyan_bid_details_back);
        rateText = (TextView) findViewById(R.id.tv_tiyan_bid_details_rate);
        awardText = (TextView) findViewById(R.id.tv_tiyan_bid_details_award);
        progressText = (TextView) findViewById(R.id.tv_tiyan_bid_details_progress);
        progressBar = (ProgressBarRound_BidDetails) findViewById(R.id.rp_tiyan_bid_details_roundprogress);
        availableCountText = (TextView) findViewById(R.id.tv_tiyan_bid_details_ketou_fenshu);
        availableMoneyText = (TextView) findViewById(R.id.tv_tiyan_bid_details_ketou_money);
        amountText = (TextView) findViewById(R.id.tv_tiyan_bid_details_amount);
        termText = (TextView) findViewById(R.id.tv_tiyan_bid_details_term);
        termUnitText = (TextView) findViewById(R.id.tv_tiyan_bid_details_term_unit);
        investTypeText = (TextView) findViewById(R.id.tv_tiyan_bid_details_msg1);
        earningsWayText = (TextView) findViewById(R.id.tv_tiyan_bid_details_msg2);
        dateRangeText = (TextView) findViewById(R.id.tv_tiyan_bid_details_msg3);
        maxMoneyText = (TextView) findViewById(R.id.tv_tiyan_bid_details_msg4);
        describeText = (TextView) findViewById(R.id.tv_tiyan_bid_details_describe);
        selectedMoneyText = (TextView) findViewById(R.id.iv_tiyan_bid_details_select_money);
        profitText = (TextView) findViewById(R.id.tv_tiyan_bid_details_profit);
        noDataView = (ImageView) findViewById(R.id.iv_bid_detailes_invest_recrd_nodata);
        voucherListView = (MyListView) findViewById(R.id.iv_tiyan_bid_details_lisview);
        investRecordListView = (MyListView) findViewById(R.id.lv_tiyan_bid_detailes_investrecrd_listview);
        voucherListView.setAdapter(voucherAdapter);
        investRecordListView.setAdapter(recordAdapter);
        submitButton = (ImageView) findViewById(R.id.iv_tiyan_bid_details_submit);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // loadDetails enables the button only for an accepted rc code; on every other path the
        // screen closes.
        submitButton.setEnabled(false);// 详情加载成功后才可点击
    }

    // 计算收益
    public double calcInterest(double money, double rate, double time, String timeUnit) {
        // Rates above 1 are taken as percentages, so 8 becomes 0.08, while a value of 1 or less is
        // used as the fraction itself.
        if (rate > 1) {
            rate = rate / 100;
        }
        double profit = 0;
        // Month example: 1000 at rate 8 for 3 个月 gives 1000*0.08*3/12 = 20. Any other unit, null
        // included, takes the day branch: 1000 at 8 for 30 gives 1000*0.08*30/360 ≈ 6.67.
        if ("月".equals(timeUnit) || "个月".equals(timeUnit)) {
            // 如果是月标的话，一年按12个月算
            profit = money * rate * time / 12;
        } else {
            // 如果是天标的话，一年按360天算
            profit = money * rate * time / 360;
        }
        return profit;
    }

    /**
     * 加载数据（体验标相关）
     */
    public void loadDetails(String tiyanId) {
        // The request runs off the UI thread; onPostExecute runs on the UI thread, so it can set
        // views directly.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                String reqStr = "id=" + params[0];
                return ServerClient.requestServer(ActTiyanBidDetaile.this.getApplication(), "" + "okisbankapp/gettiyanbiao", reqStr);
            }

            @Override
            protected void onPostExecute(String result) {
                // Dismissed first so that the dialog closes on every path, including the error
                // exits that finish the screen.
                loadingDialog.dismiss();
                // These three strings count as a failed request. The screen cannot work without
                // its details, so it closes.
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                    finish();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int rc = json.getInt("rc");
                    // Codes 1, 0, -12 and -13 all count as a usable reply and fill the screen; any
                    // other code shows the network message and closes it.
                    if (rc == 1 || rc == 0 || rc == -12 || rc == -13) {
                        submitButton.setEnabled(true);
                        JSONObject tiyan = json.getJSONObject("tiyan");
                        String status = tiyan.getString("status");
                        yieldRate = tiyan.getDouble("yqsy") * 100;//年化率
                        int progress = tiyan.getInt("proess");
                        double totalMoney = tiyan.getDouble("planMoney");//总金额
                        remainingMoney = tiyan.getDouble("syMoney");
                        maxBidMoney = tiyan.getDouble("maxMoney");

                        lockPeriod = tiyan.getString("lockqx");//锁定期限
                        repaymentMethod = tiyan.getString("hkzq");//期限单位
                        String investment = tiyan.getString("planInvestmenWay");//投资方式
                        String earningsWay = tiyan.getString("earningsWay");//收益方式
                        String maxMoneyStr = tiyan.getString("maxMoneyStr");//每人限投（元）
                        String describe = tiyan.getString("introduce");
                        // One decimal is shown, so 8.0 appears for a yqsy of 0.08. Below, the
                        // total amount is shown in units of 10000, so 50000 appears as 5.0万.
                        rateText.setText(String.format("%.1f", yieldRate));
                        progressText.setText("投资进度：" + progress + " %");
                        progressBar.setProgress(progress);
                        //万为单位
                        amountText.setText((totalMoney / 10000) + "万");
                        termText.setText(lockPeriod);// 锁定期限
                        // Only "月" shows 个月; every other value shows 天.
                        if ("月".equals(repaymentMethod)) {
                            termUnitText.setText("个月");
                        } else {
                            termUnitText.setText("天");// 天
                        }
                        //可投
                        availableCountText.setText("(" + (int)(remainingMoney / 100) + "份)");// 份
                        // The share count above truncates the remaining money into 100-yuan units,
                        // so 2550 gives 25份. This line shows the full amount with two decimals.
                        availableMoneyText.setText(String.format("%.2f", remainingMoney) + "元");
                        investTypeText.setText(investment);
                        earningsWayText.setText(earningsWay);// 收益方式
                        dateRangeText.setText("投资日期 + 还款期限");// 投资日期 + 还款期限
                        maxMoneyText.setText(maxMoneyStr + "元");
                        describeText.setText("计划介绍：" + describe);// 计划详情
                        // The status decides the button image and whether the button reacts to
                        // clicks; only "2" leaves it clickable.
                        if ("1".equals(status)) {//即将开始
                            submitButton.setClickable(false);
                            submitButton.setImageResource(R.drawable.invest_detaile_begin);
                        } else if ("2".equals(status)) {//还未完成
                            submitButton.setClickable(true);
                            submitButton.setImageResource(R.drawable.invest_tiyan_detaile_go);
                        } else if ("3".equals(status)) {//已完成
                            submitButton.setClickable(false);
                            submitButton.setImageResource(R.drawable.invest_detaile_end);
                        } else {//其他状态
                            submitButton.setClickable(false);
                            submitButton.setImageResource(R.drawable.invest_detaile_no);
                        }
                    } else {
                        ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                    finish();
                }

            }
        };
        task.execute(tiyanId);
    }

    // 提交购买
    public void submitBid(String tiyanId, String money, String ticket) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                // money is the Double text of selectedMoney, for example "300.0", and ticket is
                // the id list with its trailing comma already removed.
                String reqStr = "tybid=" + params[0] + "&money=" + params[1] + "&ticket=" + params[2];
                return ServerClient.requestServer(ActTiyanBidDetaile.this, "okisbankapp/bidtiyan", reqStr);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if ("network_not_available".equals(result)
                        || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                    finish();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int rc = json.getInt("rc");
                    String rm = json.getString("rm");
                    // rc 1 reports the amount and sets result 88 for the caller; rc 0 means the
                    // user is not logged in; any other code shows the server's rm text. Every
                    // branch reaches finish.
                    if (rc == 1) {
                        ServerClient.showToast(ActTiyanBidDetaile.this, "购买成功，您此次购买金额为" + selectedMoney + "元");
                        setResult(88);
                    } else if (rc == 0) {
                        ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "您还没登录，请登录后再试");
                        finish();
                    } else {
                        ServerClient.showToast(ActTiyanBidDetaile.this, rm);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerClient.showToast(ActTiyanBidDetaile.this, "网络不可用，请稍后再试");
                    finish();
                }
            }
        };
        // The three arguments arrive as params[0], params[1] and params[2] in this order.
        task.execute(tiyanId, money, ticket);
    }

    // 加载体验券
    public void loadVouchers(String tyid) {
        // Only rc 1 fills the list. rc 0 shows the login message but keeps the screen open with no
        // vouchers, so a later submit reports that there are no funds.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                String reqStr = "tybid=" + params[0];
                return ServerClient.requestServer(ActTiyanBidDetaile.this, "okisbankapp/listtiyanjuan", reqStr);
            }

            @Override
            protected void onPostExecute(String result) {
                if ("network_not_available".equals(result)
                        || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                    finish();
                    super.onPostExecute(result);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int rc = json.getInt("rc");
                    if (rc == 1) {
                        JSONArray jsonArray = json.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("amount", object.getString("amount"));
                            map.put("experienceNum", object.getString("experienceNum"));
                            voucherList.add(map);
                        }
                        // Redraws so that one checkbox appears for each voucher just appended.
                        voucherAdapter.notifyDataSetChanged();
                    } else if (rc == 0) {
                        ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "您还没登录，请登录后再试");
                    } else {
                        ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络异常，请稍后再试");
                    finish();
                }
                super.onPostExecute(result);
            }
        };
        task.execute(tyid);
    }

    /**
     * Loads the public investment records for the bid. Unlike the other two loads, a failure here
     * only shows a message and keeps the screen open.
     */
    public void loadInvestRecords(String tiyanId) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                String reqStr = "tybid=" + params[0];
                return ServerClient.requestServer(ActTiyanBidDetaile.this.getApplication(), "okisbankapp/listtiyanuser", reqStr);
            }

            @Override
            protected void onPostExecute(String result) {
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络不可用，请稍后再试");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(result);
                    int rc = json.getInt("rc");
                    if (rc == 1) {
                        JSONArray jsonArray = json.getJSONArray("list");
                        int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String tenderName = object.getString("tzrName");
                            String tenderMoney = object.getString("tzMoney");
                            String tenderTime = object.getString("tzTime");
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("tenderName", tenderName);
                            map.put("tenderMoney", tenderMoney);
                            map.put("tenderTime", tenderTime);
                            investRecordList.add(map);
                        }
                        // An empty list, like any rc other than 1, shows the no-data image in
                        // place of the list.
                        if (size > 0) {
                            noDataView.setVisibility(View.GONE);
                            investRecordListView.setVisibility(View.VISIBLE);
                            recordAdapter.notifyDataSetChanged();
                        } else {
                            noDataView.setVisibility(View.VISIBLE);
                            investRecordListView.setVisibility(View.GONE);
                        }

                    } else {
                        noDataView.setVisibility(View.VISIBLE);
                        investRecordListView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerClient.showToast(ActTiyanBidDetaile.this.getApplication(), "网络不可用，请稍后再试");
                }
            }
        };
        task.execute(tiyanId);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 88 is the same code that submitBid sets on success, so a child screen that reports it
        // closes this screen as well.
        if (resultCode == 88) {
            finish();
        }
    }

    /**
     * The back image closes the screen; the submit image validates the current selection and then
     * starts submitBid.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_tiyan_bid_details_back:
                finish();
                break;
            case R.id.iv_tiyan_bid_details_submit:
                // The checks run in this order: vouchers loaded, something ticked, total not above
                // maxBidMoney, total not above remainingMoney. With a 1000 limit and 800 left, a
                // selection of 900 passes the first limit but fails the second.
                if (voucherList.size() == 0) {
                    ServerClient.showToast(this, "您当前没有足够的体验金");
                    return;
                }
                if (selectedMoney <= 0) {
                    ServerClient.showToast(this, "请勾选体验券");
                    return;
                }

                if (selectedMoney > maxBidMoney) {
                    ServerClient.showToast(this, "体验标每人限购" + maxBidMoney + "元!");
                    return;
                }

                if (selectedMoney > remainingMoney) {
                    ServerClient.showToast(this, "您的投资金额大于剩余可投金额!");
                    return;
                }
                // When non-empty, selectedTicketIds ends with a comma, so cutting at the last
                // comma turns "A1,C3," into "A1,C3".
                if (!"".equals(selectedTicketIds) && selectedTicketIds != null) {
                    // 去掉末尾的逗号，不改动已选中的体验券ID
                    String ticketIds = selectedTicketIds.substring(0, selectedTicketIds.lastIndexOf(","));
                    Log.e("ticket", "ticket2==: " + ticketIds);
                    submitBid(tiyanId, String.valueOf(selectedMoney), ticketIds);
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tiyan_bid_details);
        initViews();
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent; the value goes unchanged into all
        // three requests.
        tiyanId = intent.getStringExtra("id");
        // Shown before the loads start because the loadDetails callback dismisses it.
        loadingDialog = new LoadingProgressDialog(this, "正在加载....");
        loadingDialog.show();
        loadDetails(tiyanId);
        loadInvestRecords(tiyanId);
        loadVouchers(tiyanId);
    }

    /**
     * Each row is a checkbox labeled with the voucher's experienceNum and amount. Its listener
     * keeps selectedMoney, selectedTicketIds and the two summary texts in step.
     */
    BaseAdapter voucherAdapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ActTiyanBidDetaile.this).inflate(R.layout.act_tiyanbid_list_items, null);
            }
            CheckBox box = (CheckBox) convertView.findViewById(R.id.act_tiyanbid_list_items_box);
            box.setText("  " + voucherList.get(position).get("experienceNum") + " (" + voucherList.get(position).get("amount") + "元)");
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The id plus a trailing comma is the token stored in selectedTicketIds.
                    String ticketNum = voucherList.get(position).get("experienceNum").toString() + ",";
                    if (isChecked) {
                        selectedMoney += Double.valueOf(voucherList.get(position).get("amount").toString());
                        selectedTicketIds += ticketNum;
                    } else {
                        selectedMoney -= Double.valueOf(voucherList.get(position).get("amount").toString());

                        if (!"".equals(selectedTicketIds) && selectedTicketIds != null && selectedTicketIds.contains(ticketNum)) {
                            // The leading comma makes the match cover whole tokens only. To remove
                            // "1," from "11,1,", the string becomes ",11,1,", then ",11,", then
                            // "11,", so id 11 stays.
                            selectedTicketIds = ("," + selectedTicketIds).replace("," + ticketNum, ",").substring(1);
                        }
                    }

                    selectedMoneyText.setText(String.format("%.2f", selectedMoney) + "元");
                    //使用选择的体验金进行预期收益计算
                    if (selectedMoney != 0) {

                        // Uses the rate, period and unit saved by loadDetails. For example, 300
                        // ticked at 8.0 for 7 天 gives 300*0.08*7/360 ≈ 0.47.
                        double profit = calcInterest(selectedMoney, yieldRate, Double.valueOf(lockPeriod).doubleValue(), repaymentMethod);
                        profitText.setText(String.format("%.2f", profit) + "元");
                    } else {
                        // A zero total skips the calculation and shows a fixed 0.0元.
                        profitText.setText("0.0" + "元");
                    }

                    Log.e("selectMoney", "selectMoney=" + selectedMoney);
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return voucherList.get(position);
        }

        @Override
        public int getCount() {
            return voucherList.size();
        }
    };

    /**
     * Each row shows the name, time and money strings exactly as the server sent them, with no
     * formatting.
     */
    BaseAdapter recordAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ActTiyanBidDetaile.this).inflate(R.layout.act_bid_details_invest_record_item, null);
            }
            TextView username = (TextView) convertView.findViewById(R.id.tv_invest_record_item_username);
            TextView time = (TextView) convertView.findViewById(R.id.tv_invest_record_item_time);
            TextView money = (TextView) convertView.findViewById(R.id.tv_invest_record_item_money);

            String username_str = investRecordList.get(position).get("tenderName").toString();
            String money_str = investRecordList.get(position).get("tenderMoney").toString();
            String time_str = investRecordList.get(position).get("tenderTime").toString();

            username.setText(username_str);
            time.setText(time_str);
            money.setText(money_str);

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return investRecordList.get(position);
        }

        @Override
        public int getCount() {
            return investRecordList.size();
        }
    };

}
