/*
 * Starts the app the way the launcher does and follows each activity it opens in turn until the
 * four-tab host appears, letting timers and background work run for a wall-clock period. It then
 * lays the host's window out at 480 x 800 and writes it to a PNG file.
 */
package com.cytevik.www.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: Robolectric plays the host only. It creates the Application from the manifest, starts the
 * launcher activity, lets its timers run, opens each screen the app starts (on a first run it taps the guide's
 * start button, as a person would), and saves the main tabs to a PNG
 * (-Dscreenshot=..., default target/screen.png). Run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(ActWelcome.class, intent).setup().get();
		// Each pass builds the activity named by the last started intent, so splash, ad and guide
		// screens are passed through in whatever order the app chooses.
		while (!(screen instanceof ActMainFragment)) {
			Intent next = com.cytevik.www.Wait.nextActivity(screen);
			screen = (Activity) Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			if (screen instanceof ActGuide) screen.findViewById(com.cytevik.www.R.id.btn_start).performClick();
		}
		// The wait system property (5000 ms by default) bounds real time. Each pass advances the
		// looper 200 ms while sleeping 100 ms, so threads that post results have time to do so.
		long end = System.currentTimeMillis() + Long.getLong("wait", 5000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
		}
		View root = screen.getWindow().getDecorView();
		// Fixed exact specs give the bitmap the same size on every run, whatever size
		// Robolectric's display reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + screen.getClass().getName());
	}
}
