/*
 * Runs a twelve-question risk questionnaire. onResume checks the login flag, then asks the server
 * (type "2") whether a result already exists, and either shows that level or starts at question
 * one. Each answer tap stores a letter in answers and advances through showQuestion. On the last
 * question the letters are scored, banded into a level from 1 to 5 and posted (type "1"), and the
 * level the server returns drives showResult. currentIndex, answers and the view fields are shared
 * by the listeners, showQuestion and the async response handler. initViews must run in onCreate
 * before onResume, because it creates prefs and the dialog that onResume relies on.
 */
package com.cytevik.www.orthers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户风险评估
 */
public class ActUserRiskEvaluation extends BaseActivity {

    ImageView backButton;
    LinearLayout answerContent;
    LinearLayout answerResult;

    //答題
    TextView titleText;
    TextView progressText;
    TextView itemAText;
    TextView itemBText;
    TextView itemCText;
    TextView itemDText;
    LinearLayout buttonA;
    LinearLayout buttonB;
    LinearLayout buttonC;
    LinearLayout buttonD;
    ImageView upLastImage;
    LinearLayout remarkLayout;
    View[] dotViews;
    int[] itemArrayIds;

    //答題結果
    TextView resultTypeText;
    TextView resultResetText;
    TextView resultInvestText;
    ImageView resultImage;

    /**
     * Holds one letter per question, indexed like currentIndex; null or "" means unanswered and
     * scores zero. Its length of 12 must match dotViews, itemArrayIds and the hard-coded last
     * index 11.
     */
    String[] answers = new String[12];

    /**
     * Filled once in initViews from a string array; showQuestion calls titles.get(index), so the
     * array needs at least as many entries as there are questions.
     */
    ArrayList<String> titles = null;
    /**
     * Option lists per question, in the same order as itemArrayIds; each list needs at least three
     * entries, and a fourth entry switches on button D.
     */
    ArrayList<List<String>> itemLists = null;

    /**
     * Zero-based question position; onResume also treats the value 0 as the signal to re-query the
     * server.
     */
    int currentIndex = 0;

    LoadingProgressDialog loadingDialog = null;
    SharedPreferences prefs;

