/*
 * Runs the invest screens under Robolectric against a StubServer started fresh for each test: the
 * bid list with its paging and tabs, bid details, platform investing, coupon and red-packet
 * choice, the depository flow through the bank's page, the agreement and the bid documents. Tests
 * log a user in by writing the prefs and a server token, open a screen with start, drive it with
 * click, which idles the main looper around the tap, and then read the server's live JSON state to
 * check balances, remaining bid amounts and records. For the depository bid the PostingWebView
 * shadow captures the form the screen posts, and post sends it over real HTTP to the server's bank
 * page. Its static fields are reset in setUp because they outlive each test.
 */
package com.cytevik.www.invest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.XView.ProgressBarRound;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.orthers.ActHXBidInvest;
import com.cytevik.www.orthers.ActRegistAndCreditAgree;
import com.cytevik.www.util.XorCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The invest jobs against the stand-in: bid list and details, investing (platform and HX), packets. */
@RunWith(RobolectricTestRunner.class)
public class InvestTest {
	/**
	 * USER has accounts and vouchers in the server state; NEW_USER has no depository account, as
	 * the guide-dialog check relies on.
	 */
	static final String USER = "13800138000", NEW_USER = "13900139000";
	StubServer server;
	Application app;
	SharedPreferences prefs;

	/** Robolectric's WebView loads nothing; this one keeps what the screen posts, as a page's form would be sent. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static so the test can read what the activity's WebView posted; it keeps the last post
		 * only and is cleared in setUp.
		 */
		static String url;
		static byte[] data;

