/*
 * Gates the app behind a gesture unlock. onCreate reads the stored gesture string, alias and phone
 * from the default SharedPreferences, and closes at once if there is no gesture. A drawn pattern
 * that matches starts a login request with the stored loginKey and phone. On success the returned
 * profile is written to prefs and a second request fetches one account field, after which the
 * screen closes. Mismatches are counted, and the fifth one clears the session and gesture flag and
 * opens ActLogin. The prefs and loadingDialog fields are shared by every callback, so onCreate
 * must finish before any pattern event arrives.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.XView.LockPatternView;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ImageUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pattern events from LockPatternView and clicks from the two text links, acting on each
 * with prefs state and screen changes.
 */
public class ActUnLock extends BaseActivity implements View.OnClickListener,LockPatternView.PatternListener {
    private LockPatternView patternView;
    /**
     * Expected pattern parsed in onCreate. It is compared with List.equals, so the drawn cells
     * must match in the same order.
     */
    private List<LockPatternView.Cell> pattern;

    /**
     * Only ever incremented, never reset, so the limit counts every mismatch since the activity
     * was created.
     */
    int wrongCount = 0;
    /**
     * Filled in onCreate before initViews reads it. The success handler declares a local of the
     * same name that shadows this field.
     */
    String userAliases = "";
    String userPhone = "";
    ImageView ivHead;
    TextView tvUserName;
    TextView tvOtherWay;
    TextView tvMissPwd;
    TextView tvMessage;
    SharedPreferences prefs;
    LoadingProgressDialog loadingDialog;

