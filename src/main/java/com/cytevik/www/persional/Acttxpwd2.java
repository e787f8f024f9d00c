/*
 * Changes an existing withdrawal password. The old and new passwords are read, the new one is
 * checked against its confirmation, and both are URL-encoded as UTF-8. An AsyncTask posts them to
 * the withdrawalpassword endpoint with do=2. The rc field of the reply decides the outcome: 1
 * closes the screen, 0 opens login, and any other value shows the server's rm message. The back
 * icon closes the screen without setting a result code.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Acttxpwd2 extends BaseActivity {
EditText oldPwdEdit;
EditText newPwdEdit;
EditText confirmPwdEdit;
private ImageView doneButton, backButton;
	
	void initViews()
	{
		backButton = (ImageView)findViewById(R.id.iv_txpwd2_back);
		doneButton = (ImageView)findViewById(R.id.iv_txpwd2_done);
		oldPwdEdit = (EditText)findViewById(R.id.et_txpwd2_old);
		newPwdEdit = (EditText)findViewById(R.id.et_txpwd2_pwd1);
		confirmPwdEdit = (EditText)findViewById(R.id.et_txpwd2_pwd2);
		
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Acttxpwd2.this.finish();
			}
		});
		
		doneButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String newPwd = newPwdEdit.getText().toString();
				String confirmPwd = confirmPwdEdit.getText().toString();
				String oldPwd = oldPwdEdit.getText().toString();
				// Both new-password fields are checked for emptiness before the length and match
				// checks, and only the first failure shows a toast.
				if(newPwd.equals(""))
				{
					ServerClient.showToast(getApplication(), "请输入提现密码后再试");
				}
				else if(confirmPwd.equals(""))
				{
					ServerClient.showToast(getApplication(), "请再次输入提现密码再试");
				}
				else if(newPwd.length() < 6)
				{
					ServerClient.showToast(getApplication(), "请输入6-16位提现密码");
				}
				else if(!newPwd.equals(confirmPwd))
				{
					ServerClient.showToast(getApplication(), "再次输入密码不一致");
				}
				else
				{
					try {
						// Both values are encoded so reserved characters stay inside their form
						// fields; the confirmation is only compared and never sent.
						String encodedOldPwd = URLEncoder.encode(oldPwd,"utf-8");
						String encodedNewPwd = URLEncoder.encode(newPwd,"utf-8");
						submitPassword(encodedOldPwd,encodedNewPwd);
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

	void submitPassword(String oldPwd, String newPwd)
	{
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>(){
	    	
			@Override
			protected String doInBackground(String... p) {
				
				// p[0] is the old password and p[1] the new one, in the same order as task.execute
				// below.
				String pString = "do="+ 2 +"&oldpassword="+p[0]+"&newpassword="+p[1];
				String rs = ServerClient.requestServer(getApplication(), "okisbankapp/withdrawalpassword", pString);
				ServerClient.logDebug("withdrawalpassword getdata：" + rs);
				return rs;
			}

	    	
	        protected void onPostExecute(String result) {
	        	// Any of these replies counts as a failed request and closes the screen.
	        	if("network_not_available".equals(result) || "null".equals(result) || "".equals(result)){
       				ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
       				Acttxpwd2.this.finish();
       			}else{
	        	try {
	        	JSONObject resultObject = new JSONObject(result);
	    		// A missing or non-numeric rc throws JSONException, which is handled like a
	    		// network error.
	    		int rc = resultObject.getInt("rc");
	    		log("txpwd1 rc:"+rc);
    			if(rc == 1)
    			{
    				ServerClient.showToast(getApplication(), "提现密码设置成功");
    				// Success closes the screen without setting a result code.
    				Acttxpwd2.this.finish();
    			}
    			else if(rc == 0)
    			{
    				ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
    				Intent intent = new Intent(Acttxpwd2.this,ActLogin.class);
    				// Login opens on top of this screen, so the entered values remain for another
    				// try.
    				startActivity(intent);
    			}
    			else{
    				// A reply without rm also throws JSONException and reaches the catch below.
    				ServerClient.showToast(getApplication(), resultObject.getString("rm"));
    			}
				} catch (JSONException e) {
					ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
					Acttxpwd2.this.finish();
				}
			}
	        }
	     };
	     task.execute(oldPwd,newPwd);
	
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_txpwd2);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
  
	@Override
	protected void onResume() {
		super.onResume();
	}

}
