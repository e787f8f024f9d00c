/*
 * Has the user draw a gesture pattern twice and stores it once the two draws match. Step 1 takes
 * the first draw, which needs at least 4 cells, into savedPattern; step 2 compares the next draw
 * with it, and updateStepUi resets the texts and the view whenever the step changes. On a match,
 * the pattern string and handPWD=true go into the default SharedPreferences, ActMainFragment is
 * asked to show its personal page, and result 88 is set. onCreate first sets handPWD to false, so
 * leaving before a match leaves the gesture lock off.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.XView.LockPatternView;
import com.cytevik.www.util.ServerClient;

import java.util.ArrayList;
import java.util.List;

public class ActLockSetup extends com.cytevik.www.main.BaseActivity implements LockPatternView.PatternListener{

	private LockPatternView lockPatternView;
	private TextView messageView, subMessageView, titleView;
	/**
	 * null means no first draw has been taken yet. onPatternDetected relies on this to tell the
	 * first draw from the second, and step 1 of updateStepUi sets it back to null.
	 */
	private List<LockPatternView.Cell> savedPattern;

	private int step;
	/**
	 * Read from the start intent's extras in onCreate; ActLogin passes 2.
	 */
	private int intentFrom = 0;		// 0：其它  1：注册  2：登录

	int retryCount = 2;

	private boolean patternSaved = false;
	SharedPreferences prefs = null;
	String hintText = "";
	int statusCode = 0;

	/**
	 * Attached to the sub-message only during step 2. It restarts at step 1, puts the counter back
	 * to 2 and restores the normal message colour.
	 */
	View.OnClickListener resetListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			retryCount = 2;
			messageView.setTextColor(getResources().getColor(R.color.lock_setup_while));
			step = 1;
			updateStepUi();
		}
	};

	@Override
	public void onPatternStart() {
		Log.d("lzzx", "onPatternStart");

	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		Log.d("lzzx", "onPatternCellAdded");
	}

	@Override
	public void onPatternCleared() {
		Log.d("lzzx", "onPatternCleared");
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		Log.d("lzzx", "onPatternDetected");

		// The minimum length is checked only on the first draw. A short second draw falls through
		// to the comparison and counts as a mismatch.
		if (pattern.size() < 4 && step == 1) {
			ServerClient.showToast(getApplication(), "至少连接4个点，请重试");
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);

			// Keeps the Wrong display on screen for 500 ms before clearing the pattern and
			// accepting input again, so the marking stays visible.
			CountDownTimer timer = new CountDownTimer(500, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					lockPatternView.clearPattern();
					lockPatternView.enableInput();
				}
			};
			timer.start();
		} else {
			if (savedPattern == null) {			// 初次输入
				// Keeps its own copy of the cells in a new list instead of holding on to the list
				// passed in.
				savedPattern = new ArrayList<>(pattern);
				Log.d("lzzx", "choosePattern size = " + savedPattern.size());
				messageView.setText("请再次输入图形密码");
				step = 2;
				updateStepUi();
			} else {					// 再次输入的时候，验证是否一致
				Log.d("lzzx", "choosePattern size = " + savedPattern.size());
				Log.d("lzzx", "pattern size = " + pattern.size());

				// List.equals requires the same size and pairwise-equal cells in the same order,
				// so the same cells drawn in a different order do not match.
				if (savedPattern.equals(pattern)) {
					Log.d("lzzx", "pattern size = " + pattern.size());

					lockPatternView.disableInput();
					patternSaved = true;

					prefs.edit().putString("handPWDStr", LockPatternView.patternToString(savedPattern)).
							putBoolean("handPWD", true).commit();

					Log.e("intentFrom","intentFrom=="+intentFrom);
					if(intentFrom == 1){		// 注册成功
						sendBroadcast(new Intent().setAction("action.user.regist.success"));
					}

					// instance is read statically. When no main activity is live, no page switch
					// is requested and the screen still finishes.
					if(ActMainFragment.instance != null){
						if(intentFrom == 2) ActMainFragment.instance.showPersonalFragment("loginAction");
						else ActMainFragment.instance.showPersonalFragment("");
					}

					ServerClient.showToast(getApplication(), "手势密码设置成功，请记住");
					setResult(88);
					finish();

				} else {
					// The message is built before the decrement. Trace from 2: the first mismatch
					// shows 2 and leaves 1, the second shows 1 and leaves 0, and the third shows
					// 0, hits the reset to 3 and step 1, and the decrement after it leaves 2.
					messageView.setText("手势密码输入错误，还可以输入" + retryCount + "次");
					messageView.setTextColor(getResources().getColor(R.color.lock_setup_red));

					if (retryCount <= 0) {	// 连续输错三次，重新开始
						retryCount = 3;
						messageView.setTextColor(getResources().getColor(R.color.lock_setup_while));
						step = 1;
						updateStepUi();
					}
					lockPatternView.clearPattern();
					lockPatternView.enableInput();

					retryCount--;
				}
			}
		}

	}

	private void updateStepUi() {
		switch(step){
			case 1:
				savedPattern = null;
				patternSaved = false;
				titleView.setText("设置手势密码");
				messageView.setText("请输手势密码");
				subMessageView.setText("手势密码将在您进入本应用时使用");
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				subMessageView.setOnClickListener(null);
				break;
			case 2:
				titleView.setText("确定手势密码");
				messageView.setText("确定手势密码");
				subMessageView.setText("重新设置手势密码");
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				subMessageView.setOnClickListener(resetListener);
				break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_lock_setup);
		com.jaeger.library.StatusBarUtil.setColor(this, Color.parseColor("#288cfe"), 0);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);

		messageView = (TextView) findViewById(R.id.tv_lock_setup_message);
		subMessageView = (TextView) findViewById(R.id.tv_lock_setup_message1);
		titleView = (TextView) findViewById(R.id.tv_lock_setup_title);
		// The start intent must carry some extras, because getExtras is used directly. If
		// intentFrom is absent, it reads as 0.
		intentFrom = getIntent().getExtras().getInt("intentFrom",0);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		step = 1;
		updateStepUi();
		// handPWD stays false until a pattern is confirmed, so abandoning the setup never leaves
		// the lock switched on.
		prefs.edit().putBoolean("handPWD", false).commit();
	}

	@Override
	protected void onDestroy() {
		setResult(88);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, and Home whenever it is delivered here, marks the user as logged out and the lock
		// as off before default handling, which closes the screen on back.
		if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)){
			try {
				// 向SharedPreferences存入变量
				prefs.edit().putBoolean("userislogin", false)
						.putBoolean("handPWD", false)
						.putInt("versionCode", ServerClient.getVersionCode(getApplication()))
						.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
