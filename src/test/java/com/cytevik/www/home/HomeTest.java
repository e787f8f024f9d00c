/*
 * Drives the main activity's home tab under Robolectric against a StubServer that is started fresh
 * before each test and stopped after it, checking banners, the featured bid, the tiles, the update
 * check and the broadcast dialogs. Each test calls openHome, which builds the main activity and
 * waits until HomeFragment.instance is set and the featured-bid request has been answered. It then
 * reads views through the home field. The next helper pops one started intent at a time from the
 * activity's shadow, so each tap needs its own check before the following tap. The default
 * SharedPreferences are the app's own, so values written here change what the screen shows.
 */
package com.cytevik.www.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XView.DownloadProgressDialog;
import com.cytevik.www.invest.ActBidDetailes;
import com.cytevik.www.invest.ActInvestDetaile_ShowMsm;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.ActUserRegist;
import com.cytevik.www.monthactivity.ActTwelveUserReaPack;
import com.cytevik.www.morehelp.ActPTInfoShow;
import com.cytevik.www.persional.ActInviteFriend;
import com.cytevik.www.util.ImageUtils;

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
import org.robolectric.shadows.ShadowEnvironment;

/** The home tab against the stand-in: banners, the featured bid, its tiles, the update check and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	StubServer server;
	SharedPreferences prefs;
	ActivityController<ActMainFragment> mainController;
	ActMainFragment main;
	HomeFragment home;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void openHome() throws Exception {
		// Cleared first so the wait below sees the fragment of this new activity, not one left by
		// an earlier openHome; tilesOpenTheirScreens opens the home tab twice.
		HomeFragment.instance = null;
		mainController = Robolectric.buildActivity(ActMainFragment.class).setup();
		main = mainController.get();
		Wait.until("the home tab", () -> HomeFragment.instance != null);
		home = HomeFragment.instance;
		// Either outcome of the featured-bid request ends the wait: the no-bid picture shown, or a
		// title filled in.
		Wait.until("the featured bid", () -> home.noBidView.getVisibility() == View.VISIBLE
				|| !text(R.id.tv_act_home_scontent_bid_title).isEmpty());
	}

	String next() {
		// getNextStartedActivity removes the intent it returns, so a second call sees the next
		// start, and null means nothing was started.
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	String text(int id) {
		// Looks only inside scrollContent, so the id must belong to a view under that layout or
		// the cast fails with a null pointer.
		return ((TextView) home.scrollContent.findViewById(id)).getText().toString();
	}

	@Test
	public void bannersAreFetchedCachedTurnAndOpenTheirPage() throws Exception {
		openHome();
		// initBanner and onActivityCreated both load the banners, so each picture may come in twice.
		Wait.until("three banners", () -> home.bannerViews.size() >= 3);
		// Each picture is saved under banner_img0..2, and the raw banner list under bannerStr, so
		// a later start can show them before the network answers.
		for (int i = 0; i < 3; i++) assertFalse(prefs.getString("banner_img" + i, "").isEmpty());
		assertTrue(prefs.getString("bannerStr", "").contains("banner1.png"));
		Wait.until("the pager turns", () -> home.bannerPager.getCurrentItem() > 0);

		// Moves the pager well past the first pages before the tap; the first banner view still
		// opens banner1's page, as the assertions check.
		home.bannerPager.setCurrentItem(30);
		home.bannerViews.get(0).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(ActHome_banner.class.getName(), page.getComponent().getClassName());
		String link = "http://" + StubServer.HOST + ":5050/page/banner1";
		assertEquals(link, page.getStringExtra("showlink"));

		// Builds the banner screen from the very intent the tap produced, so the WebView must load
		// the showlink extra unchanged.
		ActHome_banner banner = Robolectric.buildActivity(ActHome_banner.class, page).setup().get();
		WebView web = (WebView) banner.findViewById(R.id.act_notice_details_webView);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());

		// Started with intent_type 1 and no showlink, the screen must leave no dialog showing.
		Robolectric.buildActivity(ActHome_banner.class, new Intent().putExtra("intent_type", 1)).setup().get();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pictures: each banner has its own colour
	public void bannersKeepTheListsOrderWhicheverPictureArrivesFirst() throws Exception {
		openHome();
		Wait.until("three pictures saved", () -> !prefs.getString("banner_img2", "").isEmpty()
				&& !prefs.getString("banner_img1", "").isEmpty() && !prefs.getString("banner_img0", "").isEmpty());
		// Emptied so the messages below rebuild the shown list from scratch, and in reverse order,
		// from picture 2 down to 0.
		home.loadedBanners.clear();
		for (int i = 2; i >= 0; i--) home.handler.handleMessage(Message.obtain(home.handler, 11, "banner_img" + i));
		for (int i = 0; i < 3; i++) {
			Bitmap shown = ((BitmapDrawable) home.bannerViews.get(i).getDrawable()).getBitmap();
			// Pixel (0,0) of view i must match the saved bitmap i; with native graphics each
			// picture has its own colour, so a mix-up in order would fail here.
			assertEquals(ImageUtils.loadBitmap(main, "banner_img" + i).getPixel(0, 0), shown.getPixel(0, 0));
		}
	}

	@Test
	public void destroyedHomeStopsTurningTheBanners() throws Exception {
		openHome();
		// Runs the activity through its full teardown before the handler is checked.
		mainController.pause().stop().destroy();
		// Drops any message 2 already queued, so one found after the sleep must have been posted
		// after destroy.
		home.handler.removeMessages(2);
		// A real-time sleep on the test thread, giving any timer still running time to post again.
		Thread.sleep(3500);
		assertFalse(home.handler.hasMessages(2));
	}

	@Test
	public void featuredBidShowsAndOpensItsDetails() throws Exception {
		openHome();
		assertEquals(View.VISIBLE, home.haveBidLayout.getVisibility());
		assertEquals("稳盈小贷A2001", text(R.id.tv_act_home_scontent_bid_title));
		assertEquals("8", text(R.id.iv_act_home_scontent_bid_rate));
		assertEquals("3", text(R.id.tv_act_home_scontent_bid_day));
		assertEquals("个月", text(R.id.tv_act_home_scontent_bid_daytype));
		// The expected texts come from bid 2001 in the StubServer state, the same bid whose id the
		// tap below passes on.
		assertEquals("8.60", text(R.id.tv_act_home_scontent_bid_amount));
		assertEquals("100", text(R.id.tv_act_home_scontent_bid_limit));

		home.investNowView.performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(ActBidDetailes.class.getName(), details.getComponent().getClassName());
		assertEquals("2001", details.getStringExtra("id"));
	}

	@Test
	public void noOpenBidShowsTheNoBidPicture() throws Exception {
		// With no bids in the server state the response carries no featured bid, so openHome ends
		// on the no-bid picture.
		server.state.bids.clear();
		openHome();
		assertEquals(View.VISIBLE, home.noBidView.getVisibility());
		assertEquals(View.GONE, home.haveBidLayout.getVisibility());
	}

	@Test
	public void rejectedRequestShowsTheServersMessage() throws Exception {
		// Without this service the StubServer rejects the request, and the screen toasts the
		// server's message, which names the service.
		server.jsonApi.services.remove("mbm_creditindex_req");
		openHome();
		assertEquals(View.VISIBLE, home.noBidView.getVisibility());
		assertEquals("未知服务: mbm_creditindex_req", Wait.toastText());
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		openHome();
		home.bankLayout.performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(ActPTInfoShow.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("showlink").endsWith("showtype=bank"));
		home.messageLayout.performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("showlink").endsWith("showtype=message"));
		home.riskLayout.performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("showlink").endsWith("showtype=risk"));
		home.newUserLayout.performClick();
		assertEquals(ActTwelveUserReaPack.class.getName(), next());
		home.newUserRegistLayout.performClick();
		assertEquals(ActUserRegist.class.getName(), next());
		home.inviteFriendView.performClick();
		assertEquals(ActLogin.class.getName(), next());

		// commit writes synchronously, so the second openHome, a fresh activity, reads the
		// logged-in flag.
		prefs.edit().putBoolean("userislogin", true).commit();
		openHome();
		assertEquals(View.GONE, home.newUserRegistLayout.getVisibility());
		home.newUserRegistLayout.performClick();
		// The hidden tile still gets the click but starts nothing, so next returns null.
		assertEquals(null, next());
		home.inviteFriendView.performClick();
		assertEquals(ActInviteFriend.class.getName(), next());
	}

	@Test
	public void newerVersionOpensForcedUpdateDialogAndDownloads() throws Exception {
		// With version 2 and status 1 in the update answer, the dialog offers no cancel button and
		// cannot be dismissed, as checked below.
		server.state.update.addProperty("version", 2);
		server.state.update.addProperty("vername", "2.0");
		server.state.update.addProperty("status", 1);
		// Permission and mounted storage let the tap on update go on to the second dialog and the
		// download instead of stopping early.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openHome();
		Wait.until("the update dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.iv_home_update_update) != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 V2.0", ((TextView) update.findViewById(R.id.tv_home_update_message)).getText().toString());
		assertEquals(View.GONE, update.findViewById(R.id.iv_home_update_cancel).getVisibility());
		assertFalse(shadowOf(update).isCancelable());

		update.findViewById(R.id.iv_home_update_update).performClick();
		// Tapping update opens a second dialog first; only its OK starts the download and its
		// progress dialog.
		Dialog notWifi = ShadowDialog.getLatestDialog();
		assertEquals("继续", ((TextView) notWifi.findViewById(R.id.tv_show_my_dialog_OK)).getText().toString());
		notWifi.findViewById(R.id.tv_show_my_dialog_OK).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
		final Dialog progress = ShadowDialog.getLatestDialog();
		// The download ends on its own; the progress dialog closing marks that end.
		Wait.until("the download ends", () -> !progress.isShowing());
		// The target file name is a blank literal, so the download has nowhere to go and nothing is installed.
		assertEquals(null, next());
	}

	@Test
	public void broadcastsShowTheGiftAndRealNameDialogs() throws Exception {
		openHome();
		// Sent through the main activity, so the home fragment's receiver handles the action and
		// shows the gift dialog.
		main.sendBroadcast(new Intent("action.user.regist.success"));
		Wait.until("the gift dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.iv_new_user_getgift_dialog_get) != null);
		Dialog gift = ShadowDialog.getLatestDialog();
		gift.findViewById(R.id.iv_new_user_getgift_dialog_get).performClick();
		assertEquals(ActUserRegist.class.getName(), next());

		main.sendBroadcast(new Intent("action.user.realname.success"));
		// Waits for any dialog other than the gift one, which is the real-name dialog opened by
		// the second broadcast.
		Wait.until("the real-name dialog", () -> ShadowDialog.getLatestDialog() != gift);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("恭喜您实名认证成功！", ((TextView) done.findViewById(R.id.tv_show_my_dialog_content)).getText().toString());
		assertEquals("确定", ((TextView) done.findViewById(R.id.tv_show_my_dialog_OK)).getText().toString());
	}

	@Test
	public void droppedConnectionOnTheGetApiShowsTheScreensMessage() throws Exception {
		// Stopped before the screen starts, so its GET request cannot connect and the screen shows
		// its no-data text and a network toast.
		server.stop();
		ActInvestDetaile_ShowMsm docs = Robolectric.buildActivity(ActInvestDetaile_ShowMsm.class,
				new Intent().putExtra("bidid", "2001")).setup().get();
		final View noData = docs.findViewById(R.id.tv_act_invest_detaile_showmsm_no_data);
		Wait.until("the no-data text", () -> noData.getVisibility() == View.VISIBLE);
		assertEquals("网络不可用，请稍后再试", Wait.toastText());
		// Restarted so tearDown has a running server to stop.
		server = StubServer.start();
	}
}
