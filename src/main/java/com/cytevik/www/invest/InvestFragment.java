/*
 * Shows investment listings in five swipeable pages (all loans plus four loan types), each with
 * its own tab, paged list, adapter, backing list and no-data image. Tabs and page swipes both go
 * through the ViewPager: a tab click selects a page, and page selection highlights the tab and
 * asks that page's list to refresh. Each list's refresh or load-more callback sets the shared
 * loanType field and calls loadPage. loadPage posts a JSON request in the background, parses the
 * reply into HashMap rows, appends them to the matching list, and then stops that list's loading
 * state.
 */
package com.cytevik.www.invest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.ProgressBarRound;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The five groups of fields run in parallel, one entry per page; loanType selects among them (-1
 * all, 1 to 4 the typed tabs), so a new tab needs a field in every group.
 */
public class InvestFragment extends Fragment{

    LinearLayout contentLayout;

    LinearLayout allLoanTab,smallLoansTab,threeBoardTab;
    LinearLayout supplyChainTab,iCarLoanTab;

    public ViewPager viewPager;
    ArrayList<View> pageViews;

    View smallLoansView,threeBoardView,supplyChainView
            ,iCarLoanView,allLoanView;
    /**
     * Shared between the list callbacks, loadPage and itemClickListener; it holds whichever tab
     * most recently started a load, which is not always the page on screen.
     */
    int loanType = -1;

    InvestListAdapter smallLoansAdapter,threeBoardAdapter,supplyChainAdapter
            ,iCarLoanAdapter,allLoanAdapter;

    XListView smallLoansListView,threeBoardListView,supplyChainListView
            ,iCarLoanListView,allLoanListView;
    /**
     * Each list is handed to its adapter by reference and filled in place by loadPage, so the
     * adapters only need notifyDataSetChanged after rows are added or cleared.
     */
    ArrayList<HashMap<String,Object>> smallLoanItems,threeBoardItems,supplyChainItems,iCarLoanItems,allLoanItems;

    ImageView smallLoansNoDataView,threeBoardNoDataView,supplyChainNoDataView
            ,iCarLoanNoDataView,allLoanNoDataView;
    /**
     * Holds a page requested through selectPage before viewPager exists; setupViews applies it at
     * the end.
     */
    int initialPage =0;

