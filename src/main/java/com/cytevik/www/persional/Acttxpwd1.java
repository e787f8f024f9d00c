/*
 * Sets a first-time withdrawal password. The two entry fields are checked on the device, and the
 * new password is URL-encoded as UTF-8. An AsyncTask then posts it to the withdrawalpassword
 * endpoint with do=1 and an empty oldpassword. The rc field of the JSON reply decides the outcome:
 * 1 finishes with result code 188, 0 opens the login screen, and any other value shows the
 * server's rm message. Leaving by the back icon or the Back key finishes with result code 44; the
 * Back key also finishes ActWithdraw.instance when it is set.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActWithdraw;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Acttxpwd1 extends BaseActivity {
EditText newPwdEdit;
EditText confirmPwdEdit;
private ImageView doneButton, backButton;
	
	void initViews()
	{
		backButton = (ImageView)findViewById(R.id.iv_txpwd1_back);
		doneButton = (ImageView)findViewById(R.id.iv_txpwd1_done);
		newPwdEdit = (EditText)findViewById(R.id.et_txpwd1_pwd1);
		confirmPwdEdit = (EditText)findViewById(R.id.et_txpwd1_pwd2);
		
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Acttxpwd1.this.setResult(44);
				Acttxpwd1.this.finish();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String newPwd = newPwdEdit.getText().toString();
				String confirmPwd = confirmPwdEdit.getText().toString();
				// The checks run in order and only the first one that fails shows a toast, so
				// "abc" with an empty confirmation is rejected for length before the confirmation
				// is looked at.
				if(newPwd.equals(""))
				{
					ServerClient.showToast(getApplication(), "请输入提现密码后再试");
				}
				else if(newPwd.length() < 6)
				{
					ServerClient.showToast(getApplication(), "请输入6-16位提现密码");
				}
				else if(confirmPwd.equals(""))
				{
					ServerClient.showToast(getApplication(), "请再次输入提现密码再试");
				}
				else if(!newPwd.equals(confirmPwd))
				{
					ServerClient.showToast(getApplication(), "再次输入密码不一致");
				}
				else
				{
					try {
						// Encoding keeps characters such as & or = inside the newpassword value
						// once it is joined into the form body.
						String encodedNewPwd = URLEncoder.encode(newPwd,"utf-8");
						String encodedConfirmPwd = URLEncoder.encode(confirmPwd,"utf-8");
						submitPassword(encodedNewPwd,encodedConfirmPwd);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		});
	}
	
	void log(String data)
	{
    	Log.d("lzzx", data);
	}

	void submitPassword(String newPwd,String confirmPwd)
	{
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>(){
	    	
			@Override
			protected String doInBackground(String... p) {
				
				// Only p[0], the encoded new password, goes into the body; oldpassword is sent
				// empty because none exists yet.
				String pString = "do="+ 1 +"&oldpassword="+"&newpassword="+p[0];
				String rs = ServerClient.requestServer(getApplication(), "okisbankapp/withdrawalpassword", pString);
				ServerClient.logDebug("withdrawalpassword getdata：" + rs);
				return rs;
			}

	    	
	        protected void onPostExecute(String result) {
	        	// Each of these three replies counts as a failed request, so the screen closes
	        	// without setting any result code.
	        	if("network_not_available".equals(result) || "null".equals(result) || "".equals(result)){
       				ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
       				Acttxpwd1.this.finish();
       			}else{
	        	try {
	        	JSONObject resultObject = new JSONObject(result);
	    		// getInt throws JSONException when rc is missing or not a number, and the catch
	    		// below handles that like a network error.
	    		int rc = resultObject.getInt("rc");
	    		log("txpwd1 rc:"+rc);
    			if(rc == 1)
    			{
    				ServerClient.showToast(getApplication(), "提现密码设置成功");
    				PreferenceManager.getDefaultSharedPreferences(Acttxpwd1.this).getBoolean("realname", false);
    				
    				Acttxpwd1.this.setResult(188);
    				Acttxpwd1.this.finish();
    			}
    			else if(rc == 0)
    			{
    				ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
    				Intent intent = new Intent(Acttxpwd1.this,ActLogin.class);
    				// Login opens on top of this screen, which stays open so the user can return
    				// and submit again.
    				startActivity(intent);
    			}
    			else{
    				// A reply without rm also throws JSONException and reaches the catch below.
    				ServerClient.showToast(getApplication(), resultObject.getString("rm"));
    			}
				} catch (JSONException e) {
					ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					Acttxpwd1.this.finish();
				}
			}
	        }
	     };
	     task.execute(newPwd,confirmPwd);
	
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_txpwd1);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
            // Only the key-down event acts, so one press finishes the screens once; the super call
            // still runs afterwards.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {        
            	setResult(44);
                if(ActWithdraw.instance !=  null)
                {
                	ActWithdraw.instance.finish();
                }
	            Acttxpwd1.this.finish();
	            
            }   
            return super.onKeyDown(keyCode, event);   
    } 
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
