/*
 * Shows the signed-in user's money records as a paged list. onCreate decodes the stored user id,
 * wires an XListView whose refresh and load-more callbacks both call loadPage, and attaches
 * TradeRecordAdapter. loadPage posts the id, token and page number in the background, then on the
 * UI thread parses each record into a map, appends it to tradeList and tells the list whether more
 * pages may follow. The adapter reads tradeList directly, so rows grow page by page and are never
 * replaced, and it compares the same userId with each record's payer and payee ids to label the
 * row.
 */
package com.cytevik.www.persional;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.TradeRec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActTradeRecord extends BaseActivity {

    ImageView backButton;
    /**
     * Rows shown by the adapter, one map per record with the keys put in loadPage; pages are
     * appended, so it holds every page loaded so far.
     */
    List<HashMap<String, Object>> tradeList;
    ImageView noDataImage;
    public XListView listView;
    TradeRecordAdapter adapter;
    private ArrayList<TradeRec> trades = new ArrayList<>();
    public SharedPreferences preferences;
    /**
     * Decoded user id; it is sent as godId and compared with each record's payer and payee ids in
     * getView.
     */
    String userId = "";
    /**
     * Shown when a page request starts and dismissed at the end of onPostExecute on every path.
     */
    LoadingProgressDialog loadingDialog = null;
    /**
     * Message 101 empties the trades field; every other what value is ignored.
     */
    private Handler handler = new Handler() {

        @Override

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 101:
                    if (trades != null) {
                        trades.clear();
                    }
                    break;
                default:
                    break;

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_trade_list);
        loadingDialog = new LoadingProgressDialog(ActTradeRecord.this, "正在加载....");
        tradeList = new ArrayList<HashMap<String, Object>>();
        adapter = new TradeRecordAdapter(this.getApplication());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String userIdEnc = preferences.getString("userID", "");
        // The stored id is encrypted, so it is decoded once here and reused for requests and row
        // labels.
        userId = XorCodec.decrypt(userIdEnc);
        backButton = (ImageView) findViewById(R.id.iv_trade_list_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActTradeRecord.this.finish();
            }
        });
        noDataImage = (ImageView) findViewById(R.id.iv_trade_record_list_nodata);

        listView = (XListView) findViewById(R.id.listView_new);
        // Pull-to-refresh is off; both remaining callbacks pass the list's page index straight to
        // loadPage.
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int pageIndex) {

                loadPage(pageIndex);
            }

            @Override
            public void onLoadMore(int pageIndex) {
                loadPage(pageIndex);
            }
        });

        // The adapter is attached before the first refresh so rows appended by loadPage have a
        // view to render them.
        listView.setAdapter(adapter);
        listView.refresh(true);

    }

    /**
     * Requests one page of records and merges it into tradeList. The request runs off the UI
     * thread, while parsing, list updates and toasts run in onPostExecute on the UI thread, where
     * touching views is allowed.
     */
    public void loadPage(final int pageIndex) {
        loadingDialog.show();
        AsyncTask<Integer, Object, String> asyncTask = new AsyncTask<Integer, Object, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                final Map<String, Object> param = new HashMap<String, Object>();
                param.put("godId", userId);
                param.put("tokenId", preferences.getString("tokenId", ""));
                // params[0] is the pageIndex passed to execute below; the page size is fixed at
                // 10, which the end-of-data check below relies on.
                param.put("pageIndex", params[0]);
                param.put("pageSize", 10);
                param.put("feeType", 0);

                return HttpUtils.postJson(ActTradeRecord.this, "http://203.0.113.1:5050/api?service_name=mbm_moneydetail_req", param);
            }

            @Override
            protected void onPostExecute(String result) {
                // Each of these three results yields the timeout toast and leaves the list
                // unchanged.
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(getApplication(), "网络连接超时");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // 判断返回码是否是000000
                        String resultcode = jsonObject.getString("result");
                        if ("000000".equals(resultcode)) {
                            // 只读取，不使用；字段缺失时按异常处理
                            jsonObject.getDouble("payAmount");
                            jsonObject.getDouble("incomeAmount");
                            // This local array shadows the trades field; records go only into
                            // tradeList.
                            JSONArray trades = jsonObject.getJSONArray("object");
                            int length = trades.length();
                            if (length > 0) {
                                for (int i = 0; i < length; i++) {
                                    JSONObject trade = trades.getJSONObject(i);
                                    HashMap<String, Object> tradeItem = new HashMap<String, Object>();
                                    tradeItem.put("feeTypeDesc", trade.getString("feeTypeDesc"));
                                    tradeItem.put("updateTime", trade.getString("updateTime"));
                                    // The amount is stored as a Double; getView formats it again
                                    // from its string form.
                                    tradeItem.put("amount", trade.getDouble("amount"));
                                    tradeItem.put("isComputing", trade.getString("isComputing"));
                                    tradeItem.put("isFreeze", trade.getString("isFreeze"));
                                    tradeItem.put("payGodId", trade.getString("payGodId"));
                                    tradeItem.put("incomeGodId", trade.getString("incomeGodId"));
                                    tradeItem.put("remark", trade.getString("remark"));
                                    tradeList.add(tradeItem);
                                }

                                // 不足一页，说明已加载完
                                if (length < 10) {
                                    // For example, a 7-record page passes 201 to the list and a
                                    // full 10-record page passes 203.
                                    listView.stopLoading(201);
                                } else {
                                    listView.stopLoading(203);
                                }

                                noDataImage.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty page after earlier pages only stops loading; an empty
                                // first page swaps the list for the no-data image.
                                if (tradeList.size() > 0) {
                                    listView.stopLoading(201);
                                } else {
                                    noDataImage.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                }

                            }
                        } else {
                            // A non-success result code shows the server's resultdesc; if
                            // resultdesc is missing, that throws and lands in the catch below.
                            ServerClient.showToast(ActTradeRecord.this, jsonObject.getString("resultdesc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
                    }
                }
                // Reached on every path, so the dialog shown at the start of loadPage is always
                // dismissed.
                loadingDialog.dismiss();
            }

        };
        asyncTask.execute(pageIndex);
    }

    /**
     * Binds tradeList to list rows; getItem and getItemId carry no data, so rows are addressed
     * only by position.
     */
    class TradeRecordAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public TradeRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tradeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            // A recycled row view is reused as it is; the texts below are rewritten, except that
            // the status label is only set when one of its branches matches.
            if (null == view) {
                view = inflater.inflate(R.layout.act_trade_list_item, null);
            }

            TextView tvTradeType = (TextView) view.findViewById(R.id.tv_trade_list_item_trade_type);
            TextView tvTradeAmount = (TextView) view.findViewById(R.id.tv_trade_list_item_trade_amount);
            TextView tvTradeFreeze = (TextView) view.findViewById(R.id.tv_trade_list_item_trade_freeze);
            TextView tvTradeRemark = (TextView) view.findViewById(R.id.tv_trade_list_item_trade_remark);
            TextView tvTradeDate = (TextView) view.findViewById(R.id.tv_trade_list_item_trade_time);

            tvTradeType.setText(tradeList.get(position).get("feeTypeDesc").toString());
            // Rounds to two decimals using the default locale's format; for example, 12.5 becomes
            // 12.50.
            tvTradeAmount.setText(String.format("%.2f", Double.valueOf(tradeList.get(position).get("amount").toString())));

            String isComputing = tradeList.get(position).get("isComputing").toString();
            String isFreeze = tradeList.get(position).get("isFreeze").toString();
            String payGodId = tradeList.get(position).get("payGodId").toString();
            String incomeGodId = tradeList.get(position).get("incomeGodId").toString();

            // Labels are chosen in priority order: an isComputing of "0" wins over an isFreeze of
            // "1", which wins over matching the user as payer, and then as payee.
            if ("0".equals(isComputing)) {
                tvTradeFreeze.setText("作废");
            } else if ("1".equals(isFreeze)) {
                tvTradeFreeze.setText("冻结");
            } else if (userId.equals(payGodId)) {
                tvTradeFreeze.setText("支出");
            } else if (userId.equals(incomeGodId)) {
                tvTradeFreeze.setText("收入");
            }

            tvTradeRemark.setText(tradeList.get(position).get("remark").toString());
            tvTradeDate.setText(tradeList.get(position).get("updateTime").toString());

            return view;
        }

    }

}
