/*
 * Shows the user's rate-increase coupons in three tabs (unused, used, expired), each with its own
 * list of row maps, adapter and empty-state image. onCreate has to create the three lists, the
 * inflater and the loading dialog before initViews runs, because initViews inflates the tab
 * indicators and at once starts loading the unused tab. loadNotes sends a tab code to the
 * common/myjxjpackets endpoint on a background task. Back on the UI thread it turns each JSON
 * coupon into display strings, appends them to the list chosen by that code and refreshes that
 * tab. The used and expired tabs load only when first selected, guarded by two flags that are
 * cleared only after a successful load.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.BaseActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的加息券页面
 */
public class ActMyAddRateNote extends BaseActivity {
    ImageView backButton, useHelpButton;
    ImageView noUseEmptyView, usedEmptyView, timeOutEmptyView;
    TabHost tabHost;
    LayoutInflater inflater;

    ListView noUseListView, usedListView, timeOutListView;
    /**
     * Row maps for each tab, with keys written by handleResult (id, rate as a percent double,
     * endtime, uselimit, limit) and read back by the matching adapter's getView.
     */
    List<Map<String, Object>> noUseNotes, usedNotes, timeOutNotes;

    /**
     * Stay true until that tab has a successful response, so a response whose rc is not 1 leaves
     * the flag set and the tab is fetched again on its next selection.
     */
    boolean usedNeedsLoad = true;
    boolean timeOutNeedsLoad = true;

    /**
     * Built in onCreate, shown at the start of every loadNotes call and dismissed at the end of
     * handleResult on every path, error paths included.
     */
    LoadingProgressDialog loadingDialog = null;

