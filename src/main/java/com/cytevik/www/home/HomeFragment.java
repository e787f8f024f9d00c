/*
 * Drives the home screen: an auto-scrolling banner carousel, a card for the single open bid, a few
 * shortcut tiles, and an app-update prompt. Everything is wired in onActivityCreated, which must
 * run before onResume because onResume reads prefs and newUserRegistLayout set there. The banner
 * list comes from a JSON string cached in shared preferences under "bannerStr", with images stored
 * under names "banner_img" plus their index. Background fetches and downloads report back through
 * handler: message 20 re-downloads every image, 11 reports one finished image, and 2 is the
 * timer's auto-scroll tick. A broadcast receiver registered in onActivityCreated and removed in
 * onDestroy shows gift or notice dialogs for user events.
 */
package com.cytevik.www.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.ImageViewCorner;
import com.cytevik.www.XView.InsideViewPager;
import com.cytevik.www.XView.MyRefreshScrollView;
import com.cytevik.www.main.BaseFragment;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ImageUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.invest.ActBidDetailes;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActUserRegist;
import com.cytevik.www.monthactivity.ActTwelveUserReaPack;
import com.cytevik.www.morehelp.ActPTInfoShow;
import com.cytevik.www.orthers.ActUserRiskEvaluation;
import com.cytevik.www.persional.ActInviteFriend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below stay null until onActivityCreated, so handlers, listeners and lifecycle
 * methods that touch them rely on that method having run first.
 */
public class HomeFragment extends BaseFragment {




    /**
     * Host activity, captured in onActivityCreated and used as the context for every request,
     * dialog and started screen.
     */
    Activity activity = null;
    LinearLayout contentContainer = null;

    LinearLayout bankLayout= null;
    LinearLayout newUserLayout= null;
    LinearLayout messageLayout= null;
    LinearLayout riskLayout= null;


    LinearLayout scrollContent = null;
    MyRefreshScrollView refreshScrollView = null;
    TextView bidTitle = null;
    TextView bidRate = null;
    TextView bidDay = null;
    TextView bidDayType = null;
    TextView bidAmount = null;//剩余可投
    TextView bidLimit = null;
    ArrayList<Map<String, Object>> adList = null;
    TextView newUserBid = null;
    TextView backMoneyView = null;//返现
    TextView huaxiView = null;
    ImageView investNowView = null;
    ImageView noBidView = null;
    LinearLayout haveBidLayout = null;
    LinearLayout newUserRegistLayout = null;
    ImageView inviteFriendView = null;
    /**
     * Static handle to the fragment that last ran onActivityCreated; nothing in this class resets
     * it.
     */
    public static HomeFragment instance = null;

    SharedPreferences prefs = null;
    /**
     * Id of the bid on the card, filled by loadBidInfo and sent as the "id" extra; stays empty
     * until a successful load returns at least one bid.
     */
    String bidId = "";

    InsideViewPager bannerPager = null;
    /**
     * Number of banners; the page listener uses it as the modulus for the real index, and while it
     * is zero no dot is updated.
     */
    int bannerCount = 0;
    /**
     * Cached banner JSON read once in onActivityCreated; it holds the literal "bannerStr" when
     * nothing has been cached, which initBanner treats as no data, and loadBanners compares each
     * response against this startup value.
     */
    String bannerJson = "";
    /**
     * One map per ad with keys "pic" and "showlink"; index i matches the stored image name
     * "banner_img"+i and the tag given to its view.
     */
    List<Map<String, Object>> bannerItems = null;
    /**
     * List the adapter currently pages through; after a complete load it becomes the same list
     * object as loadedBanners.
     */
    List<ImageView> bannerViews = null;
    /**
     * Banner views collected so far, kept sorted by their integer tag (the ad index) so download
     * order never changes display order.
     */
    List<ImageView> loadedBanners = null;
    BannerPagerAdapter bannerAdapter = null;
    /**
     * Real index of the selected banner, kept by the page listener and read by the banner click
     * handler to choose the link.
     */
    int currentBanner = 0;
    /**
     * Fixed set of eight indicator dots looked up in onActivityCreated; dots past the banner count
     * are hidden.
     */
    ImageView[] dots = null;
    /**
     * Login flag refreshed from the "userislogin" preference on every onResume.
     */
    boolean loggedIn = false;
    Timer scrollTimer = null;


