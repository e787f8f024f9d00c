/*
 * Shows a three-page swipeable guide in a ViewFlipper, then records that the guide has been seen
 * and moves on to the login, registration or main screen. Touches reach the GestureDetector
 * through onTouchEvent, and its onFling callback moves the flipper and the currentPage counter
 * together. Every exit path (the login or register images, the start button, the back key) writes
 * firstrun=false and the current versionCode to the default SharedPreferences and sets result 108.
 * onCreate must run first, because prefs and all the views are assigned there and every handler
 * uses them.
 */
package com.cytevik.www.main;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;

public class ActGuide extends com.cytevik.www.main.BaseActivity implements
GestureDetector.OnGestureListener, View.OnClickListener{
	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;
	private Button startButton;
	ImageView guideLogin1,guideLogin2,guideLogin3,guideReg1,guideReg2,guideReg3;
	LinearLayout contentLayout;

	/**
	 * The 1-based index of the flipper child on screen. onFling keeps it within 1..3 and only
	 * moves the flipper when it also moves this counter, so the two stay in step.
	 */
	private int currentPage = 1;
	SharedPreferences prefs = null;

	/**
	 * Collects whichever of storage-write and camera is not yet granted into a compact array and
	 * asks for them in one request with code 101, the code that onRequestPermissionsResult
	 * matches. When both are already granted, no request is made. Example: if only camera is
	 * missing, length ends at 1 and newStr is {CAMERA}.
	 */
	public void checkPermissions() {
        int permissionCheck0 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        String[] permissionStr = new String[3];
        int length = 0;
        if(permissionCheck0 != PackageManager.PERMISSION_GRANTED){
            permissionStr[length] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            length++;
        }
        if(permissionCheck1 != PackageManager.PERMISSION_GRANTED){
            permissionStr[length] = Manifest.permission.CAMERA;
            length++;
        }
        if(length>0) {
            String[] newStr = new String[length];
            for (int i=0; i<length; i++) {
                if (permissionStr[i]!=null) newStr[i] = permissionStr[i];
            }
            //申请权限
            ActivityCompat.requestPermissions(this, newStr, 101);
        }
    }

	/**
	 * Saves firstrun=false and the version code from ServerClient.getVersionCode so that later
	 * launches can tell the guide was shown, then returns result 108 and closes. commit sits at
	 * the end of the chain, so if getVersionCode throws, nothing is written; the exception is only
	 * printed and the activity still finishes.
	 */
	void markGuideDone(){
		try {
			// 向SharedPreferences存入变量
			prefs.edit().putBoolean("firstrun", false).putInt("versionCode", ServerClient.getVersionCode(getApplication()))
					.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		setResult(108);
		this.finish();
	}
	/**
	 * Every close goes through here, including the ones from markGuideDone and the back key, so
	 * each one uses the fade animations instead of the default transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	/**
	 * The three login images share one branch and the three registration images share another, so
	 * the buttons on any page behave the same.
	 */
	@Override
	public void onClick(View v) {
		Intent i;
		switch(v.getId()){
			case R.id.iv_guide_login1:
			case R.id.iv_guide_login2:
			case R.id.iv_guide_login3:
				markGuideDone();
				i = new Intent(this, ActLogin.class);
				startActivity(i);
				finish();
				break;
			case R.id.iv_guide_reg1:
			case R.id.iv_guide_reg2:
			case R.id.iv_guide_reg3:
				markGuideDone();
				i = new Intent(this, ActUserRegist.class);
				startActivity(i);
				finish();
				break;
			case R.id.btn_start:
				Intent mainIntent = new Intent(this, ActMainFragment.class);
				// firstrun is read before markGuideDone clears it, so isShow is sent only the
				// first time the guide is completed. If the key was never written, the default of
				// true applies.
				if(prefs.getBoolean("firstrun", true)) mainIntent.putExtra("isShow", true);
				startActivity(mainIntent);
				markGuideDone();
				break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_guide);
		com.jaeger.library.StatusBarUtil.setTranslucentForImageView(this, 0, null);
		prefs= PreferenceManager.getDefaultSharedPreferences(this);
		viewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);
		// The activity itself is the gesture listener. Without the forwarding in onTouchEvent,
		// none of the callbacks below would fire.
		gestureDetector = new GestureDetector(this);
		startButton = (Button)this.findViewById(R.id.btn_start);
		guideLogin1 = (ImageView) findViewById(R.id.iv_guide_login1);
		guideLogin2 = (ImageView) findViewById(R.id.iv_guide_login2);
		guideLogin3 = (ImageView) findViewById(R.id.iv_guide_login3);
		guideReg1 = (ImageView) findViewById(R.id.iv_guide_reg1);
		guideReg2 = (ImageView) findViewById(R.id.iv_guide_reg2);
		guideReg3 = (ImageView) findViewById(R.id.iv_guide_reg3);
		contentLayout = (LinearLayout) findViewById(R.id.ll_guide_content1);

		guideLogin1.setOnClickListener(this);
		guideLogin2.setOnClickListener(this);
		guideLogin3.setOnClickListener(this);
		guideReg1.setOnClickListener(this);
		guideReg2.setOnClickListener(this);
		guideReg3.setOnClickListener(this);
		startButton.setOnClickListener(this);
        // Runtime permission requests exist only from API 23 (M). Below that level no request is
        // made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.e("Permissions", "check Result is no Permission! ");
            checkPermissions();
        } else {
            Log.e("Permissions", "check Result is Have Permission! ");
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Uses only the horizontal start and end positions; velocity is ignored. A move of more than 5
	 * pixels to the left advances a page, more than 5 to the right goes back, and anything smaller
	 * does nothing. Example: down at x=300 and up at x=120 gives 180 > 5, so page 1 becomes page
	 * 2. The animations are set even on an end page, but the flipper only moves inside 1..3, so it
	 * never wraps around. The fling is always reported as handled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(e1.getX() - e2.getX() > 5){
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			if(currentPage < 3){
				// 处理向左滑动
				viewFlipper.showNext();
				currentPage++;
			}
		}else if(e1.getX() - e2.getX() < -5){
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			// 处理向右滑动
			if(currentPage > 1){
				viewFlipper.showPrevious();
				currentPage--;
			}
		}
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back repeats the saving and result 108 of markGuideDone, and the overridden finish still
		// fades. The key is then also passed to the default handler.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			try {
				// 向SharedPreferences存入变量
				prefs.edit().putBoolean("firstrun", false).putInt("versionCode", ServerClient.getVersionCode(getApplication()))
						.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			setResult(108);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onLongPress(MotionEvent arg0) {

	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity goes through the detector, and its answer becomes
		// the activity's answer.
		return gestureDetector.onTouchEvent(event);
	}

    /**
     * Only logs the request code. Whether the user grants or denies the permissions does not
     * change anything the guide does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            Log.e("permissionStr", "requestCode== " + requestCode);
            if (requestCode == 101) {
                if (Build.VERSION.SDK_INT < 23) {
                } else {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