		@Implementation
		protected void postUrl(String u, byte[] d) {
			url = u;
			data = d;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Cleared so each test's main activity sets a new instance rather than one left by an
		// earlier test.
		ActMainFragment.instance = null;
		PostingWebView.url = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setClass fills in the component, so callers may pass a bare Intent with only extras;
		// setup runs create, start and resume.
		return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	static void click(Activity a, int id) {
		// Idles before the tap so views and pending posts are ready, and after it so the work the
		// tap posts has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		// Null-tolerant so it can be polled inside Wait.until before any dialog exists.
		TextView t = d == null ? null : d.findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	/** The latest toast: ServerClient.showToast writes its text into its own view. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Looks for the custom text view first; a plain toast has no such view and falls back to
		// its own text.
		TextView v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.tv_toast_message);
		return v != null ? v.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The prefs a login leaves (as ActLogin stores them), with a tokenId the stand-in knows (as in AccountTest). */
	JsonObject loggedIn(String phone) {
		JsonObject u = server.state.users.get(phone);
		// The server must map the token to the phone, or requests made with it would not be
		// recognised as this user's.
		server.state.tokens.put("token-" + phone, phone);
		// userID and userPhone are stored encrypted with XorCodec, so the screens that decode them
		// get the real values.
		prefs.edit().putBoolean("userislogin", true).putString("tokenId", "token-" + phone)
				.putString("userID", XorCodec.encrypt(u.get("id").getAsString()))
				.putString("userPhone", XorCodec.encrypt(phone)).commit();
		// Returns the live server user, so the caller can change its vouchers or read its balances
		// after an investment.
		return u;
	}

	/** The bid's screen once its details and the user's balance (the one of its category) have loaded. */
	ActBidDetailes details(String id, String balance) throws Exception {
		ActBidDetailes d = start(ActBidDetailes.class, new Intent().putExtra("id", id));
		// The balance text alone is not enough, since the loading dialog may still be up and block
		// the next tap.
		Wait.until("the bid", () -> balance.equals(text(d, R.id.tv_bid_details_keyongyue)) && !d.loadingDialog.isShowing());
		return d;
	}

	/** Types the amount, ticks the agreement and taps the invest button. */
	static void invest(ActBidDetailes d, String amount) {
		((EditText) d.findViewById(R.id.et_bid_details_rengoufenshu)).setText(amount);
		// Amount first, then the agreement box, then the tap, since the screen checks both when
		// the button is pressed.
		d.agreeCheckBox.setChecked(true);
		click(d, R.id.iv_bid_details_submit);
	}

	JsonObject bid(String id) {
		return server.state.bid(id);
	}

	double money(JsonObject u, String k) {
		return u.get(k).getAsDouble();
	}

	JsonObject lastDetail(JsonObject u) {
		JsonArray a = u.getAsJsonArray("moneyDetails");
		// Takes the last entry, the one the most recent operation appended; an empty array would
		// throw.
		return a.get(a.size() - 1).getAsJsonObject();
	}

	@Test
	public void bidListPagesRefreshesOpensABidAndShowsAnEmptyCategory() throws Exception {
		ActMainFragment main = start(ActMainFragment.class, new Intent());
		click(main, R.id.rb_main_invest);
		Wait.until("the invest tab", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InvestFragment));
		InvestFragment f = (InvestFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(x -> x instanceof InvestFragment).findFirst().get();
		// Page 1 holds five bids.
		Wait.until("page 1", () -> f.allLoanItems.size() == 5);
		View row = f.allLoanAdapter.getView(1, null, f.allLoanListView);
		assertEquals("三板股权B2002", ((TextView) row.findViewById(R.id.tv_intvest_fgm_itemt_title)).getText().toString());
		assertEquals("9.0~10.0", ((TextView) row.findViewById(R.id.tv_intvest_fgm_itemt_rate)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_intvest_fgm_itemt_hx).getVisibility());
		View sold = f.allLoanAdapter.getView(0, null, f.allLoanListView); // 114000 of 200000
		ProgressBarRound ring = (ProgressBarRound) sold.findViewById(R.id.tv_intvest_fgm_itemt_percentage);
		assertEquals(57, ring.getProgress());
		ring.setMax(0);
		// The ring shows 114000 of 200000 as 57 percent.
		ring.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))); // draws, without dividing by zero
		XListView list = f.allLoanListView;
		list.setSelection(list.getCount() - 1); // scrolled to the last row, which starts page 2's load
		// Measure and layout apply the new selection so the list's scroll state reaches the last
		// row.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 400 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } })
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0)); // and a drag up past the footer meanwhile
		// Page 2 adds three bids for eight in all, and the list stops loading more after it.
		Wait.until("page 2, the last", () -> f.allLoanItems.size() == 8 && f.allLoanListView.loadMoreStopped);
		assertEquals(2, f.allLoanListView.getCurrentPage());
		f.allLoanListView.triggerRefresh(); // the pull
		assertEquals(f.allLoanListView.getAdapter().getCount(), f.allLoanListView.getCount()); // told of the emptied list
		Wait.until("page 1 again", () -> f.allLoanItems.size() == 5);

		// List position 1 opens bid 2001, the item at adapter index 0, so list positions run one
		// ahead of adapter indices.
		f.allLoanListView.performItemClick(null, 1, 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActBidDetailes.class.getName(), next.getComponent().getClassName());
		assertEquals("2001", next.getStringExtra("id"));
		assertEquals("0", next.getStringExtra("ptbdtype"));

		f.threeBoardListView.triggerRefresh(); // one tab's load still running when another tab's starts
		f.iCarLoanListView.triggerRefresh();
		Wait.until("each tab's own bids", () -> f.threeBoardItems.size() == 2 && f.iCarLoanItems.size() == 2);
		click(main, R.id.act_fg_invest_title_three_board);
		Wait.until("the equity bids", () -> f.threeBoardItems.size() == 2);
		// Removes the loanType 4 bids, which the car-loan tab shows, so its next load comes back
		// empty.
		server.state.bids.removeIf(b -> b.get("loanType").getAsInt() == 4);
		click(main, R.id.act_fg_invest_title_i_car_loan);
		Wait.until("no car loans", () -> f.iCarLoanNoDataView.getVisibility() == View.VISIBLE);
		assertTrue(f.iCarLoanItems.isEmpty());

		// Keeps only the bids already shown on page 1, so a request for page 2 returns nothing.
		server.state.bids.removeIf(b -> f.allLoanItems.stream().noneMatch(i -> i.get("id").equals(b.get("id").getAsString())));
		f.allLoanListView.loadMoreStopped = false; // as a pull leaves it
		f.allLoanListView.triggerLoadMore(); // the page after the last full one is empty
		Wait.until("the end of the list", () -> f.allLoanListView.loadMoreStopped);
		// An empty later page ends the list without showing the no-data view, and the five rows
		// stay.
		assertEquals(View.GONE, f.allLoanNoDataView.getVisibility());
		assertEquals(5, f.allLoanItems.size());
	}

	@Test
	public void bidDetailsShowTheBidRecordsEstimateAndDocuments() throws Exception {
		loggedIn(USER);
		ActBidDetailes d = details("2001", "20000.00");
		assertEquals("8.0", text(d, R.id.tv_bid_details_rate));
		// 200000 shown in units of ten thousand, 20.00.
		assertEquals("20.00万", text(d, R.id.tv_bid_details_amount));
		assertEquals("投资进度：57 %", text(d, R.id.tv_bid_details_progress));
		assertEquals(57, d.progressBar.getProgress());
		d.progressBar.setMax(0);
		d.progressBar.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
		// 200000 - 114000 = 86000 still open for investment.
		assertEquals("86000.00 元", text(d, R.id.tv_bid_details_ketou_money));
		assertEquals("3个月", text(d, R.id.tv_bid_details_term) + text(d, R.id.tv_bid_details_term_unit));
		assertEquals("按月付息到期还本", text(d, R.id.tv_bid_details_msg1));
		assertEquals("100元起投", text(d, R.id.tv_bid_details_buy_limit));
		assertEquals("立即投标", text(d, R.id.iv_bid_details_submit));
		Wait.until("the records", () -> d.investRecords.size() == 2);
		assertEquals("136****2222", d.investRecords.get(0).get("godphone"));
		assertEquals("2025-06-02", d.investRecords.get(0).get("bidTime"));

		((EditText) d.findViewById(R.id.et_bid_details_rengoufenshu)).setText("10000");
		// 10000 * 8% * 3 / 12 = 200, the expected benefit for the three-month term.
		assertEquals("200.00元", text(d, R.id.tv_bid_details_benefit));
		click(d, R.id.ll_act_bid_details_bid_details_title);
		assertTrue(shadowOf(d.bidDetailsWebView).getLastLoadData().data.contains("借款人经营小型超市"));
		assertFalse(d.bidDetailsWebView.getSettings().getAllowFileAccess()); // the server's HTML reads no local files
		click(d, R.id.ll_act_bid_details_relative_data_title);
		Wait.until("the contract picture", () -> d.relativeDataAdapter.getCount() == 1);
		d.relativeDataGrid.performItemClick(null, 0, 0);
		Dialog gallery = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("借款合同", text(gallery, R.id.tv_relative_data_gallery_text));
		gallery.findViewById(R.id.iv_relative_data_gallery_right).performClick();
		assertEquals("已是最后一张!", toast());
		d.contractList.add(d.contractList.get(0)); // a second document whose picture is still loading
		// Opens the gallery on the first of the two entries, so the right arrow moves to the one
		// whose picture has not arrived.
		d.showContractGallery(0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_relative_data_gallery_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ActBidDetailes repaying = start(ActBidDetailes.class, new Intent().putExtra("id", "2005"));
		// A bid in repayment shows the repayment status on the submit button instead of the invest
		// label.
		Wait.until("a bid in repayment", () -> "还款中".equals(text(repaying, R.id.iv_bid_details_submit)));
	}

	@Test
	public void investInAPlatformBid() throws Exception {
		JsonObject u = loggedIn(USER);
		u.add("addRates", new JsonArray()); // no coupon, and 500 is under every red packet's least amount
		ActBidDetailes d = details("2001", "20000.00");
		invest(d, "500");
		Wait.until("the confirm dialog", () -> !d.loadingDialog.isShowing() && ShadowDialog.getLatestDialog() != d.loadingDialog);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The message carries the amount typed and the bid's id.
		assertEquals("您即将投资500元\n至2001号借款标，\n是否确认购买？", text(confirm, R.id.tv_show_my_dialog_content));
		confirm.findViewById(R.id.tv_show_my_dialog_OK).performClick();
		Wait.until("the success dialog", () -> ShadowDialog.getLatestDialog() != confirm && !d.loadingDialog.isShowing());
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("恭喜您!\n投资已成功！", text(done, R.id.tv_show_my_dialog_content));

		// 86000 - 500 = 85500, and the new record makes three.
		assertEquals(85500, bid("2001").get("restBidAmount").getAsInt());
		assertEquals(3, bid("2001").getAsJsonArray("records").size());
		// 20000 - 500 = 19500 available, with the 500 moved to the frozen balance.
		assertEquals(19500, money(u, "platformAvailablebal"), 0);
		assertEquals(500, money(u, "platformFrozbl"), 0);
		assertEquals(2001, u.getAsJsonArray("investments").get(0).getAsJsonObject().get("bidId").getAsInt());
		assertEquals("投资", lastDetail(u).get("type").getAsString());
		assertEquals(-500, lastDetail(u).get("amount").getAsDouble(), 0);
		done.findViewById(R.id.tv_show_my_dialog_OK).performClick();
		// OK on the success dialog closes the details screen.
		assertTrue(d.isFinishing());
	}

	@Test
	public void eachBrokenRuleShowsItsMessageAndSendsNothing() throws Exception {
		// Not logged in: the bid loads but the tap only toasts the login message.
		ActBidDetailes out = start(ActBidDetailes.class, new Intent().putExtra("id", "2001"));
		Wait.until("the bid", () -> "8.0".equals(text(out, R.id.tv_bid_details_rate)));
		invest(out, "1000");
		assertEquals("您未登录，请先登录！", toast());

		loggedIn(USER);
		ActBidDetailes d = details("2001", "20000.00");
		// Tapping with no amount and no tick fails on the agreement first.
		click(d, R.id.iv_bid_details_submit);
		assertEquals("同意示例平台借款协议才可以投标", toast());
		// Each rule is checked on its own: empty, zero, and not a multiple of 100.
		String[][] rules = { { "", "请先输入投资金额" }, { "0", "投资金额不能为0，请重新输入" }, { "150", "投资金额须为100的整数倍" } };
		for (String[] r : rules) {
			invest(d, r[0]);
			assertEquals(r[1], toast());
		}
		// 30000 is over the 20000 balance, so a dialog appears instead of a toast.
		invest(d, "30000");
		assertEquals("账户余额不足\n请先充值！", text(ShadowDialog.getLatestDialog(), R.id.tv_show_my_dialog_content));
		ActBidDetailes car = details("2004", "20000.00");
		invest(car, "200");
		// Bid 2004 needs at least 500, so 200 is refused.
		assertEquals("标的起投金额 500", toast());
		// None of the refused attempts reached the server: no investment and the bid's remaining
		// amount unchanged.
		assertEquals(0, server.state.users.get(USER).getAsJsonArray("investments").size());
		assertEquals(86000, bid("2001").get("restBidAmount").getAsInt());

		loggedIn(NEW_USER); // no depository account: a depository bid shows the guide
		ActBidDetailes hx = details("2002", "0.00");
		invest(hx, "1000");
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.show_hx_guide_dialog_update) != null);
	}

	@Test
	public void investWithAnAddRateCoupon() throws Exception {
		JsonObject u = loggedIn(USER);
		ActBidDetailes d = details("2001", "20000.00");
		invest(d, "1000");
		// With usable coupons the tap opens the picker screen instead of the confirm dialog.
		Intent pick = Wait.nextActivity(d);
		assertEquals(ActBidInputSure.class.getName(), pick.getComponent().getClassName());
		ActBidInputSure sure = start(ActBidInputSure.class, pick);
		// usable: 1001-1 (1000 at least); not 1001-2 (5000), 1001-3 (6 months), 1001-4 (expired), 1001-a2 (day bids)
		assertEquals(1, sure.redPackItems.size());
		assertEquals("1001-1", sure.redPackId); // the largest is chosen first
		assertEquals(1, sure.addRateItems.size());
		sure.addRateList.performItemClick(null, 0, 0);
		// Choosing an add-rate coupon clears the chosen red packet, so only one kind is sent.
		assertEquals("", sure.redPackId);
		click(sure, R.id.tv_act_bidinput_sure_confirm);
		assertEquals(100, shadowOf(sure).getResultCode());
		assertEquals("1001-a1", shadowOf(sure).getResultIntent().getStringExtra("addrateId"));

		// Hands the picker's result back to the details screen, which then submits the investment.
		shadowOf(d).receiveResult(pick, 100, shadowOf(sure).getResultIntent());
		Wait.until("the success dialog", () -> "恭喜您!\n投资已成功！".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_show_my_dialog_content)));
		JsonObject inv = u.getAsJsonArray("investments").get(0).getAsJsonObject();
		assertEquals("1001-a1", inv.get("interest_id").getAsString());
		// No red packet id was sent, so the packet keeps credit_id 0 below while the coupon is
		// tied to bid 2001.
		assertEquals("", inv.get("redp_id").getAsString());
		assertEquals(2001, u.getAsJsonArray("addRates").get(0).getAsJsonObject().get("credit_id").getAsInt());
		assertEquals(0, u.getAsJsonArray("redPackets").get(0).getAsJsonObject().get("credit_id").getAsInt());
		// 20000 - 1000 = 19000.
		assertEquals(19000, money(u, "platformAvailablebal"), 0);
	}

	/** Sends a form to the bank's page as the WebView would; returns {Location, body}. */
	static String[] post(String url, byte[] form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed so the Location header of the bank's answer can be returned.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			// Reads the body byte by byte until end of stream; UTF-8 decoding keeps the Chinese
			// text whole.
			for (int b; (b = in.read()) >= 0; ) body.write(b);
		}
		return new String[] { c.getHeaderField("Location"), body.toString("UTF-8") };
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// The regex is the failure message, so a page missing the field shows which pattern
		// failed.
		assertTrue(regex, m.find());
		return m.group(1);
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void investInADepositoryBidWithARedPacketThroughTheBankPage() throws Exception {
		JsonObject u = loggedIn(USER);
		ActBidDetailes d = details("2002", "30000.00"); // a depository bid: the HX balance
		invest(d, "1000");
		Intent pick = Wait.nextActivity(d);
		ActBidInputSure sure = start(ActBidInputSure.class, pick);
		assertEquals(2, sure.redPackItems.size()); // 1001-1, and 1001-3 on a 6-month bid
		// Of the two usable packets the larger, 1001-3, is chosen first.
		assertEquals("1001-3", sure.redPackId);
		click(sure, R.id.tv_act_bidinput_sure_confirm);
		shadowOf(d).receiveResult(pick, 100, shadowOf(sure).getResultIntent());
		// For a depository bid the picker's result starts ActHXBidInvest instead of investing
		// directly, passing the packet as rpids.
		Intent hxIntent = shadowOf(d).getNextStartedActivity();
		assertEquals(ActHXBidInvest.class.getName(), hxIntent.getComponent().getClassName());
		assertEquals("1001-3", hxIntent.getStringExtra("rpids"));

		ActHXBidInvest hx = start(ActHXBidInvest.class, hxIntent);
		// The screen posts its form to the bank page through the shadowed WebView; the wait ends
		// once the URL is captured.
		Wait.until("the bank form posted", () -> PostingWebView.url != null);
		// The order exists but stays pending until the bank page's own form is sent back.
		assertEquals("pending", server.state.hxOrders.get("HX1").get("status").getAsString());
		String page = post(PostingWebView.url, PostingWebView.data)[1];
		assertTrue(page.contains("存管账户 9100000000001001"));
		String action = find("action=\"([^\"]+)\"", page);
		// Pulls the action and orderNo out of the bank page and submits them, as the page's form
		// would; the answer is a redirect.
		String[] back = post(action, ("orderNo=" + find("name=\"orderNo\" value=\"([^\"]+)\"", page)).getBytes("UTF-8"));
		assertTrue(back[0].contains("preLoadInvestRecord.action"));
		WebView web = hx.findViewById(R.id.new_newbidcilks_webview);
		// Starting a page at the redirect's URL is what makes the screen finish with result 66.
		shadowOf(web).getWebViewClient().onPageStarted(web, back[0], null);
		assertTrue(hx.isFinishing());
		assertEquals(66, shadowOf(hx).getResultCode());
		// Passing result 66 back to the details screen closes it too.
		shadowOf(d).receiveResult(hxIntent, 66, null);
		assertTrue(d.isFinishing());

		// 320000 - 1000 = 319000 remaining on bid 2002.
		assertEquals(319000, bid("2002").get("restBidAmount").getAsInt());
		assertEquals(29050, money(u, "hxAvailablebal"), 0); // 30000 + the 50 red packet - 1000
		assertEquals(1000, money(u, "hxFrozbl"), 0);
		assertEquals(2002, u.getAsJsonArray("redPackets").get(2).getAsJsonObject().get("credit_id").getAsInt());
		assertEquals("1001-3", u.getAsJsonArray("investments").get(0).getAsJsonObject().get("redp_id").getAsString());
		assertEquals("投资", lastDetail(u).get("type").getAsString());
		assertEquals("done", server.state.hxOrders.get("HX1").get("status").getAsString());
	}

	@Test
	public void loanAgreementFromTheBid() throws Exception {
		ActBidDetailes d = start(ActBidDetailes.class, new Intent().putExtra("id", "2001"));
		click(d, R.id.tv_bid_details_agreement);
		Intent agree = shadowOf(d).getNextStartedActivity();
		// The agreement screen is opened with article 107, whose HTML it then loads.
		assertEquals("107", agree.getStringExtra("articleId"));
		WebView page = start(ActRegistAndCreditAgree.class, agree).findViewById(R.id.wb_act_regist_and_creditor_agree_webview);
		Wait.until("the agreement", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("出借人与借款人就借款事项达成如下协议"));
	}

	@Test
	public void bidDocumentsGridAndGallery() throws Exception {
		ActInvestDetaile_ShowMsm docs = start(ActInvestDetaile_ShowMsm.class, new Intent().putExtra("bidid", "2001"));
		Wait.until("the documents", () -> docs.picList.size() == 1);
		assertEquals("借款合同-1", docs.picList.get(0).get("picname"));
		// The view URL carries the picture id and a count after the path.
		assertTrue(docs.picList.get(0).get("viewurl").endsWith("/img/contract2001.png?picid=c2001&c=1"));
		docs.gridView.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, docs.overlayLayout.getVisibility());
		click(docs, R.id.iv_invest_detail_showmsm_right);
		assertEquals("已是最后一张!", toast());
		// Back hides the enlarged picture instead of closing the screen.
		docs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, docs.overlayLayout.getVisibility());

		// Bid 2003 has no documents, so the screen shows its no-data text.
		ActInvestDetaile_ShowMsm none = start(ActInvestDetaile_ShowMsm.class, new Intent().putExtra("bidid", "2003"));
		Wait.until("no documents", () -> none.noDataText.getVisibility() == View.VISIBLE);
	}
}
