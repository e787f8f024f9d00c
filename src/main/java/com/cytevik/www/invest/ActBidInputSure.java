/*
 * Confirmation screen shown before an investment is placed. From the intent it reads the amount,
 * the loan id and two JSON lists, red packs and rate-boost coupons. It preselects the largest red
 * pack, or the largest coupon when there are no red packs. Across both lists at most one item
 * stays selected, because a tap in one list clears the other. Confirm returns result code 100 with
 * the chosen ids and red pack amount, asking first through a tip dialog when a non-empty list has
 * nothing selected. Back returns RESULT_CANCELED.
 */
package com.cytevik.www.invest;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.persional.ActMyWelfareAddRateUseHelp;
import com.cytevik.www.persional.ActMyWelfareRedPackUseHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  投标时选择红包界面
 */
public class ActBidInputSure extends BaseActivity {

	ImageView backButton;
	TextView tipView,redPackDetailView,addRateDetailView,confirmView;
	LinearLayout redPackLayout,addRateLayout;
	ListView addRateList,redPackList;
	List<Map<String, Object>> addRateItems,redPackItems;
	/**
	 * Parallel to redPackItems and addRateItems by position: 1 marks the selected entry, 0 the
	 * rest. An array stays null when its JSON list is empty.
	 */
	int redPackSelected[],addRateSelected[];
	/**
	 * An empty addRateId means no coupon is selected; redPackId below follows the same rule, with
	 * redPackMoney then 0.
	 */
	String redPackJson,addRateJson,addRateId="";
	int redPackMoney=0,investAmount=0;
	String loanId,redPackId="";
	
	/**
	 *  将集合（map对象）按照decimal值从大到小排序
	 * @return 排序后的集合
	 * @param list 需要排序的集合
	 */
	public ArrayList<Map<String, Object>> sortByDecimal(ArrayList<Map<String, Object>> list)
	{
	    // Selection sort, largest first. Each pass finds the maximum decimal, appends it and
	    // removes it from the input, so the caller's list is left empty. Example: 1.5, 3.0, 2.0
	    // gives 3.0 on the first pass, then 2.0, then 1.5. Because the comparison is strict, equal
	    // values keep their input order.
	    ArrayList<Map<String, Object>> listSorted=new ArrayList<Map<String, Object>>();
	    Map<String, Object> temp=null;
	    double num_m=0;
	    int index=0;
	    if (list.size()==0) return listSorted;
	    while (list.size()>0) { 
	            temp=list.get(0); 
	            // Every map must hold a "decimal" value; a missing one throws when toString is
	            // called on null.
	            num_m=Double.valueOf(temp.get("decimal").toString()).doubleValue();
	            index=0;
	            
	            for (int n = 1; n < list.size(); n++) { 
	            	double num_n=Double.valueOf(list.get(n).get("decimal").toString()).doubleValue();
	                if (num_m<num_n) { 
	                    temp=list.get(n);
	                    num_m=num_n;
	                    index=n;
	                }
	            } 
	            listSorted.add(temp);
	            list.remove(index);
	            Log.e("list", "list == "+list.size());
	    } 
	    return listSorted;
	}

	public void initViews(){
		Intent intent=getIntent();
		// A missing "amount" extra reads as 0 and is shown as such in the tip text.
		investAmount=intent.getExtras().getInt("amount");
		loanId=intent.getExtras().getString("id");
		redPackJson=intent.getExtras().getString("redpack_list");
		addRateJson=intent.getExtras().getString("addrate_list");

		backButton=(ImageView)findViewById(R.id.iv_act_bidinput_sure_back);
		confirmView=(TextView)findViewById(R.id.tv_act_bidinput_sure_confirm); //确认

		tipView=(TextView)findViewById(R.id.tv_act_bidinput_sure_sure);

		redPackDetailView=(TextView)findViewById(R.id.tv_act_bidinput_sure_redpakge_detaile);
		redPackLayout=(LinearLayout)findViewById(R.id.ll_act_bidinput_sure_redpakge);
		redPackList=(ListView)findViewById(R.id.lv_act_bidinput_sure_redpakge);
		redPackItems=new ArrayList<Map<String,Object>>();

		addRateDetailView=(TextView)findViewById(R.id.tv_act_bidinput_sure_addrote_detaile);
		addRateList=(ListView)findViewById(R.id.lv_act_bidinput_sure_addrote);
		addRateLayout=(LinearLayout)findViewById(R.id.ll_act_bidinput_sure_addrote);
		addRateItems=new ArrayList<Map<String,Object>>();		

		// Runs after both item lists are created and all views are found, because loadLists fills
		// those lists and sets the layouts' visibility.
		loadLists(redPackJson, addRateJson);
					
		tipView.setText("您即将投资"+investAmount+"元至\n"+loanId+"号借款标，是否确认购买？");
		addRateDetailView.setOnClickListener(clickListener);
		redPackDetailView.setOnClickListener(clickListener);
		confirmView.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		
	}
	
