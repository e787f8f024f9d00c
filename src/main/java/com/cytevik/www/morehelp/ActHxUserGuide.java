/*
 * Shows a menu of guide entries and opens the matching step-by-step guide screen when one is
 * tapped. onCreate inflates the layout and then calls initViews, which looks up the back button
 * and five entry rows and gives all of them one shared click listener. That listener picks the
 * target screen from the tapped view's id.
 */
package com.cytevik.www.morehelp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

/**
 * 说明:华兴用户指引
 */

public class ActHxUserGuide extends BaseActivity {
    ImageView backButton;
    LinearLayout openAccountLayout, bankCardLayout, rechargeLayout,
            investLayout, withdrawLayout;

    /**
     * Must run after setContentView, because the id lookups search the inflated layout. A lookup
     * that finds nothing leaves a null field, and the setOnClickListener call that follows would
     * then throw.
     */
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_act_hx_user_guide_back);
        openAccountLayout = (LinearLayout) findViewById(R.id.ll_act_hx_user_guide_content_open);
        bankCardLayout = (LinearLayout) findViewById(R.id.ll_act_hx_user_guide_content_bankcrd);
        rechargeLayout = (LinearLayout) findViewById(R.id.ll_act_hx_user_guide_content_recharge);
        investLayout = (LinearLayout) findViewById(R.id.ll_act_hx_user_guide_content_invest);
        withdrawLayout = (LinearLayout) findViewById(R.id.ll_act_hx_user_guide_content_withdraw);

        backButton.setOnClickListener(clickListener);
        openAccountLayout.setOnClickListener(clickListener);
        bankCardLayout.setOnClickListener(clickListener);
        rechargeLayout.setOnClickListener(clickListener);
        investLayout.setOnClickListener(clickListener);
        withdrawLayout.setOnClickListener(clickListener);
    }

    /**
     * Field initializers run when the activity object is built, so this listener already exists
     * when onCreate reaches initViews. Each entry starts a new screen on top of this one, so
     * leaving a guide comes back here. An id with no case does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_act_hx_user_guide_back:
                    // Closes only this menu screen.
                    finish();
                    break;
                case R.id.ll_act_hx_user_guide_content_open:
                    startActivity(new Intent(ActHxUserGuide.this, ActHxUserGuideOpenEAcount.class));
                    break;
                case R.id.ll_act_hx_user_guide_content_bankcrd:
                    startActivity(new Intent(ActHxUserGuide.this, ActHxUserGuideBangCard.class));
                    break;
                case R.id.ll_act_hx_user_guide_content_recharge:
                    startActivity(new Intent(ActHxUserGuide.this, ActHxUserGuideRecharge.class));
                    break;
                case R.id.ll_act_hx_user_guide_content_invest:
                    startActivity(new Intent(ActHxUserGuide.this, ActHxUserGuideInvest.class));
                    break;
                case R.id.ll_act_hx_user_guide_content_withdraw:
                    startActivity(new Intent(ActHxUserGuide.this, ActHxUserGuideWithdraw.class));
                    break;
                default:
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hx_user_guide);
        initViews();

    }
}
