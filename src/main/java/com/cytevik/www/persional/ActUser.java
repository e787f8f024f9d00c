/*
 * Shows the signed-in user's profile from values cached in the default SharedPreferences and
 * handles the actions on it. onCreate creates the dialog and prefs before initViews, which decodes
 * the stored phone, card, ID number and e-account, fills the views, derives sex and birth date
 * from the ID number, and registers one shared click listener. A long press on the e-account or
 * card text reveals a copy button, and a touch on the content area hides it again. Logging out
 * posts to the server and, on success, clears the cached login values. onActivityResult closes the
 * screen after an OK result and runs the avatar crop flow.
 */
package com.cytevik.www.persional;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.ImageViewRoundHand;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ImageUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.main.ActUnLock;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActHXBankCard;
import com.cytevik.www.orthers.ActHXUserOpenAccount;
import com.cytevik.www.orthers.ActUserRiskEvaluation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActUser extends BaseActivity {

    private ImageView backButton;
    RelativeLayout headLayout;
    ImageViewRoundHand headImage;
    private TextView exitButton;
    private TextView phoneText;
    private TextView realNameText;
    private TextView sexText;
    private TextView birthdayText;
    private TextView eAccountText;
    private TextView bankCardText;

    TextView copyEAccountButton;
    TextView copyCardButton;

    private RelativeLayout realNameLayout;
    private RelativeLayout eAccountLayout;
    private RelativeLayout riskLayout;

    /**
     * Cached profile values loaded in initViews; the click handler re-checks idNumberFlag,
     * bankCardNo, fullName and eAccount to decide where each tap goes, so they reflect prefs as
     * read at creation.
     */
    String phone = "";
    String fullName = "";
    String bankCardNo = "";
    String idNumber = "";
    String eAccount = "";
    String idNumberFlag = "";
    View contentView;
    /**
     * Set in onCreate before initViews; both initViews and logout read it, so it must be set
     * before either runs.
     */
    SharedPreferences prefs = null;
    LoadingProgressDialog loadingDialog = null;

    /**
     * One listener serves every clickable view and dispatches on the view id; an id without a case
     * falls to default and does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_user_back:
                    ActUser.this.finish();
                    break;
                case R.id.rl_act_user_realname:
                    // This is the same test as the label in initViews: a flag of "0" or an empty
                    // card number counts as unverified and opens verification; otherwise the
                    // stored details are shown.
                    if ("0".equals(idNumberFlag) || "".equals(bankCardNo)) {
                        startActivity(new Intent(ActUser.this, ActRealnameVerify.class));
                    } else {
                        startActivity(new Intent(ActUser.this, ActShowUserRealName.class));
                    }
                    break;
                case R.id.tv_act_user_our_bank_card:
                    // With a name on record, only a missing card opens verification and a present
                    // card does nothing; with no name, verification always opens.
                    if (!"".equals(fullName)) {
                        if ("".equals(bankCardNo) || bankCardNo == null) {
                            startActivity(new Intent(ActUser.this, ActRealnameVerify.class));
                        }
                    } else {
                        startActivity(new Intent(ActUser.this, ActRealnameVerify.class));
                    }
                    break;
                case R.id.rl_act_user_hx_eacount_card:
                    if (!"".equals(eAccount)) {
                        startActivity(new Intent(ActUser.this, ActHXBankCard.class));
                    } else {
                        // Without an e-account, a dialog offers to open one instead of showing
                        // card details.
                        DialogUtil.showMyDialogWithIntent("未开通E账户", "是否前往开通？", "去开通", new Intent(ActUser.this, ActHXUserOpenAccount.class), ActUser.this, eAccountLayout);
                    }
                    break;
                case R.id.rl_act_user_risk_evaluation:
                    // Uses request code 0; an OK result from this screen makes onActivityResult
                    // finish this activity too.
                    startActivityForResult(new Intent(ActUser.this, ActUserRiskEvaluation.class), 0);
                    break;
                case R.id.tv_act_user_copy_e_acount: {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    ClipData clip = ClipData.newPlainText("text", eAccountText.getText());
                    clipboard.setPrimaryClip(clip);
                    // Copying also hides the copy button and resets the highlight set by the long
                    // press.
                    copyEAccountButton.setVisibility(View.GONE);
                    eAccountText.setBackgroundColor(Color.parseColor("#ffffff"));
                    ServerClient.showToast(getApplicationContext(), "文本复制成功");
                    break;
                }
                case R.id.tv_act_user_copy_our_card: {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    ClipData clip = ClipData.newPlainText("text", bankCardText.getText());
                    clipboard.setPrimaryClip(clip);
                    copyCardButton.setVisibility(View.GONE);
                    bankCardText.setBackgroundColor(Color.parseColor("#ffffff"));
                    ServerClient.showToast(getApplicationContext(), "文本复制成功");
                    break;
                }
                case R.id.iv_user_exit:
                    // The dialog is shown here and dismissed at the end of logout's onPostExecute
                    // on every path.
                    loadingDialog.show();
                    logout();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A press anywhere on the content area cancels any pending copy by hiding its button and
     * clearing the highlight; returning false lets the touch carry on to other handlers.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (copyEAccountButton.getVisibility() == View.VISIBLE) {
                    copyEAccountButton.setVisibility(View.GONE);
                    eAccountText.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                if (copyCardButton.getVisibility() == View.VISIBLE) {
                    copyCardButton.setVisibility(View.GONE);
                    bankCardText.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
            return false;
        }
    };

    /**
     * Binds views and fills them from prefs; prefs must already be set, as onCreate ensures.
     */
    void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_user_back);
        headLayout = (RelativeLayout) findViewById(R.id.rl_user_head);
        headImage = (ImageViewRoundHand) findViewById(R.id.iv_user_head);

        exitButton = (TextView) findViewById(R.id.iv_user_exit);
        phoneText = (TextView) findViewById(R.id.tv_act_user_phonetell);
        sexText = (TextView) findViewById(R.id.tv_user_sex);
        birthdayText = (TextView) findViewById(R.id.tv_user_birthday);

        contentView = findViewById(R.id.ll_user_content);
        contentView.setOnTouchListener(touchListener);
        realNameText = (TextView) findViewById(R.id.tv_act_user_realname);
        eAccountText = (TextView) findViewById(R.id.tv_act_user_hx_e_acount);
        bankCardText = (TextView) findViewById(R.id.tv_act_user_our_bank_card);

        realNameLayout = (RelativeLayout) findViewById(R.id.rl_act_user_realname);
        eAccountLayout = (RelativeLayout) findViewById(R.id.rl_act_user_hx_eacount_card);
        riskLayout = (RelativeLayout) findViewById(R.id.rl_act_user_risk_evaluation);

        copyEAccountButton = (TextView) findViewById(R.id.tv_act_user_copy_e_acount);
        copyCardButton = (TextView) findViewById(R.id.tv_act_user_copy_our_card);

        // Phone, card, ID number and e-account are stored encrypted and decoded here; fullName and
        // isIDNumber are read as stored.
        phone = XorCodec.decrypt(prefs.getString("userPhone", ""));
        fullName = prefs.getString("fullName", "");
        bankCardNo = XorCodec.decrypt(prefs.getString("bankCardNo", ""));
        idNumber = XorCodec.decrypt(prefs.getString("idNumber", ""));
        eAccount = XorCodec.decrypt(prefs.getString("HXEAcount", ""));
        idNumberFlag = prefs.getString("isIDNumber", "");

        // The avatar is looked up by phone; when no stored bitmap is found, the default head image
        // is used.
        Bitmap bitmap = ImageUtils.loadBitmap(this, phone);
        if (bitmap != null) {
            headImage.setImageBitmap(bitmap);
        } else {
            headImage.setImageResource(R.mipmap.personal_head);
        }
        // 是否实名认证
        if ("0".equals(idNumberFlag) || "".equals(bankCardNo)) {
            realNameText.setText("未认证");
            realNameText.setTextColor(Color.parseColor("#fe0000"));
        } else {
            realNameText.setText("已认证");
            realNameText.setTextColor(Color.parseColor("#999999"));
        }

        // An 18-character ID holds the birth date at positions 6 to 13 and the sex digit at
        // position 16, odd for male and even for female; for example, the digits 19900307 there
        // show as 1990-03-07.
        if (idNumber.length() == 18) {
            String str = idNumber.substring(6, 14);
            String sex = "男";
            if (Integer.parseInt(idNumber.substring(16, 17)) % 2 == 0) {
                sex = "女";
            }
            sexText.setText("" + sex);
            str = str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8);
            birthdayText.setText(str);
        } else if (idNumber.length() == 15) {
            String str = idNumber.substring(6, 12);
            String sex = "男";
            if (Integer.parseInt(idNumber.substring(14, 15)) % 2 == 0) {
                sex = "女";
            }
            sexText.setText("" + sex);
            str = str.substring(0, 2) + "-" + str.substring(2, 4) + "-" + str.substring(4, 6);
            birthdayText.setText(str);
        } else {
            sexText.setText("未知");
            birthdayText.setText("未知");
        }
        phoneText.setText(phone);
        eAccountText.setText(eAccount);
        bankCardText.setText(bankCardNo);
        // The content area is made visible only after every field has been filled.
        contentView.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(clickListener);
        exitButton.setOnClickListener(clickListener);
        headLayout.setOnClickListener(clickListener);
        realNameLayout.setOnClickListener(clickListener);
        eAccountLayout.setOnClickListener(clickListener);
        bankCardText.setOnClickListener(clickListener);
        copyEAccountButton.setOnClickListener(clickListener);
        copyCardButton.setOnClickListener(clickListener);
        riskLayout.setOnClickListener(clickListener);

        // A long press highlights the text and reveals its copy button; returning false leaves the
        // event unconsumed.
        eAccountText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                eAccountText.setBackgroundColor(Color.parseColor("#f9d9c7"));
                copyEAccountButton.setVisibility(View.VISIBLE);
                return false;
            }
        });
        bankCardText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                bankCardText.setBackgroundColor(Color.parseColor("#f9d9c7"));
                copyCardButton.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    /**
     * 调用系统的裁剪功能
     */
    public void cropImage(Uri uri) {

        // Asks the system crop activity for a square 144 by 144 crop whose bitmap comes back in
        // the result extras under data; request code 3 routes that result to onActivityResult.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 144);
        intent.putExtra("outputY", 144);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Posts the decoded user id and token to the logout service in the background and handles the
     * reply on the UI thread.
     */
    void logout() {
        AsyncTask<Integer, Object, String> asyncTask = new AsyncTask<Integer, Object, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                final Map<String, Object> reqParam = new HashMap<String, Object>();

                reqParam.put("godId", XorCodec.decrypt(prefs.getString("userID", "")));
                reqParam.put("tokenId", prefs.getString("tokenId", ""));
                String responseResult = HttpUtils.postJson(ActUser.this, "http://203.0.113.1:5050/uc/api?service_name=god.logout", reqParam);
                return responseResult;
            }

            @Override
            protected void onPostExecute(String responseResult) {

                if ("network_not_available".equals(responseResult) || "null".equals(responseResult) || "".equals(responseResult)) {
                    // 网络请求异常
                    ServerClient.showToast(getApplication(), "网络连接超时");
                } else {
                    try {
                        JSONObject resultJsonObj = new JSONObject(responseResult);
                        // 判断返回码是否是000000
                        String resultcode = resultJsonObj.getString("result");
                        if ("000000".equals(resultcode)) {
                            // 退出登录，清除本地用户信息
                            prefs.edit()
                                    .putBoolean("userislogin", false)
                                    .putBoolean("handPWD", false)
                                    .putString("tokenId", "")
                                    .putString("userID", "")
                                    .putString("userPhone", "")
                                    .putString("photoURL", "")
                                    .putString("fullName", "")
                                    .putString("userAliases", "")
                                    .putString("bankCardNo", "")
                                    .putString("idNumber", "")
                                    .putString("HXEAcount", "")
                                    .putString("loginKey", "")
                                    .putString("isIDNumber", "0")
                                    .commit();
                            // The cleared values were written with commit, which completes before
                            // this line, so the logged-out state is saved before the main screen
                            // changes and this one closes.
                            ServerClient.showToast(getApplicationContext(), "您已成功退出登录！");
                            // Relies on ActMainFragment.instance being set; it asks the main
                            // screen to show its home fragment before this activity finishes.
                            ActMainFragment.instance.showHomeFragment();
                            ActUser.this.finish();
                        } else if ("100097".equals(resultcode)) {
                            ServerClient.showToast(ActUser.this, resultJsonObj.getString("resultdesc"));
                            if (ActUser.this.prefs.getBoolean("userislogin", false)) {
                                if (ActUser.this.prefs.getBoolean("handPWD", false)) {
                                    Intent intent = new Intent(ActUser.this, ActUnLock.class);
                                    ActUser.this.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(ActUser.this, ActLogin.class);
                                    ActUser.this.startActivity(intent);
                                }
                            }
                        } else {
                            // Any other code only shows the server's description.
                            ServerClient.showToast(getApplication(), resultJsonObj.getString("resultdesc"));
                        }
                    } catch (JSONException e) {
                        // 抓取异常
                        ServerClient.showToast(getApplication(), "网络异常，请稍后再试");
                    }
                }
                // Runs on every path, closing the dialog opened by the exit click.
                loadingDialog.dismiss();
            }
        };
        asyncTask.execute();
    }

    /**
     * Handles risk evaluation (0) and the crop flow: request 1 crops temp.jpg from external
     * storage, request 2 crops the returned uri, and request 3 shows the cropped bitmap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("ActUser", "ActUser resultCode==" + resultCode);
        // finish() does not return, so the checks below still run for an OK result.
        if (resultCode == RESULT_OK) {
            finish();
        }

        // A result code of 0, which is RESULT_CANCELED, stops here for every request.
        if (resultCode == 0) {
            return;
        }
        if (requestCode == 1) {
            File temp = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
            cropImage(Uri.fromFile(temp));
        }
        // Requests 2 and 3 need the returned intent; request 1 is handled above because it reads a
        // fixed file rather than the intent.
        if (data == null) {
            return;
        }
        if (requestCode == 2) {
            cropImage(data.getData());
        }
        if (requestCode == 3) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap bm = (Bitmap) extras.getParcelable("data");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                // The bitmap returned by the crop is shown directly in the round head image.
                headImage.setImageBitmap(bm);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.act_user);

        // The dialog and prefs are created before initViews, which reads prefs and wires the exit
        // click that shows the dialog.
        loadingDialog = new LoadingProgressDialog(ActUser.this, "正在加载....");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
