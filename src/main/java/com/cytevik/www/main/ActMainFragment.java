/*
 * Hosts four tab pages (home, invest, personal and help) in one container, creating each fragment
 * only on first selection and afterwards only changing which one is visible. Each show method
 * checks its radio button, adds its fragment if it does not exist yet, and calls showFragment to
 * hide the others. The radio group listener sends tab taps to the same show methods, and the
 * static instance lets other screens switch tabs directly. At start it may open the unlock screen
 * and a gift dialog. It ends the whole process on a quick double back press or on result code 200.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cytevik.www.R;
import com.cytevik.www.home.HomeFragment;
import com.cytevik.www.invest.InvestFragment;
import com.cytevik.www.morehelp.PtInfoFragment;
import com.cytevik.www.persional.PersonalFragment;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.ServerClient;

/**
 * description:
 * ActMainFragment（主页面-fragment管理activity）
 */
public class ActMainFragment extends FragmentActivity{
	//tab
	RadioGroup radioGroup;
	public RadioButton homeTab;
	
	public RadioButton investTab;

	public RadioButton personalTab;

	public RadioButton helpTab;

	/**
	 * Assigned in onCreate; other activities use it to switch tabs without starting a new main
	 * screen, and it stays null until the first onCreate.
	 */
	public static ActMainFragment instance = null;
	SharedPreferences preferences;
	//Fragment
	FragmentManager fragmentManager;
	HomeFragment homeFragment;//首页
	InvestFragment investFragment;//投资
	PersonalFragment personalFragment;//个人中心
	PtInfoFragment helpFragment;//more
	
