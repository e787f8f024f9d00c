/*
 * Drives the personal list screens as Robolectric activities against a StubServer whose in-memory
 * JSON the tests both seed and read back. setUp starts a new server and writes logged-in prefs.
 * Each test then edits server.state before opening a screen, and polls with Wait.until until the
 * screen's data shows. row and text read what a list really renders. invest and session put the
 * server into states that other screens would normally reach. The shared helpers (start, click,
 * next, waitToast, inDialog) and the login prefs come from PersonalMoneyTest, so both classes must
 * agree on USER.
 */
package com.cytevik.www.persional;

import static com.cytevik.www.persional.PersonalMoneyTest.click;
import static com.cytevik.www.persional.PersonalMoneyTest.inDialog;
import static com.cytevik.www.persional.PersonalMoneyTest.next;
import static com.cytevik.www.persional.PersonalMoneyTest.start;
import static com.cytevik.www.persional.PersonalMoneyTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.invest.ActBidDetailes;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.util.ServerClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The personal list jobs against the stand-in: messages, news, welfare, add-rate coupon notes, creditor
 * rights and trade records (invitations and experience money: PersonalInviteTest). */
@RunWith(RobolectricTestRunner.class)
public class PersonalListsTest {
	/**
	 * Shares PersonalMoneyTest's user so that loggedIn finds the seeded account with its messages,
	 * red packets, coupons and money details.
	 */
	static final String USER = PersonalMoneyTest.USER;
	/**
	 * A new StubServer for every test, so edits made to server.state in one test never reach the
	 * next.
	 */
	StubServer server;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Started before loggedIn, which registers the token in this server's state.
		server = StubServer.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Both statics are cleared because waits such as the badge check test instance != null,
		// and an instance left over from an earlier test would satisfy them at once.
		ActMainFragment.instance = null;
		PersonalFragment.instance = null;
		// Writes the prefs a login leaves and maps token-<phone> to the phone, so the JSON lists
		// accept the tokenId; the GET lists still need session.
		PersonalMoneyTest.loggedIn(server, USER);
	}

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so no server from one test is left running
		// into the next.
		server.stop();
	}

	/** A logged-in 6060 session formed as PersonalMoneyTest.session does: ServerClient.login keeps as the session id
	 * what it reads under "", the key that holds the code 1, so the session can't form as the code is written. */
	static void session(StubServer server, String phone) {
		// Runs first so that a session id sits in prefs; the logins request below then ties that
		// id to the phone on the server. Unlike PersonalMoneyTest.session nothing is asserted
		// here, so a login that did not take shows up only later, as a refusal from a GET list.
		ServerClient.fetchSessionId(RuntimeEnvironment.getApplication());
		// The password sent is the raw loginKey from the server's user record, not the XorCodec
		// form that loggedIn keeps in prefs.
		ServerClient.requestServer(RuntimeEnvironment.getApplication(), "okisbankapp/logins",
				"userid=" + phone + "&userpw=" + server.state.users.get(phone).get("loginKey").getAsString());
	}

	/** The row the list shows at this data position (after the list's header, if any); one below the screen is made
	 * by the list's adapter. */
	static View row(ListView list, int position) {
		// Idles the main looper first, so that pending layout and adapter updates have run and the
		// child views match the current data.
		shadowOf(Looper.getMainLooper()).idle();
		// Child index = data position + header views - first visible position; for example, data
		// position 0 with one header, while the header is first on screen, gives child 1.
		View shown = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// getChildAt gives null for a row off screen, and the adapter then builds one without a
		// recycled view; the header count is added here too because a ListView with headers
		// returns an adapter that counts them.
		return shown != null ? shown : list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	static String text(View v) {
		// Casts to TextView, so only text views may be passed.
		return PersonalMoneyTest.text(v);
	}

	static String text(View row, int id) {
		// Searches only inside the given row, so the same id in other rows is never matched.
		return text(row.findViewById(id));
	}

	JsonObject user() {
		// The tests edit this object in place and then expect the screens to show the change, so
		// it must be the server's own record.
		return server.state.users.get(USER);
	}

	JsonObject message(int i) {
		// Indexes the user's messages in stored order; copies appended by the tests sit after the
		// seeded three.
		return user().getAsJsonArray("messages").get(i).getAsJsonObject();
	}

	/** Invests through the stand-in's own service, as the invest screens do. */
	static void invest(StubServer server, String phone, int bid, int amount, String redp) {
		JsonObject req = new JsonObject();
		req.addProperty("tokenId", "token-" + phone);
		req.addProperty("creditId", bid);
		req.addProperty("bidAmount", amount);
		// bidMode and redp_id go to the service as given; an empty redp_id invests without a
		// packet, while a packet id also books the packet's money, as
		// tradeRecordsPagedFromTheMoneyMoved shows.
		req.addProperty("bidMode", 5);
		req.addProperty("redp_id", redp);
		// Registers the token here too, so the call is accepted even in a test that never called
		// loggedIn for this phone.
		server.state.tokens.put("token-" + phone, phone);
		// Fails the calling test at once unless the service answers 000000, so later waits never
		// run against an investment that was not made.
		assertEquals("000000", server.jsonApi.call("mbm_invest_req", req).get("result").getAsString());
	}

	@Test
	public void messagesPagedOpenedAndTheBadgeRefreshed() throws Exception {
		// Twenty copies of message 2 with ids 600 to 619 give 23 messages: a first page of 20, and
		// 3 more on the next.
		for (int i = 0; i < 20; i++) {
			JsonObject m = message(2).deepCopy();
			m.addProperty("id", 600 + i);
			user().getAsJsonArray("messages").add(m);
		}
		// Built through a controller rather than with start, because the controller is needed
		// later for receiveResult and for pause and resume.
		ActivityController<ActMainFragment> host = Robolectric.buildActivity(ActMainFragment.class).setup();
		host.get().showPersonalFragment("");
		// The badge still reads 2 after the copies were added, so the twenty copies of message 2
		// add no unread messages.
		Wait.until("the badge", () -> PersonalFragment.instance != null && "2".equals(text(PersonalFragment.instance.tv_personal_mag_dot)));
		PersonalFragment p = PersonalFragment.instance;
		click(p.llScrollView.findViewById(R.id.rl_personal_mymsg));
		// Kept, because receiveResult below must be handed the same intent that started ActMyMsg.
		Intent open = shadowOf(host.get()).getNextStartedActivity();
		ActMyMsg m = start(ActMyMsg.class, open);
		Wait.until("page 1", () -> m.messages.size() == 20);
		m.listView.triggerLoadMore(); // what scrolling to the last row does
		Wait.until("page 2", () -> m.messages.size() == 23);
		// Data row 0 is message(0), the one that the click below opens and marks read.
		assertEquals("充值到账通知", text(row(m.listView, 0), R.id.tv_mymsg_item_title));
		assertEquals("2025-03-02", text(row(m.listView, 0), R.id.tv_mymsg_item_time));

		// Position 1 is data row 0, because the list's header takes position 0, which is why
		// message(0) is the one marked read.
		m.listView.performItemClick(null, 1, 1);
		Intent details = shadowOf(m).getNextStartedActivity();
		assertEquals(ActMyMsg_details.class.getName(), details.getComponent().getClassName());
		// The server marks the message read before the details screen is even created, so the wait
		// does not depend on ActMyMsg_details.
		Wait.until("marked read", () -> message(0).get("isRead").getAsBoolean());
		ActMyMsg_details d = start(ActMyMsg_details.class, details);
		assertEquals("您的银行存管账户充值5000.00元已到账。", text(d.contents));
		assertEquals("2025-03-02", text(d.time));

		click(m.findViewById(R.id.iv_mymessage_back));
		// Back finishes with result code 99, the code that is handed to the host below.
		assertEquals(99, shadowOf(m).getResultCode());
		// The balance changes on the server before the result arrives, so only a refresh set off
		// by that result can show 49,999.00.
		user().addProperty("amount", 49999);
		shadowOf(host.get()).receiveResult(open, 99, null); // the fragment hears it (ActMainFragment hands it on)
		Wait.until("account refreshed", () -> "49,999.00".equals(text(p.tv_personal_balance)));
		// After the pause and resume the badge is expected at 1, one less than before, because
		// message(0) is now read.
		host.pause().resume();
		Wait.until("one unread left", () -> "1".equals(text(p.tv_personal_mag_dot)));
	}

	@Test
	public void messagesCheckedStayCheckedWhenTheNextPageLoads() throws Exception {
		for (int i = 0; i < 20; i++) {
			JsonObject m = message(2).deepCopy();
			m.addProperty("id", 600 + i);
			user().getAsJsonArray("messages").add(m);
		}
		ActMyMsg m = start(ActMyMsg.class);
		Wait.until("page 1", () -> m.messages.size() == 20);
		// Edit mode is switched on before the click, because without it a click opens the message,
		// as the first test shows.
		click(m.findViewById(R.id.iv_mymessage_button)); // edit mode
		m.listView.performItemClick(row(m.listView, 0), 1, 1);
		// The next page arrives after a row was chosen; the selection must survive the list
		// growing from 20 to 23.
		m.listView.triggerLoadMore();
		Wait.until("page 2", () -> m.messages.size() == 23);
		// Selection is kept by message id, so the first message's id must be the only one still
		// selected.
		assertEquals(Collections.singletonList(m.messages.get(0).get("id")), m.adapter.getSelectedIds());
	}

	@Test
	public void messagesEditModeMarksOrDeletesTheChosen() throws Exception {
		ActMyMsg m = start(ActMyMsg.class);
		Wait.until("the messages", () -> m.messages.size() == 3);
		// With edit mode off and nothing chosen, marking only gives a toast.
		click(m.setReadButton);
		waitToast("您没有选择消息");
		click(m.findViewById(R.id.iv_mymessage_button)); // edit mode
		// Position 2 is data row 1, that is message(1).
		m.listView.performItemClick(row(m.listView, 1), 2, 2);
		click(m.setReadButton);
		waitToast("标记成功");
		assertTrue(message(1).get("isRead").getAsBoolean());
		// Only the chosen message changed: message(1) is read and message(0) is still unread.
		assertFalse(message(0).get("isRead").getAsBoolean());
		// A successful mark leaves edit mode, which hides the toolbar.
		assertEquals(View.GONE, m.editToolbar.getVisibility());

		// Waits for the list to reload after marking, so the clicks below land on current rows.
		Wait.until("reloaded", () -> m.messages.size() == 3);
		click(m.findViewById(R.id.iv_mymessage_button));
		m.listView.performItemClick(row(m.listView, 0), 1, 1);
		// Positions 1 and 3 choose data rows 0 and 2, which leaves message(1), id 502, as the only
		// survivor.
		m.listView.performItemClick(row(m.listView, 2), 3, 3);
		click(m.deleteButton);
		// Deleting needs the dialog's OK; the server's messages change only after it.
		click(inDialog(R.id.iv_mymsg_delete_OK));
		waitToast("删除成功");
		JsonArray left = user().getAsJsonArray("messages");
		assertEquals(1, left.size());
		assertEquals(502, left.get(0).getAsJsonObject().get("id").getAsInt());
		Wait.until("the one left", () -> m.messages.size() == 1);
	}

	@Test
	public void newsListAndTheAssetPageItNames() throws Exception {
		ActNews n = start(ActNews.class);
		ListView list = (ListView) n.findViewById(R.id.lv_news_list);
		// getCount counts header and footer views too, so 1 here means the single news row and no
		// extra views.
		assertEquals(1, list.getCount());
		assertEquals("我在测试新闻标题", text(row(list, 0), R.id.tv_news_title));
		ActDisplayNews d = start(ActDisplayNews.class, new Intent().putExtra("title", "新闻").putExtra("time", "2025-06-01")
				.putExtra("content_title", "个人中心说明").putExtra("filename", "personal.html"));
		assertEquals("file:///android_asset/personal.html", shadowOf(d.webView).getLastLoadedUrl());
		assertEquals("个人中心说明", text(d.contentTitleView));
		assertEquals("2025-06-01", text(d.timeView));
		click(d.backButton);
		// Back only finishes the screen.
		assertTrue(d.isFinishing());
	}

	@Test
	public void welfareRedPacketsAndAddRateCoupons() throws Exception {
		// A credit_id on the second coupon marks it as used on bid 2003, so the welfare totals
		// count only the other coupon.
		user().getAsJsonArray("addRates").get(1).getAsJsonObject().addProperty("credit_id", 2003); // used on bid 2003
		ActMyWelfare w = start(ActMyWelfare.class);
		// 170 元 is 100 + 50 + 20, the three unused packets, with the expired 30 left out; 1 张 is
		// the one unused coupon of the two.
		Wait.until("the totals", () -> "170 元".equals(text(w.redPackMoney)) && "1 张".equals(text(w.addRateNumber)));
		assertEquals(View.VISIBLE, w.redPackDot.getVisibility());
		click(w.redPackLayout);
		assertEquals(ActMyWelfareRedPack.class.getName(), next(w));
		// Opening the packet list sets packet 0's red_status to 1 on the server, which is why a
		// new welfare screen shows no dot.
		Wait.until("seen", () -> user().getAsJsonArray("redPackets").get(0).getAsJsonObject().get("red_status").getAsInt() == 1);
		// A new screen is started rather than reusing w, so the dot is read from the updated
		// server state.
		ActMyWelfare again = start(ActMyWelfare.class);
		Wait.until("no dot", () -> again.redPackDot.getVisibility() == View.GONE);

		ActMyWelfareRedPack r = start(ActMyWelfareRedPack.class);
		Wait.until("the packets", () -> r.dataList.size() == 4);
		// Expected values in the server's order: three unused packets, then one expired.
		String[] money = { "100", "50", "20", "30" }, state = { "未使用", "未使用", "未使用", "已过期" };
		for (int i = 0; i < 4; i++) {
			assertEquals(money[i], text(row(r.listView, i), R.id.tv_redbag_mine_list_item_money));
			assertEquals(state[i], text(row(r.listView, i), R.id.tv_redbag_mine_list_item_clock));
		}
		click(r.useRoleView);
		assertEquals(ActMyWelfareRedPackUseHelp.class.getName(), next(r));

		ActMyWelfareAddRate a = start(ActMyWelfareAddRate.class);
		Wait.until("the coupons", () -> a.rateList.size() == 2);
		assertEquals("1.0%", text(row(a.listView, 0), R.id.tv_mywelfare_addrate_list_item_decimal));
		View used = row(a.listView, 1);
		assertEquals("已使用", text(used, R.id.tv_mywelfare_addrate_list_item_clock));
		// The invest link of a used coupon carries its credit_id as the string extra "id".
		click(used.findViewById(R.id.tv_mywelfare_addrate_list_item_invest));
		Intent bid = shadowOf(a).getNextStartedActivity();
		assertEquals("2003", bid.getStringExtra("id"));
		ActBidDetailes d = start(ActBidDetailes.class, bid);
		// The wait on the bid amount shows that the bid page loaded bid 2003 from the id it was
		// handed.
		Wait.until("the bid it was used on", () -> "10.00万".equals(text(d.findViewById(R.id.tv_bid_details_amount))));
		click(a.useRoleText);
		assertEquals(ActMyWelfareAddRateUseHelp.class.getName(), next(a));
		ActMyWelfareRedPackUseHelp h1 = start(ActMyWelfareRedPackUseHelp.class);
		click(h1.findViewById(R.id.iv_redpacket_ueshelp_back));
		ActMyWelfareAddRateUseHelp h2 = start(ActMyWelfareAddRateUseHelp.class);
		click(h2.findViewById(R.id.iv_add_rate_ueshelp_back));
		// Each help screen's back button only finishes that screen.
		assertTrue(h1.isFinishing() && h2.isFinishing());
	}

	@Test
	public void aScrollWhileRefreshingFindsNoStaleRows() throws Exception {
		// Ten copies of each kind's first item, renamed through redp_id, give 4 + 10 = 14 packets
		// and 2 + 10 = 12 coupons, enough rows to scroll.
		for (String kind : new String[] { "redPackets", "addRates" }) {
			for (int i = 0; i < 10; i++) {
				JsonObject p = user().getAsJsonArray(kind).get(0).getAsJsonObject().deepCopy();
				p.addProperty("redp_id", kind + i);
				user().getAsJsonArray(kind).add(p);
			}
		}
		ActMyWelfareRedPack r = start(ActMyWelfareRedPack.class);
		Wait.until("the packets", () -> r.dataList.size() == 14);
		ActMyWelfareAddRate a = start(ActMyWelfareAddRate.class);
		Wait.until("the coupons", () -> a.rateList.size() == 12);
		for (XListView list : new XListView[] { r.listView, a.listView }) {
			// Lays the list out first, so that the scroll below has rows to move.
			row(list, 0);
			list.triggerRefresh(); // a pull to refresh
			list.scrollListBy(500); // and a scroll before the reply
		}
		// Passes only when each list again holds exactly its full count after the reply, neither
		// emptied by the refresh nor doubled by it.
		Wait.until("reloaded", () -> r.dataList.size() == 14 && a.rateList.size() == 12);
	}

	@Test
	public void addRateNotesByStateOnTheGetApi() throws Exception {
		// The add-rate notes come from the GET API, which needs the 6060 session and not only the
		// token.
		session(server, USER);
		JsonArray rates = user().getAsJsonArray("addRates");
		rates.get(1).getAsJsonObject().addProperty("credit_id", 2003);
		rates.get(1).getAsJsonObject().addProperty("decimal", 7); // a 7% coupon
		// A copy of the usable coupon with a past timestamp fills the expired tab.
		JsonObject expired = rates.get(0).getAsJsonObject().deepCopy();
		expired.addProperty("timestamp", "2025-01-31 23:59:59");
		rates.add(expired);
		ActMainFragment main = start(ActMainFragment.class);
		// The main screen is put on its personal tab first, so the home tab being checked later
		// proves that the use button switched it.
		main.showPersonalFragment("");
		ActMyAddRateNote n = start(ActMyAddRateNote.class);
		// One usable note: coupon 0. Coupon 1 is used and the copy has expired.
		Wait.until("usable", () -> n.noUseNotes.size() == 1);
		View usable = row(n.noUseListView, 0);
		assertEquals("+1.0%", text(usable, R.id.tv_addrate_note_item_rate));
		assertEquals("限制条件：无限制", text(usable, R.id.tv_addrate_note_item_use_limit));
		// Tab 0 lists usable notes, tab 1 used ones and tab 2 expired ones.
		n.tabHost.setCurrentTab(1);
		Wait.until("used", () -> n.usedNotes.size() == 1);
		// The used coupon's 7 shows as 7.0, without the plus sign and percent that the usable tab
		// adds.
		assertEquals("7.0", text(row(n.usedListView, 0), R.id.tv_addrate_note_item_rate));
		assertEquals("限制条件：限制投资30天以上标的可抵用", text(row(n.usedListView, 0), R.id.tv_addrate_note_item_use_limit));
		n.tabHost.setCurrentTab(2);
		Wait.until("expired", () -> n.timeOutNotes.size() == 1);
		assertEquals("有效期至：2025-01-31", text(row(n.timeOutListView, 0), R.id.tv_addrate_note_item_use_time));

		click(n.useHelpButton);
		assertEquals(ActMyAddRateNoteUserHelp.class.getName(), next(n));
		// Back on tab 0 before clicking, so that the usable row is the one laid out.
		n.tabHost.setCurrentTab(0);
		click(row(n.noUseListView, 0).findViewById(R.id.iv_addrate_note_item_button_state)); // "use"
		assertTrue(n.isFinishing());
		assertTrue(main.homeTab.isChecked());
		ActMyAddRateNoteUserHelp help = start(ActMyAddRateNoteUserHelp.class);
		click(help.findViewById(R.id.iv_redpacket_ueshelp_back));
		assertTrue(help.isFinishing());
	}

	@Test
	public void creditorRightsByTheBidsStatusAndTheirContracts() throws Exception {
		invest(server, USER, 2001, 1000, ""); // bidding
		invest(server, USER, 2003, 1000, ""); // repaying, made today: its contract is not made yet
		invest(server, USER, 2004, 500, ""); // repaid, made long ago
		// Statuses are set after investing; the existing comments name 5 as repaying and 6 as
		// repaid, and 2001 keeps its bidding status.
		server.state.bid("2003").addProperty("creditStatus", 5);
		server.state.bid("2004").addProperty("creditStatus", 6);
		// Index 2 is the third investment, the one in 2004; an older time lets its contract exist,
		// while the one in 2003, made today, has none.
		user().getAsJsonArray("investments").get(2).getAsJsonObject().addProperty("time", "2025-06-01 10:00:00");
		ActMyCreditor c = start(ActMyCreditor.class);
		Wait.until("bidding", () -> c.activeItems.size() == 1);
		View bidding = row(c.activeList, 0);
		assertEquals("1000.00元", text(bidding, R.id.tv_creditor_list_item_01_amount));
		assertEquals("57.50%", text(bidding, R.id.tv_creditor_list_item_01_progress)); // 115000 of 200000 raised
		assertEquals("8.00%", text(bidding, R.id.tv_creditor_list_item_01_rate));

		// tabHost is static on ActMyCreditor, so it is reached through the class rather than
		// through c.
		ActMyCreditor.tabHost.setCurrentTab(1);
		Wait.until("repaying", () -> c.recoveredItems.size() == 1);
		View repaying = row(c.recoveredList, 0);
		assertEquals("5.83元", text(repaying, R.id.tv_creditor_list_item_02_recoverAcc)); // 1000 * 7% * 30 / 360
		assertEquals("2025-10-30", text(repaying, R.id.tv_creditor_list_item_02_term));
		click(repaying.findViewById(R.id.tv_creditor_list_item_02_look));
		// With no contract made yet, looking gives only a toast and opens no screen.
		waitToast("合同暂未生成");

		ActMyCreditor.tabHost.setCurrentTab(2);
		Wait.until("repaid", () -> c.settledItems.size() == 1);
		View repaid = row(c.settledList, 0);
		assertEquals("55.00元", text(repaid, R.id.tv_creditor_list_item_03_makeMoney));
		click(repaid.findViewById(R.id.tv_creditor_list_item_03_look));
		// Only the settled bid opens its contract page, whose showUrl names bid 2004 along with
		// the inventId and godId parameters.
		Intent agree = Wait.nextActivity(c);
		String url = agree.getStringExtra("showUrl");
		// Compared from /contract on, so the check holds whatever host and port the URL starts
		// with.
		assertEquals("/contract?creditId=2004&inventId=3&godId=1001", url.substring(url.indexOf("/contract")));
		ActMyCreditorAgree page = start(ActMyCreditorAgree.class, agree);
		// The WebView loads exactly the URL it was handed.
		assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void tradeRecordsPagedFromTheMoneyMoved() throws Exception {
		// Ten deposits of 100; i % 9 + 1 keeps the day a single digit from 1 to 9, with i = 9
		// wrapping back to 1.
		for (int i = 0; i < 10; i++) {
			JsonObject d = new JsonObject();
			d.addProperty("type", "充值");
			d.addProperty("amount", 100);
			d.addProperty("freeze", 0);
			d.addProperty("remark", "账户充值");
			d.addProperty("time", "2025-06-0" + (i % 9 + 1) + " 10:00:00");
			user().getAsJsonArray("moneyDetails").add(d);
		}
		invest(server, USER, 2001, 1000, "1001-1"); // 红包 +20, then 投资 -1000 frozen
		ActTradeRecord t = start(ActTradeRecord.class);
		// Page 1 holds 10 of the 12 records: the ten deposits plus the packet and investment
		// records that invest adds.
		Wait.until("page 1", () -> t.tradeList.size() == 10);
		// Newest first: the investment, then its packet, then a deposit; the third column tells
		// frozen money from income.
		String[][] rows = { { "投资", "1000.00", "冻结" }, { "红包", "20.00", "收入" }, { "充值", "100.00", "收入" } };
		for (int i = 0; i < rows.length; i++) {
			// Asks t.adapter directly, so i is a data position with no header offset.
			View r = t.adapter.getView(i, null, t.listView);
			assertEquals(rows[i][0], text(r, R.id.tv_trade_list_item_trade_type));
			assertEquals(rows[i][1], text(r, R.id.tv_trade_list_item_trade_amount));
			assertEquals(rows[i][2], text(r, R.id.tv_trade_list_item_trade_freeze));
		}
		t.listView.triggerLoadMore();
		// 12 is the full set, so page 2 adds the last two records.
		Wait.until("page 2", () -> t.tradeList.size() == 12);
	}

	/** The JSON lists check the tokenId; the GET lists need a logged-in 6060 session. */
	@Test
	public void listsRefuseAnUnknownTokenOrNoSession() throws Exception {
		// A tokenId that the server never issued, so the JSON lists refuse it.
		prefs.edit().putString("tokenId", "expired").commit();
		ActMyWelfare w = start(ActMyWelfare.class);
		// The welfare screen closes itself on the refusal.
		Wait.until("closed", w::isFinishing);
		assertEquals("登录已失效，请重新登录", Wait.toastText());
		ActTradeRecord t = start(ActTradeRecord.class);
		waitToast("登录已失效，请重新登录");
		// Nothing is added to the trade list from the refused reply.
		assertEquals(0, t.tradeList.size());

		ActMyAddRateNote n = start(ActMyAddRateNote.class);
		waitToast("您还没登录，请登录后再试");
		// No session exists in this test, so the GET list asks for a login and opens ActLogin.
		assertEquals(ActLogin.class.getName(), next(n));
		ActTiyanMoney m = start(ActTiyanMoney.class); // reads the list without the code: a reply without one is an error
		waitToast("网络不可用，请稍后再试");
		// The failed reply leaves the list empty.
		assertEquals(0, m.juanData.size());
	}
}