    @Override
    public void onPatternStart() {
        Log.d("lzzx","onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d("lzzx","onPatternCleared");
    }

    boolean pendingFlag = false;

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d("lzzx","onPatternDetected");
        // Any mismatch, including a shorter or longer pattern, goes to the else branch.
        if(pattern.equals(this.pattern)){
            // Shown before the request starts. Every exit path below dismisses it before calling
            // finish.
            loadingDialog.show();
            new AsyncTask<String, Void,String>() {
                @Override
                protected String doInBackground(String...params) {
                    Map<String, Object> map = new HashMap<>();
                    // These values are stored through XorCodec.encrypt, so they are decrypted
                    // before sending. A missing key decrypts from an empty default.
                    map.put("loginKey", XorCodec.decrypt(prefs.getString("loginKey", "")));
                    map.put("phone", XorCodec.decrypt(prefs.getString("userPhone", "")));
                    return HttpUtils.postJson(ActUnLock.this, "http://203.0.113.1:5050/uc/api?service_name=god.login", map);
                }
                @Override
                protected void onPostExecute(String result) {
                    // These three results mean no usable response. They are treated as a failed
                    // login: the session keys are cleared and the screen closes.
                    if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                        ServerClient.showToast(getApplicationContext(), "网络连接超时");
                        prefs.edit().putBoolean("userislogin", false).putString("tokenId", "").putString("userID", "").commit();
                        loadingDialog.dismiss();
                        finish();//手势登录失败
                        return;
                    }
                    try {
                        JSONObject jo = new JSONObject(result);
                        String resultCode = jo.getString("result");
                        // Only this result code counts as success. The other codes are handled
                        // below.
                        if ("000000".equals(resultCode)) {
                            String tokenId = jo.getString("tokenId");
                            String userID="";
                            String fullName="";
                            String idNumber="";
                            String userAliases = ""; //昵称
                            String bankCardNo="";
                            JSONObject jsonObject = jo.getJSONObject("god");
                            String userPhone = jsonObject.getString("phone");//手机号码
                            userID=jsonObject.getString("id");
                            String photoURL = jsonObject.getString("picture");//头像路径
                            userAliases=jsonObject.getString("aliases");
                            fullName = jsonObject.getString("fullName");
                            idNumber = jsonObject.getString("idNumber");
                            bankCardNo = jsonObject.getString("bankCardNo");
                            String isIDNumber = jsonObject.getString("isIDNumber");
                            // The token and profile are committed before the second task starts,
                            // because that task reads tokenId and userID back from prefs.
                            prefs.edit().putBoolean("userislogin", true)
                                    .putString("tokenId", tokenId)
                                    .putString("userID", XorCodec.encrypt(userID))
                                    .putString("userPhone", XorCodec.encrypt(userPhone))
                                    .putString("photoURL", photoURL)
                                    .putString("fullName", fullName)
                                    .putString("idNumber",XorCodec.encrypt(idNumber))
                                    .putString("userAliases", userAliases)
                                    .putString("bankCardNo",XorCodec.encrypt(bankCardNo))
                                    .putString("isIDNumber",isIDNumber)
                                    .commit();
                            Log.e("ActUnLock","isIDNumber=="+isIDNumber);

                            // Chained request, run only after a successful login. It uses the
                            // token and id just saved.
                            new AsyncTask<Integer,Void,String>(){
                                @Override
                                protected String doInBackground(Integer... param) {
                                    Map<String,Object> map = new HashMap<>();
                                    map.put("tokenId",prefs.getString("tokenId",""));
                                    map.put("godId", XorCodec.decrypt(prefs.getString("userID","")));
                                    return HttpUtils.postJson(ActUnLock.this,"http://203.0.113.1:5050/api?service_name=mbm_mbminfo_req",map);
                                }
                                @Override
                                protected void onPostExecute(String result) {
                                    // On failure here, the login state saved by the first request
                                    // stays in place and the screen just closes.
                                    if("network_not_available".equals(result)||"null".equals(result)||"".equals(result)){
                                        loadingDialog.dismiss();
                                        finish();
                                        return;
                                    }
                                    Intent intent;
                                    try{
                                        JSONObject jo = new JSONObject(result);
                                        String resultCode = jo.getString("result");
                                        String HXEAcount = "";
                                        // HXEAcount stays empty unless the result succeeded and
                                        // both godOther and hxacno are present and non-null.
                                        // isNull is checked first because getString would turn a
                                        // JSON null into text.
                                        if("000000".equals(resultCode)&&!jo.isNull("godOther")){
                                            JSONObject jsonObject = jo.getJSONObject("godOther");
                                            if(!jsonObject.isNull("hxacno")){
                                                HXEAcount = jsonObject.getString("hxacno");
                                            }
                                        }
                                        // Written even when empty, so a value left from an earlier
                                        // session is overwritten.
                                        prefs.edit().putString("HXEAcount",XorCodec.encrypt(HXEAcount)).commit();

                                        // An empty value triggers a broadcast with this action for
                                        // any registered receiver.
                                        if("".equals(HXEAcount)){
                                            intent=new Intent();
                                            intent.setAction("action.user.none.realname");
                                            sendBroadcast(intent);
                                        }

                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                    // Also reached after a JSONException, so the dialog is always
                                    // dismissed and the screen always closes.
                                    loadingDialog.dismiss();
                                    finish();
                                }
                            }.execute();

                        } else if ("203003".equals(resultCode)) {
                            // This code opens ActLogin, clears the session and shows the server's
                            // resultdesc text.
                            Intent intent = new Intent(ActUnLock.this,ActLogin.class);
                            startActivity(intent);
                            prefs.edit().putBoolean("userislogin", false).putString("tokenId", "").putString("userID", "").commit();
                            ServerClient.showToast(getApplication(), jo.getString("resultdesc"));
                            loadingDialog.dismiss();
                            finish();
                        } else {
                            // Any other code clears the session and shows resultdesc, but does not
                            // open ActLogin.
                            prefs.edit().putBoolean("userislogin", false).putString("tokenId", "").putString("userID", "").commit();
                            ServerClient.showToast(getApplication(), jo.getString("resultdesc"));
                            loadingDialog.dismiss();
                            finish();
                        }
                    } catch (Exception e) {
                        // This catches missing keys from getString and non-JSON bodies alike. Both
                        // are handled as a failed login.
                        e.printStackTrace();
                        prefs.edit().putBoolean("userislogin", false).putString("tokenId", "").putString("userID", "").commit();
                        loadingDialog.dismiss();
                        finish();//手势登录失败
                    }
                }
            }.execute();
        }else{
            // The wrong pattern is shown in Wrong mode and then cleared so the user can draw
            // again.
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            patternView.clearPattern();
            wrongCount++;
            tvMessage.setVisibility(View.VISIBLE);
            // Remaining tries are 5 minus wrongCount. For example, after the second miss it reads
            // 3.
            tvMessage.setText("手势密码输入错误，还可以输入"+(5-wrongCount)+"次");
            // This is true on the fifth miss. Clearing handPWD as well as the session sends the
            // user through full login.
            if(wrongCount>4){
                prefs.edit().putBoolean("userislogin",false).putString("tokenId","").putString("userID","") .putBoolean("handPWD", false).commit();
                startActivity(new Intent(this,ActLogin.class));
                finish();
            }
        }
    }

