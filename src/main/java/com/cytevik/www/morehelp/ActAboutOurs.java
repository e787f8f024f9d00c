/*
 * Shows platform-wide totals in three text views. onCreate builds the views and shows a loading
 * dialog in initViews, then loadSystemAmount sends a request with no body on a background thread
 * and fills the views from the JSON reply on the UI thread. initViews must run first, because the
 * reply handler writes to the views and closes the dialog. A network failure, a reply that cannot
 * be parsed or a non-success result shows a toast and closes the screen.
 */
package com.cytevik.www.morehelp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import org.json.JSONObject;

public class ActAboutOurs extends BaseActivity {

    TextView userCountView;
    TextView amountView;
    TextView receiptsView;

    private ImageView backButton;

    /**
     * Created and shown in initViews, and dismissed at the end of every outcome of
     * loadSystemAmount's reply handler.
     */
    LoadingProgressDialog loadingDialog = null;

    void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_aboutok_back);

        userCountView = (TextView) findViewById(R.id.tv_about_usercount);
        amountView = (TextView) findViewById(R.id.tv_about_amount);
        receiptsView = (TextView) findViewById(R.id.tv_about_receipts);

        loadingDialog = new LoadingProgressDialog(ActAboutOurs.this, "正在加载....");
        loadingDialog.show();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void loadSystemAmount() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return HttpUtils.postJson(ActAboutOurs.this, "http://203.0.113.10:5050/api?service_name=mbm_system_amount_req", null);
            }

            @Override
            protected void onPostExecute(String result) {
                // These three results count as a failed request, so the screen shows a toast and
                // closes without parsing anything.
                if ("network_not_available".equals(result) || "null".equals(result) || "".equals(result)) {
                    ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
                    finish();
                } else {
                    try {
                        JSONObject mainJson = new JSONObject(result);
                        // Totals are read only on the success code. A missing key or a value of
                        // the wrong type throws JSONException, which the catch below turns into
                        // the same toast-and-close path.
                        if ("000000".equals(mainJson.getString("result"))) {
                            int userCount = mainJson.getInt("totalBidUsers");
                            double amount = mainJson.getDouble("totalLoanAmount");
                            double receipts = mainJson.getDouble("totalInterst");

                            userCountView.setText("" + userCount);
                            // "%.2f" rounds to two decimals: 1234.567 becomes "1234.57". It uses
                            // the default locale, so the decimal separator follows the device.
                            amountView.setText(String.format("%.2f", amount));
                            receiptsView.setText(String.format("%.2f", receipts));

                        } else {
                            ServerClient.showToast(getApplication(), mainJson.getString("resultdesc"));
                            finish();
                        }
                    } catch (Exception e) {
                        ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
                        finish();
                    }
                }
                // Runs after finish() on the failure paths too, so the dialog is closed on every
                // outcome.
                loadingDialog.dismiss();
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_aboutok);
        initViews();
        loadSystemAmount();
    }
}
