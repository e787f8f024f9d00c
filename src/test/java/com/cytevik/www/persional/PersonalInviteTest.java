/*
 * Covers the invite screen, its QR code and share dialog, the monthly invite summary, the friend
 * list and the experience-money screen. Each test runs against a fresh StubServer, with the user
 * logged in and an encrypted HX account stored in preferences by setUp. decode() reads the drawn
 * QR bitmap back with ZXing, so the encoded link can be compared as text. Tests add users,
 * investments and bids to server.state before starting a screen, and read list rows through
 * PersonalListsTest's row and text helpers.
 */
package com.cytevik.www.persional;

import static com.cytevik.www.persional.PersonalListsTest.invest;
import static com.cytevik.www.persional.PersonalListsTest.row;
import static com.cytevik.www.persional.PersonalListsTest.text;
import static com.cytevik.www.persional.PersonalMoneyTest.click;
import static com.cytevik.www.persional.PersonalMoneyTest.inDialog;
import static com.cytevik.www.persional.PersonalMoneyTest.next;
import static com.cytevik.www.persional.PersonalMoneyTest.start;
import static com.cytevik.www.persional.PersonalMoneyTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XView.DateSelectDialog;
import com.cytevik.www.util.XorCodec;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The invitation and experience-money jobs against the stand-in (the other lists: PersonalListsTest). */
@RunWith(RobolectricTestRunner.class)
public class PersonalInviteTest {
	/**
	 * FRIEND is an already seeded user whom this test account invited. It appears as the first row
	 * of the friend list.
	 */
	static final String USER = PersonalMoneyTest.USER, FRIEND = "13700001111";
	StubServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		PersonalMoneyTest.loggedIn(server, USER);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("HXEAcount", XorCodec.encrypt("9100000000001001")).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static String decode(Bitmap b) throws Exception {
		// getPixels fills the array row by row, using the width as the stride, in the ARGB form
		// RGBLuminanceSource takes.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
		// PURE_BARCODE tells the reader the image holds only the code, so it skips searching for
		// it; decode throws if no code is read.
		return new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the QR code is drawn for real, logo and all
	public void inviteCodeItsQrCodeAndSharing() throws Exception {
		ActInviteFriend f = start(ActInviteFriend.class);
		assertEquals("我的邀请码：" + USER, text(f.inviteCodeText));
		Wait.until("the QR code", () -> f.qrLoadingText.getVisibility() == View.GONE);
		assertEquals("http://www.invite.example/mobile/access/register.jsp?recommended=" + USER, decode(f.qrBitmap));
		click(f.qrImage);
		inDialog(R.id.act_invite_friend_qr_dialog_img);
		click(f.inviteRoleText);
		assertEquals(ActInviteFriendRole.class.getName(), next(f));
		ActInviteFriendRole role = start(ActInviteFriendRole.class);
		click(role.backButton);
		assertTrue(role.isFinishing());

		click(f.inviteNowButton);
		click(inDialog(R.id.sina_share_ll));
		// With no packages installed, the weibo share stops at a missing-client toast.
		waitToast("没有安装新浪微博客户端");
		// Installing these three packages lets each share option go ahead to the system chooser.
		for (String pkg : new String[] { "com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo" }) {
			PackageInfo p = new PackageInfo();
			p.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(p);
		}
		for (int id : new int[] { R.id.qqfrend_share_ll, R.id.qzone_share_ll, R.id.wechat_share_ll,
				R.id.wechat_moment_share_ll, R.id.wechat_favorite_share_ll, R.id.sina_share_ll }) {
			click(f.inviteNowButton);
			click(inDialog(id));
			// Each option starts a chooser that wraps a SEND intent carrying the invite link. A
			// success toast follows each share.
			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("recommended=" + USER));
			assertEquals("分享成功了", Wait.toastText());
		}
	}

