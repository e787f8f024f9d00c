/*
 * Builds the platform-information menu: each row opens ActPTInfoShow with a fixed page URL and
 * title, or opens ActHxUserGuide, and the version row offers an app update. Once the host activity
 * exists, bindViews wires the row listeners and starts checkUpdate, an AsyncTask that posts to an
 * update service; loadLocalVersion then reads the installed version code and name. When the reply
 * arrives back on the UI thread, a newer remote version enables the version row and shows its
 * icon. The fields stored from that reply feed showUpdateDialog, which downloads directly on Wi-Fi
 * or first asks for confirmation on other networks.
 */
package com.cytevik.www.morehelp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseFragment;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 平台信息页面
 */
public class PtInfoFragment extends BaseFragment {
	
	Activity activity;
	
	TextView safetyView;//安全保障
	LinearLayout ptDataView;//平台数据
	LinearLayout aboutUsView;//关于我们
	LinearLayout ptNoticeView;//平台公告
	LinearLayout aptitudeView;//资质
	LinearLayout organMsgView;//机构信息
	LinearLayout dangerView;//风险教育
	LinearLayout hxGuideView;//用户指南
	LinearLayout contactUsView;//联系我们
	RelativeLayout versionView;//当前版本
	
	ImageView updateIcon;//升级小图标
	TextView currentVersionView;//当前版本显示
	
	SharedPreferences prefs;

	int remoteVersionCode = -1;// 服务器最新版本号
	String downloadUrl = "";// 升级下载地址
	String remoteVersionName = ""; // 服务器最新版本名称
	String updateInfo = "";// 升级提示信息
	int localVersionCode = 0; // 本地版本号
	String localVersionName = "0.0"; // 本地版本名称
	int updateStatus = 0;// 升级状态 0，可升级，可取消|1，强制升级,不能取消
	
	/**
	 * Overwritten by every menu click just before it is sent as the "showlink" extra, so it only
	 * ever holds the last chosen page.
	 */
	String linkUrl="";
	boolean hasResponded = false;
	boolean viewCreated = false;
	
	/**
	 * 各个点击事件的响应
	 */
	View.OnClickListener itemClickListener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_act_show_ptinfo_comten_safet:
				linkUrl="https://www.platform.example/mobile/aboutus/BankCG.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "安全保障"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_ptdata:
				linkUrl="https://www.platform.example/mobile/aboutus/InfoData.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "平台数据"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_aboutus:
				linkUrl="https://www.platform.example/mobile/aboutus/About.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "关于我们"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_ptnotice:
				linkUrl="https://www.platform.example/mobile/aboutus/platformInfo.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "平台公告"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_aptitude:
				linkUrl="https://www.platform.example/mobile/aboutus/ConpanyHonor.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "公司资质"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_organmsg:
				linkUrl="https://www.platform.example/mobile/aboutus/AgencyInfo.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "机构信息"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_danger:
				linkUrl="https://www.platform.example/mobile/aboutus/legislation.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "风险教育"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_hxguide:
				startActivity(new Intent(activity,ActHxUserGuide.class));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_contactus:
				linkUrl="https://www.platform.example/mobile/aboutus/ContactWe.jsp?appflag=notitle";
				startActivity(new Intent(activity,ActPTInfoShow.class).putExtra("showlink", linkUrl).putExtra("title", "联系我们"));
				break;
				