    @Override
    public void onPatternProgress(List<LockPatternView.Cell> pattern) {}

    /**
     * Needs userAliases and userPhone to be set already. The head image is loaded by phone, with a
     * default drawable when loadBitmap returns null.
     */
    void initViews(){
        patternView = (LockPatternView) findViewById(R.id.lock_pattern);
        patternView.setOnPatternListener(this);
        tvMessage = (TextView) findViewById(R.id.tv_unlock_message);
        tvMissPwd = (TextView) findViewById(R.id.tv_unlock_misspwd);
        tvOtherWay = (TextView) findViewById(R.id.tv_unlock_otherway);
        tvUserName = (TextView) findViewById(R.id.tv_unlock_user);
        ivHead = (ImageView) findViewById(R.id.tv_unlock_head);
        tvUserName.setText(userAliases);
        tvMissPwd.setOnClickListener(this);
        tvOtherWay.setOnClickListener(this);
        Bitmap bitmap = ImageUtils.loadBitmap(this,userPhone);
        if(bitmap!=null){
            ivHead.setImageBitmap(bitmap);
        }else{
            ivHead.setImageResource(R.mipmap.personal_head);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void finish(){
        super.finish();
    }

    /**
     * Both links clear only userislogin, leave tokenId and the other keys as they are, and replace
     * this screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.tv_unlock_misspwd:
                prefs.edit().putBoolean("userislogin",false).commit();
                intent = new Intent(this,ActMisspwd1.class);
                startActivity(intent);
                finish();
                break;
            case R.id.tv_unlock_otherway:
                prefs.edit().putBoolean("userislogin",false).commit();
                // The extra nophone set to "1" is passed to ActLogin for this route only.
                intent = new Intent(this,ActLogin.class).putExtra("nophone","1");
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Order matters here. prefs must exist before the gesture check, and the fields and dialog
     * must be set before initViews and any pattern event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_unlock);
        com.jaeger.library.StatusBarUtil.setColor(this, Color.parseColor("#288cfe"),0);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String str = prefs.getString("handPWDStr",null);
        // A missing or empty gesture ends the activity. The return keeps pattern null and skips
        // building the views.
        if (str==null||"".equals(str)){
            finish();
            return;//如果手势密码字符串为空，退出
        }
        pattern = LockPatternView.stringToPattern(str);
        userPhone = XorCodec.decrypt(prefs.getString("userPhone",""));
        userAliases = prefs.getString("userAliases","");
        loadingDialog = new LoadingProgressDialog(this,"正在登录...");
        initViews();
    }

    /**
     * Back closes the main activity if its static instance is set, then ends the whole process. In
     * that case the final return is never reached.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (ActMainFragment.instance != null) {
                ActMainFragment.instance.finish();
            }
            this.finish();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }
}
