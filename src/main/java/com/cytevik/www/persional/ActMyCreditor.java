/*
 * Shows the user's credits in three tabs. Each tab has its own XListView, item list, adapter and
 * empty-state image. onCreate sets the layout, builds the loading dialog and calls initViews,
 * which wires the tabs and lists. Only the first list loads at once; the second and third fetch
 * their first page the first time their tab is chosen, tracked by recoveredLoaded and
 * settledLoaded. Each load method posts the stored user id, token and a page index from a
 * background task. On the main thread it turns each JSON row into a map of display strings,
 * appends it to that tab's list and reports to the XListView how the page ended. Rows in the
 * second and third tabs have a link that calls viewContract, which asks the server for a contract
 * URL and opens ActMyCreditorAgree with it.
 */
package com.cytevik.www.persional;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActMyCreditor extends BaseActivity {
    private ImageView backButton;
    /**
     * Static, so it always refers to the TabHost of whichever instance last ran initViews, and
     * other classes can reach it without an instance.
     */
    public static TabHost tabHost;

    /**
     * One map per displayed row, keyed by the strings its load method writes and its adapter
     * reads. Nothing in this class clears these lists, so every page returned is appended after
     * the rows already there.
     */
    List<HashMap<String, Object>> activeItems;
    List<HashMap<String, Object>> recoveredItems;
    List<HashMap<String, Object>> settledItems;

    XListView activeList;
    XListView recoveredList;
    XListView settledList;

    ActiveCreditAdapter activeAdapter;
    RecoveredCreditAdapter recoveredAdapter;
    SettledCreditAdapter settledAdapter;

    ImageView activeNoDataImage;
    ImageView recoveredNoDataImage;
    ImageView settledNoDataImage;

    /**
     * Set to true only after a response with a success status, even one with no rows. A failed
     * first load leaves the flag false, so the next switch to that tab tries again.
     */
    boolean recoveredLoaded = false;
    boolean settledLoaded = false;

    /**
     * Filled by nothing in this class. Created in initViews, so agreeAdapter must not be queried
     * before initViews runs.
     */
    List<Map<String, String>> agreeItems;
    /**
     * Stripes rows by position and shows each map's "name" value. Every entry therefore needs a
     * non-null "name", or toString throws.
     */
    BaseAdapter agreeAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return agreeItems.size();
        }

        @Override
        public Object getItem(int i) {
            return agreeItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates only when the list offers no view to recycle. A reused view keeps its
            // children, and this method resets them below.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(ActMyCreditor.this);
                view = inflater.inflate(R.layout.act_my_creditor_list_agree_list_item, null);
            }

            View listItem = view.findViewById(R.id.ll_act_creditor_agree_list_item);
            TextView nameText = (TextView) view.findViewById(R.id.ll_act_creditor_agree_list_item_name);

            // Even positions get white and odd positions light grey. For example, row 3 is grey
            // and row 4 is white. Both branches set a colour so a recycled view never keeps the
            // previous row's stripe.
            if (i % 2 == 0) {
                listItem.setBackgroundColor(Color.WHITE);
            } else {
                listItem.setBackgroundColor(Color.parseColor("#f5f5f5"));
            }

            nameText.setText(agreeItems.get(i).get("name").toString());
            return view;
        }
    };

    //加载动画
    LoadingProgressDialog loadingDialog = null;

    /**
     * Assigned in initViews and read from the background tasks, which need the "userID" and
     * "tokenId" entries.
     */
    SharedPreferences preferences = null;
    /**
     * 初始化基本信息
     */
    void initViews() {
        // Must be set before initActiveList starts the first load, because the load task reads it.
        // Assigning it first in initViews keeps that order.
        preferences = PreferenceManager.getDefaultSharedPreferences(ActMyCreditor.this);
        agreeItems = new ArrayList<>();
        backButton = (ImageView) findViewById(R.id.iv_creditor_rights_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The tab tags "one", "two" and "three" are the exact strings the change listener below
        // compares against.
        tabHost = (TabHost) findViewById(R.id.edit_item_tab_host);
        // A TabHost obtained with findViewById must have setup called before tabs are added, as
        // Android requires.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("one")
                .setIndicator(LayoutInflater.from(ActMyCreditor.this).inflate(R.layout.mini_creditor_item01, null))
                .setContent(R.id.ll_creditor_content_01));
        tabHost.addTab(tabHost.newTabSpec("two")
                .setIndicator(LayoutInflater.from(ActMyCreditor.this).inflate(R.layout.mini_creditor_item02, null))
                .setContent(R.id.ll_creditor_content_02));
        tabHost.addTab(tabHost.newTabSpec("three")
                .setIndicator(LayoutInflater.from(ActMyCreditor.this).inflate(R.layout.mini_creditor_item03, null))
                .setContent(R.id.ll_creditor_content_03));

        activeList = (XListView) findViewById(R.id.lv_creditor_list_01);
        recoveredList = (XListView) findViewById(R.id.lv_creditor_list_02);
        settledList = (XListView) findViewById(R.id.lv_creditor_list_03);

        activeNoDataImage = (ImageView) findViewById(R.id.iv_creditor_list_01_nodata);
        recoveredNoDataImage = (ImageView) findViewById(R.id.iv_creditor_list_02_nodata);
        settledNoDataImage = (ImageView) findViewById(R.id.iv_creditor_list_03_nodata);

        // 第二、三页首次切换时才加载
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // The second list has no refresh at creation, so this is what starts its first
                // load, through the listener set in initRecoveredList. Once recoveredLoaded is
                // true, returning to the tab does nothing.
                if (tabId.equals("two") && recoveredLoaded == false) {
                    recoveredList.refresh(true);
                }
                // Same as the second tab, but for the settled list and settledLoaded.
                if (tabId.equals("three") && settledLoaded == false) {
                    settledList.refresh(true);
                }
            }
        });

        // The active list refreshes inside its init method. The other two are only wired here and
        // wait for their tab.
        initActiveList();
        initRecoveredList();
        initSettledList();
    }

    //加载回款中债权列表
    public void loadActiveCredits(int pageIndex) {
        // Shown on the main thread before the task starts. Every branch of onPostExecute below
        // ends by dismissing it.
        loadingDialog.show();

        new AsyncTask<Integer, Void, String>() {
            @Override
            protected String doInBackground(Integer... integers) {
                // The stored userID goes through XorCodec.decrypt before it is sent as godId. A
                // missing preference falls back to an empty string.
                String godId = XorCodec.decrypt(preferences.getString("userID", ""));
                String tokenId = preferences.getString("tokenId", "");

                Map<String, Object> args = new HashMap<String, Object>();
                args.put("godId", godId);
                args.put("tokenId", tokenId);
                // The page index comes from the XListView callback. The fixed page size of 20 is
                // also the threshold onPostExecute uses to decide whether more pages may follow.
                args.put("pageIndex", integers[0]);
                args.put("pageSize", 20);
                args.put("creditStatusStr", "3,4");

                String url = "http://203.0.113.10:5050/api?service_name=mbm_investRecordlist_req";

                // Returns the response body as a string, which onPostExecute parses on the main
                // thread.
                return HttpUtils.postJson(ActMyCreditor.this, url, args);
            }

            @Override
            protected void onPostExecute(String result) {
                // The strings "network_not_available", "null" and the empty string all count as a
                // failed request. They give the same toast and stopLoading(202) as a parse error.
                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        String status = resultObject.getString("result");
                        if ("000000".equals(status)) {
                            // isNull is true both when "object" is absent and when it is JSON
                            // null. Either case is treated like an empty page.
                            if (resultObject.isNull("object")) {
                                // If earlier pages are already shown, the list is only told
                                // loading stopped, with code 201. On the first page with no rows,
                                // the empty-state image is shown instead.
                                if (activeItems.size() > 0) {
                                    activeList.stopLoading(201);
                                } else {
                                    activeNoDataImage.setVisibility(View.VISIBLE);
                                }
                            } else {
                                JSONArray array = resultObject.getJSONArray("object");
                                int arrayLength = array.length();

                                if (arrayLength > 0) {
                                    for (int i = 0; i < arrayLength; i++) {
                                        JSONObject item = array.getJSONObject(i);

                                        double creditAmount = item.getDouble("creditAmount");
                                        double bidAmount = item.getDouble("totalBidAmount");
                                        String progressStr = String.format("%.2f", bidAmount / creditAmount * 100);

                                        String deadLineDate = "";
                                        // The deadline column shows only the first ten characters
                                        // of bidDate. An empty bidDate leaves the column blank.
                                        String deadLineDateStr = item.getString("bidDate");
                                        if (!"".equals(deadLineDateStr)) {
                                            deadLineDate = deadLineDateStr.substring(0, 10);
                                        }

                                        HashMap<String, Object> itemData = new HashMap<>();

                                        // The row's own bidAmount is shown, not totalBidAmount.
                                        // For example, 1000 becomes "1000.00元".
                                        itemData.put("amount", String.format("%.2f", item.getDouble("bidAmount")) + "元");
                                        // The rate arrives as a fraction. For example, 0.085 times
                                        // 100 is formatted as "8.50%".
                                        itemData.put("rate", String.format("%.2f",
                                                item.getDouble("rate") * 100) + "%");
                                        itemData.put("deadlineDate", deadLineDate);
                                        itemData.put("progress", progressStr + "%");

                                        activeItems.add(itemData);
                                    }

                                    // Called once after all rows are appended, so the list redraws
                                    // once per page.
                                    activeAdapter.notifyDataSetChanged();

                                    if (arrayLength < 20) {
                                        activeList.stopLoading(201);
                                    } else {
                                        activeList.stopLoading(203);
                                    }

                                    // Hidden once any row has arrived, because an earlier empty
                                    // result may have shown it.
                                    activeNoDataImage.setVisibility(View.GONE);
                                } else {
                                    if (activeItems.size() > 0) {
                                        activeList.stopLoading(201);
                                    } else {
                                        activeNoDataImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        } else {
                            // Any status other than "000000" shows the server's resultdesc text. A
                            // missing resultdesc throws JSONException, which lands in the catch
                            // below.
                            String msg = resultObject.getString("resultdesc");
                            ServerClient.showToast(getApplication(), msg);
                            activeList.stopLoading(202);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, a missing key or a non-numeric amount all end here, with
                        // the same network toast and code 202 as a failed request.
                        ServerClient.logDebug(e.toString());
                        ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                        activeList.stopLoading(202);
                    }
                } else {
                    ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                    activeList.stopLoading(202);
                }

                // These two calls run after every branch above. Of the three loaders, only this
                // one calls stopRefresh, and it dismisses the dialog last rather than first.
                activeList.stopRefresh();
                loadingDialog.dismiss();
            }
        }.execute(pageIndex);
    }

    //查看合同
    public void viewContract(String creditId, String contractId, String deadlineDate) {
        // The three arguments travel to the task as varargs, in this order: creditId, contractId,
        // deadlineDate. Both adapters pass a row's id, inventId and interestDate into those slots.
        loadingDialog.show();

        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String godId = XorCodec.decrypt(preferences.getString("userID", ""));
                String tokenId = preferences.getString("tokenId", "");

                Map<String, Object> args = new HashMap<String, Object>();
                args.put("godId", godId);
                args.put("tokenId", tokenId);
                args.put("creditId", params[0]);
                args.put("contractId", params[1]);
                args.put("deadlineDate", params[2]);
                args.put("type", 2);

                String url = "http://203.0.113.10:5050/api?service_name=mbm_contract_req";

                return HttpUtils.postJson(ActMyCreditor.this, url, args);
            }

            @Override
            protected void onPostExecute(String result) {
                // Dismissed first, so the dialog is gone before a toast appears or the next
                // activity starts.
                loadingDialog.dismiss();

                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        String status = resultObject.getString("result");

                        if ("000000".equals(status)) {
                            // A response without viewpdfUrl throws JSONException, which is only
                            // printed, so the user sees no message in that case.
                            String viewpdfUrl = resultObject.getString("viewpdfUrl");

                            // An empty URL leads to a "contract not yet generated" toast instead
                            // of opening the viewer.
                            if (!"".equals(viewpdfUrl)) {
                                Intent intent = new Intent(ActMyCreditor.this, ActMyCreditorAgree.class);
                                // ActMyCreditorAgree receives the URL under the extra key
                                // "showUrl".
                                intent.putExtra("showUrl", viewpdfUrl);
                                startActivity(intent);
                            } else {
                                ServerClient.showToast(getApplication(), "合同暂未生成");
                            }
                        } else {
                            String msg = resultObject.getString("resultdesc");
                            ServerClient.showToast(getApplication(), msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On this screen the failure markers give a connection-timeout toast rather
                    // than the network-unavailable text the list loaders use.
                    ServerClient.showToast(getApplication(), "网络连接超时");
                }
            }
        }.execute(creditId, contractId, deadlineDate);
    }

    //初始化回款中列表
    void initActiveList() {
        // The list is created before the adapter, because the adapter's getCount reads it as soon
        // as setAdapter runs.
        activeItems = new ArrayList<>();
        activeAdapter = new ActiveCreditAdapter(ActMyCreditor.this.getApplication());
        // Pull-to-refresh is off, so pages arrive only through the refresh call below and
        // load-more.
        activeList.setPullRefreshEnable(false);
        activeList.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int pageIndex) {
                loadActiveCredits(pageIndex);
            }

            @Override
            public void onLoadMore(int pageIndex) {
                // Load-more is ignored while the list is empty, so the first page comes only from
                // refresh and a load-more on an empty list cannot fetch it twice.
                if (activeItems.size() > 0) {
                    loadActiveCredits(pageIndex);
                }
            }
        });
        activeList.setAdapter(activeAdapter);
        // This is the only list refreshed at creation. It relies on loadingDialog already
        // existing, which onCreate guarantees.
        activeList.refresh(true);
    }

    //加载已回收债权列表
    public void loadRecoveredCredits(int pageIndex) {
        // Same flow as loadActiveCredits, but this loader dismisses the dialog at the start of
        // onPostExecute and records recoveredLoaded on success.
        loadingDialog.show();

        new AsyncTask<Integer, Void, String>() {
            @Override
            protected String doInBackground(Integer... integers) {
                String godId = XorCodec.decrypt(preferences.getString("userID", ""));
                String tokenId = preferences.getString("tokenId", "");

                Map<String, Object> args = new HashMap<String, Object>();
                args.put("godId", godId);
                args.put("tokenId", tokenId);
                args.put("pageIndex", integers[0]);
                args.put("pageSize", 20);
                // The recovered and settled lists call the same service and differ only in this
                // type value: 1 here and 2 in loadSettledCredits.
                args.put("type", 1);

                String url = "http://203.0.113.10:5050/api?service_name=mbm_creditRecordlist_req";

                return HttpUtils.postJson(ActMyCreditor.this, url, args);
            }

            @Override
            protected void onPostExecute(String result) {
                loadingDialog.dismiss();

                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        String status = resultObject.getString("result");
                        if ("000000".equals(status)) {
                            if (resultObject.isNull("object")) {
                                if (recoveredItems.size() > 0) {
                                    recoveredList.stopLoading(201);
                                } else {
                                    recoveredNoDataImage.setVisibility(View.VISIBLE);
                                }
                            } else {
                                JSONArray array = resultObject.getJSONArray("object");
                                int arrayLength = array.length();

                                if (arrayLength > 0) {
                                    for (int i = 0; i < arrayLength; i++) {
                                        JSONObject item = array.getJSONObject(i);

                                        HashMap<String, Object> itemData = new HashMap<>();

                                        // id and inventId are stored as Integer values and later
                                        // turned into strings for viewContract.
                                        itemData.put("id", item.getInt("id"));
                                        itemData.put("receivableAmount", String.format("%.2f",
                                                item.getDouble("receivableAmount")) + "元");
                                        itemData.put("rate", String.format("%.2f", item.getDouble("rate") * 100) + "%");
                                        // deadlineDate is shown as received. interestDate is not
                                        // displayed; it is kept only to send with the contract
                                        // request.
                                        itemData.put("deadlineDate", item.getString("deadlineDate"));
                                        itemData.put("interestDate", item.getString("interestDate"));
                                        // expInterest, formatted with two decimals and "元", fills
                                        // the first amount column of this tab's rows.
                                        itemData.put("expInterest", String.format("%.2f",
                                                item.getDouble("expInterest")) + "元");
                                        itemData.put("inventId", item.getInt("inventId"));

                                        recoveredItems.add(itemData);
                                    }

                                    recoveredAdapter.notifyDataSetChanged();

                                    if (arrayLength < 20) {
                                        recoveredList.stopLoading(201);
                                    } else {
                                        recoveredList.stopLoading(203);
                                    }

                                    recoveredNoDataImage.setVisibility(View.GONE);
                                } else {
                                    if (recoveredItems.size() > 0) {
                                        recoveredList.stopLoading(201);
                                    } else {
                                        recoveredNoDataImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Set for any success status, including a null or empty "object". An
                            // empty tab is therefore not reloaded on later tab switches.
                            recoveredLoaded = true;
                        } else {
                            String msg = resultObject.getString("resultdesc");
                            ServerClient.showToast(getApplication(), msg);
                            // A rejected or failed request leaves recoveredLoaded false, so
                            // switching to the tab again retries.
                            recoveredList.stopLoading(202);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                        recoveredList.stopLoading(202);
                    }
                } else {
                    ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                    recoveredList.stopLoading(202);
                }
            }
        }.execute(pageIndex);
    }

    //初始化已回收列表
    void initRecoveredList() {
        // No refresh here. The first load waits for the switch to tab "two".
        recoveredItems = new ArrayList<>();
        recoveredAdapter = new RecoveredCreditAdapter(ActMyCreditor.this.getApplication());
        recoveredList.setPullRefreshEnable(false);
        recoveredList.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int pageIndex) {
                loadRecoveredCredits(pageIndex);
            }

            @Override
            public void onLoadMore(int pageIndex) {
                // As in the active list, load-more is ignored until a first page has been
                // appended.
                if (recoveredItems.size() > 0) {
                    loadRecoveredCredits(pageIndex);
                }
            }
        });
        recoveredList.setAdapter(recoveredAdapter);
    }

    //加载已结清债权列表
    public void loadSettledCredits(int pageIndex) {
        // Same flow as loadRecoveredCredits, with type 2, different row keys and settledLoaded.
        loadingDialog.show();

        new AsyncTask<Integer, Void, String>() {
            @Override
            protected String doInBackground(Integer... integers) {
                String godId = XorCodec.decrypt(preferences.getString("userID", ""));
                String tokenId = preferences.getString("tokenId", "");

                Map<String, Object> args = new HashMap<String, Object>();
                args.put("godId", godId);
                args.put("tokenId", tokenId);
                args.put("pageIndex", integers[0]);
                args.put("pageSize", 20);
                args.put("type", 2);

                String url = "http://203.0.113.10:5050/api?service_name=mbm_creditRecordlist_req";

                return HttpUtils.postJson(ActMyCreditor.this, url, args);
            }

            @Override
            protected void onPostExecute(String result) {
                loadingDialog.dismiss();

                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        String status = resultObject.getString("result");

                        if ("000000".equals(status)) {
                            if (resultObject.isNull("object")) {
                                if (settledItems.size() > 0) {
                                    settledList.stopLoading(201);
                                } else {
                                    settledNoDataImage.setVisibility(View.VISIBLE);
                                }
                            } else {
                                JSONArray array = resultObject.getJSONArray("object");
                                int arrayLength = array.length();

                                if (arrayLength > 0) {
                                    for (int i = 0; i < arrayLength; i++) {
                                        JSONObject item = array.getJSONObject(i);

                                        HashMap<String, Object> itemData = new HashMap<>();

                                        itemData.put("id", item.getInt("id"));
                                        // receivableAmount is stored under "amount", which is the
                                        // key SettledCreditAdapter reads for this column.
                                        itemData.put("amount", String.format("%.2f",
                                                item.getDouble("receivableAmount")) + "元");
                                        itemData.put("rate", String.format("%.2f", item.getDouble("rate") * 100) + "%");
                                        itemData.put("deadlineDate", item.getString("deadlineDate"));
                                        itemData.put("interestDate", item.getString("interestDate"));
                                        // The earnings column adds interest, breachAmount and
                                        // overInterest. For example, 80 + 5 + 2.5 is shown as
                                        // "87.50元".
                                        itemData.put("interest", String.format("%.2f",
                                                item.getDouble("interest") +
                                                        item.getDouble("breachAmount") +
                                                        item.getDouble("overInterest")) + "元");
                                        itemData.put("inventId", item.getInt("inventId"));

                                        settledItems.add(itemData);
                                    }

                                    settledAdapter.notifyDataSetChanged();

                                    if (arrayLength < 20) {
                                        settledList.stopLoading(201);
                                    } else {
                                        settledList.stopLoading(203);
                                    }

                                    settledNoDataImage.setVisibility(View.GONE);
                                } else {
                                    if (settledItems.size() > 0) {
                                        settledList.stopLoading(201);
                                    } else {
                                        settledNoDataImage.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            // Like recoveredLoaded, this flag is set for any success status, even
                            // with no rows.
                            settledLoaded = true;
                        } else {
                            String msg = resultObject.getString("resultdesc");
                            ServerClient.showToast(getApplication(), msg);
                            settledList.stopLoading(202);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                        settledList.stopLoading(202);
                    }
                } else {
                    ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                    settledList.stopLoading(202);
                }
            }
        }.execute(pageIndex);
    }

    //初始化已结清列表
    void initSettledList() {
        settledItems = new ArrayList<>();
        // The adapter reads settledItems, so the list is created first.
        settledAdapter = new SettledCreditAdapter(ActMyCreditor.this.getApplication());
        settledList.setPullRefreshEnable(false);
        settledList.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int pageIndex) {
                loadSettledCredits(pageIndex);
            }

            @Override
            public void onLoadMore(int pageIndex) {
                // Load-more runs only after at least one row exists.
                if (settledItems.size() > 0) {
                    loadSettledCredits(pageIndex);
                }
            }
        });
        settledList.setAdapter(settledAdapter);
    }

    /**
     * Rows are read straight from activeItems by position; getItem and getItemId are not used to
     * supply data.
     */
    class ActiveCreditAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ActiveCreditAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return activeItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a row only when no view is offered for reuse. All four text fields are set
            // on every call, so a recycled view never shows old values.
            if (view == null) {
                view = inflater.inflate(R.layout.creditor_list_item_01, null);
            }

            TextView progressView = (TextView) view.findViewById(R.id.tv_creditor_list_item_01_progress);
            TextView amountView = (TextView) view.findViewById(R.id.tv_creditor_list_item_01_amount);
            TextView rateView = (TextView) view.findViewById(R.id.tv_creditor_list_item_01_rate);
            // The "surTime" field shows deadlineDate, which the load method cut from bidDate.
            TextView surTimeView = (TextView) view.findViewById(R.id.tv_creditor_list_item_01_surTime);

            String progress = activeItems.get(i).get("progress").toString();
            String rate = activeItems.get(i).get("rate").toString();
            String amount = activeItems.get(i).get("amount").toString();
            String deadlineDate = activeItems.get(i).get("deadlineDate").toString();

            progressView.setText(progress);
            amountView.setText(amount);
            rateView.setText(rate);
            surTimeView.setText(deadlineDate);

            return view;
        }
    }

    class RecoveredCreditAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public RecoveredCreditAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return recoveredItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * The position is final because the click listener below captures it.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.creditor_list_item_02, null);
            }

            TextView recoverAmountView = (TextView) view.findViewById(R.id.tv_creditor_list_item_02_recoverAcc);
            TextView amountView = (TextView) view.findViewById(R.id.tv_creditor_list_item_02_amount);
            TextView rateView = (TextView) view.findViewById(R.id.tv_creditor_list_item_02_rate);
            TextView recoverDateView = (TextView) view.findViewById(R.id.tv_creditor_list_item_02_term);
            TextView lookView = (TextView) view.findViewById(R.id.tv_creditor_list_item_02_look);
            // Underlines the link text. It is reapplied on each bind because the view may be
            // recycled.
            lookView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            final String rate = recoveredItems.get(i).get("rate").toString();
            final String deadlineDate = recoveredItems.get(i).get("deadlineDate").toString();

            // expInterest fills the recover-amount field, and receivableAmount fills the amount
            // field.
            recoverAmountView.setText(recoveredItems.get(i).get("expInterest").toString());
            amountView.setText(recoveredItems.get(i).get("receivableAmount").toString());
            rateView.setText(rate);
            recoverDateView.setText(deadlineDate);

            // A fresh listener is set on every bind, so a recycled row opens the contract of its
            // current position, not the row it was first built for.
            lookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row id is passed as creditId, inventId as contractId, and interestDate as
                    // deadlineDate, matching viewContract's parameter order.
                    viewContract(recoveredItems.get(i).get("id").toString(),
                            recoveredItems.get(i).get("inventId").toString(),
                            recoveredItems.get(i).get("interestDate").toString());

                }
            });

            return view;
        }
    }

    class SettledCreditAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SettledCreditAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return settledItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Inflates only when there is nothing to reuse. All fields and the listener are reset
            // below for the current position.
            if (view == null) {
                view = inflater.inflate(R.layout.creditor_list_item_03, null);
            }
            TextView makeMoneyView = (TextView) view.findViewById(R.id.tv_creditor_list_item_03_makeMoney);
            TextView amountView = (TextView) view.findViewById(R.id.tv_creditor_list_item_03_amount);
            TextView rateView = (TextView) view.findViewById(R.id.tv_creditor_list_item_03_rate);
            TextView dateView = (TextView) view.findViewById(R.id.tv_creditor_list_item_03_date);
            TextView lookView = (TextView) view.findViewById(R.id.tv_creditor_list_item_03_look);
            lookView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            // The makeMoney field shows the summed interest string built in loadSettledCredits.
            makeMoneyView.setText(settledItems.get(i).get("interest").toString());
            amountView.setText(settledItems.get(i).get("amount").toString());
            rateView.setText(settledItems.get(i).get("rate").toString());
            dateView.setText(settledItems.get(i).get("deadlineDate").toString());

            // Rebound on every call for the same recycling reason as in RecoveredCreditAdapter.
            lookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewContract(settledItems.get(i).get("id").toString(),
                            settledItems.get(i).get("inventId").toString(),
                            settledItems.get(i).get("interestDate").toString());
                }
            });

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before initViews, or every findViewById there returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_creditor_list);
        // Created before initViews because initActiveList's first refresh leads to
        // loadActiveCredits, which shows this dialog.
        loadingDialog = new LoadingProgressDialog(ActMyCreditor.this, "正在加载....");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
