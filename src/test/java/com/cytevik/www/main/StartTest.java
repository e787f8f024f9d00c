/*
 * Checks the start-up path: what ActWelcome opens depending on the firstrun flag and the opening
 * ads in the StubServer state, the guide's pages and buttons, and the tab host's fragment
 * switching, unlock gate and exit. Each test gets a new server and shares the default preferences
 * with the app, seeding them before launching. launch builds the welcome screen from a launcher
 * intent, and the started intents are read back through Robolectric's shadows or
 * Wait.nextActivity.
 */
package com.cytevik.www.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.home.ActHome_banner;
import com.cytevik.www.home.HomeFragment;
import com.cytevik.www.invest.InvestFragment;
import com.cytevik.www.monthactivity.ActTwelveUserReaPack;
import com.cytevik.www.morehelp.PtInfoFragment;
import com.cytevik.www.persional.PersonalFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up: the launcher as Android starts it (splash, opening ad), the first-run guide and the four-tab host. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	StubServer server;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	ActWelcome launch() {
		// The intent is built like the launcher's, so ActWelcome sees the same action and category
		// as on a device.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(ActWelcome.class, launch).setup().get();
	}

	/** Keeps only the opening ad whose link holds the given text. */
	void onlyOpeningAd(String link) {
		// Ads of type 8 are the opening ads; other types are kept, and among opening ads only
		// those whose url contains the text remain.
		server.state.ads.removeIf(ad -> ad.get("adType").getAsInt() == 8 && !ad.get("url").getAsString().contains(link));
	}

	static Fragment shownFragment(ActMainFragment main) {
		// Idling first commits pending fragment transactions, so the hidden flags are current.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = null;
		// The last fragment not hidden is returned, or null if all are hidden.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isHidden()) shown = f;
		}
		return shown;
	}

	@Test
	public void laterStartOpensMainTabsOnHome() throws Exception {
		// With firstrun false and no ads, the splash goes straight to the tab host.
		prefs.edit().putBoolean("firstrun", false).commit();
		server.state.ads.clear();
		Intent next = Wait.nextActivity(launch());
		assertEquals(ActMainFragment.class.getName(), next.getComponent().getClassName());

		ActMainFragment main = Robolectric.buildActivity(ActMainFragment.class, next).setup().get();
		assertEquals(HomeFragment.class, shownFragment(main).getClass());
	}

	@Test
	public void skipBeforeTheSplashEndsOpensTheTabsOnce() throws Exception {
		prefs.edit().putBoolean("firstrun", false).commit();
		server.state.ads.clear();
		ActWelcome welcome = launch();
		// Tapping skip starts the tab host at once.
		welcome.findViewById(R.id.act_loader_content).performClick();
		assertEquals(ActMainFragment.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// The splash timer runs on its own thread for 3 s, so real time has to pass before its
		// post can reach the looper.
		Thread.sleep(3500); // the splash thread's 3 s
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the intent it returns, so null here means the splash
		// timer did not start the tab host a second time.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void openingAdCountsDownAndOpensItsPage() throws Exception {
		prefs.edit().putBoolean("firstrun", false).commit();
		onlyOpeningAd("/page/open1");
		final ActWelcome welcome = launch();
		final View skip = welcome.findViewById(R.id.act_loader_content);
		Wait.until("the ad", () -> skip.getVisibility() == View.VISIBLE);
		final TextView time = (TextView) welcome.findViewById(R.id.act_loader_time);
		// The countdown text appears only after the ad's picture has loaded and the timer has
		// started.
		Wait.until("the countdown", () -> time.getText().toString().endsWith("s 跳过"));

		welcome.findViewById(R.id.act_loader_imgview_second).performClick();
		Intent page = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ActHome_banner.class.getName(), page.getComponent().getClassName());
		// The link is built from the stub host on port 5050, and intent_type 2 marks it as opened
		// from the opening ad.
		assertEquals("http://" + StubServer.HOST + ":5050/page/open1", page.getStringExtra("showlink"));
		assertEquals(2, page.getIntExtra("intent_type", 0));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void openingAdLinksToNewUserPageAndSkipGoesToTabs() throws Exception {
		prefs.edit().putBoolean("firstrun", false).commit();
		// An ad linking to newUser.action opens the red packet screen instead of the web page
		// screen.
		onlyOpeningAd("newUser.action");
		ActWelcome welcome = launch();
		final View skip = welcome.findViewById(R.id.act_loader_content);
		Wait.until("the ad", () -> skip.getVisibility() == View.VISIBLE);
		welcome.findViewById(R.id.act_loader_imgview_second).performClick();
		assertEquals(ActTwelveUserReaPack.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		welcome = launch();
		final View skip2 = welcome.findViewById(R.id.act_loader_content);
		Wait.until("the ad", () -> skip2.getVisibility() == View.VISIBLE);
		// On a second launch, skipping the ad opens the tab host.
		skip2.performClick();
		assertEquals(ActMainFragment.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunGuidePagesAndItsButtons() throws Exception {
		// firstrun is not set in the prefs, so the launch counts as a first run and opens the
		// guide.
		Intent next = Wait.nextActivity(launch());
		assertEquals(ActGuide.class.getName(), next.getComponent().getClassName());

		ActGuide guide = Robolectric.buildActivity(ActGuide.class, next).setup().get();
		ViewFlipper flipper = (ViewFlipper) guide.findViewById(R.id.view_flipper);
		assertEquals(3, flipper.getChildCount());
		// Moving from 300 to 100 is a leftward fling that shows the next page. Three such flings
		// stop on the last page, index 2, so the pages do not wrap.
		for (int i = 0; i < 3; i++) fling(guide, 300, 100);
		assertEquals(2, flipper.getDisplayedChild());
		// A rightward fling goes back one page.
		fling(guide, 100, 300);
		assertEquals(1, flipper.getDisplayedChild());

		guide.findViewById(R.id.btn_start).performClick();
		Intent main = shadowOf(guide).getNextStartedActivity();
		assertEquals(ActMainFragment.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("isShow", false));
		// The start button clears firstrun, so later launches skip the guide.
		assertFalse(prefs.getBoolean("firstrun", true));
		assertTrue(guide.isFinishing());

		// A fresh guide is built for each button because the previous one has already started an
		// activity.
		guide = Robolectric.buildActivity(ActGuide.class).setup().get();
		guide.findViewById(R.id.iv_guide_login2).performClick();
		assertEquals(ActLogin.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		guide = Robolectric.buildActivity(ActGuide.class).setup().get();
		guide.findViewById(R.id.iv_guide_reg3).performClick();
		assertEquals(ActUserRegist.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	static void fling(ActGuide guide, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The events are 50 ms apart on a line at y 200, and the x velocity is the distance moved,
		// negative for a leftward fling.
		guide.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0), toX - fromX, 0);
	}

	@Test
	public void tabsSwitchFragmentsAndGestureGateOpensUnlock() throws Exception {
		ActMainFragment main = Robolectric.buildActivity(ActMainFragment.class).setup().get();
		// Without a login the tab host starts nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.rb_main_invest).performClick();
		assertEquals(InvestFragment.class, shownFragment(main).getClass());
		main.findViewById(R.id.rb_main_persion).performClick();
		assertEquals(PersonalFragment.class, shownFragment(main).getClass());
		main.findViewById(R.id.rb_main_help).performClick();
		assertEquals(PtInfoFragment.class, shownFragment(main).getClass());
		main.findViewById(R.id.rb_main_home).performClick();
		assertEquals(HomeFragment.class, shownFragment(main).getClass());

		prefs.edit().putBoolean("userislogin", true).putBoolean("handPWD", true).commit();
		// A stored login together with a gesture makes the tab host open ActUnLock as soon as it
		// starts.
		main = Robolectric.buildActivity(ActMainFragment.class).setup().get();
		assertEquals(ActUnLock.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// result 200 logs out: the next start shows no unlock screen
		final ActMainFragment loggedIn = main;
		// Result 200 ends the process, and Wait.exitStatus returns the exit status, 0.
		assertEquals(Integer.valueOf(0), Wait.exitStatus(() -> loggedIn.onActivityResult(0, 200, null)));
		main = Robolectric.buildActivity(ActMainFragment.class).setup().get();
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backTwiceQuits() throws Exception {
		ActMainFragment main = Robolectric.buildActivity(ActMainFragment.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press only warns and leaves the activity open.
		assertEquals("再按一次退出程序", Wait.toastText());
		assertFalse(main.isFinishing());
		// A second press within the window exits with status 0 and finishes the activity.
		assertEquals(Integer.valueOf(0), Wait.exitStatus(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
		assertTrue(main.isFinishing());
	}
}
