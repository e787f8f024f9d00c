/*
 * Shows the coupon usage help page, whose back image only finishes the activity and returns to the
 * coupon list.
 */
package com.cytevik.www.persional;

import android.os.Bundle;
import android.view.View;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

/**
 * 加息券使用说明
 */
public class ActMyAddRateNoteUserHelp extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_add_rate_note_usehelp);

        findViewById(R.id.iv_redpacket_ueshelp_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
