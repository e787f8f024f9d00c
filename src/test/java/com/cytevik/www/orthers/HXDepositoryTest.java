/*
 * Robolectric tests for the bank depository flows: recharging and withdrawing through
 * ActHXReWiAction, and opening the depository account in ActHXUserOpenAccount with an ID-card
 * picture from the camera or the gallery. Native graphics mode makes Bitmap compress and decode
 * produce real pixels, so picture widths can be asserted. MediaStoreHost is registered under the
 * media authority, so content URIs the app creates or is given resolve to files in the cache
 * directory. The test plays the bank: bank() takes the order the screen created in the server
 * state, posts it to the gateway and confirm pages, and hands the return address to the screen's
 * WebViewClient, which must finish the screen. submitted() must run first in the account tests; it
 * logs in, leaves the main screen stopped beneath, submits and opens the page's file chooser.
 */
package com.cytevik.www.orthers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XView.FileChooserChromeClient;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.persional.PersonalMoneyTest;
import com.cytevik.www.util.DialogUtil;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Against the stand-in: the bank depository (HX) recharge and withdraw, and opening the HX
 * account with its ID-card picture from the camera or the gallery. The bank's pages are posted as the page would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HXDepositoryTest {
	StubServer server;
	ActMainFragment main;
	/**
	 * Set only by the chooser callback: null while unanswered, an empty array when answered with
	 * null.
	 */
	Uri[] chosen;

	/** The media store the host keeps, its pictures in files: insertImage writes one, a file URI given to the camera
	 * is scanned into it (what Android does for apps targeting API 23), and the page reads the picture back. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * The last id handed out; ids start at 1 and each add takes the next one.
		 */
		int count;

		Uri add(Uri base, final File f) {
			// Pre-incrementing gives each picture its own id, so two pictures never share a URI.
			Uri uri = ContentUris.withAppendedId(base, ++count);
			// Each open of the URI makes a new stream on the file; FileOutputStream truncates it,
			// so a second write replaces the picture. A missing file turns into an
			// IllegalStateException.
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(f);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(f);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// count + 1 is the id add is about to assign, so the first insert writes media-1 under
			// id 1.
			return add(uri, new File(getContext().getCacheDir(), "media-" + (count + 1)));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Registers an existing file path, given as arg, under the external files URI and
			// returns that URI in EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.Files.getContentUri("external"), new File(arg)));
			return out;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Fixed answers: updates report one row, queries return no cursor, deletes remove
			// nothing, and every item is a JPEG.
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// Clears the static instance so a main screen from an earlier test is not reused.
		ActMainFragment.instance = null;
		// Registering under the media authority routes MediaStore URIs to MediaStoreHost.
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The screen after its submit, once the bank page is loading, with the page's file input opened. */
	ActHXUserOpenAccount submitted(String phone) throws Exception {
		PersonalMoneyTest.loggedIn(server, phone);
		ActivityController<ActMainFragment> host = Robolectric.buildActivity(ActMainFragment.class).setup();
		main = host.get();
		main.showPersonalFragment("");
		// Pausing and stopping the main screen leaves it in the same state as an activity covered
		// by another one.
		host.pause().stop(); // beneath this screen, as Android leaves it
		ActHXUserOpenAccount a = Robolectric.buildActivity(ActHXUserOpenAccount.class).setup().get();
		a.nameInput.setText("李雷");
		a.idInput.setText("110101199505051234");
		a.findViewById(R.id.iv_user_open_account_submit).performClick();
		// The chrome client is set once the bank page starts loading, and the form layout is then
		// hidden.
		Wait.until("the bank page", () -> shadowOf(a.webView).getWebChromeClient() != null);
		assertEquals(View.GONE, a.contentLayout.getVisibility());
		choose(a);
		return a;
	}

	/** The page's file input, as the WebView opens it: the screen's picker dialog shows. */
	void choose(ActHXUserOpenAccount a) {
		// Reset so an answer from an earlier chooser is not read as this one's.
		chosen = null;
		((FileChooserChromeClient) shadowOf(a.webView).getWebChromeClient()).onShowFileChooser(a.webView,
				new ValueCallback<Uri[]>() {
					@Override
					public void onReceiveValue(Uri[] value) {
						// Mapping null to an empty array lets tests tell "answered with nothing"
						// (length 0) from "not answered" (null).
						chosen = value == null ? new Uri[0] : value;
					}
				}, null);
		// Idling lets the screen show its picker dialog, which the tests then fetch as the latest
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The picture handed to the page's file input: its bytes, read back from the media store. */
	byte[] chosenPicture() throws Exception {
		// The page's input must receive exactly one picture.
		assertEquals(1, chosen.length);
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(chosen[0])) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** The bank depository's part: posts what the screen's WebView posts, then the page's form, and tells the
	 * screen's WebViewClient the return address the bank sends the page to. Returns that address. */
	String bank(Activity screen, WebView web, Object... fields) throws Exception {
		// Precondition: the screen must already have created an order. With several orders, the
		// last one in the map's iteration order is used.
		JsonObject order = null;
		for (JsonObject o : server.state.orders.values()) order = o;
		// The gateway gets the order's message data, URL-encoded, and its transaction code, as the
		// screen's WebView posts them.
		String page = post("/hxbank/gateway", "RequestData=" + URLEncoder.encode(order.get("messageData").getAsString(), "UTF-8")
				+ "&transCode=" + order.get("transCode").getAsString(), null);
		// The gateway page must hold a form that posts to the confirm path; the page itself is the
		// failure message.
		assertTrue(page, page.contains("action=\"/hxbank/confirm\""));
		// post does not follow redirects, so this returns the confirm reply's Location, the
		// address the bank sends the page back to.
		String back = post("/hxbank/confirm", "orderNo=" + order.get("orderNo").getAsString(), fields);
		// Reporting a page start at the return address is what makes the screen finish.
		shadowOf(web).getWebViewClient().onPageStarted(web, back, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		return back;
	}

	/** POSTs a form to the stand-in (multipart when given fields: name, value, ... and a file name, bytes); returns
	 * the page, or the Location of a redirect. */
	static String post(String path, String form, Object[] fields) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.HOST + ":5050" + path).openConnection();
		c.setDoOutput(true);
		// Keeping redirects unfollowed lets a 302 return its Location header.
		c.setInstanceFollowRedirects(false);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// With no fields the form string is sent as the whole body.
		if (fields == null || fields.length == 0) {
			body.write(form.getBytes("UTF-8"));
		} else {
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
			// The form must be a single name=value pair with no other '=', since only kv[0] and
			// kv[1] are used.
			String[] kv = form.split("=");
			// Starting at -2 sends the form's pair first, then the fields two at a time; for
			// example, fields cardNo, number, idCardPhoto, bytes give rounds -2, 0 and 2, three
			// parts.
			for (int i = -2; i < fields.length; i += 2) {
				Object name = i < 0 ? kv[0] : fields[i], value = i < 0 ? kv[1] : fields[i + 1];
				// A byte[] value becomes a file part named id.jpg of type image/jpeg; any other
				// value is sent as text.
				boolean file = value instanceof byte[];
				body.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"" + name + "\""
						+ (file ? "; filename=\"id.jpg\"\r\nContent-Type: image/jpeg" : "") + "\r\n\r\n").getBytes("UTF-8"));
				body.write(file ? (byte[]) value : value.toString().getBytes("UTF-8"));
				body.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary ends the multipart body.
			body.write("--BOUNDARY--\r\n".getBytes("UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		// A 302 returns its Location instead of a page.
		if (c.getResponseCode() == 302) return c.getHeaderField("Location");
		try (InputStream in = c.getInputStream()) {
			// The \A delimiter makes the Scanner read the whole reply as one token.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void hxRechargeAndWithdraw() throws Exception {
		PersonalMoneyTest.loggedIn(server, "13800138000");
		main = Robolectric.buildActivity(ActMainFragment.class).setup().get();
		// An available balance of 0.00 still allows a recharge.
		DialogUtil.showAssetDialog(main, 0.00, "recharge"); // as the personal tab and ActAsset open it
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ev_asset_view_dialog_money)).setText("200");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_asset_view_dialog_OK).performClick();
		ActHXReWiAction re = Robolectric.buildActivity(ActHXReWiAction.class, Wait.nextActivity(main)).setup().get();
		Wait.until("the bank page", () -> shadowOf(re.webView).getWebViewClient() != null);
		// Network images must not be blocked on the bank page.
		assertFalse(re.webView.getSettings().getBlockNetworkImage()); // the bank page's pictures load
		assertTrue(bank(re, re.webView).contains("preLoadChargeRecord.action"));
		// The 200 recharged is added to both the available balance and the assets.
		assertEquals(30200, hx("hxAvailablebal"), 0);
		assertEquals(30200, hx("hxAssets"), 0);

		DialogUtil.showAssetDialog(main, 5200, "withdraw");
		EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.ev_asset_view_dialog_money);
		// A lone "." counts as no amount at all.
		amount.setText(".");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_asset_view_dialog_OK).performClick();
		assertEquals("请输入金额！", Wait.toastText());
		// One cent over the 5200 available must be refused.
		amount.setText("5200.01");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_asset_view_dialog_OK).performClick();
		assertEquals("可用余额不足！", Wait.toastText());
		amount.setText("800");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_asset_view_dialog_OK).performClick();
		ActHXReWiAction wi = Robolectric.buildActivity(ActHXReWiAction.class, Wait.nextActivity(main)).setup().get();
		assertEquals("withdraw", wi.flag);
		Wait.until("the bank page", () -> shadowOf(wi.webView).getWebViewClient() != null);
		assertTrue(bank(wi, wi.webView).contains("preLoadWithdrawRecord.action"));
		// 30200 - 800 = 29400 left available after the withdrawal.
		assertEquals(29400, hx("hxAvailablebal"), 0);
		assertEquals(49400, hx("amount"), 0);
		// One money detail for each of the two operations.
		assertEquals(2, server.state.users.get("13800138000").getAsJsonArray("moneyDetails").size());
	}

	double hx(String field) {
		return server.state.users.get("13800138000").get(field).getAsDouble();
	}

	@Test
	public void openAccountWithCameraPicture() throws Exception {
		ActHXUserOpenAccount a = submitted("13900139000");
		// Granted only now, after the chooser is open, so the permission is present when the
		// camera row is pressed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registers a camera activity so the capture intent resolves.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_user_open_camera_camera).performClick();
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The photo is kept under the ID-card directory until it has been handed to the page.
		assertTrue(a.photoPath.startsWith(StoragePaths.idCardDir + "/"));
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 1600 × 1200 JPEG to the EXTRA_OUTPUT URI, as the camera app would.
		try (OutputStream out = a.getContentResolver().openOutputStream(output)) { // the camera app's part
			out.write(jpeg(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)));
		}
		// The result carries no data, so the screen must read the picture from the output URI it
		// gave the camera.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);

		byte[] picture = chosenPicture();
		// 533 is 1600 divided by 3, rounded down.
		assertEquals(533, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth()); // sampled to 480 wide
		// After the picture is handed over, the ID-card directory must be empty.
		assertEquals(0, new File(StoragePaths.idCardDir).list().length);
		// The card number and the picture go to the confirm page as multipart parts.
		String back = bank(a, a.webView, "cardNo", "6222020200119988776", "idCardPhoto", picture);
		assertTrue(back.contains("hxpreNameIdentify.action"));
		// After the return address, the main screen beneath must show its home tab.
		assertTrue(main.homeTab.isChecked());
		assertEquals("S", server.state.users.get("13900139000").get("hxOpenAccountState").getAsString());
		assertEquals("9100000000001002", server.state.users.get("13900139000").get("hxacno").getAsString());
	}

	@Test
	public void galleryPictureIsShrunkAndCancelAnswersNone() throws Exception {
		ActHXUserOpenAccount a = submitted("13900139000");
		// Storage permission is needed for the gallery row.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_user_open_camera_photo).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Bitmap small = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		// The gallery result carries a 120 × 80 bitmap in the data extra.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", small));
		byte[] picture = chosenPicture();
		// 120 / 2 = 60.
		assertEquals(60, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth()); // ImageUtils halves it

		choose(a);
		// Both the cancel button and the back key must answer the page with null, which the
		// callback stores as an empty array.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_user_open_cancel).performClick();
		assertEquals(0, chosen.length); // null: the page's input stays empty
		choose(a);
		ShadowDialog.getLatestDialog().onBackPressed(); // the back key cancels the picker too
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, chosen.length);
	}

	@Test
	public void realNameIsLockedAndOneAccountOnly() throws Exception {
		PersonalMoneyTest.loggedIn(server, "13800138000");
		ActHXUserOpenAccount a = Robolectric.buildActivity(ActHXUserOpenAccount.class).setup().get();
		// The name and ID number come from the seeded user and both inputs are disabled.
		assertEquals("张伟", a.nameInput.getText().toString());
		assertEquals("110101199003071234", a.idInput.getText().toString());
		assertFalse(a.nameInput.isEnabled() || a.idInput.isEnabled());
		a.findViewById(R.id.iv_user_open_account_submit).performClick();
		// A user who already has a depository account is refused and the screen finishes.
		Wait.until("refused", a::isFinishing);
		assertEquals("您已开通银行存管账户", Wait.toastText());
	}
}