    /**
     * Runs on the timer's own thread, so it only posts message 2 and lets the handler move the
     * pager on the thread the handler belongs to.
     */
    private TimerTask autoScrollTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    };
    /**
     * A Handler built with no looper binds to the thread that creates the fragment, so every case
     * below runs there and may touch views.
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 2:		//自动滚动广告条
                    // Since the adapter count is Integer.MAX_VALUE, advancing by one always lands
                    // on a valid position and the modulo in instantiateItem wraps it to a real
                    // image.
                    int item = bannerPager.getCurrentItem();
                    // A single banner never auto-scrolls.
                    if (bannerViews.size() > 1) {
                        bannerPager.setCurrentItem(item + 1);
                    }
                    break;

                case 20:		//重新下载全部广告图
                    Log.e("handler","msg.what===:"+msg.what+"    "+bannerItems.size());
                    // Clears the collected views and count so that case 11 waits for the whole new
                    // set before replacing the pager content.
                    loadedBanners.clear();
                    bannerCount = 0;
                    for (int i = 0; i < bannerItems.size(); i++) {
                        // Each image is stored as "banner_img"+i; case 11 expects the finished
                        // download to arrive with that name as msg.obj.
                        ImageUtils.downloadAndSaveImage(activity,"banner_img"+i,bannerItems.get(i).get("pic").toString(),handler);
                    }

                    break;

                case 11:		//单张广告图下载完成
                    Log.e("handler","msg.what===:"+msg.what+"  msg.obj===:"+msg.obj);
                    // Reads the stored image back by name; if that fails the view falls back to
                    // the bundled placeholder so the set can still complete.
                    String pic = (String)msg.obj;
                    Bitmap bitmap = ImageUtils.loadBitmap(activity,pic);
                    ImageViewCorner bannerView = new ImageViewCorner(activity);
                    if (bitmap != null){
                        bannerView.setImageBitmap(bitmap);
                    } else {
                        bannerView.setImageResource(R.mipmap.home_fgm_banner);
                    }
                    // 按广告序号插入（同一序号的旧图被替换），下载先后不影响顺序
                    int index = Integer.parseInt(pic.substring("banner_img".length()));
                    bannerView.setTag(index);
                    // Worked example: with tags [0,2,4] an incoming 2 stops at at=1, matches, and
                    // replaces the old view, leaving [0,2,4]; an incoming 3 stops at at=2 before
                    // tag 4 and gives [0,2,3,4].
                    int at = 0;
                    while (at < loadedBanners.size() && (Integer) loadedBanners.get(at).getTag() < index) at++;
                    if (at < loadedBanners.size() && loadedBanners.get(at).getTag().equals(index)) loadedBanners.remove(at);
                    loadedBanners.add(at, bannerView);
                    // Only when every ad has a view is the pager switched over, so a partly
                    // finished set never replaces what is shown.
                    if (loadedBanners.size() == bannerItems.size()) {
                        // Shows one dot per loaded banner up to the eight that exist.
                        for (int i = 0; i < 8; i++) {
                            if (i < loadedBanners.size()) {
                                dots[i].setVisibility(View.VISIBLE);
                            } else {
                                dots[i].setVisibility(View.GONE);
                            }
                        }
                        // When both names already point to the same list, clearing would wipe the
                        // views just collected, so the clear is skipped.
                        if (bannerViews != loadedBanners) {
                            bannerViews.clear();
                        }
                        // From here on both fields alias one list, so later clears of either empty
                        // both.
                        bannerViews = loadedBanners;
                        bannerCount = loadedBanners.size();
                        bannerAdapter.setData(bannerViews);
                        // Setting the adapter again rebuilds the pages; setData alone does not
                        // notify the pager.
                        bannerPager.setAdapter(bannerAdapter);
                    }
                    break;

                default:
                    break;
            }
        }

        ;
    };
    /**
     * Routes clicks on the card and shortcut tiles by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.ll_home_fgm_new_user_regist:
                    // Registration opens only for guests; onResume also hides this layout once
                    // logged in.
                    if (loggedIn == false) {

                        startActivity(new Intent(activity,ActUserRegist.class));
                    }
                    break;

                case R.id.iv_act_home_scontent_bit_invest_now:
                    // Opens details for the bid on the card; bidId is still empty when no bid has
                    // loaded.
                    intent = new Intent(activity, ActBidDetailes.class);
                    intent.putExtra("id", bidId);
                    activity.startActivity(intent);
                    break;

                case R.id.iv_home_fgm_invite_frend:
                    // Guests are sent to login instead of the invite screen.
                    if (loggedIn == false) {

                        startActivity(new Intent(activity, ActLogin.class));
                    } else {
                        activity.startActivity(new Intent(activity, ActInviteFriend.class));
                    }
                    break;

                case R.id.ll_act_home_frg_four_bank:
                    // The three info tiles open the same page screen with the same title,
                    // differing only in the showtype query value of the link.
                    startActivity(new Intent(activity, ActPTInfoShow.class).putExtra("showlink", "https://www.lending.example/mobile/aboutus/BankCG.jsp?appflag=notitle&showtype=bank").putExtra("title", "安全保障"));
                    break;

                case R.id.ll_act_home_frg_four_newuser:
                    // Opens the red-packet screen with no login check.
                    activity.startActivity(new Intent(activity, ActTwelveUserReaPack.class));
                    break;

                case R.id.ll_act_home_frg_four_message:

                    startActivity(new Intent(activity, ActPTInfoShow.class).putExtra("showlink", "https://www.lending.example/mobile/aboutus/BankCG.jsp?appflag=notitle&showtype=message").putExtra("title", "安全保障"));

                    break;

                case R.id.ll_act_home_frg_four_risk:

                    startActivity(new Intent(activity, ActPTInfoShow.class).putExtra("showlink", "https://www.lending.example/mobile/aboutus/BankCG.jsp?appflag=notitle&showtype=risk").putExtra("title", "安全保障"));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Maps the pager's endless positions back to a real banner index and highlights the matching
     * dot.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            if (bannerCount > 0) {
                // Worked example: with 3 banners, position 7 gives 7 % 3 = 1, so dot 1 gets the
                // active image and dots 0 and 2 the grey one.
                currentBanner = pos % bannerCount;
                for (int i = 0; i < bannerCount; i++) {
                    if (currentBanner == i) {
                        dots[i].setImageResource(R.mipmap.home_fgm_banner_dot);
                    } else {
                        dots[i].setImageResource(R.mipmap.home_fgm_banner_dot_gay);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * 广告页的适配器
     */
    public class BannerPagerAdapter extends PagerAdapter {
        /**
         * Holds the caller's list reference, so changes to that list show in later pages; setData
         * swaps in another list.
         */
        private List<ImageView> views = null;

        public BannerPagerAdapter(List<ImageView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // An effectively endless count gives forward-only infinite paging; each position is
            // folded onto a real view by modulo.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = null;

            // With an empty list no page is added and null is returned.
            if (views.size() > 0) {
                // Worked example: with 2 views, position 5 uses view 5 % 2 = 1, so one ImageView
                // backs many positions.
                image = views.get(position % views.size());
                // Because views are reused across positions, addView throws when the view already
                // has a parent; the exception is swallowed and the attached view is returned.
                try {
                    ((ViewPager) container).addView(image);
                } catch (Exception e) {
                }
                // Each page gets a fresh listener; it acts on currentBanner, the selected page,
                // not on the position this view was created for.
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (bannerItems.size() != 0 ){
                            if (currentBanner < bannerItems.size()) {
                                // A map without "showlink" would make toString throw here;
                                // initBanner and loadBanners always put the key.
                                String showLink = bannerItems.get(currentBanner).get("showlink").toString();
                                if (!"".equals(showLink) && showLink != null){
                                    // Links containing this path open the red-packet screen
                                    // natively instead of a web page.
                                    if (showLink.indexOf("december/newUser.action") != -1) {
                                        activity.startActivity(new Intent(activity,ActTwelveUserReaPack.class));
                                    } else if (showLink.indexOf("2971") != -1) {
                                        if (loggedIn == false){
                                            startActivity(new Intent(activity,ActLogin.class));
                                        } else {
                                            activity.startActivity(new Intent(activity,ActUserRiskEvaluation.class));                                        }
                                    } else {
                                        // Any other non-empty link opens the banner web screen
                                        // with the link and intent_type 1.
                                        Intent intent = new Intent(activity, ActHome_banner.class);
                                        if (ServerClient.hasText(showLink)) {
                                            if (!"".equals(showLink) && showLink != null) {
                                                intent.putExtra("showlink",showLink);
                                            } else {
                                                ServerClient.showToast(activity.getApplication(),"暂无活动详情！");
                                            }
                                            intent.putExtra("intent_type",1);
                                            activity.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        /**
         * Only swaps the list reference; callers must set the adapter again for the pager to
         * rebuild.
         */
        public void setData(List<ImageView> views) {
            this.views = views;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are the image views themselves, so identity is the match test.
            return arg0 == arg1;
        }
    }

    /**
     * Builds the carousel from the cached JSON at startup, then asks the server for a fresh list.
     */
    public void initBanner() {
        // Resets all three lists so a repeat call starts clean.
        bannerItems.clear();
        bannerViews.clear();
        loadedBanners.clear();
        Log.e("acthome","initBannerImg");
        ImageViewCorner bannerView = new ImageViewCorner(activity);
        // The placeholder is the only page until cached images are confirmed or downloads finish.
        bannerView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.home_fgm_banner));
        bannerViews.add(bannerView);
        try {
            // The default value means nothing was cached, so the parse is skipped and only the
            // placeholder shows.
            if (!"bannerStr".equals(bannerJson)) {
                JSONObject object = new JSONObject(bannerJson);
                JSONArray array = object.getJSONArray("object");
                for (int i = 0; i < array.length(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject adInfo = array.getJSONObject(i);
                    String pic = adInfo.getString("picture");
                    String showlink = adInfo.getString("url");
                    map.put("pic", pic);
                    map.put("showlink", showlink);
                    bannerItems.add(map);
                    // Reuses an image already stored under this index; missing images are skipped,
                    // so loadedBanners can end up shorter than the ad list.
                    Bitmap bitmap = ImageUtils.loadBitmap(activity, "banner_img" + i);
                    if (bitmap != null) {
                        ImageViewCorner view = new ImageViewCorner(activity);
                        view.setImageBitmap(bitmap);
                        view.setTag(i);
                        loadedBanners.add(view);
                    }
                }
                bannerCount = array.length();
                // Worked example: 3 ads with only 2 images on disk gives 3 != 2, so message 20
                // re-downloads all three; with all 3 present the cached views are shown at once.
                if (bannerCount != loadedBanners.size()) {
                    handler.sendEmptyMessage(20);
                } else {
                    // The placeholder list is emptied and replaced by the cached views, which are
                    // already in index order.
                    bannerViews.clear();
                    bannerViews = loadedBanners;
                }
                for (int i = 0; i < 8; i++) {
                    if (i < bannerCount) {
                        dots[i].setVisibility(View.VISIBLE);
                    } else {
                        dots[i].setVisibility(View.GONE);
                    }

                }
            }
            // The adapter is built from whichever list bannerViews now holds, placeholder or
            // cached views.
            bannerAdapter = new BannerPagerAdapter(bannerViews);
            bannerPager.setAdapter(bannerAdapter);
            bannerPager.addOnPageChangeListener(pageChangeListener);

            // The cached data stays on screen while the fresh list is requested.
            loadBanners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests the ad list (adType 3); when the response differs from the startup cache it is
     * stored, the item list rebuilt, and every image re-downloaded, with results arriving as
     * message 11.
     */
    void loadBanners() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, Object> datas = new HashMap<String, Object>();
                datas.put("adType", 3);
                return HttpUtils.postJson(activity, "http://203.0.113.10:5050/api?service_name=cms_ad_req", datas);
            }

            @Override
            protected void onPostExecute(String result) {
                // These three strings count as a failed request, and the cache is left as it was.
                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        // A response equal to the startup cache needs no work; any other response
                        // overwrites the stored copy.
                        if (!bannerJson.equals(result)) {
                            // commit writes synchronously, so the next startup's initBanner sees
                            // this list.
                            prefs.edit().putString("bannerStr", result).commit();
                            JSONObject object = new JSONObject(result);
                            JSONArray array = object.getJSONArray("object");
                            // Setting the count before the parse loop means a JSON error midway
                            // leaves the count and the item list out of step.
                            bannerCount = array.length();
                            bannerViews.clear();
                            bannerItems.clear();
                            for (int i = 0; i < bannerCount; i++) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                JSONObject adInfo = array.getJSONObject(i);
                                String pic = adInfo.getString("picture");
                                String showlink = adInfo.getString("url");
                                map.put("pic", pic);
                                map.put("showlink", showlink);
                                // Items are added in response order so index i matches image name
                                // "banner_img"+i.
                                bannerItems.add(map);
                                ImageUtils.downloadAndSaveImage(activity, "banner_img" + i, pic, handler);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Requests one page of size one, so at most one bid fills the card; onResume and
     * pull-to-refresh both call this.
     */
    public void loadBidInfo() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                Map<String, Object> datas = new HashMap<String, Object>();
                datas.put("creditMode", 1);
                datas.put("creditStatus", 3);
                datas.put("pageIndex", 1);
                datas.put("pageSize", 1);
                return HttpUtils.postJson(activity, "http://203.0.113.10:5050/api?service_name=mbm_creditindex_req", datas);
            }

            @Override
            protected void onPostExecute(String result) {
                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // Only this result code counts as success; any other shows the server's
                        // resultdesc and the empty state.
                        if ("000000".equals(object.getString("result"))) {
                            JSONArray array = object.getJSONArray("object");
                            // An empty list shows the no-bid image in place of the card.
                            if (array.length() > 0) {
                                noBidView.setVisibility(View.GONE);
                                haveBidLayout.setVisibility(View.VISIBLE);
                                JSONObject bid = array.getJSONObject(0);
                                bidId = bid.getString("id");
                                String bidName = bid.getString("name");									//标名称
                                double restAmount = bid.getDouble("restBidAmount");				//剩余可投
                                int dateType = bid.getInt("dateType");                              //借款时间类型
                                int deadLine = bid.getInt("deadline");							//借款周期
                                int creditCate = bid.getInt("creditCate");
                                double maxRate = bid.getDouble("creidtRateMax");                //年化收益率
                                double minRate = bid.getDouble("creditRateMin");                //年化收益率
                                int creditLimit = bid.getInt("creditLimit");                    //起投金额
                                double numRate = bid.getDouble("bidPercentage");					//进度
                                // Rates arrive as fractions and are shown as whole percents
                                // truncated toward zero: a min of 0.085 shows as 8.
                                if (maxRate == minRate) {
                                    bidRate.setText(""+(int)(minRate * 100));
                                } else {
                                    bidRate.setText(""+(int)(minRate * 100)+"~"+(int)(maxRate*100));
                                }

                                bidTitle.setText(bidName);
                                bidDay.setText("" + deadLine);
                                // dateType 2 means the deadline counts months; any other value is
                                // shown as days.
                                if (dateType == 2) {
                                    bidDayType.setText("个月");
                                }else{
                                    bidDayType.setText("天");
                                }

                                // Remaining amount is shown in units of ten thousand with two
                                // decimals: 125000 becomes "12.50".
                                bidAmount.setText(String.format("%.2f", restAmount / 10000));
                                //起投金额
                                bidLimit.setText("" + creditLimit);

                                // creditCate 2 shows the extra label; other values hide it.
                                if (creditCate == 2){
                                    huaxiView.setVisibility(View.VISIBLE);
                                }else{
                                    huaxiView.setVisibility(View.GONE);
                                }
                                //返现
                                if (AppUtils.isInDateRange("") && numRate < 1 && dateType == 2 && (deadLine == 2 || deadLine == 3 || deadLine == 6)) {
                                    backMoneyView.setVisibility(View.VISIBLE);
                                } else {
                                    backMoneyView.setVisibility(View.GONE);
                                }
                            } else {
                                noBidView.setVisibility(View.VISIBLE);
                                haveBidLayout.setVisibility(View.GONE);
                            }
                        } else {
                            String resultdesc = object.getString("resultdesc");

                            ServerClient.showToast(activity.getApplication(), resultdesc);
                            noBidView.setVisibility(View.VISIBLE);
                            haveBidLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // Any parse or missing-key error lands here and shows the network toast,
                        // leaving the card as it was.
                        e.printStackTrace();
                        ServerClient.showToast(activity.getApplication(), "网络不可用，请稍后再试");
                    }
                } else {
                    // A failed request shows the timeout toast and leaves the card as it was.
                    ServerClient.showToast(activity.getApplication(), "网络连接超时");
                }
            }


        }.execute();
    }
    /**
     * Asks the server for the newest Android release and shows the update dialog when its version
     * code is higher than the installed one.
     */
    void checkUpdate() {
        new AsyncTask<String, Integer, String> () {
            @Override
            protected String doInBackground(String... arg0) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("appType", "android");
                return HttpUtils.postJson(activity, "http://203.0.113.10:5050/api?service_name=app_update_history_req", params);
            }

            @Override
            protected void onPostExecute(String result) {
                if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if ("000000".equals(jsonObject.getString("result"))) {
                            int update_code = jsonObject.getInt("version");										//最新版本号
                            String update_url = jsonObject.getString("fileurl");							//最新版本下载地址
                            String update_version = jsonObject.getString("vername");					//最新版本名称
                            String update_info = jsonObject.getString("info");									//最新版本描述
                            // Status 1 makes the update mandatory.
                            int update_type = jsonObject.getInt("status");										//是否强制更新   1 强制更新

                            // Both checks must pass: a higher version code and a non-empty version
                            // name.
                            if (ServerClient.getVersionCode(activity.getApplication()) < update_code
                                    && !"".equals(update_version) && update_version != null) {
                                showUpdateDialog(update_version, update_info, update_type, update_url);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerClient.showToast(activity.getApplication(), "网络不可用，请稍后再试");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();

    }
    /**
     * Only inflates the layout; content is added in onActivityCreated, where the activity lookup
     * finds the content container inside this fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_fgm_home, container, false);


        return view;
    }
    /**
     * Builds the update dialog; type 1 hides cancel and blocks outside-touch and back dismissal,
     * so the user can only update.
     */
    void showUpdateDialog(String version, String info,int type, String url) {

        final int forceType = type;
        final Dialog updateDialog = new Dialog(activity, R.style.dialog_style);
        View updateView = LayoutInflater.from(activity).inflate(R.layout.home_download_dialog, null);
        Window window = updateDialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        // 设置宽度
        WindowManager.LayoutParams lp = window.getAttributes();

        // Full width with wrap-content height; the decor padding is cleared first so the layout
        // can reach the edges.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        updateDialog.getWindow().setAttributes(lp);
        final TextView updateView_titile = (TextView) updateView.findViewById(R.id.tv_home_update_message);
        final TextView updateView_info = (TextView) updateView.findViewById(R.id.tv_home_update_content);
        View update = updateView.findViewById(R.id.iv_home_update_update);
        final View cancel = updateView.findViewById(R.id.iv_home_update_cancel);
        updateView_titile.setText("发现新版本 V" + version);
        updateView_info.setText(info);
        if (type == 1) {
            cancel.setVisibility(View.GONE);
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
        } else {
            cancel.setVisibility(View.VISIBLE);
            updateDialog.setCanceledOnTouchOutside(true);
            updateDialog.setCancelable(true);
        }

        final String fileUrl = url;
        // 更新
        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On Wi-Fi the download starts at once; otherwise the update dialog closes and a
                // confirm dialog asks before using mobile data.
                if (AppUtils.isWifiConnected(activity)) {
                    // forceType is passed on so the download step knows whether the update was
                    // mandatory.
                    ServerClient.downloadUpdate(activity,fileUrl,forceType);
                    updateDialog.dismiss();
                } else {
                    updateDialog.dismiss();		//取消
                    final Dialog dialog = new Dialog(activity, R.style.dialog_style);
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.show_my_dialog, null);
                    Window window = dialog.getWindow();
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    // 设置宽度
                    WindowManager.LayoutParams lp = window.getAttributes();

                    lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(lp);
                    TextView dialog_OK = (TextView) dialogView.findViewById(R.id.tv_show_my_dialog_OK);
                    ImageView dialog_close = (ImageView) dialogView.findViewById(R.id.tv_show_my_dialog_close);
                    TextView tv_dialog_title = (TextView) dialogView.findViewById(R.id.tv_show_my_dialog_title);
                    TextView tv_dialog_content = (TextView) dialogView.findViewById(R.id.tv_show_my_dialog_content);

                    // The title is made invisible but keeps its space, so only the message text
                    // shows.
                    tv_dialog_title.setVisibility(View.INVISIBLE);
                    tv_dialog_content.setText("当前为非WIFI网络环境\n是否继续升级？");
                    dialog_OK.setText("继续");
                    dialog_OK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Continue starts the same download the Wi-Fi path uses.
                            ServerClient.downloadUpdate(activity,fileUrl,forceType);
                            dialog.dismiss();
                        }
                    });

                    dialog_close.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.setContentView(dialogView);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        }); // 取消更新
        // Cancel is only visible for optional updates, so this runs only when type is not 1.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateDialog.dismiss();

            }
        });
        updateDialog.setContentView(updateView);
        updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        updateDialog.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Order matters: prefs, the three lists and bannerJson must exist, and the pager and dots must
     * be looked up, before initBanner runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        bannerItems= new ArrayList<Map<String,Object>>();
        bannerViews = new ArrayList<ImageView>();
        loadedBanners = new ArrayList<ImageView>();
        // Falls back to the literal "bannerStr" when nothing is cached, the value initBanner
        // checks for.
        bannerJson = prefs.getString("bannerStr","bannerStr");
        Log.e("bannerStr","bannerStr ==: "+bannerJson);
        contentContainer = (LinearLayout)activity.findViewById(R.id.act_fgm_home_content);
        // The scroll content is inflated apart from the fragment and wrapped in the refresh view,
        // so all later lookups go through scrollContent.
        scrollContent = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.act_fgm_home_scorr_content, null);
        refreshScrollView = new MyRefreshScrollView(activity);
        refreshScrollView.setupContainer(scrollContent);
        contentContainer.addView(refreshScrollView);


        bidTitle = (TextView)scrollContent.findViewById(R.id.tv_act_home_scontent_bid_title);
        bidRate = (TextView)scrollContent.findViewById(R.id.iv_act_home_scontent_bid_rate);
        bidDay = (TextView)scrollContent.findViewById(R.id.tv_act_home_scontent_bid_day);
        bidDayType = (TextView)scrollContent.findViewById(R.id.tv_act_home_scontent_bid_daytype);
        bidAmount = (TextView)scrollContent.findViewById(R.id.tv_act_home_scontent_bid_amount);
        bidLimit = (TextView)scrollContent.findViewById(R.id.tv_act_home_scontent_bid_limit);
        newUserBid = (TextView)scrollContent.findViewById(R.id.iv_act_home_scontent_bid_new_user);
        backMoneyView = (TextView)scrollContent.findViewById(R.id.iv_act_home_scontent_bid_back_money);
        huaxiView = (TextView)scrollContent.findViewById(R.id.iv_act_home_scontent_bid_huaxi);
        investNowView = (ImageView)scrollContent.findViewById(R.id.iv_act_home_scontent_bit_invest_now);

        noBidView = (ImageView)scrollContent.findViewById(R.id.iv_act_home_scontent_no_bid);
        haveBidLayout = (LinearLayout)scrollContent.findViewById(R.id.ll_act_home_scontent_have_bid);

        bankLayout = (LinearLayout) scrollContent.findViewById(R.id.ll_act_home_frg_four_bank);
        newUserLayout = (LinearLayout) scrollContent.findViewById(R.id.ll_act_home_frg_four_newuser);
        messageLayout = (LinearLayout) scrollContent.findViewById(R.id.ll_act_home_frg_four_message);
        riskLayout = (LinearLayout) scrollContent.findViewById(R.id.ll_act_home_frg_four_risk);
        newUserRegistLayout = (LinearLayout)scrollContent.findViewById(R.id.ll_home_fgm_new_user_regist);
        inviteFriendView = (ImageView)scrollContent.findViewById(R.id.iv_home_fgm_invite_frend);
        bannerPager = (InsideViewPager)scrollContent.findViewById(R.id.vp_act_home_frg_viewpage);
        // Exactly eight dots exist, matching the loops in initBanner and handler case 11.
        dots = new ImageView[8];
        dots[0] = (ImageView)scrollContent.findViewById(R.id.dot_1);
        dots[1] = (ImageView)scrollContent.findViewById(R.id.dot_2);
        dots[2] = (ImageView)scrollContent.findViewById(R.id.dot_3);
        dots[3] = (ImageView)scrollContent.findViewById(R.id.dot_4);
        dots[4] = (ImageView)scrollContent.findViewById(R.id.dot_5);
        dots[5] = (ImageView)scrollContent.findViewById(R.id.dot_6);
        dots[6] = (ImageView)scrollContent.findViewById(R.id.dot_7);
        dots[7] = (ImageView)scrollContent.findViewById(R.id.dot_8);
        initBanner();
        refreshScrollView.setEnableRefresh(true);
        // Pull-to-refresh reloads both the banner list and the bid card.
        refreshScrollView.setOnRefreshScrollViewListener(new MyRefreshScrollView.OnRefreshScrollViewListener() {
            @Override
            public void onRefresh() {
                loadBanners();
                loadBidInfo();
            }
        });
        // Six actions are registered, but the receiver acts on only three of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.user.regist.success");
        filter.addAction("action.user.login.none.realname");
        filter.addAction("action.user.none.realname");
        filter.addAction("action.user.realname.success");
        filter.addAction("action.nine.activity.loginguide.home");
        filter.addAction("action.show.user.risk.dialog");
        // Registered on the activity, so onDestroy must unregister it through the same activity.
        activity.registerReceiver(actionReceiver, filter);
        loadBanners();
        scrollTimer = new Timer();
        // First tick after three seconds, then every three seconds until onDestroy cancels the
        // timer.
        scrollTimer.schedule(autoScrollTask, 3000, 3000);
        checkUpdate();
        newUserRegistLayout.setOnClickListener(clickListener);
        inviteFriendView.setOnClickListener(clickListener);
        investNowView.setOnClickListener(clickListener);
        bankLayout.setOnClickListener(clickListener);
        newUserLayout.setOnClickListener(clickListener);
        messageLayout.setOnClickListener(clickListener);
        riskLayout.setOnClickListener(clickListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
    /**
     * Reloads the bid on every resume and refreshes the login flag, which the click handlers then
     * use to choose between login and the target screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadBidInfo();
        loggedIn = prefs.getBoolean("userislogin", false);
        if (loggedIn) {
            newUserRegistLayout.setVisibility(View.GONE);
        } else {
            newUserRegistLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows dialogs for user events: the gift dialog on registration, the gift dialog at most once
     * per calendar day when real-name is missing, and a notice on real-name success.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action",action);
            if ("action.user.regist.success".equals(action)) {
                DialogUtil.showNewUserGetGiftDialog(getActivity());
            }
            if ("action.user.none.realname".equals(action)){

                try{
                    // The stored day is the last day the guide dialog was shown; a fixed default
                    // is used when none was stored.
                    String date = prefs.getString("guideDialogShowDate","2018-1-18");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String nowTime = dateFormat.format(new Date());
                    // Today is formatted and parsed back, dropping the time of day, so a second
                    // event on the same day compares equal (0) and the dialog is not shown again.
                    int compareTo = dateFormat.parse(nowTime).compareTo(dateFormat.parse(date));
                    Log.e("compareTo","compareTo="+compareTo+"   nowTime="+nowTime);
                    if (compareTo > 0) {
                        DialogUtil.showNewUserGetGiftDialog(getActivity());
                        // Saving today blocks further shows until the date moves forward.
                        prefs.edit().putString("guideDialogShowDate",nowTime).commit();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if ("action.user.realname.success".equals(action)) {
                DialogUtil.showMyDialogWithIntent("温馨提示", "恭喜您实名认证成功！", "确定", null, getActivity(), null);
            }
        }
    };

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(actionReceiver);
        // Cancelling the timer stops further message 2 posts after the fragment is gone.
        scrollTimer.cancel();

        if (handler != null && handler.hasMessages(10)) {
            handler.removeMessages(10);
            handler.removeMessages(20);
        }
        super.onDestroy();
    }
}
