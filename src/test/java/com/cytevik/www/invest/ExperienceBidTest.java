/*
 * Exercises the experience-bid screens, ActTiyanBidDetaile and ActTiyanBidInput, over the GET API
 * of a fresh StubServer per test, reusing InvestTest's start, click, text and toast helpers. A
 * test first registers the app's session id for USER in the server state, starts a screen, waits
 * for its lists to fill, ticks voucher rows and taps submit. The server's users and tiyanBids
 * objects are live, so after a purchase the test reads back which vouchers were spent and how much
 * of the bid remains. Without a session the input screen closes with the not-logged-in toast.
 */
package com.cytevik.www.invest;

import static com.cytevik.www.invest.InvestTest.USER;
import static com.cytevik.www.invest.InvestTest.click;
import static com.cytevik.www.invest.InvestTest.start;
import static com.cytevik.www.invest.InvestTest.text;
import static com.cytevik.www.invest.InvestTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.util.ServerClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The experience-bid jobs on the GET API: the bid, its records and vouchers, buying with vouchers. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceBidTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A 6060 session the stand-in knows as the user's: fetchSessionId as the app does, then the stand-in's session
	 * map (ServerClient.login would store "1" as the session id; see AccountTest.getApiRegistrationAndSession). */
	void getSession(String phone) {
		server.state.sessions.put(ServerClient.fetchSessionId(RuntimeEnvironment.getApplication()), phone);
	}

	static void tick(ListView list, int row) {
		// Runs pending work on the main looper so the ListView has laid out its rows; getChildAt
		// would return null for a row not yet built.
		shadowOf(Looper.getMainLooper()).idle();
		// Clicks the row's checkbox, so calling this twice on one row ticks and then unticks it.
		list.getChildAt(row).findViewById(R.id.act_tiyanbid_list_items_box).performClick();
	}

	JsonObject voucher(int i) {
		// Reads the live server object, so after a purchase its tybid field shows whether the
		// voucher was spent.
		return server.state.users.get(USER).getAsJsonArray("tiyanVouchers").get(i).getAsJsonObject();
	}

	@Test
	public void experienceBidBuysWithVouchersAndASecondLookShowsIt() throws Exception {
		getSession(USER);
		voucher(2).addProperty("experienceNum", "1001"); // the end of TY1001
		ActTiyanBidDetaile t = start(ActTiyanBidDetaile.class, new Intent().putExtra("id", "1"));
		// All three must hold at once: three vouchers, one earlier record, and the remaining
		// amount 998000.00.
		Wait.until("the bid, records and vouchers", () -> t.voucherList.size() == 3 && t.investRecordList.size() == 1
				&& "998000.00元".equals(text(t, R.id.tv_tiyan_bid_details_ketou_money)));
		assertEquals("8.0", text(t, R.id.tv_tiyan_bid_details_rate));
		assertEquals("2000元", text(t, R.id.tv_tiyan_bid_details_msg4));
		tick(t.voucherListView, 0);
		tick(t.voucherListView, 1);
		tick(t.voucherListView, 2);
		click(t, R.id.iv_tiyan_bid_details_submit);
		// Rows 0 and 1 total 1500 and row 2 is 2000, so all three make 3500, over the 2000
		// per-person limit, and nothing is sent.
		assertEquals("体验标每人限购2000.0元!", toast());
		// Unticking row 2 leaves 1500, within the limit.
		tick(t.voucherListView, 2);
		assertEquals("1500.00元", text(t, R.id.iv_tiyan_bid_details_select_money));
		assertEquals("1.67元", text(t, R.id.tv_tiyan_bid_details_profit)); // 1500 * 8% * 5 / 360
		click(t, R.id.iv_tiyan_bid_details_submit);
		Wait.until("bought", t::isFinishing);
		assertEquals("购买成功，您此次购买金额为1500.0元", toast());
		assertEquals(88, shadowOf(t).getResultCode());
		// Voucher 0 was spent in the purchase while voucher 2, unticked, stays unspent.
		assertEquals(1, voucher(0).get("tybid").getAsInt());
		assertEquals(0, voucher(2).get("tybid").getAsInt());

		ActTiyanBidDetaile again = start(ActTiyanBidDetaile.class, new Intent().putExtra("id", "1"));
		// The second look shows only the one unspent voucher, two records, and 998000 - 1500 =
		// 996500 remaining.
		Wait.until("the second look", () -> again.voucherList.size() == 1 && again.investRecordList.size() == 2
				&& "996500.00元".equals(text(again, R.id.tv_tiyan_bid_details_ketou_money)));
		assertEquals("138****8000", again.investRecordList.get(0).get("tenderName"));
		tick(again.voucherListView, 0); // 2000 more: within the screen's limit, over the person's on the server
		click(again, R.id.iv_tiyan_bid_details_submit);
		Wait.until("refused", again::isFinishing);
		assertEquals("体验标每人限购2000元", toast());
		assertEquals(0, voucher(2).get("tybid").getAsInt());
		// The refused purchase leaves the remaining amount where the first purchase put it.
		assertEquals(996500, server.state.tiyanBids.get(0).get("syMoney").getAsDouble(), 0);
	}

	@Test
	public void experienceVoucherPurchase() throws Exception {
		getSession(USER);
		voucher(1).addProperty("experienceNum", "1003"); // the end of TY1003
		Intent intent = new Intent().putExtra("id", 1).putExtra("rate", "8%").putExtra("term", "5").putExtra("term_unit", "天");
		ActTiyanBidInput in = start(ActTiyanBidInput.class, intent);
		Wait.until("the vouchers", () -> in.experienceList.size() == 3);
		// 998000 over 100 gives the 9980 shown beside it.
		assertEquals("￥998,000", text(in, R.id.iv_tiyan_bid_remaining));
		assertEquals("(9980份)", text(in, R.id.iv_tiyan_bid_remaining_unit));
		tick(in.listView, 2);
		tick(in.listView, 1);
		// Ticked twice, row 1 ends unticked, leaving only row 2 chosen.
		tick(in.listView, 1);
		View row = in.listView.getChildAt(2);
		// The checkbox state must come from the item, not from the reused view: bound to item 0
		// the row shows unchecked, bound back to item 2 it shows checked.
		in.listAdapter.getView(0, row, in.listView); // the checked row scrolled away and reused for another ticket
		assertFalse(((CheckBox) row.findViewById(R.id.act_tiyanbid_list_items_box)).isChecked());
		in.listAdapter.getView(2, row, in.listView);
		assertTrue(((CheckBox) row.findViewById(R.id.act_tiyanbid_list_items_box)).isChecked());
		assertEquals("2,000.00元", text(in, R.id.iv_tiyan_bid_select_money));
		// 2000 * 8% * 5 / 360 = 2.222, shown as 2.22.
		assertEquals("2.22元", text(in, R.id.tv_tiyan_bid_profit));
		click(in, R.id.iv_tiyan_bid_submit);
		Wait.until("bought", in::isFinishing);
		assertEquals("购买成功，您此次购买金额为2000.0元", toast());
		assertEquals(88, shadowOf(in).getResultCode());
		assertEquals(1, voucher(2).get("tybid").getAsInt());
		// 998000 - 2000 = 996000.
		assertEquals(996000, server.state.tiyanBids.get(0).get("syMoney").getAsDouble(), 0);
		// Index 1 because the bid already had one record, so the new one is appended after it.
		assertEquals(USER, server.state.tiyanBids.get(0).getAsJsonArray("records").get(1).getAsJsonObject().get("phone").getAsString());
	}

	@Test
	public void experienceVouchersNeedALoggedInSession() throws Exception {
		// No getSession here, so the server does not know the app's session.
		ActTiyanBidInput in = start(ActTiyanBidInput.class, new Intent().putExtra("id", 1).putExtra("rate", "8")
				.putExtra("term", "5").putExtra("term_unit", "天"));
		Wait.until("closed", in::isFinishing);
		assertEquals("您还没登录，请登录后再试", toast());
	}
}
