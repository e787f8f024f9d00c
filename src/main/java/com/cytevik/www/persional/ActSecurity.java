/*
 * Shows the account's security status screen. Each time the activity resumes it fetches the
 * account record from the server on a background task and stores the returned flags in fields. It
 * then recolours the phone, real-name, email and withdrawal-password rows and the grade image from
 * those flags. The row clicks read the same fields to pick which screen to open, so until the
 * first successful response the flags keep their false defaults and the clicks behave as for an
 * account with nothing set. Any network, server or parsing failure shows a toast and closes the
 * screen.
 */
package com.cytevik.www.persional;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActHXUserOpenAccount;

import org.json.JSONObject;

public class ActSecurity extends BaseActivity
    implements View.OnClickListener{


    private ImageView backButton;
    ImageView gradeImage,phoneIcon,emailIcon,realNameIcon,bankCardIcon,passwordIcon;
    TextView gradeMessage;
    private TextView phoneStatus,emailStatus,realNameStatus,passwordStatus;
    View phoneRow,emailRow,realNameRow,bankCardRow,passwordRow;
    View contentLayout;
	/**
	 * Read from the top level of the response, not from its data object.
	 */
	int cardNum = 0;
    /**
     * Score from the server. Below 50 shows the low grade image and the first message; 50 or more
     * shows the high one.
     */
    int safeLevel = 0;
    /**
     * These four flags drive the row labels and also, for real name and password, which screen a
     * click opens. They hold the last successful response and stay false until one arrives.
     */
    boolean phoneBound = false;
    boolean realNameDone = false;
    boolean withdrawPwdSet = false;
    boolean emailBound = false;

    /**
     * Passed to the phone-binding screen as the phone extra; empty until a successful response
     * sets it.
     */
    String phoneNumber = "";

    /**
     * Created in onCreate, which runs before the first onResume, so loadAccountInfo can always
     * show it.
     */
    LoadingProgressDialog loadingDialog = null;

    /**
     * Starts the account request. The dialog shown here is dismissed at the start of
     * applyAccountInfo on every result path.
     */
    void loadAccountInfo(){

        loadingDialog.show();

        // A raw AsyncTask: doInBackground runs the request off the main thread, and onPostExecute
        // hands the string back on the main thread, where the views may be touched.
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] params) {

                // execute passes its String[] straight through as params, so this cast holds. The
                // request itself ignores the array.
                return requestAccountInfo((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {

                applyAccountInfo((String) o);

            }

            protected  String requestAccountInfo(String ... params){
                // No request body is sent for this endpoint.
                String response = ServerClient.requestServer(
                    ActSecurity.this.getApplication(),
                    "okisbankapp/account",
                    null
                );
                return response;
            }

            protected void applyAccountInfo(String response){
                loadingDialog.dismiss();
                // These three values mark a failed request; each one shows the toast and closes
                // the screen.
                if(
                    "network_not_available".equals(response) ||
                    "null".equals(response) ||
                    "".equals(response)
                ){
                    ServerClient.showToast(
                        ActSecurity.this.getApplication(),
                        "网络不可用，请稍后再试"
                    );
                    ActSecurity.this.finish();
                }else{
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        int rc = responseJSON.getInt("rc");
                        // Only rc == 1 updates the fields and rows. Any other rc (0: the session has
                        // ended) shows the server's message and closes the screen.
                        if(rc == 1){

                            JSONObject accountData = responseJSON.getJSONObject("data");
                        	// Assigned before the other fields, so if a later key is missing, this
                        	// value has already changed when the catch block closes the screen.
                        	cardNum = responseJSON.getInt("cardnum");
                            safeLevel = accountData.getInt("safeLevel");
                            phoneBound = accountData.getBoolean("phone");
                            realNameDone = accountData.getBoolean("realName");
                            withdrawPwdSet = accountData.getBoolean("withdrawPsw");
                            emailBound = accountData.getBoolean("email");

                            phoneNumber = accountData.getString("phoneStr");

                            // Each of the four blocks below sets a label, a text colour and an
                            // icon: grey text with warn_ok when the flag is true, red text with
                            // warn_warn when it is false.
                            if(phoneBound){

                            	phoneStatus.setText("已绑定");
                                phoneStatus.setTextColor(Color.parseColor("#bcbcbc"));
                                phoneIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_ok));
                            }else {

                            	phoneStatus.setText("未绑定");
                                phoneStatus.setTextColor(Color.parseColor("#fe0000"));
                                phoneIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_warn));
                            }
                            if(realNameDone){

                                realNameStatus.setText("已认证");
                                realNameStatus.setTextColor(Color.parseColor("#bcbcbc"));
                                realNameIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_ok));
                            }else {

                                realNameStatus.setText("未认证");
                                realNameStatus.setTextColor(Color.parseColor("#fe0000"));
                                realNameIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_warn));
                            }
                            if(emailBound){
                                emailStatus.setText("已绑定");
                                emailStatus.setTextColor(Color.parseColor("#bcbcbc"));
                                emailIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_ok));
                            }else {
                                emailStatus.setText("未绑定");
                                emailStatus.setTextColor(Color.parseColor("#fe0000"));
                                emailIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_warn));
                            }
                            if(withdrawPwdSet){
                                passwordStatus.setText("已设置");
                                passwordStatus.setTextColor(Color.parseColor("#bcbcbc"));
                                passwordIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_ok));
                            }else {
                                passwordStatus.setText("未设置");
                                passwordStatus.setTextColor(Color.parseColor("#fe0000"));
                                passwordIcon.setImageDrawable(getResources().getDrawable(R.drawable.warn_warn));
                            }
                            // Example: safeLevel 40 selects grade_low and security_message1, while
                            // 50 or 80 selects grade_high and security_message3.
                            if(safeLevel < 50){
                                gradeImage.setImageDrawable(getResources().getDrawable(R.drawable.grade_low));
                                gradeMessage.setText(R.string.security_message1);
                            }else{
                                gradeImage.setImageDrawable(getResources().getDrawable(R.drawable.grade_high));
                                gradeMessage.setText(R.string.security_message3);
                            }


                            // The content is only made visible here, after a response with rc 1
                            // has been fully applied.
                            contentLayout.setVisibility(View.VISIBLE);
                        }else{
                            ServerClient.showToast(ActSecurity.this.getApplication(), responseJSON.getString("rm"));
                            ActSecurity.this.finish();
                        }
                    } catch (Exception e) {
                        ServerClient.showToast(
                                ActSecurity.this.getApplication(),
                                "网络不可用，请稍后再试"
                        );
                        ActSecurity.this.finish();
                    }
                }

            }

        }.execute(new String[0]);
    }


    /**
     * Binds every view the screen uses and routes all six clickable views to onClick. It must run
     * after setContentView so findViewById can find them.
     */
    void initViews(){

        backButton = (ImageView) findViewById(R.id.iv_security_back);
        gradeImage = (ImageView) findViewById(R.id.iv_security_grade);
        gradeMessage = (TextView) findViewById(R.id.tv_security_message);
        phoneIcon = (ImageView) findViewById(R.id.iv_security_ico_phone);
        emailIcon = (ImageView) findViewById(R.id.iv_security_ico_email);
        realNameIcon = (ImageView) findViewById(R.id.iv_security_ico_realname);
        bankCardIcon = (ImageView) findViewById(R.id.iv_security_ico_bankcard);
        passwordIcon = (ImageView) findViewById(R.id.iv_security_ico_password);
        phoneStatus = (TextView) findViewById(R.id.tv_security_menu_message_phone);
        emailStatus = (TextView) findViewById(R.id.tv_security_menu_message_email);
        realNameStatus = (TextView) findViewById(R.id.tv_security_menu_message_realname);
        passwordStatus = (TextView) findViewById(R.id.tv_security_menu_message_password);
        phoneRow = findViewById(R.id.rl_security_phone);
        emailRow = findViewById(R.id.rl_security_email);
        realNameRow = findViewById(R.id.rl_security_realname);
        bankCardRow = findViewById(R.id.rl_security_bankcard);
        passwordRow = findViewById(R.id.rl_security_password);
        contentLayout = findViewById(R.id.ll_security_content);

        phoneRow.setOnClickListener(this);
        emailRow.setOnClickListener(this);
        realNameRow.setOnClickListener(this);
        bankCardRow.setOnClickListener(this);
        passwordRow.setOnClickListener(this);
        backButton.setOnClickListener(this);


    }

    /**
     * Dispatches on the clicked view's id. The real-name, bank-card and password cases branch on
     * flags from the last successful response.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_security_back:
                this.finish();
                break;
            case R.id.rl_security_phone:
                // Hands the phone number from the last response to the binding screen under the
                // phone key.
                startActivity(
                    new Intent(
                        this,
                        ActBindingPhone.class
                    ).putExtra(
                        "phone",
                        phoneNumber
                    )
                );
                break;
            case R.id.rl_security_email:
                startActivity(
                    new Intent(
                        this,
                        ActBindingEmail.class
                    )
                );
                break;
            case R.id.rl_security_realname:
                // Verified users see their stored details; others go to the account-opening
                // screen.
                if(realNameDone){
                    startActivity(
                        new Intent(
                            this,
                            ActShowUserRealName.class
                        )
                    );
                }else{
                    startActivity(
                        new Intent(
                            this,
                            ActHXUserOpenAccount.class
                        )
                    );
                }
                break;
            case R.id.rl_security_bankcard:
                // The bank card screen is opened only after real-name verification. Otherwise
                // DialogUtil is given the dialog text, the button label, an intent for the
                // account-opening screen, this activity and the bank card row.
                if(realNameDone){
                	startActivity(
                            new Intent(
                                this,
                                ActBankdisplay.class
                            )
                        );
                }else{
                	DialogUtil.showMyDialogWithIntent(
      			      		"未实名认证",
      			      		"是否先进行实名认证？",
      			      		"去认证",
      			      		new Intent(this,ActHXUserOpenAccount.class),
      			      		this,bankCardRow
      			     );
                }
                break;
            case R.id.rl_security_password:
                // With a withdrawal password already set, the click opens Acttxpwd2; otherwise it
                // opens Acttxpwd1.
                if(withdrawPwdSet){
                    startActivity(
                        new Intent(
                		 this,
                		 Acttxpwd2.class
                		)
                    );
                }else{
                    startActivity(
                        new Intent(
                                this,
                                Acttxpwd1.class
                        )
                    );
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_security);
        // Must exist before onResume calls loadAccountInfo, which shows it.
        loadingDialog = new LoadingProgressDialog(this,"正在加载....");
        initViews();
    }

    /**
     * Reloads on every resume, including returns from the screens opened in onClick, so the rows
     * reflect changes made there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadAccountInfo();
    }
}
