package com.cytevik.www.persional;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.InsideViewPager;
import com.cytevik.www.XView.MyNOTouchLinearLayout;
import com.cytevik.www.XView.MyRefreshScrollView;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ImageUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.main.ActUnLock;
import com.cytevik.www.main.ActUserRegist;
import com.cytevik.www.main.BaseFragment;
import com.cytevik.www.orthers.ActHXUserOpenAccount;
import com.cytevik.www.orthers.ActRecharge;
import com.cytevik.www.orthers.ActWithdraw;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends BaseFragment {

    public static PersonalFragment instance = null;
    int isRecharge, isWithdrawals;
    int unreadCount = 0;
    double platformAavailablebal = 0.00;
    double hXAvailablebal = 0.00;
    double platformAsset = 0.00;
    double hXAsset = 0.00;
    String userAliases = "";
    String photoUrl = "";
    String userPhone = "";
    String bankCardNo = "";
    String fullName = "";
    String isIDNumber = "0";
    String hxEAcount = "";
    String isHXOpenAccountState = "QT";
    Activity parentActivity;
    SharedPreferences prefs;
    DecimalFormat df = null;
    int iv_viewpage_dot1_top = 0;
    String pendingAction = "";

    //存管账户信息view
    InsideViewPager vp_Viewpage;
    ArrayList<View> viewList01;
    TextView tv_personal_view02_HX_acount01;
    TextView tv_personal_view02_HX_usemoney01;
    TextView tv_personal_view02_HX_principal01;
    TextView tv_personal_view02_HX_blocking01;
    TextView tv_personal_view02_HX_recycleyields01;
    TextView tv_personal_view02_HX_recharge01;
    TextView tv_personal_view02_HX_withdraw01;
    TextView tv_personal_view02_HX_open01;

    //非存管账户信息
    View vView01;
    View vView02;
    TextView tv_personal_view01_PT_acount02;
    TextView tv_personal_view01_PT_usemoney02;
    TextView tv_personal_view01_PT_principal02;
    TextView tv_personal_view01_PT_blocking02;
    TextView tv_personal_view01_PT_recycleyields02;
    TextView tv_personal_view01_PT_recharge02;
    TextView tv_personal_view01_PT_withdraw02;
    TextView tv_personal_view01_PT_realname02;

    TextView tv_personal_balance;
    TextView tv_personal_yields;//收益

    TextView tv_personal_usernamer;//用户账户名
    TextView tv_personal_userhello;//问候语
    TextView tv_personal_mag_dot;//未读信息数量
    LinearLayout llScrollView;
    MyRefreshScrollView scrollView;
    View ll_my_creditorsrights, ll_deal_record;//我的债权,交易记录,
    View ll_my_redpocket, ll_invite_friend;//我的红包 邀请好友
    View ll_gesturelock;//手势密码
    View rl_mymsg; //我的消息
    RelativeLayout msgLayout;
    ImageView iv_viewpage_dot;
    ImageView iv_my_welfare_dot;
    ImageView iv_personal_user;//账户信息
    ImageView iv_personal_head;//头像
    FrameLayout ll_content;
    TextView tvLoginButton;
    LinearLayout llRegistButton;
    LinearLayout ll_user_login_dialog;
    MyNOTouchLinearLayout notouchLayout;


    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    Log.e("msg.what", "msg.what===:" + msg.what + "  msg.obj===:" + msg.obj);
                    Bitmap bitmap = ImageUtils.loadBitmap(parentActivity, userPhone);
                    if (bitmap != null) {
                        iv_personal_head.setImageBitmap(bitmap);
                    } else {
                        iv_personal_head.setImageResource(R.mipmap.personal_head);
                    }
                    break;

                case 20:
                    ImageUtils.downloadAndSaveImage(parentActivity, userPhone, photoUrl, messageHandler);
                    break;
            }
        }
    };


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_personal_view02_HX_recharge:
                    tv_personal_view02_HX_recharge01.setClickable(false);
                    if ("S".equals(isHXOpenAccountState)) {
                        DialogUtil.showAssetDialog(parentActivity, 0.00, "recharge");
                        tv_personal_view02_HX_recharge01.setClickable(true);
                    } else {
                        DialogUtil.showHxGuideDialog(parentActivity);
                        tv_personal_view02_HX_recharge01.setClickable(true);
                    }
                    break;

                case R.id.tv_personal_view02_HX_withdraw:
                    tv_personal_view02_HX_withdraw01.setClickable(false);
                    if ("S".equals(isHXOpenAccountState)) {
                        DialogUtil.showAssetDialog(parentActivity, hXAvailablebal, "withdraw");
                        tv_personal_view02_HX_withdraw01.setClickable(true);
                    } else {
                        DialogUtil.showHxGuideDialog(parentActivity);
                        tv_personal_view02_HX_withdraw01.setClickable(true);
                    }
                    break;

                case R.id.tv_personal_view02_HX_open:    // 去存管开户
                    Intent goHXuserOpenAccount = new Intent(parentActivity, ActHXUserOpenAccount.class);
                    startActivity(goHXuserOpenAccount);
                    break;

                case R.id.tv_personal_view01_PT_recharge://普通充值
                    if (isRecharge == 1) {
                        if ("".equals(hxEAcount)) {
                            DialogUtil.showHxGuideDialog(parentActivity);
                        } else {
                            DialogUtil.showMyDialog("非存管账户充值功能已下线", "请使用银行存管账户", "确定", parentActivity);
                        }
                    } else if ("1".equals(isIDNumber)) {
                        if (!"".equals(bankCardNo)) {
                            Intent iRecharge = new Intent(parentActivity, ActRecharge.class);
                            parentActivity.startActivity(iRecharge);
                        } else {
                            DialogUtil.showMyDialogWithIntent("未绑定银行卡", "是否前往绑定？", "确定", new Intent(parentActivity, ActRealnameVerify.class), parentActivity, tv_personal_view01_PT_recharge02);
                        }
                    } else {
                        DialogUtil.showNoRealnameDialog(parentActivity);
                    }
                    break;

                case R.id.tv_personal_view01_PT_withdraw:
                    //普通账户提现
                    if (isWithdrawals == 1) {
                        if (platformAavailablebal > 0) {
                            if (!"".equals(bankCardNo)) {
                                parentActivity.startActivity(new Intent(parentActivity, ActWithdraw.class));
                            } else {
                                parentActivity.startActivity(new Intent(parentActivity, ActRealnameVerify.class));
                            }
                        } else {
                            if ("".equals(hxEAcount)) {
                                DialogUtil.showHxGuideDialog(parentActivity);
                            } else {
                                DialogUtil.showMyDialog("非存管账户提现功能已下线", "请使用银行存管账户", "确定", parentActivity);
                            }
                        }

                    } else if ("1".equals(isIDNumber)) {
                        if (!"".equals(bankCardNo)) {
                            Intent iWithdraw = new Intent(parentActivity, ActWithdraw.class);
                            parentActivity.startActivity(iWithdraw);
                        } else {
                            DialogUtil.showMyDialogWithIntent("未绑定银行卡", "是否前往绑定？", "确定", new Intent(parentActivity, ActRealnameVerify.class), parentActivity, tv_personal_view01_PT_recharge02);
                        }
                    } else {
                        DialogUtil.showNoRealnameDialog(parentActivity);
                    }
                    break;


                case R.id.iv_personal_user://账户信息
                    startActivityForResult(new Intent(parentActivity, ActUser.class), 0);    //用户信息

                    break;

                case R.id.iv_personal_head://头像
                    Intent user = new Intent(parentActivity, ActUser.class);
                    startActivityForResult(user, 0);            //用户信息
                    break;
                case R.id.iv_personal_contens_viewpage_dot://存管账户和普通账户切换
                    if (vp_Viewpage.getCurrentItem() == 0) {
                        vp_Viewpage.setCurrentItem(1);
                    } else if (vp_Viewpage.getCurrentItem() == 1) {
                        vp_Viewpage.setCurrentItem(0);
                    }
                    break;


                case R.id.ll_personal_creditorsrights://进入我的债权
                    AppUtils.startActivitySafely(parentActivity, new Intent(parentActivity, ActMyCreditor.class));
                    break;


                case R.id.ll_personal_deal_record://进入交易记录
                    AppUtils.startActivitySafely(parentActivity, new Intent(parentActivity, ActTradeRecord.class));
                    break;

                case R.id.ll_personal_myredpacket://进入我的福利
                    AppUtils.startActivitySafely(parentActivity, new Intent(parentActivity, ActMyWelfare.class));
                    break;

                case R.id.ll_personal_invitefriend://进入邀请好友
                    AppUtils.startActivitySafely(parentActivity, new Intent(parentActivity, ActInviteFriend.class));
                    break;

                case R.id.ll_personal_gesture_lock://手势解锁
                    AppUtils.startActivitySafely(parentActivity, new Intent(parentActivity, ActGestures_checkpassword.class));
                    break;

                case R.id.rl_personal_mymsg://消息中心
                    startActivityForResult(new Intent(parentActivity, ActMyMsg.class), 0);
                    break;

                case R.id.tv_personal_view01_PT_realname://普通账户存管开户
                    //普通账户存管开户
                    if (isWithdrawals == 1) {
                        if ("".equals(bankCardNo)) {
                            if ("".equals(hxEAcount)) {
                                DialogUtil.showHxGuideDialog(parentActivity);
                            } else {
                                DialogUtil.showMyDialog("非存管账户功能已下线", "请使用银行存管账户", "确定", parentActivity);
                            }
                        } else if (platformAavailablebal > 0) {

                            Intent intent = new Intent(parentActivity, ActRealnameVerify.class);
                            startActivity(intent);
                        } else {
                            if ("".equals(hxEAcount)) {
                                DialogUtil.showHxGuideDialog(parentActivity);
                            } else {
                                DialogUtil.showMyDialog("非存管账户功能已下线", "请使用银行存管账户", "确定", parentActivity);
                            }
                        }
                    } else {
                        Intent intent = new Intent(parentActivity, ActRealnameVerify.class);
                        startActivity(intent);
                    }
                    break;


                case R.id.tv_user_login_dialog_login://用户登录
                    boolean detectionState = prefs.getBoolean("handPWD", false);
                    if (detectionState) {
                        parentActivity.startActivity(new Intent(parentActivity, ActUnLock.class));
                    } else {
                        parentActivity.startActivity(new Intent(parentActivity, ActLogin.class));
                    }

                    break;

                case R.id.ll_user_login_dialog_regist://用户注册
                    parentActivity.startActivity(new Intent(parentActivity, ActUserRegist.class));
                    break;

                default:
                    break;
            }
        }
    };

    PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return viewList01.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList01.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList01.get(position), 0);
            return viewList01.get(position);
        }
    };

    /**
     * 数据初始化
     */
    void initViews() {

        prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
        df = new DecimalFormat("#,###,###,##0.00");

        //滚动区域的内容
        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        llScrollView = (LinearLayout) inflater.inflate(R.layout.personal_scrollview_contens, null);
        ll_user_login_dialog = (LinearLayout) inflater.inflate(R.layout.user_login_personl_dialog, null);//登录提示弹框
        ll_my_creditorsrights = llScrollView.findViewById(R.id.ll_personal_creditorsrights);
        ll_deal_record = llScrollView.findViewById(R.id.ll_personal_deal_record);
        ll_my_redpocket = llScrollView.findViewById(R.id.ll_personal_myredpacket);
        ll_invite_friend = llScrollView.findViewById(R.id.ll_personal_invitefriend);
        ll_gesturelock = llScrollView.findViewById(R.id.ll_personal_gesture_lock);
        rl_mymsg = llScrollView.findViewById(R.id.rl_personal_mymsg);

        tv_personal_mag_dot = (TextView) llScrollView.findViewById(R.id.tv_personal_mag_dot);
        iv_my_welfare_dot = (ImageView) llScrollView.findViewById(R.id.iv_personal_my_welfare_dot);
        iv_personal_user = (ImageView) llScrollView.findViewById(R.id.iv_personal_user);
        iv_personal_head = (ImageView) llScrollView.findViewById(R.id.iv_personal_head);
        tv_personal_usernamer = (TextView) llScrollView.findViewById(R.id.tv_personal_usernamer);
        tv_personal_userhello = (TextView) llScrollView.findViewById(R.id.tv_personal_userhello);
        tv_personal_yields = (TextView) llScrollView.findViewById(R.id.tv_personal_yields);
        tv_personal_balance = (TextView) llScrollView.findViewById(R.id.tv_personal_balance);
        iv_viewpage_dot = (ImageView) llScrollView.findViewById(R.id.iv_personal_contens_viewpage_dot);
        //存管账户信息
        vp_Viewpage = (InsideViewPager) llScrollView.findViewById(R.id.vp_personal_viewpage);
        viewList01 = new ArrayList<View>();

        vView01 = View.inflate(parentActivity, R.layout.personal_contens_viewpage_view01, null);
        vView02 = View.inflate(parentActivity, R.layout.personal_contens_viewpage_view02, null);

        viewList01.add(vView02);
        viewList01.add(vView01);
        vp_Viewpage.setAdapter(pagerAdapter);
        vp_Viewpage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                if (arg0 == 0) {
                    iv_viewpage_dot.setImageResource(R.mipmap.personal_contens_ch_to_pt);
                }
                if (arg0 == 1) {
                    iv_viewpage_dot.setImageResource(R.mipmap.personal_contens_ch_to_hx);
                }
            }
        });
        vp_Viewpage.setCurrentItem(1);

        ll_content = (FrameLayout) parentActivity.findViewById(R.id.ll_personal_content);//内容主页面

        scrollView = new MyRefreshScrollView(parentActivity);// 可下拉刷新的scrollView
        scrollView.setupContainer(llScrollView);

        notouchLayout = new MyNOTouchLinearLayout(parentActivity);
        notouchLayout.addView(scrollView);

        ll_content.addView(notouchLayout);
        ll_content.addView(ll_user_login_dialog);

        scrollView.setEnableRefresh(true);
        scrollView.setOnRefreshScrollViewListener(new MyRefreshScrollView.OnRefreshScrollViewListener() {

            @Override
            public void onRefresh() {
                refreshAccountInfo();//刷新账户信息
                refreshUnreadMessageCount();//刷新消息数量
            }

        });

        tv_personal_view01_PT_acount02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_acount);//普通账户金额
        tv_personal_view01_PT_usemoney02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_usemoney);//普通账户可用金额
        tv_personal_view01_PT_principal02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_principal);//普通账户本金
        tv_personal_view01_PT_blocking02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_blocking);//普通账户冻结金额
        tv_personal_view01_PT_recycleyields02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_recycleyields);//普通账户回款收益
        tv_personal_view01_PT_recharge02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_recharge);//普通账户充值
        tv_personal_view01_PT_withdraw02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_withdraw);//普通账户提现
        tv_personal_view01_PT_realname02 = (TextView) vView01.findViewById(R.id.tv_personal_view01_PT_realname);//开通存管账户

        tv_personal_view02_HX_acount01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_acount);//存管账户
        tv_personal_view02_HX_usemoney01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_usemoney);//存管账户可用金额
        tv_personal_view02_HX_principal01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_principal);//存管账户本金
        tv_personal_view02_HX_blocking01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_blocking);//存管账户冻结金额
        tv_personal_view02_HX_recycleyields01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_recycleyields);//存管账户回款收益
        tv_personal_view02_HX_recharge01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_recharge);//存管账户充值
        tv_personal_view02_HX_withdraw01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_withdraw);//存管账户提现
        tv_personal_view02_HX_open01 = (TextView) vView02.findViewById(R.id.tv_personal_view02_HX_open);//存管账户开户

        tvLoginButton = (TextView) ll_user_login_dialog.findViewById(R.id.tv_user_login_dialog_login);
        llRegistButton = (LinearLayout) ll_user_login_dialog.findViewById(R.id.ll_user_login_dialog_regist);


        iv_personal_head.setOnClickListener(clickListener);// 进入用户界面
        ll_deal_record.setOnClickListener(clickListener);//进入我的交易记录
        ll_my_creditorsrights.setOnClickListener(clickListener);//进入我的债权
        ll_gesturelock.setOnClickListener(clickListener);    //手势
        rl_mymsg.setOnClickListener(clickListener);    //消息中心
        ll_invite_friend.setOnClickListener(clickListener);//邀请好友
        ll_my_redpocket.setOnClickListener(clickListener);    //我的红包
        tv_personal_view02_HX_open01.setOnClickListener(clickListener);//存管账户开户
        tv_personal_view01_PT_realname02.setOnClickListener(clickListener);//普通账户存管开户
        tvLoginButton.setOnClickListener(clickListener);//进入登录界面
        llRegistButton.setOnClickListener(clickListener);//进入注册界面

        iv_personal_user.setOnClickListener(clickListener); // 进入用户信息
        iv_viewpage_dot.setOnClickListener(clickListener);
    }

    /**
     * 更新账户信息
     */

    void refreshAccountInfo() {
        // 更新用户信息 以及账户信息
        new AsyncTask() {
            protected String requestAccountInfo(Integer... arg0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("tokenId", prefs.getString("tokenId", ""));
                map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
                return HttpUtils.postJson(parentActivity, "http://203.0.113.1:5050/api?service_name=mbm_mbminfo_req", map);
            }

            protected void showAccountInfo(String result) {
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String resultStatus = json.getString("result");

                        if ("000000".equals(resultStatus)) {

                            if (!json.isNull("godOther")) {
                                JSONObject hxAccountInfo = json.getJSONObject("godOther");

                                if (!hxAccountInfo.isNull("hxOpenAccountState")) {
                                    isHXOpenAccountState = hxAccountInfo.getString("hxOpenAccountState");
                                } else {
                                    isHXOpenAccountState = "QT";
                                }

                                if (!hxAccountInfo.isNull("hxacno")) {
                                    hxEAcount = hxAccountInfo.getString("hxacno");
                                } else {
                                    hxEAcount = "";
                                }
                            } else {
                                tv_personal_view02_HX_acount01.setVisibility(View.GONE);
                                tv_personal_view02_HX_open01.setVisibility(View.VISIBLE);
                                isHXOpenAccountState = "QT";
                                hxEAcount = "";
                            }

                            if ("S".equals(isHXOpenAccountState)) {
                                tv_personal_view02_HX_acount01.setVisibility(View.VISIBLE);
                                tv_personal_view02_HX_open01.setVisibility(View.GONE);
                            } else {
                                tv_personal_view02_HX_acount01.setVisibility(View.GONE);
                                tv_personal_view02_HX_open01.setVisibility(View.VISIBLE);
                            }

                            isRecharge = json.getInt("isRecharge");
                            isWithdrawals = json.getInt("isWithdrawals");


                            prefs.edit().putString("HXEAcount", XorCodec.encrypt(hxEAcount)).commit();
                            userAliases = prefs.getString("userAliases", "");
                            photoUrl = prefs.getString("photoURL", "");
                            userPhone = XorCodec.decrypt(prefs.getString("userPhone", ""));
                            bankCardNo = prefs.getString("bankCardNo", "");
                            fullName = prefs.getString("fullName", "");
                            isIDNumber = prefs.getString("isIDNumber", "");

                            //未实名或未绑定银行卡时显示实名入口
                            if ("0".equals(isIDNumber) || "".equals(bankCardNo)) {

                                tv_personal_view01_PT_acount02.setVisibility(View.GONE);
                                tv_personal_view01_PT_realname02.setVisibility(View.VISIBLE);
                                tv_personal_userhello.setText("您好！");

                            } else {

                                tv_personal_view01_PT_acount02.setVisibility(View.VISIBLE);
                                tv_personal_view01_PT_realname02.setVisibility(View.GONE);
                                tv_personal_userhello.setText(fullName + "您好！");
                            }


                            if ("".equals(photoUrl) || photoUrl == null || "null".equals(photoUrl)) {
                                iv_personal_head.setImageResource(R.mipmap.personal_head);
                            } else {
                                Bitmap myBitmap = ImageUtils.loadBitmap(parentActivity, userPhone);
                                if (myBitmap != null) {
                                    iv_personal_head.setImageBitmap(myBitmap);
                                } else {
                                    //本地没有头像时下载
                                    Message message = new Message();
                                    message.what = 20;
                                    messageHandler.sendMessage(message);
                                }

                            }

                            platformAavailablebal = json.getDouble("platformAvailablebal");
                            platformAsset = json.getDouble("platformAssets");
                            double platformFrozbl = json.getDouble("platformFrozbl");
                            double platformPrincipal = json.getDouble("platformPrincipal");
                            double platformInterest = json.getDouble("platformInterest");
                            double accumulativeReward = json.getDouble("accumulativeReward");//用户收益总计

                            tv_personal_view01_PT_principal02.setText(df.format(platformPrincipal));//普通账户本金
                            tv_personal_view01_PT_acount02.setText(df.format(platformAsset));//普通账户总资产
                            tv_personal_view01_PT_usemoney02.setText(df.format(platformAavailablebal));//普通账户可用金额
                            tv_personal_view01_PT_blocking02.setText(df.format(platformFrozbl));//普通账户冻结金额
                            tv_personal_view01_PT_recycleyields02.setText(df.format(platformInterest));//普通账户回款收益
                            tv_personal_yields.setText(df.format(accumulativeReward));//用户收益总计


                            hXAsset = json.getDouble("hxAssets");//存管账户总资产
                            double hXFrozbl = json.getDouble("hxFrozbl");//存管账户冻结金额
                            double hXPrincipal = json.getDouble("hxPrincipal");//存管账户本金
                            double hXInterest = json.getDouble("hxInterest");//存管账户收益

                            hXAvailablebal = json.getDouble("hxAvailablebal");//存管账户可用金额
                            tv_personal_view02_HX_acount01.setText(df.format(hXAsset));// 存管账户总资产
                            tv_personal_view02_HX_usemoney01.setText(df.format(hXAvailablebal));// 存管账户可用金额
                            tv_personal_view02_HX_principal01.setText(df.format(hXPrincipal));// 存管账户本金
                            tv_personal_view02_HX_blocking01.setText(df.format(hXFrozbl));// 存管账户冻结金额
                            tv_personal_view02_HX_recycleyields01.setText(df.format(hXInterest));// 存管账户收益


                            double amount = json.getDouble("amount");
                            tv_personal_balance.setText(df.format(amount));

                            tv_personal_view01_PT_recharge02.setOnClickListener(clickListener);
                            tv_personal_view01_PT_withdraw02.setOnClickListener(clickListener);

                            tv_personal_view02_HX_recharge01.setOnClickListener(clickListener);
                            tv_personal_view02_HX_withdraw01.setOnClickListener(clickListener);


                            if ( "loginAction".equals(pendingAction) ) {
                                if ("".equals(hxEAcount)) {
                                    DialogUtil.showHxGuideDialog(getActivity());
                                } else {
                                    checkUserRisk();
                                }
                                pendingAction = "";
                            }
                        } else if("100097".equals(resultStatus)){
                            //100097时提示并返回登录页面
                            ServerClient.showToast(parentActivity,json.getString("resultdesc"));
                            //用户处于登录状态时跳转到解锁或登录页面
                            if ( prefs.getBoolean("userislogin",false) ) {
                                if (prefs.getBoolean("handPWD", false)){
                                    startActivity(new Intent(parentActivity, ActUnLock.class));
                                }else{
                                    startActivity(new Intent(parentActivity, ActLogin.class));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                scrollView.stopRefresh();
                scrollView.stopLoadMore();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return requestAccountInfo((Integer[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showAccountInfo((String) result);
            };

        }.execute(new Integer[0]);
    }


    public void refreshUnreadMessageCount() {
        unreadCount = 0;
        new AsyncTask<Integer, Integer, String>() {

            @Override
            protected String doInBackground(Integer... arg0) {

                Map<String, Object> map = new HashMap<String, Object>();
//				<godId,tokenId,pageIndex 从 1 开始,每页条数>
                map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
                map.put("tokenId", prefs.getString("tokenId", ""));
                map.put("pageIndex", 1);
                map.put("pageSize", 21);
                return HttpUtils.postJson(parentActivity, "http://203.0.113.1:5050/api?service_name=mbm_intstation_list_req", map);
            }

            @Override
            protected void onPostExecute(String result) {
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                    tv_personal_mag_dot.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String resultStatus = json.getString("result");
                        if ("000000".equals(resultStatus)) {

                            JSONArray ja_data = json.getJSONArray("object");

                            int size = ja_data.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject obj_son = ja_data.getJSONObject(i);
                                int status = obj_son.getInt("status");
                                if (status == 1) {
                                    unreadCount++;
                                }
                            }

                            if (unreadCount > 0) {
                                if (unreadCount > 20) {
                                    tv_personal_mag_dot.setText(unreadCount + "+");
                                } else {
                                    tv_personal_mag_dot.setText("" + unreadCount);
                                }
                                tv_personal_mag_dot.setVisibility(View.VISIBLE);
                            } else {
                                tv_personal_mag_dot.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tv_personal_mag_dot.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }.execute();
    }

    public void refreshWelfareDot() {
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... arg0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
                map.put("tokenId", prefs.getString("tokenId", ""));
                map.put("pageIndex", 1);
                map.put("pageSize", 100);
                return HttpUtils.postJson(parentActivity, "http://203.0.113.1:5050/api?service_name=mbm_myredpacked_list_req", map);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {

                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        String resultStatus = resultJson.getString("result");
                        boolean isVisible = false;
                        if ("000000".equals(resultStatus)) {
                            JSONArray objArray = resultJson.getJSONArray("object");
                            for (int i = 0; i < objArray.length(); i++) {
                                JSONObject nextObj = objArray.getJSONObject(i);
                                int creditId = nextObj.getInt("credit_id");
                                String currTime = nextObj.getString("curr_time");
                                String timestamp = nextObj.getString("timestamp");
                                int redStatus = nextObj.getInt("red_status");

                                if (creditId == 0 && AppUtils.compareDates(currTime, timestamp) <= 0 && redStatus == 0) {
                                    isVisible = true;
                                }
                            }
                            if (isVisible) {
                                iv_my_welfare_dot.setVisibility(View.VISIBLE);
                            } else {
                                iv_my_welfare_dot.setVisibility(View.GONE);
                            }
                        } else {
                            iv_my_welfare_dot.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


    /**
     * 用户风险评估检查
     */
    public void checkUserRisk() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... arg0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("tokenId", prefs.getString("tokenId", ""));
                map.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
                map.put("type", 2);
                map.put("text", "");
                return HttpUtils.postJson(parentActivity, "http://203.0.113.1:5050/act/api?service_name=act_fxtest_req", map);
            }

            @Override
            protected void onPostExecute(String result) {
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {

                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String resultStatus = json.getString("result");
                        if ("000000".equals(resultStatus)) {
                            int isFirstLogin = json.getInt("info");
                            if (isFirstLogin < 1) {
                                String myPhone = XorCodec.decrypt(prefs.getString("userPhone", ""));
                                if (!"".equals(myPhone)) {
                                    //没有评估过才弹出评估提示
                                    if (!prefs.getBoolean("isUserRisk" + myPhone, false)) {
                                        DialogUtil.showRiskEvaluationDialog(parentActivity, prefs);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    public void showUpdateGuide() {
        try {
            int appVersionCode = ServerClient.getVersionCode(parentActivity);
            boolean isGuideUpadate = prefs.getBoolean("isGuideUpadate", true);
            if (55 == appVersionCode && isGuideUpadate) {
                msgLayout = (RelativeLayout) llScrollView.findViewById(R.id.rl_personal_mymsg);

                iv_viewpage_dot.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                iv_viewpage_dot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                iv_viewpage_dot1_top = iv_viewpage_dot.getTop();

                                Log.e("iv_viewpage_dot1", "dotToTopHeight== " + iv_viewpage_dot1_top);
                            }
                        });

                msgLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                msgLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                iv_viewpage_dot1_top += msgLayout.getHeight();
                                Log.e("iv_viewpage_dot1", "dotToTopHeight== " + iv_viewpage_dot1_top);
                                DialogUtil.showUpdateGuideDialog(parentActivity, iv_viewpage_dot1_top, prefs);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.act_personal, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 99:
                refreshAccountInfo();
                break;

            case 88:

                ServerClient.showToast(parentActivity.getApplication(), "您已安全退出");
                tv_personal_balance.setText("");
                tv_personal_yields.setText("");
                tv_personal_userhello.setText("");
                tv_personal_mag_dot.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("Persionaction", action);
        }
    };

    public void setPendingAction(String action) {
        pendingAction = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = getActivity();
        instance = this;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.show.user.risk.dialog");
        parentActivity.registerReceiver(actionReceiver, intentFilter);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean isLogin = prefs.getBoolean("userislogin", false);
        Log.e("userlogin", "userlogin persion ===:" + isLogin);
        if (isLogin) {
            ll_user_login_dialog.setVisibility(View.GONE);
            notouchLayout.setTouchState(false);
            refreshAccountInfo();
            refreshUnreadMessageCount();
            showUpdateGuide();
            refreshWelfareDot();

        } else {

            notouchLayout.setTouchState(true);
            ll_user_login_dialog.setVisibility(View.VISIBLE);

            tv_personal_balance.setText("- - - -");
            tv_personal_yields.setText("- - - -");
            tv_personal_view02_HX_acount01.setText("- - - -");
            tv_personal_view02_HX_usemoney01.setText("- - - -");
            tv_personal_view02_HX_principal01.setText("- - - -");
            tv_personal_view02_HX_blocking01.setText("- - - -");
            tv_personal_view02_HX_recycleyields01.setText("- - - -");
            tv_personal_view01_PT_principal02.setText("- - - -");
            tv_personal_view01_PT_acount02.setText("- - - -");
            tv_personal_view01_PT_usemoney02.setText("- - - -");
            tv_personal_view01_PT_blocking02.setText("- - - -");
            tv_personal_view01_PT_recycleyields02.setText("- - - -");
            tv_personal_userhello.setText("您好！");
            tv_personal_mag_dot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        parentActivity.unregisterReceiver(actionReceiver);
        super.onDestroy();
    }
}