	@Test
	public void inviteSummaryMonthsAndFriends() throws Exception {
		// The friend is given a balance first so the investment can be made. It falls in the
		// current month, so it counts in both the monthly yield and the list.
		server.state.users.get(FRIEND).addProperty("platformAvailablebal", 1000);
		invest(server, FRIEND, 2001, 1000, ""); // this month: 1% a year over 3 months, 2.50
		ActInviteFriend f = start(ActInviteFriend.class);
		Wait.until("the summary", () -> "1".equals(text(f.firstLevelCountText)));
		assertEquals("1", text(f.secondLevelCountText));
		// The cumulative yield adds the seeded friends' investments to the new one, while the
		// month yield counts only this month's.
		assertEquals("2835.00", text(f.cumulativeYieldText)); // the seeded friends' investments and this one
		assertEquals("2.50", text(f.monthYieldText));
		// The month's records arrive separately from the summary counts, so they get their own
		// wait.
		Wait.until("this month", () -> f.inviteRecords.size() == 1);
		View r = row(f.inviteListView, 0);
		String[] shown = { "李**", "0.10", "3个月", "2.50", "一级" };
		int[] ids = { R.id.tv_invite_list_item_name, R.id.tv_invite_list_item_acoumt, R.id.tv_invite_list_item_riatn,
				R.id.tv_invite_list_item_yiled, R.id.tv_invite_list_item_calss };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], text(r, ids[i]));
		}

		click(f.calendarLayout);
		DateSelectDialog d = (DateSelectDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 5 is June, shown as "2025 - 6".
		d.getDatePicker().updateDate(2025, 5, 1);
		click(d.findViewById(R.id.date_picker_dialog_ok));
		assertEquals("2025 - 6", text(f.calendarText));
		Wait.until("June 2025", () -> f.inviteRecords.size() == 5);
		click(f.calendarLayout);
		// Reopening the dialog starts from the month last chosen rather than the current one.
		assertEquals(5, ((DateSelectDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMonth()); // June again

		click(f.myInviteLayout);
		assertEquals(ActMyFriend.class.getName(), next(f));
		// Twenty more invitees added to the seeded friend make a first page of 20 and one more row
		// on load-more. Their empty fullName marks them as having no real name.
		for (int i = 0; i < 20; i++) {
			JsonObject u = new JsonObject();
			u.addProperty("phone", "1350000" + (1000 + i));
			u.addProperty("recommend", USER);
			u.addProperty("regTime", "2026-01-0" + (i % 9 + 1) + " 10:00:00");
			u.addProperty("fullName", "");
			server.state.users.put(u.get("phone").getAsString(), u);
		}
		ActMyFriend m = start(ActMyFriend.class);
		Wait.until("page 1", () -> m.friends.size() == 20);
		m.friendListView.triggerLoadMore();
		Wait.until("page 2", () -> m.friends.size() == 21);
		View first = row(m.friendListView, 0);
		assertEquals("137****1111", text(first, R.id.tv_act_my_friend_listitm_tellphone));
		assertEquals("李娜", text(first, R.id.tv_act_my_friend_listitm_name));
		assertEquals("2024-08-15", text(first, R.id.tv_act_my_friend_listitme_time));
		assertEquals(View.VISIBLE, row(m.friendListView, 1).findViewById(R.id.ll_act_my_friend_listitm_no_realname).getVisibility());

		// The refresh starts with the server stopped, and the scroll comes before its reply. The
		// footer hint view may not exist yet, so the wait checks for null before comparing its
		// text with the error hint.
		server.stop(); // offline
		m.friendListView.triggerRefresh(); // a pull to refresh
		m.friendListView.scrollListBy(500); // and a scroll before the reply
		Wait.until("the failure shown", () -> m.friendListView.findViewById(R.id.xlistview_footer_hint_textview) != null
				&& m.getString(R.string.xlistview_footer_hint_error).equals(text(m.friendListView.findViewById(R.id.xlistview_footer_hint_textview))));
		// Choosing July while offline still clears June's rows, even though no new rows can load.
		click(f.calendarLayout);
		((DateSelectDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(2025, 6, 1);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_dialog_ok));
		assertEquals(0, f.inviteListView.getChildCount()); // June's rows go with the month
	}

	@Test
	public void experienceMoneyVouchersAndBidsOnTheGetApi() throws Exception {
		// The experience-money lists use the GET API, which needs the session
		// PersonalListsTest.session creates.
		PersonalListsTest.session(server, USER);
		// Giving the first voucher tybid 1 and adding a 500 purchase to the first bid makes one
		// voucher read as used and gives the bid list one row.
		server.state.users.get(USER).getAsJsonArray("tiyanVouchers").get(0).getAsJsonObject().addProperty("tybid", 1);
		JsonObject bought = new JsonObject();
		bought.addProperty("phone", USER);
		bought.addProperty("amount", 500);
		bought.addProperty("time", "2025-06-03 09:00:00");
		server.state.tiyanBids.get(0).getAsJsonArray("records").add(bought);
		ActTiyanMoney t = start(ActTiyanMoney.class);
		// The four vouchers are shown in the seeded order, with one used, two unused and one
		// expired.
		Wait.until("the vouchers", () -> t.juanData.size() == 4);
		String[] states = { "已使用", "未使用", "未使用", "已过期" };
		for (int i = 0; i < states.length; i++) {
			assertEquals(states[i], text(row(t.juanList, i), R.id.act_tiyan_money_listitem_left_status));
		}
		t.tabHost.setCurrentTab(1);
		Wait.until("the bids", () -> t.bidData.size() == 1);
		View r = row(t.bidList, 0);
		String[] shown = { "1", "500", "8.00%", "2025-06-08", "已还" }; // paid out 5 days on
		int[] ids = { R.id.act_tiyan_money_listitem_right_id, R.id.act_tiyan_money_listitem_right_amount,
				R.id.act_tiyan_money_listitem_right_rate, R.id.act_tiyan_money_listitem_right_nextday,
				R.id.act_tiyan_money_listitem_right_status };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], text(r, ids[i]));
		}
	}
}