	/**
	 * setChecked fires checkedListener when the tab was not checked, which re-enters this method
	 * with "" and creates the fragment; the outer call then finds it visible and only sets the
	 * action.
	 */
	public void showPersonalFragment(String status){
		personalTab.setChecked(true);
		if(personalFragment == null){
			personalFragment = new PersonalFragment();
			addFragment(personalFragment);
			showFragment(personalFragment);
		}else {
			if(personalFragment.isHidden()){
				showFragment(personalFragment);
			}
		}
		// Runs after the nested listener call, so the caller's status replaces the "" set there.
		personalFragment.setPendingAction(status);
	}
	/**
	 * 添加fragment
	 * @param fragment
	 */
	public void addFragment(Fragment fragment){
		// commitAllowingStateLoss lets the add go through even after the activity state has been
		// saved, where a plain commit would throw.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.show_layout, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * 显示投资界面
	 */
	public void showInvestFragment(int status){
		if(investFragment == null){
			investFragment = new InvestFragment();
			addFragment(investFragment);
			showFragment(investFragment);
		}else {
			if(investFragment.isHidden()){
				showFragment(investFragment);
			}
		}
		// If the tab was unchecked, this fires the listener, which calls showInvestFragment(0) and
		// selects page 0 first; with status 2 the page goes 0, then 2, so the caller's page wins.
		investTab.setChecked(true);
		investFragment.selectPage(status);
		
	}
	
	/**
	 * 显示fragment
	 * @param fragment
	 */
	public void	showFragment(Fragment fragment){
		// Hides every fragment created so far and shows the target in the same transaction, so at
		// most one tab page is visible.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(homeFragment!=null){
			ft.hide(homeFragment);
		}
		if(investFragment!=null){
			ft.hide(investFragment);
		}
		if(personalFragment!=null){
			ft.hide(personalFragment);
		}
		if(helpFragment!=null){
			ft.hide(helpFragment);
		}
		ft.show(fragment);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * 显示首页
	 */
	public void showHomeFragment(){
		homeTab.setChecked(true);
		if(homeFragment == null){
			homeFragment = new HomeFragment();
			addFragment(homeFragment);
			showFragment(homeFragment);
		}else {
			if(homeFragment.isHidden()){
				showFragment(homeFragment);
			}
		}
	}
	
	/**
	 * 显示帮助界面
	 */
	public void showHelpFragment(){
		helpTab.setChecked(true);
		if(helpFragment == null){
			helpFragment = new PtInfoFragment();
			addFragment(helpFragment);
			showFragment(helpFragment);
		}else {
			if(helpFragment.isHidden()){
				showFragment(helpFragment);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When recreated, fragments are looked up by tag; a tag with no match leaves the field
		// null, so that page is rebuilt lazily on its next selection.
		fragmentManager = getSupportFragmentManager();
		if(savedInstanceState != null){
			/**
			 * 根据保存的值找到fragment（findFragmentByTag）
			 */
			homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("fragment_home");
			investFragment = (InvestFragment) fragmentManager.findFragmentByTag("fragment_invest");
			personalFragment = (PersonalFragment) fragmentManager.findFragmentByTag("fragment_persion");
			helpFragment = (PtInfoFragment) fragmentManager.findFragmentByTag("fragment_help");
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main_fragment);
		homeTab=(RadioButton) findViewById(R.id.rb_main_home);
		investTab=(RadioButton) findViewById(R.id.rb_main_invest);
		personalTab=(RadioButton) findViewById(R.id.rb_main_persion);
		helpTab=(RadioButton) findViewById(R.id.rb_main_help);
		instance = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//tab
		radioGroup = (RadioGroup) findViewById(R.id.rg_main);
		// The listener is registered before showHomeFragment, so the first tab check runs through
		// the same listener path as a tap.
		radioGroup.setOnCheckedChangeListener(checkedListener);
		showHomeFragment();

		// The unlock screen opens only when both stored flags are true; either missing counts as
		// false.
		boolean islogin = preferences.getBoolean("userislogin",false);
		boolean handPWD = preferences.getBoolean("handPWD",false);
		Log.e("Actwelcom","userlogin===: "+islogin+"  handPWD===: "+handPWD);
		if (islogin&&handPWD)
			startActivity(new Intent(ActMainFragment.this,ActUnLock.class));

		// The gift dialog appears only when the starting intent carried isShow set to true.
		boolean getGift = getIntent().getBooleanExtra("isShow",false);
		Log.e("isShow","isShow==: "+getGift);
		if (getGift)
			DialogUtil.showNewUserGetGiftDialog(ActMainFragment.this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// state is intentionally not saved
	}
	/**
	 * Time in milliseconds of the last first back press; starting at 0, the first press always
	 * only shows the toast.
	 */
	public long lastBackPressTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {  
            // A second press within 2000 ms exits; for example, presses 2500 ms apart give two
            // toasts and no exit.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {  
                ServerClient.showToast(getApplication(), "再按一次退出程序");  
                lastBackPressTime = System.currentTimeMillis();  
            } else {  
                finish();  
                // The analytics agent is told before System.exit ends the process.
                com.umeng.analytics.MobclickAgent.onKillProcess(this);
                System.exit(0);  
            }  
            return true;  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
	}  
	/**
	 * tab切换监听
	 */
	RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_main_home:
				showHomeFragment();
				break;
			case R.id.rb_main_invest:
				showInvestFragment(0);
				break;
			case R.id.rb_main_persion:
				showPersonalFragment("");
				break;
			case R.id.rb_main_help:
				showHelpFragment();
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.w("main activity", "mian result code+++++:"+resultCode);
		// Result 200 clears both login flags, then closes the screen and ends the process.
		if(resultCode == 200){
			preferences.edit().putBoolean("userlogin", false).putBoolean("userislogin", false).commit();
			finish();
			System.exit(0);
		}
	}
	
	@Override
	protected void onResume() {
		// The analytics calls in onResume and onPause are paired so that session time is recorded.
		com.umeng.analytics.MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		com.umeng.analytics.MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	public Resources getResources() {
		// Resets the configuration to defaults on every call, so values such as the font scale
		// ignore the device's settings in this activity.
		Resources res = super.getResources();
		Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
		return res;
	}

	
}