	View.OnClickListener clickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_act_bidinput_sure_back:  //返回button
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.tv_act_bidinput_sure_redpakge_detaile:
				startActivity( new Intent(ActBidInputSure.this,ActMyWelfareRedPackUseHelp.class));
				break;
			case R.id.tv_act_bidinput_sure_addrote_detaile:
				startActivity( new Intent(ActBidInputSure.this,ActMyWelfareAddRateUseHelp.class));
				break;
			case R.id.tv_act_bidinput_sure_confirm: //确认
				// Prompt rules. With red packs but none chosen: prompt for both if coupons exist
				// and none is chosen, prompt for red packs if there are no coupons, and go ahead
				// if a coupon is chosen. With no red packs, prompt only when coupons exist and
				// none is chosen.
				if (redPackItems.size()>0){
					if ("".equals(redPackId)){
						if (addRateItems.size()>0){
							if ("".equals(addRateId)){						
								showTipDialog("您未选取任何红包或加息券\n是否继续投标？");
								return;
							}
						}else{
							showTipDialog("您未选取任何红包\n是否继续投标？");	
							return;
						}
					}
				}else{
					if (addRateItems.size()>0){
						if ("".equals(addRateId)){						
							showTipDialog("您未选取任何加息券\n是否继续投标？");
							return;
						}
					}
				}
				// Result code 100 carries the red pack id, its amount and the coupon id, each
				// empty or 0 when nothing is selected.
				Intent resultIntent=new Intent();
				resultIntent.putExtra("rplist",redPackId);
				resultIntent.putExtra("red_money",redPackMoney);
				resultIntent.putExtra("addrateId", addRateId);
				setResult(100,resultIntent);
				finish();
				break;
			default:
				break;
			}
			
		}
		
	};

	BaseAdapter redPackAdapter=new BaseAdapter(){
		@Override
		public int getCount() {
			return redPackItems.size();
		}
		@Override
		public Object getItem(int position) {
			return redPackItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null){
				convertView=LayoutInflater.from(ActBidInputSure.this).inflate(R.layout.act_bidinput_sure_dailog_list_item_radpakge, null);
			}
			TextView name,money,time;
			ImageView select;
			name=(TextView)convertView.findViewById(R.id.act_bidinput_suredailog_listitem_radpakge_name);
			money=(TextView)convertView.findViewById(R.id.act_bidinput_suredailog_listitem_radpakge_money);
			time=(TextView)convertView.findViewById(R.id.act_bidinput_suredailog_listitem_radpakge_time);
			select=(ImageView)convertView.findViewById(R.id.act_bidinput_suredailog_listitem_radpakge_select);
			name.setText(redPackItems.get(position).get("name").toString());    //红包名称
			money.setText("￥"+redPackItems.get(position).get("money"));  //红包金额
			time.setText("有效期至:"+redPackItems.get(position).get("timestamp")); //有效期
			
			// redPackSelected is sized from the same JSON array that fills redPackItems, so every
			// adapter position has a matching flag.
			if (redPackSelected[position]==1){
				select.setImageResource(R.drawable.mymsg_selcet); //选中
			}else{
				select.setImageResource(R.drawable.mymsg_cb);
			}
			return convertView;
		}
		
	};

	BaseAdapter addRateAdapter=new BaseAdapter(){
		@Override
		public int getCount() {
			return addRateItems.size();
		}
		@Override
		public Object getItem(int position) {
			return addRateItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null){
				convertView=LayoutInflater.from(ActBidInputSure.this).inflate(R.layout.act_bidinput_sure_dailog_list_item_addnote, null);
			}
			TextView name,rate,time;
			ImageView select;
			name=(TextView)convertView.findViewById(R.id.bidinput_suredailog_listitem_addnote_title);
			rate=(TextView)convertView.findViewById(R.id.bidinput_suredailog_listitem_addnote_rate);
			time=(TextView)convertView.findViewById(R.id.bidinput_suredailog_listitem_addnote_time);
			select=(ImageView)convertView.findViewById(R.id.bidinput_suredailog_listitem_addnote_select);
			name.setText(addRateItems.get(position).get("addrate_name").toString());
			// The decimal is stored as a Double, so a whole rate shows with a trailing ".0", for
			// example "2.0".
			rate.setText(addRateItems.get(position).get("decimal").toString());
			time.setText("有效期至:"+addRateItems.get(position).get("timestamp"));
			
			if (addRateSelected[position]==1){
				select.setImageResource(R.drawable.mymsg_selcet);
			}else{
				select.setImageResource(R.drawable.mymsg_cb);
			}
			return convertView;
		}
		
	};

	public void showTipDialog(String tip){
		final Dialog dialog=new Dialog(ActBidInputSure.this,R.style.dialog_style);
		LayoutInflater inflater=LayoutInflater.from(ActBidInputSure.this);
		View pView=inflater.inflate(R.layout.show_my_dialog, null);
		Window dialogWindow=dialog.getWindow();
		//设置Dialog距离底部的距离
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams layoutParams=dialogWindow.getAttributes();
		layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;   
		dialog.getWindow().setAttributes(layoutParams);
		
		TextView OK=(TextView)pView.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView close=(ImageView)pView.findViewById(R.id.tv_show_my_dialog_close);
		TextView title=(TextView)pView.findViewById(R.id.tv_show_my_dialog_title);
		TextView content=(TextView)pView.findViewById(R.id.tv_show_my_dialog_content);
		title.setText("温馨提示");
		content.setText(tip);
		OK.setText("继续");
		OK.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The "continue" button finishes with the same result code as confirm, putting the
				// current red pack id and amount into the result.
				Intent resultIntent=new Intent();
				resultIntent.putExtra("rplist",redPackId);
				resultIntent.putExtra("red_money",redPackMoney);
				setResult(100,resultIntent);
				finish();
				dialog.dismiss();
			}
		});
		close.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		
		dialog.setContentView(pView);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	
	public void loadLists(String redPackJson,String addRateJson){
		try{
			// The literal strings "network_not_available", "null" and "" skip parsing. Any parse
			// failure jumps to the catch at the end, which also skips the visibility and listener
			// setup below.
			if(!"network_not_available".equals(redPackJson)&&!"null".equals(redPackJson)&&!"".equals(redPackJson)){
				JSONArray array=new JSONArray(redPackJson);
				// An empty array leaves redPackItems empty and redPackSelected null; the later
				// loops over it are bounded by the item count, so they never touch the null array.
				if (array.length()!=0){
					JSONObject object=null;
					redPackItems.clear();  //清空红包列表为0

					redPackSelected=new int[array.length()];
					for (int i=0;i<array.length();i++){
						object=array.getJSONObject(i);
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("redp_id",object.getString("redp_id"));
						map.put("name",object.getString("redpack_name"));
						// getInt truncates a fractional amount to a whole number, so redPackMoney
						// is always an int.
						map.put("money",object.getInt("decimal"));
						map.put("timestamp", object.getString("timestamp"));
						redPackSelected[i]=0;   //初始值为0
						redPackItems.add(map);
					}
										
					int redPos=0,redMon=0; 
					// With >= the last of equal maxima wins. Example: amounts 10, 20, 20 select
					// position 2.
					for (int i1=0;i1<redPackItems.size();i1++){  //最大红包默认选中
						int num_m=Integer.valueOf(redPackItems.get(i1).get("money").toString()).intValue();
						if (num_m>=redMon){
							redMon=num_m;
							redPos=i1;
						}
					}
					if (redPackItems.size()!=0){	
						redPackSelected[redPos]=1;
						redPackId=redPackItems.get(redPos).get("redp_id").toString();
						redPackMoney=Integer.valueOf(redPackItems.get(redPos).get("money").toString()).intValue();
					}
					
				}
			}

			if(!"network_not_available".equals(addRateJson)&&!"null".equals(addRateJson)&&!"".equals(addRateJson)){
				JSONArray array1=new JSONArray(addRateJson);

				ArrayList<Map<String, Object>> addRateArrayList=new ArrayList<Map<String, Object>>();//加息券List
				if (array1.length()!=0){
					JSONObject object1=null;
					addRateItems.clear();
					// Sized to the JSON length, which equals the sorted list's size because
					// sorting keeps every entry.
					addRateSelected=new int[array1.length()];
					for (int i=0;i<array1.length();i++){
						object1=array1.getJSONObject(i);
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("addrate_id",object1.getString("addrate_id"));
						map.put("addrate_name",object1.getString("addrate_name"));
						map.put("decimal",object1.getDouble("decimal"));
						map.put("timestamp", object1.getString("timestamp"));
						addRateSelected[i]=0;
						addRateArrayList.add(map);
					}
				}
				if (addRateArrayList.size()>0){
					// sortByDecimal empties addRateArrayList and returns a new list, largest
					// first, whose order the coupon adapter and flags then follow.
					addRateItems=sortByDecimal(addRateArrayList);
					// A coupon is preselected only when there are no red packs, keeping at most
					// one default selection across both lists.
					if (redPackItems.size()<=0){
						double addposition=0,temp=0;
						// The list is already sorted in descending order, so with >= the last of
						// equal top rates wins. Example: 3.0, 3.0, 1.0 selects index 1.
						for (int i=0;i<addRateItems.size();i++){ //默认选中最大加息息券
							double addRate=Double.valueOf(addRateItems.get(i).get("decimal").toString()).doubleValue();
							if (addRate>=temp){
								temp=addRate;
								addposition=i;
							}
						}
						if (addRateItems.size()!=0){
							addRateSelected[(int)addposition]=1;
							addRateId=addRateItems.get((int)addposition).get("addrate_id").toString();
						}
					}
				}
			}

			//控制列表是否显示
			if (redPackItems.size()<=0){
				redPackLayout.setVisibility(View.GONE);
			}else{	
				redPackLayout.setVisibility(View.VISIBLE);
				redPackList.setAdapter(redPackAdapter);
				redPackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, final View view,
							int position, long id) {
						// Tapping a selected item clears it, tapping another selects it, and every
						// other flag is reset, so at most one red pack stays selected.
						for (int i=0;i<redPackSelected.length;i++){
							if (position==i){
								if (redPackSelected[i]==1){
									redPackSelected[i]=0;
								}else{
									redPackSelected[i]=1;
								}
							}else{
								redPackSelected[i]=0;
							}
						}
						if (redPackSelected[position]==1){
							redPackId=redPackItems.get(position).get("redp_id").toString();
					   		redPackMoney=Integer.valueOf(redPackItems.get(position).get("money").toString()).intValue();
						}else{
							redPackId="";
							redPackMoney=0;
						}
						redPackAdapter.notifyDataSetChanged();
						
						Log.e("redpacket", "rplist=: "+redPackId+"   red_money=: "+redPackMoney);	
						// Choosing a red pack clears any coupon. The loop is bounded by
						// addRateItems.size(), so the flag array is never read when there are no
						// coupons.
						for (int i=0;i<addRateItems.size();i++){
							addRateSelected[i]=0;
						}
						addRateId="";
						addRateAdapter.notifyDataSetChanged();
					 }
				});
			}
			if (addRateItems.size()>0){
				this.addRateLayout.setVisibility(View.VISIBLE);
				addRateList.setAdapter(addRateAdapter);
				addRateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						// Same toggle rule as the red pack list: at most one coupon stays
						// selected.
						for (int i=0;i<addRateSelected.length;i++){
							if (position==i){
								if (addRateSelected[i]==1){
									addRateSelected[i]=0;
								}else{
									addRateSelected[i]=1;
								}
							}else{
								addRateSelected[i]=0;
							}
						}
						if (addRateSelected[position]==1){
							addRateId=addRateItems.get(position).get("addrate_id").toString();
						}else{
							addRateId="";
						}
						addRateAdapter.notifyDataSetChanged();
						Log.e("addrateId", "addrateId=: "+addRateId);
						// Choosing a coupon clears any red pack, together with its id and amount.
						for (int i=0;i<redPackItems.size();i++){
							redPackSelected[i]=0;
						}
						redPackId="";
						redPackMoney=0;
						redPackAdapter.notifyDataSetChanged();
						
						 }
				});
			}else{
				this.addRateLayout.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bidinput_sure);
		initViews();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("lzzx", "home click back");
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
        	setResult(RESULT_CANCELED);
            finish();
        }
        // Returns true for every key, so all key-down events are consumed here and none reach the
        // superclass.
        return true;
	}
}
