/*
 * Shows a splash screen, may replace it with a fetched ad, and then opens the guide, the main
 * screen or a campaign screen. onCreate reads the first-run and version preferences and starts a
 * 3-second SplashThread; unless this is the first run, it also fetches the ad list. If an ad image
 * loads while the thread is still waiting, the thread is interrupted and a 4-second countdown with
 * a skip label takes over. The splash ends with finish on whichever comes first: the thread's
 * message, the countdown's end, a skip tap, an ad tap or the back key; all but the ad tap call
 * enterNextScreen first.
 */
package com.cytevik.www.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytevik.www.R;
import com.cytevik.www.home.ActHome_banner;
import com.cytevik.www.monthactivity.ActTwelveUserReaPack;
import com.cytevik.www.orthers.ActUserRiskEvaluation;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ServerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActWelcome extends BaseActivity implements View.OnTouchListener {

	CountDownTimer countDownTimer;

	ImageLoader imageLoader;

	TextView timeText;
	ImageView firstImageView, secondImageView;
	RelativeLayout contentLayout;
	List<Map<String, String>> adList;
	/**
	 * Index into adList of the ad on screen. It stays -1 until an ad is picked, and the ad click
	 * listener ignores taps while it is out of range.
	 */
	int adIndex = -1;
	/**
	 * Value shown by the next countdown tick; onTick displays it and then decrements it.
	 */
	int secondsLeft = 3;
	/**
	 * splashRunning is cleared by whichever path ends the splash, so the thread's message and a
	 * late ad load do not both take over. firstRun comes from the "firstrun" preference and
	 * defaults to true.
	 */
	boolean splashRunning = true, firstRun = true;

	SplashThread splashThread;
	private SharedPreferences prefs = null;

	// 获取APP_code
	int savedVersionCode = 1;
	/**
	 * Overwritten with the installed version in enterNextScreen and compared against
	 * savedVersionCode from preferences.
	 */
	int currentVersionCode = 1;
	String openFlag = "";

	// 接收子线程消息
	public Handler splashHandler = new Handler() {
		// Runs on the main thread. Message 1 from SplashThread means 3 seconds passed with no ad
		// taking over, so it stops the thread and the timer and moves on.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Log.e("ActWelcome", "handle msg.what =" + msg.what);
			if (msg.what == 1) {
				splashRunning = false;
				if (splashThread != null) {
					splashThread.interrupt();
					splashThread = null;
				}
				if (countDownTimer != null)
					countDownTimer.cancel();
				enterNextScreen();
				finish();
				return;
			}
		}
	};

	/**
	 * With firstRun false and the installed version not newer than the saved one, it opens
	 * ActTwelveUserReaPack when the deep-link flag equals "openappactivity", and ActMainFragment
	 * otherwise, including for a null flag. In every other case, e.g. saved 5 and installed 6, it
	 * opens ActGuide and clears the "userislogin" and "handPWD" preferences. Exceptions are only
	 * printed, and callers still call finish afterwards.
	 */
	void enterNextScreen() {

		try {

			currentVersionCode = ServerClient
					.getVersionCode(getApplication());
			Log.e("newVersionCode", "VersionCode =" + currentVersionCode
					+ "   " + savedVersionCode);

			if (!firstRun && currentVersionCode <= savedVersionCode) {
				if ("openappactivity".equals(openFlag)) {
					Intent h = new Intent(com.cytevik.www.main.ActWelcome.this,
							ActTwelveUserReaPack.class);
					startActivity(h);
				} else {
					Intent h = new Intent(com.cytevik.www.main.ActWelcome.this,
							ActMainFragment.class);
					startActivity(h);
				}
			} else {
				Intent h = new Intent(com.cytevik.www.main.ActWelcome.this,
						ActGuide.class);
				startActivityForResult(h, 0);
				prefs.edit().putBoolean("userislogin", false).putBoolean("handPWD", false).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Loads the image synchronously on the AsyncTask worker through the ImageLoader singleton,
	 * then fades it in over 1 second on the main thread.
	 */
	public void loadAdImage(String adUrl) {
		AsyncTask<String, Void, Bitmap> t = new AsyncTask<String, Void, Bitmap>() {

			protected Bitmap doInBackground(String... params) {
				return imageLoader.loadImageSync(params[0]);
			};

			protected void onPostExecute(Bitmap result) {
				showBitmap(result);
			};

			protected void showBitmap(Bitmap bm) {
				secondImageView.setImageBitmap(bm);
				AnimationSet animationSet = new AnimationSet(true);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
				alphaAnimation.setDuration(1000);
				animationSet.addAnimation(alphaAnimation);
				secondImageView.startAnimation(animationSet);
				// The ad takes over only while the splash thread is still pending. The thread is
				// interrupted so its message is never sent, and the 4-second countdown and skip
				// layout start instead; an ad that arrives later only fades in.
				if (splashThread != null && splashRunning == true) {
					splashRunning = false;
					splashThread.interrupt();
					splashThread = null;
					countDownTimer.start();
					contentLayout.setVisibility(View.VISIBLE);
				}

			};

		};
		t.execute(adUrl);
	}

	/**
	 * Posts adType 8 to the ad service in the background and parses the reply on the main thread.
	 */
	public void fetchAds() {
		AsyncTask<String, Void, String> t = new AsyncTask<String, Void, String>() {

			protected String doInBackground(String... params) {
				Map<String, Object> valueMaps = new HashMap<String, Object>();
				valueMaps.put("adType", 8);
				return HttpUtils
						.postJson(ActWelcome.this,
								"http://203.0.113.10:5050/api?service_name=cms_ad_req",
								valueMaps);
			}

			protected void onPostExecute(String result) {
				handleAdsResponse(result);
			};

			protected void handleAdsResponse(String response) {

				// The code treats these three strings as no usable reply, so no ad is shown and
				// the splash thread ends the screen alone.
				if ("network_not_available".equals(response)
						|| "null".equals(response) || "".equals(response))
					return;

				try {
					JSONObject json = new JSONObject(response);
					JSONArray adArray = json.getJSONArray("object");

					int len = adArray.length();
					// Each entry needs "picture" and "url". A missing key throws, and the catch
					// then abandons the whole response without showing an ad.
					for (int i = 0; i < len; i++) {
						JSONObject adObj = adArray.getJSONObject(i);

						Map<String, String> adMap = new HashMap<String, String>();

						String picture = adObj.getString("picture");
						String showlink = adObj.getString("url");
						adMap.put("pic", picture);
						adMap.put("showlink", showlink);
						adList.add(adMap);

					}
					Log.e("welcomeTime", "=== "
							+ (splashThread != null ? true : false));
					if (len != 0 && firstRun == false && (splashThread != null)
							&& (splashRunning == true)) {
						// Picks an entry uniformly at random: with len 3, len * Math.random() lies
						// in [0, 3) and truncates to 0, 1 or 2. The index matches adList because
						// fetchAds is called only from onCreate, onto a freshly created list.
						adIndex = (int) (len * Math.random());
						Log.e("welcome", "index= " + adIndex);
						loadAdImage(adList.get(adIndex).get("pic").toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			};

		};

		t.execute();
	}

	/**
	 * Every exit passes through here. It stops the countdown and marks the splash as ended, so a
	 * thread still sleeping sends nothing. It also reports result code 108 and requests a fade
	 * transition.
	 */
	@Override
	public void finish() {
		if (countDownTimer != null)
			countDownTimer.cancel();
		splashRunning = false;
		splashThread = null;
		countDownTimer = null;
		setResult(108);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Assign content view to layout which holds splash-screen. */
		setContentView(R.layout.screen_splash);
		com.jaeger.library.StatusBarUtil.setTranslucentForImageView(this, 0, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		firstRun = prefs.getBoolean("firstrun", true);// 首次打开引导页
		savedVersionCode = prefs.getInt("versionCode", 1);// 上一次首次打开app的版本号

		imageLoader = ImageLoader.getInstance();

		Intent intent = getIntent();

		// A VIEW intent carries its launch choice in the "flag" query parameter, which
		// enterNextScreen reads later; getQueryParameter may return null here.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			Uri uri = intent.getData();
			if (uri != null) {
				openFlag = uri.getQueryParameter("flag");
			}
		}

		adList = new ArrayList<Map<String, String>>();
		firstImageView = (ImageView) findViewById(R.id.act_loader_imgview_first);
		secondImageView = (ImageView) findViewById(R.id.act_loader_imgview_second);
		secondImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps count only after an ad has been chosen; an empty link does nothing and
				// leaves the splash running.
				if (adIndex > -1 && adIndex < adList.size()) {
					String showLink = adList.get(adIndex).get("showlink")
							.toString();
					Log.e("loader", "loader link==: " + showLink);
					if ("".equals(showLink) || showLink == null) {

					} else {
						// Links are routed by substring. One containing "2971" opens
						// ActUserRiskEvaluation, one with the december new-user path opens
						// ActTwelveUserReaPack, and any other opens ActHome_banner with the link
						// and intent_type 2.
						if (showLink.indexOf("2971") != -1) {
							Intent i = new Intent(ActWelcome.this,
									ActUserRiskEvaluation.class);
							startActivity(i);
						} else if (showLink.indexOf("december/newUser.action") != -1) {
							Intent h = new Intent(ActWelcome.this,
									ActTwelveUserReaPack.class);
							startActivity(h);
						} else {
							Intent i = new Intent(ActWelcome.this,
									ActHome_banner.class);
							i.putExtra(
									"showlink",
									adList.get(adIndex).get("showlink")
											.toString());
							// type =2 开屏广告
							i.putExtra("intent_type", 2);
							startActivity(i);
						}

						// The ad tap skips enterNextScreen, so the ad target takes the place of
						// the usual next screen.
						countDownTimer.cancel();
						splashThread = null;
						finish();
					}
				}
			}
		});
		contentLayout = (RelativeLayout) findViewById(R.id.act_loader_content);
		timeText = (TextView) findViewById(R.id.act_loader_time);
		// A skip tap ends the splash at once; showBitmap makes this layout visible.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (countDownTimer != null)
					countDownTimer.cancel();
				enterNextScreen();
				finish();
			}
		});

		// SplashThread ends the splash after 3 seconds unless an ad load interrupts it first.
		splashThread = new SplashThread();
		splashThread.start();

		// On first run no ads are requested, so the thread always ends the splash and
		// enterNextScreen opens ActGuide.
		if (!firstRun) {
			fetchAds();
		}

		// Created here but started only in showBitmap. It runs 4000 ms in total with ticks every
		// 950 ms, and each tick shows secondsLeft and then decrements it.
		countDownTimer = new CountDownTimer(4000, 950) {
			@Override
			public void onFinish() {
				Log.e("ActWelcome", "onFinish");
				enterNextScreen();
				finish();
			}

			@Override
			public void onTick(long arg0) {
				Log.e("ActWelcome", "time ==: " + secondsLeft);
				timeText.setText((secondsLeft--) + " s 跳过");
			}
		};
	}

	@Override
	protected void onDestroy() {
		setResult(108);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. While the countdown exists, back ends the splash the same way a
		// skip tap does instead of just closing it.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (countDownTimer != null) {

				countDownTimer.cancel();
				enterNextScreen();
				finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Consumes every touch event passed to it.
	 */
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;
	}

	/**
	 * Sleeps 3 seconds off the main thread. An interrupt from showBitmap or the handler lands in
	 * the catch, so no message is sent. splashRunning is checked again after waking.
	 */
	class SplashThread extends Thread {
		public void run() {
			try {
				Thread.sleep(3000);
				if (splashRunning == true) {
					Message m = new Message();
					m.what = 1;
					splashHandler.sendMessage(m);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("handle", "run =" + e.getMessage());
			}
			super.run();
		}
	}

}
