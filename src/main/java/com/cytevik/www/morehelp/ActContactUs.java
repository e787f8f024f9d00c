/*
 * Offers two phone numbers to call. The back button and both number views all route through the
 * activity's onClick switch. Tapping a number opens a custom dialog that shows it, and the
 * dialog's call button hands a tel: URI to the dialer. The first number is fixed in code, while
 * the second is chosen at tap time from the hotline and fallbackPhone fields.
 */
package com.cytevik.www.morehelp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActContactUs extends BaseActivity implements View.OnClickListener {

    View callLayout;
    TextView phone1View;
    TextView phone2View;

    View backButton;

    /**
     * Both start empty. The second number's click case chooses between them when it is tapped.
     */
    String hotline = "";
    String fallbackPhone = "";
    SharedPreferences preferences;


    void initViews() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        callLayout = findViewById(R.id.rl_contactus_call);
        phone1View = (TextView) findViewById(R.id.tv_contactus_phone1);
        phone2View = (TextView) findViewById(R.id.tv_contactus_phone2);

        // The displayed text contains spaces, but onClick passes the digits "4000123456". Change
        // both together.
        phone1View.setText("4000 123 456");

        phone1View.setOnClickListener(this);
        phone2View.setOnClickListener(this);

        backButton = findViewById(R.id.iv_contactus_back);

        backButton.setOnClickListener(this);
    }

    /**
     * Inflates contactus_dialog, sizes the window to wrap its content and puts the number in the
     * message view. The transparent background means only the layout's own drawables show, and a
     * tap outside the dialog cancels it.
     */
    public void showCallDialog(final String phone) {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        View view = LayoutInflater.from(this).inflate(R.layout.contactus_dialog, null);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        View call = view.findViewById(R.id.iv_contactus_call);
        View cancel = view.findViewById(R.id.iv_contactus_cancel);

        TextView message = (TextView) view.findViewById(R.id.tv_contactus_dialog_message);
        message.setText(phone);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call. The resolveActivity check stops startActivity from throwing on devices
                // with no dialer, and the dialog closes either way.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_contactus_back:
                finish();
                break;
            case R.id.tv_contactus_phone1:
                showCallDialog("4000123456");
                break;
            // Trace of the second number: hotline "A" with fallback "B" gives "B"; hotline "A"
            // with an empty fallback gives "A"; an empty hotline gives fallbackPhone as it is. If
            // both are empty, the dialog shows blank text and dialing uses "tel:".
            case R.id.tv_contactus_phone2:
                // the hotline is used only when no fallback number is set
                if (hotline != null && !"".equals(hotline)) {
                    if(fallbackPhone != null && !"".equals(fallbackPhone)) {
                        showCallDialog(fallbackPhone);
                    }else{
                        showCallDialog(hotline);
                    }
                }else{
                    showCallDialog(fallbackPhone);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contactus);
        initViews();
    }
}
