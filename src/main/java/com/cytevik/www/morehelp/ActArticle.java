/*
 * Lists article titles page by page in an XListView and opens a detail screen for the tapped row.
 * initViews sets up a page listener whose callbacks pass the list's page number to loadPage, and
 * listView.refresh(true) starts the first load. Each loadPage call sends the article type, the
 * page index and a fixed page size of 15 on a background thread. On the UI thread it appends the
 * parsed rows to articleList, notifies the adapter and reports a status through stopLoading.
 * articleList is shared by the loader, the adapter and the click listener.
 */
package com.cytevik.www.morehelp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActArticle extends BaseActivity implements View.OnClickListener {

    XListView     listView;
    View          backButton;

    /**
     * Each row holds String values under "id", "title", "isHot", "isShow" and "createtime". That
     * last key is all lowercase, unlike the JSON field it comes from.
     */
    List<HashMap<String, Object>> articleList;
    ArticleAdapter                adapter;

    /**
     * Shown in onCreate before initViews, so it already exists when the first page result arrives.
     * Dismissed at the start of every result handler.
     */
    LoadingProgressDialog loadingDialog = null;

    void initViews() {
        backButton = findViewById(R.id.iv_notice_back);
        listView = (XListView) findViewById(R.id.lv_notice_list);

        backButton.setOnClickListener(this);

        articleList = new ArrayList<HashMap<String, Object>>();
        adapter = new ArticleAdapter(getApplication());
        // Pull-to-refresh is off, and pages are requested only through the listener set below.
        listView.setPullRefreshEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int page) {
                Log.d("ActNotice", "onRefresh page:"+page);
                listView.setSelection(1);
                loadPage(page);
            }

            @Override
            public void onLoadMore(int page) {
                Log.d("ActNotice", "onLoadMore page:"+page);
                loadPage(page);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one from the click position to get the articleList index, so position
                // 1 opens articleList.get(0). The id was stored as a String, so it is passed on
                // unchanged as the "id" extra.
                String articleId = articleList.get(position - 1).get("id").toString();
                Intent intent = new Intent(ActArticle.this, ActArticleDetails.class);
                intent.putExtra("id", articleId);
                startActivity(intent);
            }
        });

        // Triggers the first page load through the listener. The dialog shown in onCreate closes
        // when that load finishes.
        listView.refresh(true);
    }

    public void loadPage(int page) {
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                Map<String, Object> data = new HashMap<String, Object>();
                // articleType 20 and pageSize 15 are the same for every page. The 15 must match
                // the short-page check in onPostExecute, or the last-page status will be wrong.
                data.put("articleType", 20);
                data.put("pageIndex", params[0]);
                data.put("pageSize", 15);

                String result = HttpUtils.postJson(ActArticle.this, "http://203.0.113.10:5050/api?service_name=cms_articletitle_req", data);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                loadingDialog.dismiss();

                // A failed request leaves the list unchanged and reports status 202.
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(getApplication(), "网络连接超时");
                    listView.stopLoading(202);
                } else {
                    try {
                        JSONObject oJobj = new JSONObject(result);
                        if ("000000".equals(oJobj.getString("result"))) {
                            JSONArray mainArray = oJobj.getJSONArray("object");
                            int size = mainArray.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject article = mainArray.getJSONObject(i);
                                int articleId = article.getInt("id");
                                String title = article.getString("title");
                                String isHot = article.getString("isHot");
                                String isShow = article.getString("isShow");
                                String createTime = article.getString("createTime");

                                HashMap<String, Object> map = new HashMap<String, Object>();
                                // Stored as a String so the click listener's toString gives the
                                // same digits: id 42 becomes "42".
                                map.put("id", ""+articleId);
                                map.put("title", title);
                                map.put("isHot", isHot);
                                map.put("isShow", isShow);
                                map.put("createtime", createTime);

                                // Rows are appended, never replaced, so pages build up in order.
                                // Loading the same page again adds its rows a second time.
                                articleList.add(map);
                            }

                            adapter.notifyDataSetChanged();

                            // This tests the whole list, not just this page. If nothing has ever
                            // loaded, the status is 205. Otherwise a short page gives 206 and a
                            // full page gives 203. Example: 15 earlier rows plus a page of 7 gives
                            // size 7, so 206.
                            if (articleList.size() > 0) {
                                // a page shorter than pageSize is the last one
                                if (size < 15) {
                                    listView.stopLoading(206);
                                } else {
                                    listView.stopLoading(203);
                                }
                            }else{
                                listView.stopLoading(205);
                            }
                        } else {
                            // A non-success result shows the server's "resultdesc" text and
                            // reports 202.
                            ServerClient.showToast(getApplication(), oJobj.getString("resultdesc"));
                            listView.stopLoading(202);
                        }
                    } catch (JSONException e) {
                        // Rows added before the parse failure stay in articleList, but the adapter
                        // is not notified about them here.
                        ServerClient.logDebug(e.toString());
                        listView.stopLoading(202);
                    }
                }
            }
        }.execute(page);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_notice_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice);
        loadingDialog = new LoadingProgressDialog(ActArticle.this, "正在加载....");
        loadingDialog.show();

        initViews();
    }

    /**
     * Reads the outer articleList directly, so notifyDataSetChanged must be called after every
     * change to that list.
     */
    class ArticleAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ArticleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return articleList.size();
        }

        @Override
        public Object getItem(int position) {
            return articleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag. A new row gets a fresh
            // holder, which is stored as the tag below.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.notice_item, null);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.typeView = (TextView) convertView.findViewById(R.id.tv_notice_type);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_notice_time);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_notice_title);

            convertView.setTag(holder);

            // Only the time and the title are shown. The "createtime" key must match the one
            // written in loadPage, or toString throws on null.
            holder.timeView.setText(articleList.get(position).get("createtime").toString());
            holder.titleView.setText(articleList.get(position).get("title").toString());

            return convertView;
        }

        class ViewHolder {
            TextView typeView;
            TextView timeView;
            TextView titleView;
        }
    }
}
