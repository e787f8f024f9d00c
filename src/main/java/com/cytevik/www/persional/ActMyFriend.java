/*
 * Lists the friends the user has referred, page by page, in an XListView with pull-to-refresh and
 * load-more. The list view's listener drives loading: onRefresh clears the shared friends list
 * before fetching, onLoadMore only appends, and onCreate starts the first fetch through
 * triggerRefresh. loadFriends posts the stored token with a page size of 20 on a background task.
 * Back on the UI thread it appends each friend as a map of userName, name and zcTimeStr, then
 * tells the list through stopLoading whether more pages may follow.
 */
package com.cytevik.www.persional;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActMyFriend extends BaseActivity {
    SharedPreferences prefs;
    LoadingProgressDialog loadingDialog;
    XListView friendListView;
    LinearLayout noDataLayout;
    /**
     * Shared by loadFriends, the adapter and the refresh listener. It grows across pages and is
     * emptied only in onRefresh.
     */
    ArrayList<Map<String, String>> friends;

    /**
     * 获取我推荐的好友列表
     *
     * @param pageIndex 获取第page页的数据
     */
    public void loadFriends(final int pageIndex) {
        // The page index travels through execute, and handleFriends runs on the UI thread after
        // the request returns.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchFriends((Integer[]) params);
            }

            protected String fetchFriends(Integer... pageIndexs) {
                Map<String, Object> args = new HashMap<String, Object>();
                // The value stored under tokenId in default preferences identifies the user, and
                // an empty string is sent when none is stored. leve is always sent as 1.
                args.put("tokenId", prefs.getString("tokenId", ""));
                args.put("leve", 1);
                // This page size has to match the size < 20 check in handleFriends, which decides
                // whether another page is offered.
                args.put("pageSize", 20);
                args.put("pageIndex", pageIndexs[0]);

                return HttpUtils.postJson(ActMyFriend.this, "http://203.0.113.10:5050/uc/api?service_name=god.getMyRecommendGodList", args);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleFriends((String) o);
            }

            protected void handleFriends(String s) {
                if (!"network_not_available".equals(s) && !"null".equals(s) && !"".equals(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String result = jsonObject.getString("result");
                        // Only a result of "000000" is treated as success. Any other value keeps
                        // the existing rows, or shows the empty layout when there are none.
                        if ("000000".equals(result)) {
                            JSONArray friendsArray = jsonObject.getJSONArray("pageList");
                            int size = friendsArray.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject friendObject = friendsArray.getJSONObject(i);
                                String userName = friendObject.getString("godName");
                                String regTime = friendObject.getString("regDate");
                                String realname = friendObject.getString("fullName");
                                // regDate is kept to its first ten characters unless it is empty
                                // or the text null, and those two values are stored as they are.
                                if (!"".equals(regTime) && !"null".equals(regTime)) {
                                    regTime = regTime.substring(0, 10);
                                }

                                HashMap<String, String> map = new HashMap<>();
                                map.put("userName", userName);
                                map.put("name", realname);
                                map.put("zcTimeStr", regTime);
                                friends.add(map);
                            }

                            adapter.notifyDataSetChanged();
                            // The empty layout appears only when no rows exist across all loaded
                            // pages, so an empty later page keeps earlier rows on screen.
                            if (friends.size() > 0) {
                                friendListView.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                                // 不足一页时表示没有更多数据
                                if (size < 20) {
                                    friendListView.stopLoading(201);
                                } else {
                                    friendListView.stopLoading(203);
                                }
                            } else {
                                noDataLayout.setVisibility(View.VISIBLE);
                                friendListView.setVisibility(View.GONE);
                            }
                        } else {
                            // On a non-success result with rows already present, stopLoading gets
                            // 201, as it does for a short page. With no rows, the empty layout
                            // replaces the list.
                            if (friends.size() > 0) {
                                friendListView.stopLoading(201);
                            } else {
                                noDataLayout.setVisibility(View.VISIBLE);
                                friendListView.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure or missing key shows the toast and the empty layout even
                        // if earlier pages were loaded, and passes 202 to stopLoading.
                        e.printStackTrace();
                        ServerClient.showToast(ActMyFriend.this.getApplication(), "网络异常，请稍后再试");
                        noDataLayout.setVisibility(View.VISIBLE);
                        friendListView.setVisibility(View.GONE);
                        friendListView.stopLoading(202);
                    }
                } else {
                    // The no-reply strings also pass 202, but they leave visibility unchanged and
                    // show no toast.
                    friendListView.stopLoading(202);
                }

                // Reached on every path. The dialog is shown only once, in onCreate, for the first
                // load.
                loadingDialog.dismiss();
            }
        }.execute(new Integer[]{Integer.valueOf(pageIndex)});
    }

    /**
     * Reads friends directly, so every change to that list must be followed by
     * notifyDataSetChanged on the UI thread, as onRefresh and handleFriends do.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int i) {
            return friends.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(ActMyFriend.this).inflate(R.layout.act_my_friend_list_item, null);
            }

            TextView phoneText = (TextView) view.findViewById(R.id.tv_act_my_friend_listitm_tellphone);
            TextView realnameText = (TextView) view.findViewById(R.id.tv_act_my_friend_listitm_name);
            TextView timeText = (TextView) view.findViewById(R.id.tv_act_my_friend_listitme_time);
            LinearLayout realnameLayout = (LinearLayout) view.findViewById(R.id.ll_act_my_friend_listitm_no_realname);
            phoneText.setText(friends.get(i).get("userName"));
            timeText.setText(friends.get(i).get("zcTimeStr"));

            String realname = friends.get(i).get("name");
            // An empty name or the text null shows the no-real-name layout. Otherwise the name is
            // set and that layout is hidden.
            if ("".equals(realname) || "null".equals(realname)) {
                realnameLayout.setVisibility(View.VISIBLE);
            } else {
                realnameText.setText(realname);
                realnameLayout.setVisibility(View.GONE);
            }

            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_friend);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        friends = new ArrayList<>();

        findViewById(R.id.iv_act_my_friend_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadingDialog = new LoadingProgressDialog(this, "正在加载...");
        loadingDialog.show();
        noDataLayout = (LinearLayout) findViewById(R.id.ll_act_my_friend_listview_nodata);
        friendListView = (XListView) findViewById(R.id.lv_act_my_friend_listview);
        friendListView.setAdapter(adapter);
        // Refresh empties the list and redraws before fetching, so the new first page is not
        // appended to old rows. Load more fetches the page index supplied by XListView and appends
        // its rows.
        friendListView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int pageIndex) {
                friends.clear();
                adapter.notifyDataSetChanged();
                loadFriends(pageIndex);
            }

            @Override
            public void onLoadMore(int pageIndex) {
                loadFriends(pageIndex);
            }
        });
        // 从服务器获取好友列表信息
        friendListView.triggerRefresh();
    }
}
