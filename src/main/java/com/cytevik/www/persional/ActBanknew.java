/*
 * Collects a bank card for the user: four spinners pick the bank, province, city and county, and
 * text fields take the branch name and the card number twice. One shared listener drives the
 * cascade. Choosing a province fetches its cities, choosing a city fetches its counties, and each
 * step resets the ids below it to -1. The save listener checks those ids and fields in a fixed
 * order, shows a confirmation dialog, then posts the card. On rc 1 it returns result 188 with the
 * card data. Closing without a saved card returns 44, and 188 or 44 from child screens is passed
 * on.
 */
package com.cytevik.www.persional;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevik.pay.PayConstants;
import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActRecharge;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActBanknew extends BaseActivity {
	
	/**
	 * Bound in onCreate; the shared listener tells spinners apart by comparing view ids, so all
	 * four must be assigned before any selection event arrives.
	 */
	Spinner bankNameSpinner=null;
	Spinner provinceSpinner=null;
	Spinner citySpinner=null;
	Spinner townSpinner=null;
	/**
	 * Parallel lists: index 0 holds the prompt with id 0, so a spinner position indexes both the
	 * name and the server id directly.
	 */
	ArrayList<String> cityNames = new ArrayList<String>();
	ArrayList<Integer> cityIds = new ArrayList<Integer>();
	ArrayList<String> townNames= new ArrayList<String>();
	ArrayList<Integer> townIds= new ArrayList<Integer>();
	
    private String   username    = null;
	/**
	 * -1 means no bank chosen; otherwise it is the spinner position itself, e.g. 1 for the first
	 * entry after the prompt.
	 */
	private int bankId=-1;   //开户行id
	/**
	 * Holds the code from PayConstants.provinceids, and is set only after the city list parses; -1
	 * blocks saving.
	 */
	private int provinceId=-1;
	/**
	 * Set only after the county list for the city parses; -1 blocks saving.
	 */
	private int cityId=-1;
	/**
	 * -1 blocks saving; 0 is accepted when the city has no counties.
	 */
	private int townId=-1;
	/**
	 * Set only when the server answers rc 1; decides whether closing reports 188 or 44.
	 */
	boolean cardSaved=false;
	String bankName="";
	boolean withdrawPswRequired=true;
	/**
	 * False only when the chosen city reports a count of at most one county; then position 0 of
	 * the county spinner counts as a valid choice.
	 */
	boolean townRequired=true;
	
	AdapterView.OnItemSelectedListener spinnerListener=new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onNothingSelected(AdapterView<?> p) {
			// The bank spinner has no branch here, so bankId keeps its last value.
			if(p.getId()==provinceSpinner.getId()){
				provinceId=-1;
			}else if(p.getId()==citySpinner.getId()) {
				cityId=-1;
			}else if(p.getId()==townSpinner.getId()) {
				townId=-1;
			}
		}
		
		@Override
		public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
			// Position 0 of every spinner is a prompt entry, so only positions above 0 are real
			// choices.
			if(pos>0){
				if(p.getId()==bankNameSpinner.getId()){
					bankId= pos;
				}else if(p.getId()==provinceSpinner.getId()){
					// Lower levels are cleared before the request starts, so saving stays blocked
					// until the new lists arrive.
					cityId=-1;
					townId=-1;
					townRequired=true;
					// The province spinner position indexes PayConstants.provinceids, so that
					// array must line up with the spinner entries, position 0 included.
					final int provinceCode=PayConstants.provinceids[pos];
					AsyncTask<Integer,Void,String> readInfoTask=new AsyncTask<Integer,Void,String>(){
						protected String doInBackground(Integer... params) {
							String serverAdress="okisbankapp/querycity";
							String content="provinceid="+provinceCode;
							String result= ServerClient.requestServer(getApplication(), serverAdress, content);
        					ServerClient.logDebug("BANkCARDSGET："+result);
							return result;
					    }
					    protected void onPostExecute(String value) {
					    	// These three values mean the request failed; the screen closes
					    	// instead of showing stale lists.
					    	if("network_not_available".equals(value)||"null".equals(value)||"".equals(value)){
					    		ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					    		finish();
					    	}else{
					    		try{
					    			JSONObject jsontemp=new JSONObject(value);
					    			// The value is discarded, but a missing "count" throws
					    			// JSONException, which also closes the screen.
					    			jsontemp.getInt("count");
					    			JSONArray jsonarray =jsontemp.getJSONArray("citylist");
					    	        cityNames.clear();
					    	        cityIds.clear();
					    			cityNames.add("-请选择地市-");
									cityIds.add(0);
					    	        // Entries with empty names are skipped together with their
					    	        // ids, keeping both lists aligned.
					    	        for(int i=0;i<jsonarray.length();i++){
					    	        	JSONObject cityObj = (JSONObject) jsonarray.get(i);
					    	        	String name=cityObj.getString("name");
					    	        	int id=cityObj.getInt("id");
					    	        	if(!name.equals("")){
					    	        		cityNames.add(name);
					    	        		cityIds.add(id);
					    	        	} 
					    	        }
					    	        // Only the prompt left means no cities, so the adapter is
					    	        // removed.
					    	        if(cityNames.size()>1){
					    		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActBanknew.this,
					    		        		android.R.layout.simple_spinner_item,cityNames);
					    		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					    				citySpinner.setAdapter(adapter);
					    				citySpinner.setEnabled(true);
					    	        }else{
					    	        	citySpinner.setAdapter(null);
					    	        }
					    	        // Any county list belonged to the previous province, so it is
					    	        // dropped.
					    	        townSpinner.setAdapter(null);
					    			// Set last, so a parse failure leaves provinceId at -1.
					    			provinceId=provinceCode;
					    		}catch(JSONException e) {
					    			ServerClient.showToast(ActBanknew.this.getApplication(),"网络异常，请稍后再试");
					    			ActBanknew.this.finish();
					    		}
					    	}
					    }
					};
					readInfoTask.execute();
				}else if(p.getId()==citySpinner.getId()) {
					townId=-1;
					townRequired=true;
					// Maps the spinner position to the server id through the parallel list filled
					// for the current province.
					final int cityCode=cityIds.get(pos);
					final int provinceCode=PayConstants.provinceids[provinceSpinner.getSelectedItemPosition()];
					AsyncTask<Integer,Void,String> readInfoTask=new AsyncTask<Integer,Void,String>(){
						protected String doInBackground(Integer... params) {
							String serverAdress="okisbankapp/querycity";
							String content="cityid="+cityCode+"&provinceid="+provinceCode;
							String result= ServerClient.requestServer(getApplication(), serverAdress, content);
        					ServerClient.logDebug("BANkCARDSGET："+result);
							return result;
					    }
					    protected void onPostExecute(String value) {
					    	if("network_not_available".equals(value)||"null".equals(value)||"".equals(value)){	
					    		ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					    		finish();
					    	}else{
					    		try{
					    			JSONObject jsontemp=new JSONObject(value);
					    			int total    = jsontemp.getInt("count");
					    			JSONArray jsonarray =jsontemp.getJSONArray("countylist");
					    	        // With count 1 or 0 the list holds only the "none" entry with
					    	        // id 0 and townRequired becomes false. When the spinner then
					    	        // reports position 0, the else branch below sets townId to 0,
					    	        // which passes the save check.
					    	        if(total<=1){
					    	        	townNames.clear();
					    	        	townIds.clear();
					    	        	townNames.add("-无-");
					    	        	townIds.add(0);
					    	        	townRequired=false;
					    	        }else{
					    	        	townNames.clear();
					    	        	townIds.clear();
					    	        	townNames.add("-请选择县区-");
					    	        	townIds.add(0);
					    	        	townRequired=true;
					    	        	for(int i=0;i<jsonarray.length();i++){
						    	        	JSONObject countyObj = (JSONObject) jsonarray.get(i);
						    	        	String name=countyObj.getString("name");
						    	        	int xianid=countyObj.getInt("id");
						    	        	if(!name.equals("")){
						    	        		townNames.add(name);
						    	        		townIds.add(xianid);
						    	        	}
						    	        }
					    	        }
					    	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActBanknew.this,
					    	        		android.R.layout.simple_spinner_item,townNames);
					    	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					    			townSpinner.setAdapter(adapter);
					    			townSpinner.setEnabled(true);
					    			ServerClient.logDebug("==========================="+value);
					    			// Set only after the county list is built, so a failed request
					    			// leaves cityId at -1.
					    			cityId=cityCode;
					    		}catch(JSONException e) {
					    			ServerClient.showToast(ActBanknew.this.getApplication(), "网络异常，请稍后再试");
					    			ActBanknew.this.finish();
					    		}
					    	}
					    }
					};
					readInfoTask.execute();
				}else if(p.getId()==townSpinner.getId()) {
					// Position indexes the parallel list, giving the county's server id.
					townId=townIds.get(pos);
					Log.e("townids","townids==: "+townId);
				}
			}else{
				// Choosing a prompt clears its choice; the province prompt also empties and disables
				// both dependent spinners.
				if(p.getId()==bankNameSpinner.getId()){
					bankId=-1;
				}else if(p.getId()==provinceSpinner.getId()){
					provinceId=-1;
					cityId=-1;
					townId=-1;
					cityNames.clear();
	    	        cityIds.clear();
	    	        townNames.clear();
	    	        townIds.clear();
					citySpinner.setAdapter(null);
					townSpinner.setAdapter(null);
					citySpinner.setEnabled(false);
					townSpinner.setEnabled(false);
					townRequired=true;
				}else if(p.getId()==citySpinner.getId()) {
					cityId=-1;
					townId=-1;
					townNames.clear();
		    	    townIds.clear();
					townSpinner.setAdapter(null);
					townSpinner.setEnabled(false);
					townRequired=true;
				}else if(p.getId()==townSpinner.getId()) {
					// When no town is required, position 0 stands for "none", and townId 0 passes
					// the town check in the save listener; otherwise it is the prompt.
					townId=-1;
					if(!townRequired){
						townId=0;
					}
				}
			}
		}
	};
	
	View.OnClickListener saveListener=new View.OnClickListener(){
    	public void onClick(View view){
    		// The username comes from the launching intent; null, empty or the text "null" is
    		// treated as not verified.
    		if(username==null||username.equals("")||username.equals("null")){
    			Toast.makeText(getApplicationContext(), "请先进行实名认证", Toast.LENGTH_SHORT).show();
    		}else{
    			// Checks run bank, province, city, county, then the text fields; only the first
    			// failing check shows a toast.
    			if(bankId<1){
    				//没有选择开户银行
    				Toast.makeText(getApplicationContext(), "请选择开户银行", Toast.LENGTH_SHORT).show();
    			}else if(provinceId==-1) {
    				//没有选择开户银行所在省份
    				Toast.makeText(getApplicationContext(), "请选择开户银行所在省份", Toast.LENGTH_SHORT).show();
    			}else if(cityId==-1) {
    				//没有选择开户银行所在地区
    				Toast.makeText(getApplicationContext(), "请选择开户银行所在地区", Toast.LENGTH_SHORT).show();
    			}else if(townId==-1) {
    				//没有选择开户银行所在区县
    				Toast.makeText(getApplicationContext(), "请选择开户银行所在区县", Toast.LENGTH_SHORT).show();
    			}else {
    				final String branchName=((EditText)findViewById(R.id.ed_bank_branch)).getText().toString().trim();
    				final String cardId=((EditText)findViewById(R.id.ed_bank_cardid1)).getText().toString().trim();
    				final String cardId2=((EditText)findViewById(R.id.ed_bank_cardid2)).getText().toString().trim();
    				if(branchName.equals("")){
    					Toast.makeText(getApplicationContext(), "请填写开户银行分行名称", Toast.LENGTH_SHORT).show();
    				}else if(cardId.equals("")){
    					Toast.makeText(getApplicationContext(), "请填写你的银行卡号", Toast.LENGTH_SHORT).show();
    				}else if(cardId.length()>19||cardId.length()<12){
    					Toast.makeText(getApplicationContext(), "请输入正确的银行卡号", Toast.LENGTH_SHORT).show();
    				}else if(cardId2.equals("")){
    					Toast.makeText(getApplicationContext(), "请再次填写你的银行卡号", Toast.LENGTH_SHORT).show();
    				}else if(!cardId.equals(cardId2)){
    					Toast.makeText(getApplicationContext(), "两次银行卡号填写不一致", Toast.LENGTH_SHORT).show();
    				}else{
    					// Nothing is sent until OK is pressed in this dialog; cancel or a touch
    					// outside just closes it.
    					final Dialog dialog=new Dialog(ActBanknew.this,R.style.dialog_style);
    	        		LayoutInflater  inflater = LayoutInflater.from(ActBanknew.this);
    	        		View  dialogView  = inflater.inflate(R.layout.bankset_dialog, null);
    	        		WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();  
    	        		wl.width=WindowManager.LayoutParams.WRAP_CONTENT;
    	        		wl.height=WindowManager.LayoutParams.WRAP_CONTENT;
    	        		dialog.getWindow().setAttributes(wl);
    	        		
    	        		View   okBtn=dialogView.findViewById(R.id.iv_bankset_ok);
    	        		View   cancelBtn=dialogView.findViewById(R.id.iv_bankset_cancel);
    	        		okBtn.setOnClickListener(new View.OnClickListener(){
							public void onClick(View view) {
								// City and county ids are zero-padded to two digits. For province
								// 11, city 3 and county 12 the result is "11"+"03"+"12" =
								// "110312", and county 0 becomes "00".
								String cityidStr=(cityId<10?"0"+cityId:cityId+"");
	    						String townidStr=(townId<10?"0"+townId:townId+"");
	    						String bankcity=provinceId+cityidStr+townidStr;
	    						String name="";
	    						// If encoding throws, name stays empty and bankName keeps its
	    						// previous value.
	    						try{
	    							name=URLEncoder.encode(username,"utf-8");
	    							bankName=URLEncoder.encode(branchName,"utf-8");
	    						}catch(Exception e){}
	    						// The card number is sent without URL encoding.
	    						final String content="bankid="+bankId+"&username="+name+"&bankname="+bankName+"&bankcity="+bankcity+"&cardid="+cardId+"&ct=android&ctl=100";
	    						AsyncTask<Integer,Void,String> task=new AsyncTask<Integer,Void,String>(){
	    							protected String doInBackground(Integer... params) {
	    								String serverAdress="okisbankapp/bankcardsave";
	    								String result= ServerClient.requestServer(getApplication(), serverAdress, content);
	        							return result;
	    							}
	    							protected void onPostExecute(String value) {
	    								if("network_not_available".equals(value)||"null".equals(value)||"".equals(value)){
	    									ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
	    								}else{	
	    									try{
	    										JSONObject jsontemp = new JSONObject(value);
			        	      					int ret = jsontemp.getInt("rc");
	    										// rc 1 is success, rc 0 asks for login, and any
	    										// other value shows the server message from "rm".
	    										if(ret==1){
	    											ServerClient.showToast(getApplication(), "银行卡设置成功");
	    											Intent intent=new Intent(ActBanknew.this,ActRecharge.class);
	    											intent.putExtra("cardid", cardId);
	    											// bankName holds the URL-encoded branch name at this
	    											// point, not the raw text.
	    											intent.putExtra("bankname", bankName);
	    											cardSaved=true;
	    											setResult(188,intent);
	    											finish();
	    										}else if(ret==0){
	    											ServerClient.showToast(getApplication(), "请登录后再试");
	    											ServerClient.startLogin(ActBanknew.this);
				    							}else{
				    								ServerClient.showToast(getApplication(), jsontemp.getString("rm"));
	    										}
			        	      				}catch(Exception ex){
			        	      					ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
			        	      				}
	    								}
	    						    }
	    						};
	    						task.execute();
								// The dialog closes right after the request starts, without
								// waiting for its result.
								dialog.dismiss();
							}
    	        		});
    	        		cancelBtn.setOnClickListener(new View.OnClickListener(){
							public void onClick(View view) {
								dialog.dismiss();	
							}
    	        		});
    	        		dialog.setContentView(dialogView);
    	        		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	        		dialog.setCanceledOnTouchOutside(true);
    	        		dialog.show();
    				}
    			}
    		}	
    	}
	};
	
	/**
	 * A child screen returning 188 or 44 is forwarded to this screen's caller, and this screen
	 * closes; other codes fall through.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent intent){
		if(resultCode==188){
			setResult(188);
			finish();
		}
		if(resultCode==44){
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode,resultCode,intent);
	}
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bank_new);
		Intent intent=getIntent();
		username=intent.getStringExtra("username");
		if(intent.hasExtra("withdrawPsw")){
			withdrawPswRequired=intent.getBooleanExtra("withdrawPsw", true);
		}
		((TextView)findViewById(R.id.tv_bank_username)).setText(username);
		
        bankNameSpinner=(Spinner)findViewById(R.id.si_bank_name);
        provinceSpinner=(Spinner)findViewById(R.id.si_bank_province);
        citySpinner=(Spinner)findViewById(R.id.si_bank_city);
        townSpinner=(Spinner)findViewById(R.id.si_bank_town);
        // Each spinner starts on its prompt position before the listener is attached.
        bankNameSpinner.setSelection(0,true);
        provinceSpinner.setSelection(0,true);
        citySpinner.setSelection(0,true);
        townSpinner.setSelection(0,true);
        
        bankNameSpinner.setOnItemSelectedListener(spinnerListener);
        provinceSpinner.setOnItemSelectedListener(spinnerListener);
        citySpinner.setOnItemSelectedListener(spinnerListener);
        townSpinner.setOnItemSelectedListener(spinnerListener);
        
        findViewById(R.id.iv_save).setOnClickListener(saveListener);
        findViewById(R.id.iv_bank_new_back).setOnClickListener(
    		new View.OnClickListener(){

				public void onClick(View view) {
					// The on-screen back button always reports 44.
					setResult(44);
					finish();
				}
        });
        SharedPreferences sharedPref=PreferenceManager.getDefaultSharedPreferences(this);
        // The phone number shown in the hint comes from default preferences, with a fixed fallback
        // when "tellphone" is absent.
        String phoneNumber=sharedPref.getString("tellphone", "400-000-0000");
        ((TextView)findViewById(R.id.tv_bank_new_phone)).setText(getResources().getString(R.string.text_act_bank_new)+" "+phoneNumber+"。\n");
	}

	protected void onDestroy() {
		Log.d("lzzx", "banknew");
		// The result is set again here from cardSaved, matching the back-key handling.
		if(cardSaved){
			setResult(188);
		}else{
			setResult(44);
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("lzzx", "banknew click back");
		boolean handled=false;
		// Only the down event of the back key is handled here; every other key event goes to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction()== KeyEvent.ACTION_DOWN){
			if(cardSaved){
				setResult(188);
			}else{
				setResult(44);
			}
			finish();
            handled=true;
        }
		else{
			handled=super.onKeyDown(keyCode, event);
        }
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
