package com.cytevik.www.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.cytevik.www.Wait;
import com.cytevik.www.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher as Android starts it: splash, then the four-tab host with the home tab shown. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void laterStartOpensMainTabsOnHome() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("firstrun", false).commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActWelcome welcome = Robolectric.buildActivity(ActWelcome.class, launch).setup().get();

		Intent next = Wait.nextActivity(welcome);
		assertEquals(ActMainFragment.class.getName(), next.getComponent().getClassName());

		ActMainFragment main = Robolectric.buildActivity(ActMainFragment.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isHidden()) shown = f;
		}
		assertNotNull(shown);
		assertEquals(HomeFragment.class, shown.getClass());
		assertFalse(shown.isHidden());
	}
}