    Activity activity;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle saveInstanceState){
        // Only inflates here; the child views are looked up later in onActivityCreated, once this
        // layout is part of the activity's view tree.
        View view = inflater.inflate(com.cytevik.www.R.layout.act_fgm_invest, viewGroup, false);


        return view ;
    }
    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState){
        super.onActivityCreated(saveInstanceState);
        // Kept in a field because the adapters, the request and the item-click code all need a
        // Context after this point.
        activity = getActivity();

        // The lists must exist before setupViews, which builds the adapters around these same
        // instances.
        allLoanItems = new ArrayList<>();
        smallLoanItems = new ArrayList<>();
        threeBoardItems = new ArrayList<>();
        supplyChainItems = new ArrayList<>();
        iCarLoanItems = new ArrayList<>();

        contentLayout = (LinearLayout)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_content);

        allLoanTab = (LinearLayout)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_title_all_loan);
        smallLoansTab = (LinearLayout)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_title_small_loans);
        threeBoardTab = (LinearLayout)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_title_three_board);
        supplyChainTab = (LinearLayout)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_title_supply_chain);
        iCarLoanTab = (LinearLayout)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_title_i_car_loan);
        // The all-loans tab starts highlighted to match page 0, which onPageSelected does not
        // report when the pager first opens.
        allLoanTab.setSelected(true);
        smallLoansTab.setOnClickListener(tabClickListener);
        threeBoardTab.setOnClickListener(tabClickListener);
        supplyChainTab.setOnClickListener(tabClickListener);
        iCarLoanTab.setOnClickListener(tabClickListener);
        allLoanTab.setOnClickListener(tabClickListener);

        // Must come after the tab lookups above, because setupViews assigns the tab listeners
        // again and uses the tabs through tabClickListener.
        setupViews();
    }

    /**
     * Opens the detail screen for a tapped row, passing that row's "id" and "ptbdtype" as strings.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position,long id){
            // Position 0 is skipped and the rest are shifted by one, so tapping position 3 reads
            // item 2 of the chosen list.
            if(position>0){
                String itemId="";
                String ptbdtype="";
                // The source list is chosen from the shared loanType field, using the same mapping
                // as loadPage: 1 to 4 pick the typed lists and anything else picks allLoanItems.
                if(loanType==1) {
                    itemId = smallLoanItems.get(position - 1).get("id").toString();
                    ptbdtype = smallLoanItems.get(position - 1).get("ptbdtype").toString();
                }else if(loanType==2) {
                    itemId = threeBoardItems.get(position - 1).get("id").toString();
                    ptbdtype = threeBoardItems.get(position - 1).get("ptbdtype").toString();
                }else if(loanType==3) {
                    itemId = supplyChainItems.get(position - 1).get("id").toString();
                    ptbdtype = supplyChainItems.get(position - 1).get("ptbdtype").toString();
                }else if(loanType==4){
                    itemId = iCarLoanItems.get(position - 1).get("id").toString();
                    ptbdtype = iCarLoanItems.get(position - 1).get("ptbdtype").toString();
                }else{
                    itemId = allLoanItems.get(position - 1).get("id").toString();
                    ptbdtype = allLoanItems.get(position - 1).get("ptbdtype").toString();
                }
                Intent intent = new Intent();
                intent.setClass(activity,ActBidDetailes.class);
                intent.putExtra("id",itemId);
                intent.putExtra("ptbdtype",ptbdtype);
                InvestFragment.this.startActivity(intent);
            }

        }
    };

    /**
     * Builds the five pages and wires each page's list to its adapter, refresh and load-more
     * callbacks, and item clicks; it needs the tab fields and activity from onActivityCreated to
     * be set first.
     */
    public void setupViews(){
        // Clears anything left in the content container before the pages are rebuilt.
        if(contentLayout.getChildCount()>0){
            contentLayout.removeAllViews();
        }
        pageViews = new ArrayList<>();
        viewPager = (ViewPager)activity.findViewById(com.cytevik.www.R.id.act_fg_invest_viewpage);
        smallLoansTab.setOnClickListener(tabClickListener);
        threeBoardTab.setOnClickListener(tabClickListener);
        supplyChainTab.setOnClickListener(tabClickListener);
        iCarLoanTab.setOnClickListener(tabClickListener);
        allLoanTab.setOnClickListener(tabClickListener);

        // Each page is inflated without a parent; the pager adapter attaches and detaches these
        // same View objects as pages come and go.
        allLoanView = View.inflate(activity,com.cytevik.www.R.layout.act_fgm_invest_viewpage_all_loan,null);
        smallLoansView = View.inflate(activity,com.cytevik.www.R.layout.act_fgm_invest_viewpage_small_loans,null);
        threeBoardView = View.inflate(activity,com.cytevik.www.R.layout.act_fgm_invest_viewpage_three_board,null);
        supplyChainView = View.inflate(activity,com.cytevik.www.R.layout.act_fgm_invest_viewpage_supply_chain,null);
        iCarLoanView = View.inflate(activity,com.cytevik.www.R.layout.act_fgm_invest_viewpage_i_car_loan,null);

        // The order added here defines the page indices 0 to 4 that tabClickListener and
        // onPageSelected switch on, so all three must change together.
        pageViews.add(allLoanView);
        pageViews.add(smallLoansView);
        pageViews.add(threeBoardView);
        pageViews.add(supplyChainView);
        pageViews.add(iCarLoanView);

        // pageViews must be fully filled before the adapter is set, since getCount reads its size.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        smallLoansListView = (XListView)smallLoansView.findViewById(com.cytevik.www.R.id.lv_invest_viewpager_small_loans);
        threeBoardListView = (XListView)threeBoardView.findViewById(com.cytevik.www.R.id.lv_invest_viewpager_three_board);
        supplyChainListView = (XListView)supplyChainView.findViewById(com.cytevik.www.R.id.lv_invest_viewpager_supply_chain);
        iCarLoanListView = (XListView)iCarLoanView.findViewById(com.cytevik.www.R.id.lv_invest_viewpager_i_car_loan);
        allLoanListView = (XListView)allLoanView.findViewById(com.cytevik.www.R.id.lv_invest_viewpager_all_loan);

        allLoanNoDataView = (ImageView)allLoanView.findViewById(com.cytevik.www.R.id.iv_invest_viewpager_all_loan_nodata);
        smallLoansNoDataView = (ImageView)smallLoansView.findViewById(com.cytevik.www.R.id.iv_invest_viewpager_small_loans_nodata);
        threeBoardNoDataView = (ImageView)threeBoardView.findViewById(com.cytevik.www.R.id.iv_invest_viewpager_three_loan_nodata);
        supplyChainNoDataView = (ImageView)supplyChainView.findViewById(com.cytevik.www.R.id.iv_invest_viewpager_supply_chain_nodata);
        iCarLoanNoDataView = (ImageView)iCarLoanView.findViewById(com.cytevik.www.R.id.iv_invest_viewpager_i_car_loa_nodata);

        // Each adapter wraps its tab's list, and each pair of callbacks below differs only in the
        // list it clears or checks and the loanType it sets before calling loadPage.
        allLoanAdapter = new InvestListAdapter(activity,allLoanItems);
        allLoanListView.setAdapter(allLoanAdapter);
        allLoanListView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int page) {
                // A refresh empties the list and redraws it before the request, so the new first
                // page replaces the old rows instead of being added to them.
                allLoanItems.clear();
                allLoanAdapter.notifyDataSetChanged();
                loanType = -1;
                loadPage(page);
            }
            @Override
            public void onLoadMore(int page) {
                // Load-more is ignored while the list is empty, so paging only continues after a
                // first page has arrived.
                if(allLoanItems.size()>0) {
                    loanType = -1;
                    loadPage(page);
                }
            }
        });
        // Only the all-loans list is refreshed at setup; the other pages are refreshed when they
        // are selected.
        allLoanListView.refresh(true);
        allLoanListView.setOnItemClickListener(itemClickListener);


        smallLoansAdapter = new InvestListAdapter(activity,smallLoanItems);
        smallLoansListView.setAdapter(smallLoansAdapter);
        smallLoansListView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int page) {
                smallLoanItems.clear();
                smallLoansAdapter.notifyDataSetChanged();
                loanType = 1;
                loadPage(page);
            }
            @Override
            public void onLoadMore(int page) {
                if(smallLoanItems.size()>0) {
                    loanType = 1;
                    loadPage(page);
                }
            }
        });
        smallLoansListView.setOnItemClickListener(itemClickListener);

        threeBoardAdapter = new InvestListAdapter(activity,threeBoardItems);
        threeBoardListView.setAdapter(threeBoardAdapter);
        threeBoardListView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int page) {
                threeBoardItems.clear();
                threeBoardAdapter.notifyDataSetChanged();
                loanType = 2;
                loadPage(page);
            }
            @Override
            public void onLoadMore(int page) {
                if(threeBoardItems.size()>0) {
                    loanType = 2;
                    loadPage(page);
                }
            }
        });
        threeBoardListView.setOnItemClickListener(itemClickListener);

        supplyChainAdapter = new InvestListAdapter(activity,supplyChainItems);
        supplyChainListView.setAdapter(supplyChainAdapter);
        supplyChainListView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int page) {
                supplyChainItems.clear();
                supplyChainAdapter.notifyDataSetChanged();
                loanType = 3;
                loadPage(page);
            }
            @Override
            public void onLoadMore(int page) {
                if(supplyChainItems.size()>0) {
                    loanType = 3;
                    loadPage(page);
                }
            }
        });
        supplyChainListView.setOnItemClickListener(itemClickListener);

        iCarLoanAdapter = new InvestListAdapter(activity,iCarLoanItems);
        iCarLoanListView.setAdapter(iCarLoanAdapter);
        iCarLoanListView.setXListViewListener(new XListView.XListViewPageListener() {
            @Override
            public void onRefresh(int page) {
                iCarLoanItems.clear();
                iCarLoanAdapter.notifyDataSetChanged();
                loanType = 4;
                loadPage(page);
            }
            @Override
            public void onLoadMore(int page) {
                if(iCarLoanItems.size()>0) {
                    loanType = 4;
                    loadPage(page);
                }
            }
        });
        iCarLoanListView.setOnItemClickListener(itemClickListener);

        // Applies a page stored by selectPage before the pager existed; with the default 0 this
        // stays on the all-loans page.
        viewPager.setCurrentItem(initialPage);


    }

    /**
     * Requests one page for the current tab in the background and updates that tab's list on the
     * main thread; the caller must set loanType first, since the value is read once at the start.
     */
    void loadPage(final int page){
        final int loanType = this.loanType; // 请求与结果都按发起时的标签处理
        // A raw AsyncTask is used; doInBackground and onPostExecute only forward to doRequest and
        // handleResponse with casts.
        new AsyncTask(){
            protected String doRequest(Integer... ints){
                // The page size of 5 sent here is the same 5 that showLoadResult uses to judge
                // whether a page came back full.
                Map<String, Object> map = new HashMap<>();
                map.put("creditMode", 1);
                map.put("pageIndex", ints[0]);
                map.put("pageSize", 5);
                map.put("orderName", 6);
                map.put("orderType", 1);
                map.put("creditStatus", 0);
                // The all-loans tab (-1) sends no loanType key, so its request has no type filter.
                if(loanType!=-1) {
                    map.put("loanType", loanType);//贷款类型 1小贷，2三板股权，3供应链，4iCarLoan
                }
                String url = "http://203.0.113.10:5050/api?service_name=mbm_creditlist_req";
                // Returns the response body as a string, which handleResponse checks for the
                // failure strings below before parsing.
                return HttpUtils.postJson(activity,url, map);
            }
            protected void handleResponse(String result){
                // A network failure string, the text "null" or an empty reply stops every list
                // with 202, since the code does not tie this case to one tab.
                if(("network_not_available").equals(result)||("null").equals(result)||("").equals(result)){
                    ServerClient.showToast(activity.getApplication(),"网络连接超时，请稍后再试");
                    smallLoansListView.stopLoading(202);
                    threeBoardListView.stopLoading(202);
                    supplyChainListView.stopLoading(202);
                    iCarLoanListView.stopLoading(202);
                    allLoanListView.stopLoading(202);
                }else{
                    try{
                        JSONObject obj = new JSONObject(result);
                        String state = obj.getString("result");
                        // Only a result of "000000" leads to reading the "object" array; any other
                        // value goes to the branch at the end that stops the tab's list.
                        if (("000000").equals(state)) {
                            JSONArray array = obj.getJSONArray("object");
                            int len = array.length();
                            // For example, an empty array for page 1 falls to the else branch and
                            // shows the no-data image, while an empty array for page 3 still goes
                            // through showLoadResult with len 0.
                            if(len>0||page>1) { // 加载更多时已有数据，空页只结束加载
                                // Each JSON entry becomes one HashMap row; a missing field throws
                                // JSONException, and rows already added for this page stay in the
                                // list.
                                for(int i=0;i<len;i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                    item.put("id", jsonObject.getString("id"));
                                    item.put("title", jsonObject.getString("name"));
                                    item.put("amount",jsonObject.getDouble("amount"));
                                    item.put("progress", jsonObject.getDouble("bidPercentage"));
                                    item.put("deadline", jsonObject.getInt("deadline"));
                                    item.put("dateType", jsonObject.getInt("dateType"));
                                    item.put("ptbdtype", jsonObject.getInt("creditCate"));
                                    // The two rates are fractions shown as percentages with one
                                    // decimal place: min 0.08 and max 0.12 become "8.0~12.0", and
                                    // equal values of 0.1 become "10.0".
                                    double rateMax = jsonObject.getDouble("creidtRateMax");
                                    double rateMin = jsonObject.getDouble("creditRateMin");
                                    if(rateMax==rateMin){
                                        item.put("rate",String.format("%.1f",rateMin*100));
                                    }else {
                                        item.put("rate", String.format("%.1f", rateMin * 100) + "~" + String.format("%.1f", rateMax * 100));
                                    }
                                    // The row goes to the list of the tab captured when the
                                    // request started, not to the tab in the loanType field now.
                                    if(loanType==1) {
                                        smallLoanItems.add(item);
                                    }else if(loanType==2) {
                                        threeBoardItems.add(item);
                                    }else if(loanType==3) {
                                        supplyChainItems.add(item);
                                    }else if(loanType==4) {
                                        iCarLoanItems.add(item);
                                    }else{
                                        allLoanItems.add(item);
                                    }
                                }
                                // After all rows are added, the matching list is told how many
                                // arrived so it can set its loading state and redraw.
                                if(loanType==1){
                                    showLoadResult(smallLoansListView,len,smallLoansAdapter,smallLoanItems,smallLoansNoDataView);
                                }else if(loanType==2){
                                    showLoadResult(threeBoardListView,len,threeBoardAdapter,threeBoardItems,threeBoardNoDataView);
                                }else if(loanType==3){
                                    showLoadResult(supplyChainListView,len,supplyChainAdapter,supplyChainItems,supplyChainNoDataView);
                                }else if(loanType==4){
                                    showLoadResult(iCarLoanListView,len,iCarLoanAdapter,iCarLoanItems,iCarLoanNoDataView);
                                }else{
                                    showLoadResult(allLoanListView,len,allLoanAdapter,allLoanItems,allLoanNoDataView);
                                }
                            }else{
                                // Empty first page: the refresh is stopped and the no-data image
                                // shown; the list keeps the empty state set by onRefresh.
                                Log.e("loanType","loanType="+loanType);
                                if(loanType==1){
                                    smallLoansListView.stopRefresh();
                                    smallLoansNoDataView.setVisibility(View.VISIBLE);
                                }else if(loanType==2){
                                    threeBoardListView.stopRefresh();
                                    threeBoardNoDataView.setVisibility(View.VISIBLE);
                                }else if(loanType==3){
                                    supplyChainListView.stopRefresh();
                                    supplyChainNoDataView.setVisibility(View.VISIBLE);
                                }else if(loanType==4){
                                    iCarLoanListView.stopRefresh();
                                    iCarLoanNoDataView.setVisibility(View.VISIBLE);
                                }else{
                                    allLoanListView.stopRefresh();
                                    allLoanNoDataView.setVisibility(View.VISIBLE);
                                }
                            }
                        }else{
                            // A reply that is not "000000" stops the tab's list with 201 if it
                            // already has rows and 202 if it is empty.
                            if(loanType==1){
                                if(smallLoanItems.size()>0){
                                    smallLoansListView.stopLoading(201);
                                }else{
                                    smallLoansListView.stopLoading(202);
                                }
                            }else if(loanType==2){
                                if(threeBoardItems.size()>0){
                                    threeBoardListView.stopLoading(201);
                                }else{
                                    threeBoardListView.stopLoading(202);
                                }
                            }else if(loanType==3){
                                if(supplyChainItems.size()>0){
                                    supplyChainListView.stopLoading(201);
                                }else{
                                    supplyChainListView.stopLoading(202);
                                }
                            }else if(loanType==4){
                                if(iCarLoanItems.size()>0){
                                    iCarLoanListView.stopLoading(201);
                                }else{
                                    iCarLoanListView.stopLoading(202);
                                }
                            }else{
                                if(allLoanItems.size()>0){
                                    allLoanListView.stopLoading(201);
                                }else{
                                    allLoanListView.stopLoading(202);
                                }
                            }
                        }
                    }catch(JSONException e){
                        // A parse error stops all five lists with 202, the same way a network
                        // failure does.
                        e.printStackTrace();
                        smallLoansListView.stopLoading(202);
                        threeBoardListView.stopLoading(202);
                        supplyChainListView.stopLoading(202);
                        iCarLoanListView.stopLoading(202);
                        allLoanListView.stopLoading(202);
                    }



                }
            }
            @Override
            protected Object doInBackground(Object... objects) {
                // execute is given an Integer[], and Java passes that array as the whole Object...
                // argument, so this cast succeeds.
                return doRequest((Integer[])objects);
            }
            @Override
            protected void onPostExecute(Object result){
                // onPostExecute runs on the main thread, so handleResponse can touch the list
                // views and adapters.
                handleResponse((String)result);
            }
        }.execute(new Integer[]{page});

    }

    /**
     * Stops the refresh, then chooses a loading code from the list size and the size of the latest
     * page, and redraws the adapter.
     */
    public void showLoadResult(XListView listView,int len,InvestListAdapter adapter,ArrayList<HashMap<String,Object>> dataItems,View noDataView){
        listView.stopRefresh();
        if(dataItems.size()>0){
            // Compared with the page size of 5: a page of 3 rows passes 201 and a full page of 5
            // passes 203.
            if(len<5) {
                listView.stopLoading(201);
            }else{
                listView.stopLoading(203);
            }
            noDataView.setVisibility(View.GONE);
        }else{
            // An empty list after a load passes 205, and the no-data image is left as it was.
            listView.stopLoading(205);
        }
        // Runs in every case, so rows added in loadPage always appear even when the loading code
        // changes nothing.
        adapter.notifyDataSetChanged();
    }
    //设置各标签的选中状态
    public void setTabSelected(boolean allLoan,boolean smallLoans,boolean threeBoard
            ,boolean supplyChain,boolean iCarLoan){
        // Called with exactly one true argument from onPageSelected, which keeps one tab
        // highlighted for the current page.
        allLoanTab.setSelected(allLoan);
        smallLoansTab.setSelected(smallLoans);
        threeBoardTab.setSelected(threeBoard);
        supplyChainTab.setSelected(supplyChain);
        iCarLoanTab.setSelected(iCarLoan);
    }

    /**
     * Can be called before the views exist: with no pager yet, the page is stored in initialPage
     * and applied by setupViews.
     */
    public void selectPage(int number){
        if(viewPager!=null)
            viewPager.setCurrentItem(number);
        else
            initialPage = number;
    }

    /**
     * Serves the five prebuilt pages from pageViews instead of creating new ones, so a page's list
     * and its rows survive being detached.
     */
    PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the page view itself as the key, so comparing by identity is
            // enough.
            return v==obj;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position){
            // The view is added and then returned as the key; destroyItem removes the same
            // instance, so it can be added again later.
            container.addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the view only; the page stays in pageViews for later reuse.
            container.removeView(pageViews.get(position));
        }


    };

    /***
     * 定义一个ViewPager页面变化时间监听器
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /****
         * 实现在页面被选中时的操作
         */
        @Override
        public void onPageSelected(int page) {
            // Each case highlights its tab, hides the no-data image and asks that page's list to
            // refresh, so returning to a page reloads it from the start.
            switch (page) {
                case 0:
                    setTabSelected(true, false, false, false, false);
                    allLoanNoDataView.setVisibility(View.GONE);
                    allLoanListView.refresh(true);
                    break;
                case 1:
                    setTabSelected(false, true, false, false, false);
                    smallLoansNoDataView.setVisibility(View.GONE);
                    smallLoansListView.refresh(true);
                    break;
                case 2:
                    setTabSelected(false, false, true, false, false);
                    threeBoardNoDataView.setVisibility(View.GONE);
                    threeBoardListView.refresh(true);
                    break;
                case 3:
                    setTabSelected(false, false, false, true, false);
                    supplyChainNoDataView.setVisibility(View.GONE);
                    supplyChainListView.refresh(true);
                    break;
                case 4:
                    setTabSelected(false, false, false, false, true);
                    iCarLoanNoDataView.setVisibility(View.GONE);
                    iCarLoanListView.refresh(true);
                    break;
            }

        }
    };

    /**
     * 定义一个更多、小额散标、3板股权、供应链、I车贷标签点击事件监听器
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking a tab only changes the pager page; highlighting and reloading follow from
            // onPageSelected.
            switch (v.getId()) {
                case com.cytevik.www.R.id.act_fg_invest_title_all_loan:
                    viewPager.setCurrentItem(0);
                    break;
                case com.cytevik.www.R.id.act_fg_invest_title_small_loans:
                    viewPager.setCurrentItem(1);
                    break;
                case com.cytevik.www.R.id.act_fg_invest_title_three_board:
                    viewPager.setCurrentItem(2);
                    break;
                case com.cytevik.www.R.id.act_fg_invest_title_supply_chain:
                    viewPager.setCurrentItem(3);
                    break;
                case com.cytevik.www.R.id.act_fg_invest_title_i_car_loan:
                    viewPager.setCurrentItem(4);
                    break;

            }
        }
    };



    /**
     * Draws the rows of one backing list; values stored as numbers in loadPage are turned back
     * into text and parsed again here.
     */
    class InvestListAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        ArrayList<HashMap<String, Object>> items;
        public InvestListAdapter(Context context,ArrayList<HashMap<String, Object>> items){
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused when Android passes one back; every field below is set again so
            // a reused row never keeps another item's values.
            if(convertView==null) {
                convertView = inflater.inflate(com.cytevik.www.R.layout.invest_fgm_list_itemt, null);
            }
            ProgressBarRound progressBar = (ProgressBarRound)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_percentage);
            ImageView typeIcon = (ImageView)convertView.findViewById(com.cytevik.www.R.id.iv_intvest_fgm_itemt_icon);
            TextView title = (TextView)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_title);
            TextView rateText = (TextView)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_rate);
            TextView termText = (TextView)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_term);
            TextView termUnitText = (TextView)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_unit);
            TextView amountText = (TextView)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_amount);
            TextView rateUnitText = (TextView)convertView.findViewById(com.cytevik.www.R.id.tv_intvest_fgm_itemt_award);
            ImageView newPremiums = (ImageView)convertView.findViewById(com.cytevik.www.R.id.iv_intvest_fgm_itemt_tiyan);
            ImageView moreIncome = (ImageView)convertView.findViewById(com.cytevik.www.R.id.iv_intvest_fgm_itemt_jiaxi);
            ImageView hxIcon = (ImageView)convertView.findViewById(com.cytevik.www.R.id.iv_intvest_fgm_itemt_hx);
            ImageView vipIcon = (ImageView)convertView.findViewById(com.cytevik.www.R.id.iv_intvest_fgm_itemt_vip);

            title.setText(items.get(position).get("title").toString());
            // The amount is divided by 10000 and shown with two decimals, so 150000 becomes
            // "15.00".
            amountText.setText(String.format("%.2f",Double.valueOf(items.get(position).get("amount").toString())/10000));

            rateText.setText(items.get(position).get("rate").toString());
            // Progress is a fraction scaled to a whole percent: 0.456 becomes round(45.6) = 46.
            progressBar.setProgress((int) Math.round(Double.valueOf(items.get(position).get("progress").toString()) * 100));

            rateUnitText.setText("%");



            // Term and unit type were stored as Integers; going through toString and
            // Integer.valueOf gives back the same values.
            int term = Integer.valueOf(items.get(position).get("deadline").toString());
            int unitType = Integer.valueOf(items.get(position).get("dateType").toString());
            termText.setText(term+"");
            String iconType;
            // With unit type 2 the term is shown in months, and the icon key is "NB" for 6 months
            // or more (6 → "NB", 3 → "YB"); any other unit type shows days with "TB".
            if(unitType==2){
                termUnitText.setText("个月");
                if(term>=6){
                    iconType = "NB";
                }else{
                    iconType = "YB";
                }
            }else{
                termUnitText.setText("天");
                iconType = "TB";
            }
            typeIcon.setImageDrawable(ServerClient.getIconDrawable(activity,iconType));

            // The "hx" badge is shown only when ptbdtype is 2, and hidden otherwise so a reused
            // row does not keep it.
            if(Integer.valueOf(items.get(position).get("ptbdtype").toString())==2){
                hxIcon.setVisibility(View.VISIBLE);
            }else{
                hxIcon.setVisibility(View.GONE);
            }
            // Always hidden; no item field controls this badge.
            moreIncome.setVisibility(View.GONE);
            return convertView;
        }
    }
}