    /**
     * Depends on onCreate having set inflater and the three note lists, since it inflates the tab
     * indicators, clears noUseNotes and triggers the first network load.
     */
    public void initViews() {
        // 初始化TabHost
        noUseEmptyView = (ImageView) findViewById(R.id.act_my_add_rate_note_list_1_nouse_nodata);
        usedEmptyView = (ImageView) findViewById(R.id.act_my_add_rate_note_list_2_nouse_nodata);
        timeOutEmptyView = (ImageView) findViewById(R.id.act_my_add_rate_note_list_3_nouse_nodata);

        tabHost = (TabHost) findViewById(R.id.tabhost_addrate_note);
        // setup() has to come before addTab when the TabHost is looked up by id instead of being
        // hosted by a TabActivity.
        tabHost.setup();
        // The tags noteNoUse, noteUsed and noteTimeOut are the ids that onTabChanged compares
        // against, and each indicator view is inflated from its own title layout.
        tabHost.addTab(tabHost.newTabSpec("noteNoUse")
                .setIndicator(inflater.inflate(R.layout.act_my_add_rate_note_title_1_nouse, null))
                .setContent(R.id.act_my_add_rate_note_list_1_nouse));
        tabHost.addTab(tabHost.newTabSpec("noteUsed")
                .setIndicator(inflater.inflate(R.layout.act_my_add_rate_note_title_2_used, null))
                .setContent(R.id.act_my_add_rate_note_list_2_used));
        tabHost.addTab(tabHost.newTabSpec("noteTimeOut")
                .setIndicator(inflater.inflate(R.layout.act_my_add_rate_note_title_3_timeout, null))
                .setContent(R.id.act_my_add_rate_note_list_3_timeout));
        // The first tab is the one selected by default and is loaded directly at the end of
        // initViews, so the listener only handles the other two tabs.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if ("noteUsed".equals(tabId)) {
                    if (usedNeedsLoad == true) {
                        // The list is emptied before each attempt, so only rows from the request
                        // being made now are appended to it.
                        usedNotes.clear();
                        // 仅在首次切换到该页时加载
                        loadNotes("2");
                    }
                } else if ("noteTimeOut".equals(tabId)) {
                    if (timeOutNeedsLoad == true) {
                        timeOutNotes.clear();
                        // 仅在首次切换到该页时加载
                        loadNotes("3");
                    }
                }
            }
        });

        useHelpButton = (ImageView) findViewById(R.id.iv_myadd_ratenote_usehelp);
        backButton = (ImageView) findViewById(R.id.iv_myadd_ratenote_back);

        useHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActMyAddRateNote.this, ActMyAddRateNoteUserHelp.class);
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands result code 90 with the extra flag set to 0 back to the activity that
                // started this one for a result, then closes.
                Intent intent = new Intent();
                intent.putExtra("flag", 0);
                ActMyAddRateNote.this.setResult(90, intent);
                ActMyAddRateNote.this.finish();
            }
        });

        // 加载未使用的加息券
        noUseListView = (ListView) findViewById(R.id.act_my_add_rate_note_list_1_nouse_lv);
        // Adapters are attached before any data arrives and read the shared lists on each call, so
        // the notifyDataSetChanged in handleResult is what makes new rows appear.
        noUseListView.setAdapter(noUseAdapter);
        noUseNotes.clear();
        // The unused tab is fetched eagerly with code 1 because it is the tab shown first.
        loadNotes("1");

        // 已使用的加息券列表
        usedListView = (ListView) findViewById(R.id.act_my_add_rate_note_list_2_used_lv);
        usedListView.setAdapter(usedAdapter);

        // 已过期的加息券列表
        timeOutListView = (ListView) findViewById(R.id.act_my_add_rate_note_list_3_timeout_lv);
        timeOutListView.setAdapter(timeOutAdapter);
    }


    /**
     * 加载加息券信息
     *
     * @param num 接口返回的信息：1：有效期内;2:已使用;3:已过期
     */
    public void loadNotes(final String num) {
        // 显示加载框
        loadingDialog.show();

        // doInBackground makes the request off the UI thread, and onPostExecute runs handleResult
        // on the UI thread, where all list and view updates happen. num goes in both as the
        // execute argument and as a captured final, and handleResult uses the captured copy to
        // pick the target list.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchNotes((String[]) params);
            }

            protected String fetchNotes(String... values) {
                // The request body is form-style, for example num=2 for the used tab.
                String params = "num=" + values[0];
                return ServerClient.requestServer(getApplication(), "common/myjxjpackets", params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((String) o);
            }

            protected void handleResult(String s) {
                // Any of these three replies means there is no usable response. A toast is shown
                // and the whole activity closes, whichever tab asked.
                if ("network_not_available".equals(s) || "null".equals(s) || "".equals(s)) {
                    ServerClient.showToast(ActMyAddRateNote.this.getApplication(), "网络异常，请稍后再试");
                    ActMyAddRateNote.this.finish();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int rc = jsonObject.getInt("rc");
                        // Only rc equal to 1 reads the list. Every other value goes to the login
                        // branch below.
                        if (rc == 1) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            if (jsonArray.length() != 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);

                                    Map<String, Object> map = new HashMap<String, Object>();

                                    int id = json.getInt("id");
                                    // rate arrives as a fraction string and is shifted two decimal
                                    // places through BigDecimal, so the percentage is exact before
                                    // it becomes a double. For example, "0.015" becomes 1.5, which
                                    // the unused tab shows as +1.5%.
                                    double rate = new BigDecimal(json.getString("rate")).movePointRight(2).doubleValue();
                                    // endtime is formatted by AppUtils.formatTimestamp and then
                                    // prefixed with the validity label.
                                    String endtime = AppUtils.formatTimestamp(json.getString("endtime"));
                                    int dors = json.getInt("dors");
                                    String symoney = json.getString("symoney");
                                    String yort = json.getString("yort");
                                    int yortQx = json.getInt("yortQx");

                                    map.put("id", id);
                                    map.put("rate", rate);
                                    map.put("endtime", "有效期至：" + endtime);

                                    // dors chooses the condition wording: 1 gives the
                                    // first-investment text and 2 the single-investment text, both
                                    // quoting symoney as the threshold amount.
                                    if (dors == 1) {
                                        map.put("uselimit", "使用条件：首次投资满" + symoney + "元可使用");
                                    } else if (dors == 2) {
                                        map.put("uselimit", "使用条件：单笔投资满" + symoney + "元可使用");
                                    }


                                    // When yortQx is positive, yort chooses the unit: AYHK counts
                                    // months and TB counts days. For example, yortQx 3 with AYHK
                                    // produces a three-month minimum term. Zero or a negative
                                    // value produces the no-limit text.
                                    if (yortQx > 0) {
                                        if ("AYHK".equals(yort)) {
                                            map.put("limit", "限制条件：限制投资" + yortQx + "个月以上标的可抵用");
                                        } else if ("TB".equals(yort)) {
                                            map.put("limit", "限制条件：限制投资" + yortQx + "天以上标的可抵用");
                                        }
                                    } else {
                                        map.put("limit", "限制条件：无限制");
                                    }

                                    // The captured num, not any field of the response, decides
                                    // which list the row joins.
                                    if ("1".equals(num)) {
                                        noUseNotes.add(map);
                                    } else if ("2".equals(num)) {
                                        usedNotes.add(map);
                                    } else if ("3".equals(num)) {
                                        timeOutNotes.add(map);
                                    }
                                }
                            }

                            // Once all rows are appended, the matching adapter is refreshed and
                            // the tab switches between its list and its empty image by list size,
                            // so an empty array shows the image.
                            if ("1".equals(num)) {
                                noUseAdapter.notifyDataSetChanged();
                                if (noUseNotes.size() <= 0) {
                                    noUseEmptyView.setVisibility(View.VISIBLE);
                                    noUseListView.setVisibility(View.GONE);
                                } else {
                                    noUseEmptyView.setVisibility(View.GONE);
                                    noUseListView.setVisibility(View.VISIBLE);
                                }
                            } else if ("2".equals(num)) {
                                // Clearing the flag here, and only on success, means this tab is
                                // not fetched again while the activity lives.
                                usedNeedsLoad = false;
                                usedAdapter.notifyDataSetChanged();
                                if (usedNotes.size() <= 0) {
                                    usedEmptyView.setVisibility(View.VISIBLE);
                                    usedListView.setVisibility(View.GONE);
                                } else {
                                    usedEmptyView.setVisibility(View.GONE);
                                    usedListView.setVisibility(View.VISIBLE);
                                }
                            } else if ("3".equals(num)) {
                                timeOutNeedsLoad = false;
                                timeOutAdapter.notifyDataSetChanged();
                                if (timeOutNotes.size() <= 0) {
                                    timeOutEmptyView.setVisibility(View.VISIBLE);
                                    timeOutListView.setVisibility(View.GONE);
                                } else {
                                    timeOutEmptyView.setVisibility(View.GONE);
                                    timeOutListView.setVisibility(View.VISIBLE);
                                }
                            }

                        } else {
                            // Any rc other than 1 is reported as not logged in and the login
                            // screen is started. This activity stays open behind it.
                            ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
                            ServerClient.startLogin(ActMyAddRateNote.this);
                        }
                    } catch (JSONException e) {
                        // Unparseable JSON or a missing key ends up here and closes the activity,
                        // the same as a network failure.
                        ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
                        ActMyAddRateNote.this.finish();
                        e.printStackTrace();
                    }
                }

                // 取消加载框
                loadingDialog.dismiss();

                // Runs after the dialog is dismissed, and the base AsyncTask implementation does
                // nothing with the value.
                super.onPostExecute(s);
            }

        }.execute(new String[]{num});
    }


    //未使用的加息券
    BaseAdapter noUseAdapter = new BaseAdapter() {
        // Reads noUseNotes on every call, so the list must exist before the ListView asks for a
        // count. onCreate creates it before initViews attaches this adapter.
        @Override
        public int getCount() {
            return noUseNotes.size();
        }

        @Override
        public Object getItem(int position) {
            return noUseNotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, and the coupon id stored in each map is not used by
            // any adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and every text field below is set again, so no
            // text from the previous position carries over.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.act_my_add_rate_note_list_item_1, null);
            }

            final TextView rate = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_rate);
            TextView time = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_time);
            TextView uselimit = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_condition);
            TextView limit = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_limit);
            ImageView use = (ImageView) convertView.findViewById(R.id.iv_addrate_note_item_button_state);

            // Unused rows wrap the rate in a plus sign and a percent sign, so 1.5 becomes +1.5%.
            rate.setText("+" + noUseNotes.get(position).get("rate").toString() + "%");
            time.setText(noUseNotes.get(position).get("endtime").toString());
            uselimit.setText(noUseNotes.get(position).get("uselimit").toString());
            limit.setText(noUseNotes.get(position).get("limit").toString());

            // Tapping the use image on any row switches the main screen to its home fragment
            // through the static ActMainFragment.instance, sets result 0 and closes this page. The
            // coupon on that row is not passed along.
            use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActMainFragment.instance.showHomeFragment();
                    ActMyAddRateNote.this.setResult(0);
                    ActMyAddRateNote.this.finish();
                }
            });

            return convertView;
        }
    };

    //已使用的加息券
    BaseAdapter usedAdapter = new BaseAdapter() {
        // Same shape as the unused adapter, but over usedNotes with its own row layout and no use
        // button, and the rate is set as the plain number.
        @Override
        public int getCount() {
            return usedNotes.size();
        }

        @Override
        public Object getItem(int position) {
            return usedNotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.act_my_add_rate_note_list_item_2, null);
            }

            final TextView rate = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_rate);
            TextView time = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_time);
            TextView uselimit = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_condition);
            TextView limit = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_limit);

            rate.setText(usedNotes.get(position).get("rate").toString());
            time.setText(usedNotes.get(position).get("endtime").toString());
            uselimit.setText(usedNotes.get(position).get("uselimit").toString());
            limit.setText(usedNotes.get(position).get("limit").toString());

            return convertView;
        }
    };

    //已过期的加息券
    BaseAdapter timeOutAdapter = new BaseAdapter() {
        // Same shape again over timeOutNotes with the expired row layout, also showing the rate as
        // the plain number.
        @Override
        public int getCount() {
            return timeOutNotes.size();
        }

        @Override
        public Object getItem(int position) {
            return timeOutNotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.act_my_add_rate_note_list_item_3, null);
            }

            final TextView rate = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_rate);
            TextView time = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_time);
            TextView uselimit = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_condition);
            TextView limit = (TextView) convertView.findViewById(R.id.tv_addrate_note_item_use_limit);

            rate.setText(timeOutNotes.get(position).get("rate").toString());
            time.setText(timeOutNotes.get(position).get("endtime").toString());
            uselimit.setText(timeOutNotes.get(position).get("uselimit").toString());
            limit.setText(timeOutNotes.get(position).get("limit").toString());

            return convertView;
        }
    };


    /**
     * Order matters: the lists, inflater and dialog must exist before initViews, which inflates
     * tab indicators and immediately calls loadNotes, which in turn shows the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_add_rate_note);

        noUseNotes = new ArrayList<Map<String, Object>>();
        usedNotes = new ArrayList<Map<String, Object>>();
        timeOutNotes = new ArrayList<Map<String, Object>>();

        inflater = LayoutInflater.from(this);

        loadingDialog = new LoadingProgressDialog(this, "正在加载....");

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down and only finishes, setting no result, unlike the back image.
        // Other keys fall through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
