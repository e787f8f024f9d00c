/*
 * Collects feedback text and sends it to the server. The submit button calls validateAndSubmit,
 * which trims the input, checks its length and the login state, and only then calls
 * submitFeedback. submitFeedback sends the URL-encoded text through ServerClient.requestServer on
 * a background thread, and the UI thread reads the "rc" code from the reply. rc 1 closes the
 * screen, rc 0 opens ActLogin, and every other outcome only shows a toast.
 */
package com.cytevik.www.morehelp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.BaseActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ActFeelback extends BaseActivity implements View.OnClickListener {

    View      submitButton;
    View      backButton;
    EditText contentInput;

    void initViews(){
        submitButton = findViewById(R.id.iv_feelback_submit);
        backButton = findViewById(R.id.iv_feelback_back);

        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        contentInput = (EditText) findViewById(R.id.et_feelback_et);
    }

    void submitFeedback(String content) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Builds a form body: "a b&c" becomes "content=a+b%26c". If encoding throws, only
                // the bare "content=" is sent.
                String postParam = "content=";
                try {
                    postParam += URLEncoder.encode(params[0], "UTF-8");
                } catch (Exception e) {

                }
                String result = ServerClient.requestServer(getApplication(), "exampleapp/feedback", postParam);
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                if ("network_not_available".equals(s) || "null".equals(s) || "".equals(s)) {
                    ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                } else {
                    try {
                        JSONObject jobj = new JSONObject(s);
                        int rc = jobj.getInt("rc");
                        // rc 1 closes the screen. rc 0 starts ActLogin with an empty "phone" extra
                        // and keeps this screen open, so the typed text is still there on return.
                        // Any other value shows a failure toast.
                        if (rc == 1) {
                            ServerClient.showToast(getApplication(), "反馈成功，谢谢您");
                            finish();
                        } else if (rc == 0) {
                            ServerClient.showToast(getApplication(), "登录失效，请稍后重新登录后再试");
                            startActivity(new Intent(ActFeelback.this, ActLogin.class).putExtra("phone", ""));
                        } else {
                            ServerClient.showToast(getApplication(), "反馈失败，请稍后再试");
                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON, or that has no integer "rc", gets the network
                        // toast. Other exceptions are ignored.
                        ServerClient.showToast(getApplication(), "网络不可用，请稍后再试");
                    } catch (Exception e) {

                    }
                }
            }
        }.execute(content);
    }


    void validateAndSubmit(){
        // Trimmed before checking, so leading and trailing spaces do not count. length() counts
        // UTF-16 chars, so ten Chinese characters meet the 10-character minimum.
        String content = contentInput.getText().toString().trim();
        if(content.equals("")){
            ServerClient.showToast(getApplication(), "请输入内容再提交");
        }else if(content.length() > 200){
            ServerClient.showToast(getApplication(), "反馈内容不能多于200字");
        }else if(content.length() < 10){
            ServerClient.showToast(getApplication(), "反馈内容不能少于10字");
        } else {
            // The login check comes after the length checks, so invalid text is rejected before
            // the login state matters. No request is sent while logged out.
            if(!ServerClient.isUserLoggedIn(getApplication())){
                ServerClient.showToast(getApplication(),"您还没有登录，请登录后再试");
            }else {
                submitFeedback(content);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_feelback_back:
                finish();
                break;
            case R.id.iv_feelback_submit:
                validateAndSubmit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feelback);
        initViews();
    }
}
