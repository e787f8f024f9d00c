/*
 * Email-binding screen that wires up a back button and a get-code button. On every resume it
 * fetches the user's personal info from okisbankapp/mypersonalinfo in the background. A reply with
 * rc 1 has its useraccount fields read. rc 0 shows a not-logged-in toast and opens ActLogin. An
 * unusable or unparsable reply shows a network-error toast and closes the screen.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActBindingEmail extends BaseActivity {

    private ImageView backButton;
    private ImageView getCodeButton;


    void initViews(){
        backButton=(ImageView)findViewById(R.id.iv_user_back);
        getCodeButton=(ImageView)findViewById(R.id.iv_bindingemail_getcheckdord);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ActBindingEmail.this.finish();
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    void logMessage(String msg) {
        Log.d("lzzx", msg);
    }

    /**
     * Runs the request in doInBackground and handles the reply in onPostExecute on the main
     * thread. It is called from onResume, so each return to this screen sends the request again.
     */
    void loadUserInfo() {
        AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {
            protected String requestUserInfo(Integer... args) {

                // Sends no parameters; the session is whatever ServerClient.requestServer attaches
                // for the application context.
                String apiagentjson = ServerClient.requestServer(getApplication(), "okisbankapp/mypersonalinfo", "");
                ServerClient.logDebug("bid pages getdata："+apiagentjson);
                return apiagentjson;


            }

            protected void handleUserInfo(String result) {
                // The sentinel strings for no network, a null body and an empty body all count as
                // a network failure.
                if(!"network_not_available".equals(result)&&!"null".equals(result)&&!"".equals(result)){
                    try {
                        JSONObject json=new JSONObject(result);
                        int rc=json.getInt("rc");
                        logMessage("bid rc:"+rc);
                        if(rc==1){
                            JSONObject userInfo=json.getJSONObject("useraccount");
                            // getString throws JSONException when a key is absent, so a reply
                            // missing any of these four fields closes the screen with the
                            // network-error toast.
                            userInfo.getString("userName");
                            userInfo.getString("sex");
                            userInfo.getString("birthday");
                            userInfo.getString("imgUrl");

                        }else if(rc==0){
                            ServerClient.showToast(getApplication(), "您还没登录，请登录后再试");
                            startActivity(new Intent(ActBindingEmail.this,ActLogin.class));
                        }
                    } catch (JSONException e) {
                        ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
                        ActBindingEmail.this.finish();
                    }
                }
                else{
                    ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
                    ActBindingEmail.this.finish();
                }
            }

            @Override
            protected String doInBackground(Integer... integers) {
                return requestUserInfo(integers);
            }

            @Override
            protected void onPostExecute(String s) {
                handleUserInfo(s);
            }
        };
        asyncTask.execute();

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bindingemail);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserInfo();
    }

}