			case R.id.ll_act_show_ptinfo_comten_version:
				showUpdateDialog(downloadUrl);
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * 绑定视图
	 */
	void bindViews(){
		// Views are found through the host activity, which works because this runs from
		// onActivityCreated after the fragment layout is attached; before that the lookups would
		// return null and the setOnClickListener calls below would fail.
		safetyView=(TextView) activity.findViewById(R.id.ll_act_show_ptinfo_comten_safet);
		ptDataView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_ptdata);
		aboutUsView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_aboutus);
		ptNoticeView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_ptnotice);
		aptitudeView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_aptitude);
		organMsgView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_organmsg);
		dangerView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_danger);
		hxGuideView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_hxguide);
		contactUsView=(LinearLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_contactus);
		versionView=(RelativeLayout) activity.findViewById(R.id.ll_act_show_ptinfo_comten_version);
		
		updateIcon=(ImageView) 	activity.findViewById(R.id.iv_act_show_ptinfo_version_update);
		currentVersionView=(TextView) activity.findViewById(R.id.tv_act_show_ptinfo_version_current);
		
		safetyView.setOnClickListener(itemClickListener);
		ptDataView.setOnClickListener(itemClickListener);
		aboutUsView.setOnClickListener(itemClickListener);
		ptNoticeView.setOnClickListener(itemClickListener);
		aptitudeView.setOnClickListener(itemClickListener);
		organMsgView.setOnClickListener(itemClickListener);
		dangerView.setOnClickListener(itemClickListener);
		hxGuideView.setOnClickListener(itemClickListener);
		contactUsView.setOnClickListener(itemClickListener);
		
		
		// The version row starts without a listener, so tapping it does nothing until checkUpdate
		// confirms that a newer version exists.
		versionView.setOnClickListener(null);
		
		// The request runs on a worker thread and its result is handled later on the UI thread,
		// after onActivityCreated returns, so loadLocalVersion has already set localVersionCode by
		// the time the comparison runs.
		checkUpdate();
	}
	
	/**
	 * 读取本地版本号
	 */
	public void loadLocalVersion() {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// If the code lookup throws, localVersionCode stays 0 and the label keeps its layout text,
		// so any remote version above 0 would later be offered as an update.
		try {
			localVersionCode = ServerClient.getVersionCode(activity
					.getApplication());// 版本号
			localVersionName = ServerClient.getVersionName(activity
					.getApplication());// 版本名称
			currentVersionView.setText("(V"+localVersionName+")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 检查升级
	 */
	void checkUpdate() {
		// doInBackground runs off the UI thread and returns the raw reply text, which
		// onPostExecute then receives on the UI thread.
		new AsyncTask() {
			@Override
			protected String doInBackground(Object[] params) {
				String page = null;
				Map<String, Object> par = new HashMap<String, Object>();
				par.put("appType", "android");
				
				// 获取升级信息
				page = HttpUtils.postJson(activity,
						"http://203.0.113.10:5050/api?service_name=app_update_history_req", par);
				
				return page;
			}

			@Override
			protected void onPostExecute(Object result) {
				String page = (String) result;
				// These three values count as no usable reply: only a toast is shown, and the
				// icon, the row listener and hasResponded keep their previous state.
				if ("network_not_available".equals(page) || "null".equals(page)
						|| "".equals(page)) {
					ServerClient.showToast(activity.getApplication(), "网络不可用");
					return;
				}
				try {
					hasResponded = true;
					
					JSONObject jsonObj = new JSONObject(page);
					String returnCode = jsonObj.getString("result");
					// Only result "000000" counts as success. All five fields are read with getInt
					// or getString, so a missing key throws a JSONException and is handled by the
					// catch below.
					if ("000000".equals(returnCode)) {

						remoteVersionCode = jsonObj.getInt("version");
						downloadUrl = jsonObj.getString("fileurl");
						remoteVersionName = jsonObj.getString("vername");
						updateInfo = jsonObj.getString("info");
						updateStatus = jsonObj.getInt("status");
						

						// 判断是否需要升级
						if (localVersionCode < remoteVersionCode) {
							//点击可弹出升级提示
							versionView.setOnClickListener(itemClickListener);
							
							//本地的版本小于最新版本，则提示有最新版本
							updateIcon.setVisibility(View.VISIBLE);
							
						} else {
							//本地已经是最新版本，则隐藏小图标,且点击事件也禁掉
							updateIcon.setVisibility(View.GONE);
							versionView.setOnClickListener(null);
						}

					} else {
						updateIcon.setVisibility(View.GONE);
						
						// A non-success reply must carry "resultdesc"; if it doesn't, the
						// exception reaches the catch and the generic network toast is shown
						// instead.
						String resultdesc=jsonObj.getString("resultdesc");
						ServerClient.showToast(activity.getApplication(), resultdesc);
					}
				} catch (Exception e) {
					// Any parse or field failure ends here with the icon hidden; the row listener
					// keeps whatever state it had before.
					e.printStackTrace();
					updateIcon.setVisibility(View.GONE);
					ServerClient.showToast(activity.getApplication(), "网络不可用，请稍后再试");
				}
			}
		}.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.act_fragm_show_pt_info, container, false);
        // Only the inflated view is returned here; lookups and listeners wait for
        // onActivityCreated.
        viewCreated = true;
        
        return view;
	}
	
	/**
	 * 显示升级dialog
	 * @param url 下载地址
	 */
	public void showUpdateDialog(final String url){
		// Reads remoteVersionName, updateInfo and updateStatus as left by the last successful
		// checkUpdate; url is the downloadUrl stored from that same reply.
		final Dialog updateDialog = new Dialog(activity, R.style.dialog_style);

		View contdentView = LayoutInflater.from(activity).inflate(
				R.layout.home_download_dialog, null);

		Window dialogWindow = updateDialog.getWindow();
		// Clearing the decor padding and setting the width to MATCH_PARENT lets the dialog span
		// the full screen width.
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		updateDialog.getWindow().setAttributes(lp);

		View update_OK = (View) contdentView
				.findViewById(R.id.iv_home_update_update);
		View update_NO = (View) contdentView
				.findViewById(R.id.iv_home_update_cancel);

		TextView update_content = (TextView) contdentView
				.findViewById(R.id.tv_home_update_content);

		TextView update_message = (TextView) contdentView
				.findViewById(R.id.tv_home_update_message);

		update_message.setText("发现新版本 V"+ remoteVersionName);

		update_content.setText(updateInfo);

		// Status 1 means a forced update, so the cancel control is hidden and outside touches no
		// longer dismiss the dialog; any other value allows both.
		if (updateStatus == 1) {
			update_NO.setVisibility(View.GONE);
			updateDialog.setCanceledOnTouchOutside(false);
		} else {
			update_NO.setVisibility(View.VISIBLE);
			updateDialog.setCanceledOnTouchOutside(true);
		}

		/**
		 * 点击更新
		 */
		update_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On Wi-Fi the download starts at once with updateStatus passed along. Otherwise
				// this dialog is replaced by a confirmation dialog, and nothing downloads until
				// its "继续" button is tapped.
				if (AppUtils.isWifiConnected(activity)) {
					ServerClient.downloadUpdate(activity, url,
							updateStatus);
					updateDialog.dismiss();
				} else {
			
					updateDialog.dismiss();
			
					// This confirmation dialog can always be closed by its close icon or by an
					// outside touch, even when updateStatus is 1.
					final Dialog dialog = new Dialog(activity,R.style.dialog_style);
			
					View contdentView = LayoutInflater.from(activity).inflate(R.layout.show_my_dialog, null);
					Window dialogWindow = dialog.getWindow();
					dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
					WindowManager.LayoutParams lp = dialogWindow.getAttributes();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialog.getWindow().setAttributes(lp);
					
					TextView update_OK=(TextView) contdentView.findViewById(R.id.tv_show_my_dialog_OK);
					ImageView update_NO=(ImageView) contdentView.findViewById(R.id.tv_show_my_dialog_close);
			
					TextView update_title=(TextView) contdentView.findViewById(R.id.tv_show_my_dialog_title);
					TextView update_content=(TextView) contdentView.findViewById(R.id.tv_show_my_dialog_content);
					
					// INVISIBLE rather than GONE hides the title but keeps its space in the
					// layout.
					update_title.setVisibility(View.INVISIBLE);
			
					update_content.setText("当前为非WIFI网络环境\n是否继续升级？");
			
					update_OK.setText("继续");
					// 继续升级
					update_OK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ServerClient.downloadUpdate(
									activity, url, updateStatus);
							dialog.dismiss();
						}
					});
					// 取消升级
					update_NO.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					dialog.setContentView(contdentView);
					// A transparent window background leaves only the inflated layout visible,
					// matching what is done for the update dialog.
					dialog.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}

			}
		});
		/**
		 * 点击取消更新
		 */
		update_NO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
		updateDialog.setContentView(contdentView);
		// 去掉Dialog默认的背景
		updateDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		updateDialog.show();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// activity must be set before bindViews and loadLocalVersion, since both use it. bindViews
    	// must run first because loadLocalVersion writes to currentVersionView, which bindViews
    	// looks up.
    	activity=getActivity();
    	
    	bindViews();
    	loadLocalVersion();//读取本地版本
    }
}