    /**
     * 初始化视图
     */
    public void initViews() {

        // prefs is created here, so onResume, which reads it, depends on onCreate having called
        // this method first.
        prefs = PreferenceManager.getDefaultSharedPreferences(ActUserRiskEvaluation.this);
        loadingDialog = new LoadingProgressDialog(this, "");

        backButton = (ImageView) findViewById(R.id.iv_user_risk_evaluation_back);
        answerContent = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_answer_content);
        answerResult = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_answer_result);

        // Array position equals question index: showQuestion colours these dots by comparing their
        // position with the current index.
        dotViews = new View[]{
                findViewById(R.id.view_user_risk_evaluation_dot01),
                findViewById(R.id.view_user_risk_evaluation_dot02),
                findViewById(R.id.view_user_risk_evaluation_dot03),
                findViewById(R.id.view_user_risk_evaluation_dot04),
                findViewById(R.id.view_user_risk_evaluation_dot05),
                findViewById(R.id.view_user_risk_evaluation_dot06),
                findViewById(R.id.view_user_risk_evaluation_dot07),
                findViewById(R.id.view_user_risk_evaluation_dot08),
                findViewById(R.id.view_user_risk_evaluation_dot09),
                findViewById(R.id.view_user_risk_evaluation_dot10),
                findViewById(R.id.view_user_risk_evaluation_dot11),
                findViewById(R.id.view_user_risk_evaluation_dot12)};

        // Must stay in question order, because itemLists is built by walking this array and is
        // read back by question index.
        itemArrayIds = new int[]{
                R.array.user_risk_evaluation_items_01,
                R.array.user_risk_evaluation_items_02,
                R.array.user_risk_evaluation_items_03,
                R.array.user_risk_evaluation_items_04,
                R.array.user_risk_evaluation_items_05,
                R.array.user_risk_evaluation_items_06,
                R.array.user_risk_evaluation_items_07,
                R.array.user_risk_evaluation_items_08,
                R.array.user_risk_evaluation_items_09,
                R.array.user_risk_evaluation_items_10,
                R.array.user_risk_evaluation_items_11,
                R.array.user_risk_evaluation_items_12};

        progressText = (TextView) findViewById(R.id.tv_user_risk_evaluation_progress);
        titleText = (TextView) findViewById(R.id.tv_user_risk_evaluation_title);
        itemAText = (TextView) findViewById(R.id.tv_user_risk_evaluation_items_a);
        itemBText = (TextView) findViewById(R.id.tv_user_risk_evaluation_items_b);
        itemCText = (TextView) findViewById(R.id.tv_user_risk_evaluation_items_c);
        itemDText = (TextView) findViewById(R.id.tv_user_risk_evaluation_items_d);
        buttonA = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_button_a);
        buttonB = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_button_b);
        buttonC = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_button_c);
        buttonD = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_button_d);
        upLastImage = (ImageView) findViewById(R.id.iv_user_risk_evaluation_up_last);
        remarkLayout = (LinearLayout) findViewById(R.id.ll_user_risk_evaluation_remark);

        resultTypeText = (TextView) findViewById(R.id.tv_user_risk_evaluation_result_type);
        resultResetText = (TextView) findViewById(R.id.tv_user_risk_evaluation_result_reset);
        resultInvestText = (TextView) findViewById(R.id.tv_user_risk_evaluation_result_invest);
        resultImage = (ImageView) findViewById(R.id.iv_user_risk_evaluation_result_img);

        // The resource arrays are copied into lists once, so each question change avoids another
        // resource lookup.
        titles = new ArrayList<String>();

        String[] temp = getResources().getStringArray(R.array.user_risk_evaluation_title);

        for (String item : temp) {
            titles.add(item);
        }

        itemLists = new ArrayList<List<String>>();
        for (int i = 0; i < itemArrayIds.length; i++) {
            ArrayList<String> items = new ArrayList<String>();
            String[] tempItems = getResources().getStringArray(itemArrayIds[i]);
            for (String item : tempItems) {
                items.add(item);
            }
            itemLists.add(items);
        }

        // All four option buttons share one listener, and the navigation views share another; each
        // listener branches on the clicked view id.
        buttonA.setOnClickListener(answerClickListener);
        buttonB.setOnClickListener(answerClickListener);
        buttonC.setOnClickListener(answerClickListener);
        buttonD.setOnClickListener(answerClickListener);
        backButton.setOnClickListener(navClickListener);
        upLastImage.setOnClickListener(navClickListener);
        resultResetText.setOnClickListener(navClickListener);
        resultInvestText.setOnClickListener(navClickListener);
    }

    /**
     * Redraws the question page for a zero-based index; a negative index leaves the screen
     * unchanged.
     */
    public void showQuestion(int index) {
        if (index >= 0) {
            titleText.setText(titles.get(index).toString());
            // Clears the highlight so an earlier pick does not carry over; going back to a
            // question does not restore its stored letter on screen.
            setOptionSelected(false, false, false, false);

            // Dots up to and including the current one get the active colour, so index 2 colours
            // the first three dots.
            for (int i = 0; i < dotViews.length; i++) {
                if (i <= index) {
                    dotViews[i].setBackgroundColor(Color.parseColor("#ff544b"));
                } else {
                    dotViews[i].setBackgroundColor(Color.parseColor("#e1e1e1"));
                }
            }
            // The display is one-based, so index 0 shows "1/12".
            progressText.setText((index + 1) + "/12");

            itemAText.setText(itemLists.get(index).get(0));
            itemBText.setText(itemLists.get(index).get(1));
            itemCText.setText(itemLists.get(index).get(2));
            // Option D is shown only when that question's array has a fourth entry; otherwise it
            // is set to GONE so it takes no space.
            if (itemLists.get(index).size() > 3) {
                itemDText.setText(itemLists.get(index).get(3));
                buttonD.setVisibility(View.VISIBLE);
            } else {
                buttonD.setVisibility(View.GONE);
            }

            // On the first question the back arrow is INVISIBLE, so it keeps its space but cannot
            // be tapped to step below index 0.
            if (index > 0) {
                upLastImage.setVisibility(View.VISIBLE);
            } else {
                upLastImage.setVisibility(View.INVISIBLE);
            }

            if (index >= 11) {
                remarkLayout.setVisibility(View.VISIBLE);
            } else {
                remarkLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Stores the tapped letter for the current question, then either advances or, on the last
     * question, scores the answers and submits them.
     */
    View.OnClickListener answerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_user_risk_evaluation_button_a:
                    answers[currentIndex] = "A";
                    setOptionSelected(true, false, false, false);
                    break;
                case R.id.ll_user_risk_evaluation_button_b:
                    answers[currentIndex] = "B";
                    setOptionSelected(false, true, false, false);
                    break;
                case R.id.ll_user_risk_evaluation_button_c:
                    answers[currentIndex] = "C";
                    setOptionSelected(false, false, true, false);
                    break;
                case R.id.ll_user_risk_evaluation_button_d:
                    answers[currentIndex] = "D";
                    setOptionSelected(false, false, false, true);
                    break;
            }

            if (currentIndex >= 11) {
                //计算分数
                int score = 0;
                // Weights are A 12, B 8, C 4 and D 2; entries blanked by the back arrow or by a
                // retake add nothing. Twelve A answers give 144, and twelve D answers give 24.
                for (int i = 0; i < answers.length; i++) {
                    String value = answers[i];
                    if (null != value && !"".equals(value)) {
                        if ("A".equals(value)) {
                            score += 12;
                        } else if ("B".equals(value)) {
                            score += 8;
                        } else if ("C".equals(value)) {
                            score += 4;
                        } else if ("D".equals(value)) {
                            score += 2;
                        }
                    }
                }

                // The bands are 20 points wide: 100 and above is 5, 80–99 is 4, 60–79 is 3, 40–59
                // is 2, and below 40 is 1. For example, six B and six C give 48 + 24 = 72, which
                // is level 3.
                int level = 0;
                if (score >= 100) {
                    level = 5;
                } else if (score < 100 && score >= 80) {
                    level = 4;
                } else if (score < 80 && score >= 60) {
                    level = 3;
                } else if (score < 60 && score >= 40) {
                    level = 2;
                } else if (score < 40) {
                    level = 1;
                }
                // The level is sent as text. The result screen uses the "info" value the server
                // returns in handleResponse, not this local level.
                requestEvaluation("1", String.valueOf(level));
            } else {
                currentIndex++;
                showQuestion(currentIndex);
            }
        }
    };

    /**
     * Handles leaving the screen, stepping back one question, retaking the test and moving on to
     * investing.
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_user_risk_evaluation_back:
                    ActUserRiskEvaluation.this.finish();
                    break;
                case R.id.iv_user_risk_evaluation_up_last:
                    // Blanks the current question's answer before stepping back, so it is not
                    // scored. The earlier question keeps its letter until it is answered again.
                    answers[currentIndex] = "";
                    currentIndex--;
                    showQuestion(currentIndex);
                    break;
                case R.id.tv_user_risk_evaluation_result_reset:
                    // Retake: switches back to the quiz panel, blanks every answer and restarts at
                    // question one, all without contacting the server.
                    answerContent.setVisibility(View.VISIBLE);
                    answerResult.setVisibility(View.GONE);
                    for (int i = 0; i < answers.length; i++) {
                        answers[i] = "";
                    }
                    currentIndex = 0;
                    showQuestion(currentIndex);
                    break;
                case R.id.tv_user_risk_evaluation_result_invest:
                    // Sets RESULT_OK for any caller waiting on a result. It reuses the running
                    // main screen through its static instance when one exists, otherwise starts
                    // that screen, and closes this one in both cases.
                    ActUserRiskEvaluation.this.setResult(Activity.RESULT_OK);
                    if (ActMainFragment.instance != null) {
                        ActMainFragment.instance.showInvestFragment(0);
                    } else {
                        ActUserRiskEvaluation.this.startActivity(new Intent(ActUserRiskEvaluation.this, ActMainFragment.class));
                    }
                    ActUserRiskEvaluation.this.finish();
                    break;
            }
        }
    };

    /**
     * Sets the pressed state of the four option buttons from the flags; callers pass at most one
     * true.
     */
    public void setOptionSelected(boolean a, boolean b, boolean c, boolean d) {
        buttonA.setSelected(a);
        buttonB.setSelected(b);
        buttonC.setSelected(c);
        buttonD.setSelected(d);
    }

    /**
     * Switches to the result panel and fills the label and image for levels 1–5. Any other value
     * leaves both unchanged, but the test is still marked as done.
     */
    public void showResult(int level) {

        answerContent.setVisibility(View.GONE);
        answerResult.setVisibility(View.VISIBLE);

        if (level == 5) {
            resultTypeText.setText("进取型");
            resultImage.setImageResource(R.mipmap.act_user_risk_evaluation_end_keepup);
        } else if (level == 4) {
            resultTypeText.setText("成长型");
            resultImage.setImageResource(R.mipmap.act_user_risk_evaluation_end_grow);
        } else if (level == 3) {
            resultTypeText.setText("平衡型");
            resultImage.setImageResource(R.mipmap.act_user_risk_evaluation_end_balance);
        } else if (level == 2) {
            resultTypeText.setText("稳健型");
            resultImage.setImageResource(R.mipmap.act_user_risk_evaluation_end_steady);
        } else if (level == 1) {
            resultTypeText.setText("保守型");
            resultImage.setImageResource(R.mipmap.act_user_risk_evaluation_end_guard);
        }
        //测试结束，保存成功标识
        String userPhone = XorCodec.decrypt(prefs.getString("userPhone", ""));//手机号
        // The completion flag is keyed by the decoded phone number, so each account on the device
        // gets its own flag; an empty number skips saving.
        if (!"".equals(userPhone)) {
            prefs.edit().putBoolean("isUserRisk" + userPhone, true).commit();
        }
    }

    /**
     * 请求测评服务
     *
     * @param type 1:评估得分   2:是否评估过 首次进页面调用type 2
     */
    public void requestEvaluation(final String type, String content) {
        // Type "1" sends the computed level, and type "2" asks whether a result exists. The dialog
        // shown here is dismissed in every branch of handleResponse.
        loadingDialog.show();

        // The raw AsyncTask runs postRequest off the main thread and handleResponse back on it.
        // type is captured as a final variable, and content travels as the only execute argument.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                // The array passed to execute arrives here, so param[0] in postRequest is content.
                return postRequest((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResponse((String) result);
            }

            /**
             * 发送请求
             */
            protected String postRequest(String... param) {
                // Posts the session token, the decoded user id, the request type and the text as
                // one JSON body.
                Map<String, Object> smap = new HashMap<String, Object>();
                smap.put("tokenId", prefs.getString("tokenId", ""));
                smap.put("godId",
                        XorCodec.decrypt(prefs.getString("userID", "")));
                smap.put("type", type);
                smap.put("text", param[0]);
                return HttpUtils
                        .postJson(
                                ActUserRiskEvaluation.this,
                                "http://203.0.113.10:5050/act/api?service_name=act_fxtest_req",
                                smap);
            }

            /**
             * 处理响应数据
             */
            protected void handleResponse(String result) {
                // These string values from HttpUtils are treated as no response; the screen closes
                // because the quiz cannot go on without the server.
                if ("network_not_available".equals(result) || "null".equals(result)
                        || "".equals(result)) {
                    ServerClient.showToast(getApplication(), "网络连接超时");
                    loadingDialog.dismiss();
                    finish();
                } else {
                    try {
                        JSONObject jsResult = new JSONObject(result);
                        // "000000" is the success code, and "info" is read as an integer level for
                        // both request types.
                        if ("000000".equals(jsResult.getString("result"))) {
                            int responseInfo = jsResult.getInt("info");
                            // For type "2", a positive info is an earlier level and is shown
                            // directly. Zero or less starts the quiz at question one, provided
                            // titles were loaded.
                            if ("2".equals(type)) {
                                if (responseInfo > 0) {
                                    showResult(responseInfo);
                                } else {
                                    if (titles.size() > 0) {
                                        currentIndex = 0;
                                        answerContent.setVisibility(View.VISIBLE);
                                        answerResult.setVisibility(View.GONE);
                                        showQuestion(currentIndex);
                                    }
                                }
                            } else if ("1".equals(type)) {
                                showResult(responseInfo);
                            }
                            loadingDialog.dismiss();
                        } else {
                            // A non-success code shows the server's "resultdesc" text and closes
                            // the screen.
                            ServerClient.showToast(getApplication(), jsResult.getString("resultdesc"));
                            loadingDialog.dismiss();
                            finish();
                        }
                    } catch (Exception e) {
                        // Any parsing failure, such as a body that is not JSON or a missing "info"
                        // key, closes the screen without a message.
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        finish();
                    }
                }
            }
        }.execute(new String[]{content});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.act_user_risk_evaluation);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing login flag sends the user to the login screen and closes this one. Otherwise
        // the server is queried only while currentIndex is 0, so returning to a quiz in progress
        // keeps its answers. After submission currentIndex stays at 11, so resuming does not query
        // again.
        if (!prefs.getBoolean("userislogin", false)) {//登陆情况
            startActivity(new Intent(ActUserRiskEvaluation.this, ActLogin.class));
            finish();
        } else if (currentIndex == 0) {
            //请求测评服务，type 2（已答过题时不再请求，保留答题进度）
            requestEvaluation("2", "");
        }
    }
}
