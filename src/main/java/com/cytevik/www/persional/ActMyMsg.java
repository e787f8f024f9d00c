/*
 * Shows the user's paged message list, lets them tick rows to mark or delete them on the server,
 * and opens one message in ActMyMsg_details. initList wires the XListView so that every refresh or
 * load-more calls loadMessages. loadMessages posts the page request on a background thread, then
 * appends the parsed rows to the shared messages list on the UI thread. The inner MessageAdapter
 * keeps checkedStates parallel to messages, and the editMode and allSelected flags are shared by
 * the buttons, the list listeners and the adapter. operateMessages sends the chosen ids; on
 * success it empties both lists and asks the list to refresh. onCreate must set prefs and the
 * views before initList, because the listeners and requests read them.
 */
package com.cytevik.www.persional;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActMyMsg extends BaseActivity {
	//返回按钮
	private ImageView backButton;
	//全选图片
	private ImageView selectAllButton;
	//编辑菜单框的控件
	View editToolbar;
	//标记已读
	TextView setReadButton;
	//删除消息
	TextView deleteButton;

	//消息主体
	List<HashMap<String, Object>> messages;
	/**
	 * Exactly one of these two is visible: the image shows only when a load returns no rows while
	 * messages is still empty.
	 */
	ImageView noDataImage;
	LinearLayout contentLayout;
	public XListView listView;
	MessageAdapter adapter;

	//编辑模式
	boolean editMode = false;
	/**
	 * Set by the select-all button and by checkListener when every box is ticked; while true, each
	 * newly loaded page is selected too.
	 */
	boolean allSelected = false;
	/**
	 * Set just before an item click marks an unread message, so that the next successful operation
	 * shows no toast; handleOperation resets it.
	 */
	boolean suppressToast = false;

	/**
	 * Supplies the stored userID and tokenId sent with every request; assigned in onCreate before
	 * any request can start.
	 */
	public SharedPreferences prefs;
	/**
	 * Shown in onCreate and dismissed at the end of every handleResponse, whatever the result.
	 */
	LoadingProgressDialog loadingDialog = null;

	/**
	 * 初始化控件
	 */
	void initViews() {
		// 初始化控件
		backButton = (ImageView) findViewById(R.id.iv_mymessage_back);
		editToolbar = findViewById(R.id.ll_mymessage_edittooles);
		selectAllButton = (ImageView) findViewById(R.id.iv_mymessage_button);
		deleteButton = (TextView) findViewById(R.id.tv_mymsg_delete);
		setReadButton = (TextView) findViewById(R.id.tv_mymsg_setreaded);
		listView = (XListView) findViewById(R.id.listView_new);
		noDataImage = (ImageView) findViewById(R.id.iv_act_my_msg_nodata);
		contentLayout = (LinearLayout) findViewById(R.id.ll_act_data_content);

		//全选按钮的响应事件
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The first tap only enters edit mode and shows the checkboxes; later taps
				// alternate between ticking and clearing every row.
				if(!editMode){
					editMode = true;
					editToolbar.setVisibility(View.VISIBLE);
					selectAllButton.setImageDrawable(getResources().getDrawable(R.drawable.mymsg_setall));
					//通知适配器去改变状态
					adapter.setEditMode(true);
				} else {
					if (allSelected) {
						adapter.deselectAll();
						allSelected = false;
					} else {
						adapter.selectAll();
						allSelected = true;
					}
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//返回
				setResult(99);
				finish();
			}
		});

		setReadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ids are joined with a trailing comma, so ticked ids 5 and 9 give "5,9,"; with
				// nothing ticked ids stays empty and only a toast is shown.
				ArrayList selectedIds = adapter.getSelectedIds();
				String ids = "";
				if(selectedIds != null){
					for(int idIndex = 0; idIndex < selectedIds.size(); idIndex++){
						ids += selectedIds.get(idIndex) + ",";
					}
				}
				if(ids.equals("")){
					ServerClient.showToast(getApplication(),
							"您没有选择消息");
				} else {
					Log.e("editmessage", "Click eitor id ==" + ids);
					// Type "2" is the one handleOperation reports with the mark-success toast.
					operateMessages("2", ids);
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ArrayList selectedIds = adapter.getSelectedIds();
				String ids = "";
				if(selectedIds != null){
					for(int idIndex = 0; idIndex < selectedIds.size(); idIndex++){
						ids += selectedIds.get(idIndex) + ",";
					}
				}
				if(ids.equals("")){
					ServerClient.showToast(getApplication(),
							"您没有选择消息");
				} else {
					//显示删除消息确认框
					final Dialog dialog = new Dialog(ActMyMsg.this,R.style.dialog_style);
					//获取确认框布局的视图
					LayoutInflater inflater = LayoutInflater.from(ActMyMsg.this);
					// The delete request is sent only from this dialog's confirm button, never
					// straight from the toolbar.
					View layout = inflater.inflate(R.layout.mymsg_delete_confirm_dialog, null);

					WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialog.getWindow().setAttributes(params);

					View confirm = layout.findViewById(R.id.iv_mymsg_delete_OK);
					View cancel = layout.findViewById(R.id.iv_mymsg_delete_cancel);
					// A final copy, because the listener below must capture ids.
					final String deleteIds = ids;

					confirm.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.e("editmessage", "delete id ==" + deleteIds);
							// The dialog closes at once, without waiting for the server's answer.
							operateMessages("3", deleteIds);
							dialog.dismiss();
						}
					});

					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							//关闭对话框
							dialog.dismiss();
						}
					});

					dialog.setContentView(layout);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					dialog.setCanceledOnTouchOutside(true);
					//  对话框显示
					dialog.show();
				}
			}
		});
	}

	/**
	 * Called by the list listener with the page to fetch. The request runs in doInBackground, and
	 * parsing runs in onPostExecute, so messages and the views are touched only on the UI thread.
	 */
	void loadMessages(final int page){
		new AsyncTask() {
			protected String requestPage(Integer... params) {
				//请求界面
				Map<String, Object> msgInfoMap = new HashMap<String, Object>();
				// userID is stored encoded and decoded before it is sent as godId.
				msgInfoMap.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				msgInfoMap.put("tokenId", prefs.getString("tokenId", ""));
				msgInfoMap.put("pageIndex", params[0]);
				// This page size must match the len < 20 check that decides whether more pages
				// exist.
				msgInfoMap.put("pageSize", 20);
				return HttpUtils
						.postJson(
								ActMyMsg.this,
								"http://203.0.113.10:5050/api?service_name=mbm_intstation_list_req",
								msgInfoMap);
			}

			protected void handleResponse(String response) {
				//处理响应界面数据
				if("network_not_available".equals(response) || "null".equals(response) || "".equals(response)){
					ServerClient
							.showToast(getApplication(),
									"网络连接超时");
					listView.stopLoading(202);
				}else {
					try {
						JSONObject resp_map = new JSONObject(response);
						// "000000" is the only result treated as success; any other code shows the
						// server's resultdesc.
						if("000000".equals(resp_map.getString("result"))){
							JSONArray objects = resp_map.getJSONArray("object");
							int len = objects.length();
							if(len > 0){
								for(int s = 0; s < len; s++){
									JSONObject messageObject = objects.getJSONObject(s);
									int id = messageObject.getInt("id");
									String title = messageObject.getString("title");
									// createTime arrives as an object whose time field is
									// reformatted for display.
									String time = messageObject.getJSONObject("createTime").getString("time");
									time = AppUtils.formatTimestamp(time);
									String status = messageObject.getString("status");
									String content = messageObject.getString("content");
									//转换成HashMap
									HashMap<String, Object> messageInfoMap = new HashMap<String, Object>();
									// The id is stored as a String, so getSelectedIds and the item
									// click read it with toString.
									messageInfoMap.put("id", id + "");
									messageInfoMap.put("title", title);
									messageInfoMap.put("createTime", time);
									messageInfoMap.put("status", status);
									messageInfoMap.put("content", content);
									//加入到集合
									messages.add(messageInfoMap);
								}
								if(messages.size() > 0){
									// A short page means no more data: 7 rows pass 201, while a
									// full page of 20 passes 203.
									if(len < 20)
										listView.stopLoading(201);
									else
										listView.stopLoading(203);
								}

								contentLayout.setVisibility(View.VISIBLE);
								noDataImage.setVisibility(View.GONE);
								// This runs first so the adapter grows checkedStates to the new
								// size; selectAll and deselectAll only loop up to count.
								adapter.notifyDataSetChanged();
								// Keeps everything ticked as more pages arrive; loading page 1
								// clears all ticks instead.
								if(allSelected){
									adapter.selectAll();
								}else if(page == 1){
									adapter.deselectAll();
								}
							}else {
								// An empty page after earlier rows only ends paging; with no rows
								// at all, the empty image replaces the list.
								if(messages.size() > 0){
									listView.stopLoading(201);
								}else {
									contentLayout.setVisibility(View.GONE);
									noDataImage.setVisibility(View.VISIBLE);
								}
							}
						}else {
							ServerClient
									.showToast(getApplication(),
											resp_map.getString("resultdesc"));
							listView.stopLoading(202);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ServerClient
								.showToast(getApplication(),
										"网络不可用，请稍后再试");
						listView.stopLoading(202);
					}
				}

				loadingDialog.dismiss();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// This is a raw AsyncTask, so execute passes an Integer array that is cast back
				// here.
				return requestPage((Integer[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResponse((String) result);
			}
		}.execute(new Integer[]{Integer.valueOf(page)});
	}

	/**
	 * intStationType is sent as intstationType; intStationIds is the comma-terminated id list
	 * built by the callers.
	 */
	void operateMessages(final String intStationType, final String intStationIds) {
		new AsyncTask() {
			protected String requestOperation(String... params) {
				//请求界面
				Map<String, Object> msgInfoMap = new HashMap<String, Object>();
				msgInfoMap.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
				msgInfoMap.put("tokenId", prefs.getString("tokenId", ""));
				msgInfoMap.put("intstationId", params[0]);
				msgInfoMap.put("intstationType", intStationType);
				return HttpUtils
						.postJson(
								ActMyMsg.this,
								"http://203.0.113.10:5050/api?service_name=mbm_intstationSZ_req",
								msgInfoMap);
			}

			protected void handleOperation(String response) {
				//处理响应界面数据
				if("network_not_available".equals(response) || "null".equals(response) || "".equals(response)){
					ServerClient.showToast(getApplication(),
							"网络不可用，请稍后再试");
					listView.stopLoading(202);
				}else {
					try {
						JSONObject resp_map = new JSONObject(response);
						if("000000".equals(resp_map.getString("result"))){
							// Order matters: notifyDataSetChanged only grows checkedStates. So
							// messages and the states are both emptied here and count returns to
							// 0, and the states are rebuilt as pages reload.
							messages.clear();
							//清空适配器的选中状态
							adapter.clearData();
							//刷新
							listView.triggerRefresh();
							adapter.notifyDataSetChanged();

							//退出编辑模式
							if (editMode) {
								// After any successful operation, the screen leaves edit mode and
								// the toolbar icon goes back to the edit image.
								editToolbar.setVisibility(View.GONE);
								editMode = false;
								selectAllButton.setImageDrawable(getResources().getDrawable(R.drawable.mymessage_edit));
								//通知适配器去改变状态
								adapter.setEditMode(false);
							}

							// A silent mark from an item click consumes the flag here; otherwise
							// type "2" and type "3" get their own success toast.
							if(suppressToast){
								suppressToast = false;
							}else {
								if("2".equals(intStationType))
									ServerClient.showToast(getApplication(),
											"标记成功");
								else if("3".equals(intStationType))
									ServerClient.showToast(getApplication(),
											"删除成功");
							}
						}else {
							// On failure, messages and the ticked rows are left unchanged, so the
							// user can retry.
							ServerClient
									.showToast(getApplication(),
											"操作失败，请稍后再试");
						}
					} catch (JSONException e) {
						ServerClient.logDebug(e.toString());
						ServerClient
								.showToast(getApplication(),
										"网络不可用，请稍后再试");
						listView.stopLoading(202);
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return requestOperation((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleOperation((String) result);
			}
		}.execute(new String[]{intStationIds});
	}

	/**
	 * messages must exist before the adapter, whose constructor sizes checkedStates from
	 * messages.size(); it is empty here, so count starts at 0.
	 */
	void initList() {
		messages = new ArrayList<HashMap<String, Object>>();
		adapter = new MessageAdapter(getApplication());

		// Pull-to-refresh is disabled; both callbacks load whatever page number the list supplies.
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(new XListView.XListViewPageListener() {
			@Override
			public void onRefresh(int page) {
				loadMessages(page);
			}

			@Override
			public void onLoadMore(int page) {
				loadMessages(page);
			}
		});

		//绑定数据适配器
		listView.setAdapter(adapter);
		listView.refresh(true);
		//listview注册点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode a tap flips the row's checkbox, and checkListener then records the
				// new state.
				if(editMode){
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_mymsg_item_cb);
					checkBox.setChecked(!checkBox.isChecked());
				}else{
					Intent intent = new Intent(ActMyMsg.this, ActMyMsg_details.class);
					// List positions run one ahead of messages, so position 1 reads
					// messages.get(0).
					String title = messages.get(position - 1).get("title").toString();
					String time = messages.get(position - 1).get("createTime").toString();
					String contents = messages.get(position - 1).get("content").toString();
					// An unread row (status "1") is marked silently with type "2" before the
					// details open; the details screen does not wait for that request.
					if("1".equals(messages.get(position - 1).get("status").toString())){
						String ids = messages.get(position - 1).get("id").toString() + ",";
						suppressToast = true;
						Log.e("editmessage", "ItemClick eitor id ==" + ids);
						operateMessages("2", ids);
					}
					intent.putExtra("title", title);
					intent.putExtra("time", time);
					intent.putExtra("contents", contents);
					startActivity(intent);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean return_value = false;
				// A long press only enters edit mode and ticks the pressed row; returning true
				// consumes it, so the normal click does not also fire.
				if(!editMode){
					editMode = true;
					adapter.setEditMode(true);

					CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_mymsg_item_cb);
					checkBox.setChecked(true);
					editToolbar.setVisibility(View.VISIBLE);
					return_value = true;
				}
				return return_value;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// prefs and the views must be ready before initList, since it attaches listeners and
		// adapters that use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_mymsg);

		loadingDialog = new LoadingProgressDialog(this, "正在加载....");
		loadingDialog.show();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		initViews();

		initList();
	}

	/**
	 * 处理返回键：编辑模式下退出编辑，否则关闭界面
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In edit mode Back only leaves edit mode; the ticks stay in checkedStates until the next
		// reload.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (editMode) {
				editToolbar.setVisibility(View.GONE);
				editMode = false;
				selectAllButton.setImageDrawable(getResources().getDrawable(R.drawable.mymessage_edit));
				//通知适配器去改变状态
				adapter.setEditMode(false);
			} else {
				setResult(99);
				ActMyMsg.this.finish();
			}
		}
		// Returns false for every key, including Back.
		return false;
	}

	/**
	 * Renders rows from the outer messages list. checkedStates holds one Boolean per row at the
	 * same index, and count is how many states exist.
	 */
	class MessageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private boolean editMode;

		ArrayList checkedStates;
		int count = 0;

		public MessageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			editMode = false;


			count = messages.size();
			checkedStates = new ArrayList();
			for(int i = 0; i < count; i++){
				checkedStates.add(false);
			}
		}

		/**
		 * 清空数据
		 */
		public void clearData(){
			// Only the tick states are reset; the caller empties messages itself.
			checkedStates.clear();
			count = 0;
		}

		public void setEditMode(boolean editMode) {
			this.editMode = editMode;

			notifyDataSetChanged();
		}

		/**
		 * Walks the first count states and collects the String id of each ticked row.
		 */
		public ArrayList getSelectedIds(){
			ArrayList selectedIds = new ArrayList();
			for(int i = 0; i < count; i++){
				if((boolean)checkedStates.get(i)){
					String id = messages.get(i).get("id").toString();

					selectedIds.add(id);
				}
			}
			return selectedIds;
		}

		public void selectAll(){
			for(int i = 0; i < count; i++){
				checkedStates.set(i, true);
			}
			notifyDataSetChanged();
		}

		public void deselectAll(){
			for(int i = 0; i < count; i++){
				checkedStates.set(i, false);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return messages.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so every colour, text and checkbox state below must be set again
			// for each row.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.item_mymsg, null);
			}

			View layout = convertView.findViewById(R.id.ll_mymsg_item_layout);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_mymsg_item_cb);
			TextView title = (TextView) convertView.findViewById(R.id.tv_mymsg_item_title);
			TextView time = (TextView) convertView.findViewById(R.id.tv_mymsg_item_time);
			TextView content = (TextView) convertView.findViewById(R.id.tv_mymsg_item_content);

			String status = messages.get(position).get("status").toString();
			String textTitle = messages.get(position).get("title").toString();
			String textCreateTime = messages.get(position).get("createTime").toString();
			String textContent = messages.get(position).get("content").toString();

			// The listener is attached before setChecked, so restoring a ticked state re-fires it
			// with this position and writes the same value back.
			checkBox.setTag(new CheckTag(position));
			checkBox.setOnCheckedChangeListener(checkListener);
			if(editMode){
				checkBox.setChecked((boolean)checkedStates.get(position));
				checkBox.setVisibility(View.VISIBLE);
			}else {
				checkBox.setVisibility(View.GONE);
			}
			// Rows with status "2" are drawn grey; every other status is drawn dark.
			if("2".equals(status)){
				title.setTextColor(Color.parseColor("#a6a6a6"));
				time.setTextColor(Color.parseColor("#a6a6a6"));
				content.setTextColor(Color.parseColor("#a6a6a6"));
			}else {
				title.setTextColor(Color.parseColor("#444444"));
				time.setTextColor(Color.parseColor("#444444"));
				content.setTextColor(Color.parseColor("#444444"));
			}
			// Backgrounds alternate by position: even rows are white and odd rows light grey.
			if(position % 2 == 0) {
				layout.setBackgroundColor(Color.parseColor("#ffffff"));
			}else {
				layout.setBackgroundColor(Color.parseColor("#ededed"));
			}

			title.setText(textTitle);
			time.setText(textCreateTime);
			content.setText(textContent);

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// States only ever grow here: count 20 with 40 messages adds 20 false entries and sets
			// count to 40.
			int changedCount = messages.size();
			if(changedCount > count){
				for(int i = count; i < changedCount; i++){
					checkedStates.add(false);
				}
				count = changedCount;
			}
			super.notifyDataSetChanged();
		}

		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the row index from the CheckTag set in getView.
				final int position = ((CheckTag)buttonView.getTag()).position;
				checkedStates.set(position, isChecked);
				// With count 0 the loop never runs, so an empty list counts as all selected.
				boolean isAllSelected = true;
				for(int i = 0; i < count; i++){
					boolean state = (boolean)checkedStates.get(i);
					if(state == false){
						isAllSelected = false;
					}
				}
				if(isAllSelected){
					allSelected = true;
					selectAllButton.setImageDrawable(getResources().getDrawable(R.drawable.mymsg_unselectall));
				}else {
					allSelected = false;
					selectAllButton.setImageDrawable(getResources().getDrawable(R.drawable.mymsg_setall));
				}
			}
		};

		/**
		 * Carries a row position on a checkbox so that the shared listener knows which state to
		 * update.
		 */
		public class CheckTag {
			public final int position;

			public CheckTag(int position) {
				this.position = position;
			}
		}

	}
}
