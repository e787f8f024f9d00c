/*
 * Robolectric test helpers. until polls a condition while advancing the main looper in 100ms steps
 * and sleeping 20ms of real time, failing the test after 15 seconds; nextActivity builds on it,
 * and the other helpers read shadows or trap System.exit.
 */
package com.cytevik.www;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper while the app's background tasks and timers work, until a condition holds. */
public final class Wait {

	public static void until(String what, Callable<Boolean> condition) throws Exception {
		// The limit is 15 seconds of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			// Advancing the paused main looper runs posted tasks and timers due within that time.
			// The real sleep gives background threads such as AsyncTask workers time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** The next screen the activity starts. */
	public static Intent nextActivity(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// The lambda stores the intent it takes so the caller gets it after the wait; each call
		// consumes one started intent.
		until("a next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertNotNull(next[0]);
		return next[0];
	}

	/** The text of the latest toast (ServerClient.showToast puts it in its own view). */
	public static String toastText() {
		if (ShadowToast.getLatestToast() == null) return null;
		// Expects the toast to carry a custom view containing tv_toast_message.
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message);
		return text.getText().toString();
	}

	/** Runs the action and returns the status it asked System.exit for, or null; the JVM is kept. */
	@SuppressWarnings("removal")
	public static Integer exitStatus(Runnable action) {
		final Integer[] status = new Integer[1];
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything so that only exit is trapped; checkExit records the
		// code and throws, which stops the JVM from exiting.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// the exit was stopped
		} finally {
			// The earlier manager is restored even when the action throws something else.
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
