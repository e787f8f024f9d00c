package com.cytevik.www.morehelp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActShowHtml;

public class ActHelp extends BaseActivity implements View.OnClickListener {

    View      regLoginItem;
    View      rechargeWithdrawItem;
    View      personalItem;
    View      howToInvestItem;
    View      targetTypeItem;
    View      experienceItem;
    View      transferItem;
    View      backButton;

    void initViews(){
        regLoginItem = findViewById(R.id.ll_help_reg_login);
        rechargeWithdrawItem = findViewById(R.id.ll_help_recharge_withdraw);
        personalItem = findViewById(R.id.ll_help_personal);
        howToInvestItem = findViewById(R.id.rl_help_howtoinvest);
        targetTypeItem = findViewById(R.id.rl_help_target_type);
        experienceItem = findViewById(R.id.rl_help_experience);
        transferItem = findViewById(R.id.rl_help_transfer);

        backButton = findViewById(R.id.iv_help_back);

        backButton.setOnClickListener(this);
        regLoginItem.setOnClickListener(this);
        rechargeWithdrawItem.setOnClickListener(this);
        personalItem.setOnClickListener(this);
        howToInvestItem.setOnClickListener(this);
        targetTypeItem.setOnClickListener(this);
        experienceItem.setOnClickListener(this);
        transferItem.setOnClickListener(this);
    }

    void openHelpPage(String title,String filename){
        Intent intent = new Intent(this,ActShowHtml.class);
        intent.putExtra("filename",filename);
        intent.putExtra("title",title);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_help_back:
                finish();
                break;
            case R.id.ll_help_reg_login:
                openHelpPage("注册•登录","regandlogin.html");
                break;
            case R.id.ll_help_recharge_withdraw:
                openHelpPage("充值•提现","rechargewithdraw.html");
                break;
            case R.id.ll_help_personal:
                openHelpPage("个人中心","personal.html");
                break;
            case R.id.rl_help_howtoinvest:
                openHelpPage("如何投标","invest.html");
                break;
            case R.id.rl_help_target_type:
                openHelpPage("标的类型","bidtype.html");
                break;
            case R.id.rl_help_experience:
                openHelpPage("理财体验金","experience.html");
                break;
            case R.id.rl_help_transfer:
                openHelpPage("债权转让","transfer.html");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_help);
        initViews();
    }
}
