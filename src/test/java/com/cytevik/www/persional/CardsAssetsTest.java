/*
 * Exercises, under Robolectric and a fresh StubServer for each test, the HX depository card
 * binding, the assets screen, the bank card display, set and new screens, and the security, email
 * and safety screens. login() forms a real server session through ServerClient, so screens that
 * call the server see a logged-in user. pick() selects spinner items so their listener fires once.
 * post() and bank() act as the bank's web pages: they post the newest stored order to StubServer,
 * then hand the returned address to the screen's WebViewClient as the WebView would. Assertions
 * read both the views and server.state (users, orders, sessions).
 */
package com.cytevik.www.persional;

import static com.cytevik.www.persional.PersonalMoneyTest.click;
import static com.cytevik.www.persional.PersonalMoneyTest.inDialog;
import static com.cytevik.www.persional.PersonalMoneyTest.next;
import static com.cytevik.www.persional.PersonalMoneyTest.start;
import static com.cytevik.www.persional.PersonalMoneyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.orthers.ActHXBankCard;
import com.cytevik.www.orthers.ActHXReWiAction;
import com.cytevik.www.orthers.ActHXUserOpenAccount;
import com.cytevik.www.orthers.ActRecharge;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Against the stand-in: binding a card to the HX account, the assets screen, the bank card
 * screens and the security screens. The bank's card page is posted as the screen's WebView would post it. */
@RunWith(RobolectricTestRunner.class)
public class CardsAssetsTest {
	/**
	 * Reusing PersonalMoneyTest's users keeps the seeded balances, cards and account states those
	 * tests rely on.
	 */
	static final String USER = PersonalMoneyTest.USER, NEW_USER = PersonalMoneyTest.NEW_USER;
	StubServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the record held in server.state, which tests read and also change in place before
	 * starting a screen.
	 */
	JsonObject user(String phone) {
		return server.state.users.get(phone);
	}

	/**
	 * Takes the last element of bankCards, where newly saved cards are checked. An empty array
	 * makes the index -1 and the call throws.
	 */
	JsonObject lastCard(String phone) {
		JsonArray cards = user(phone).getAsJsonArray("bankCards");
		return cards.get(cards.size() - 1).getAsJsonObject();
	}

	/** Logged in as ActLogin leaves it, with a logged-in 6060 session formed as PersonalMoneyTest.session forms it
	 * (ServerClient.login keeps the session id under "", which holds the code 1). */
	void login(String phone) {
		// The order matters: loggedIn sets the app's login state, fetchSessionId gets a session,
		// and only then does logins post the user's stored loginKey under that session.
		PersonalMoneyTest.loggedIn(server, phone);
		ServerClient.fetchSessionId(app);
		ServerClient.requestServer(app, "okisbankapp/logins", "userid=" + phone + "&userpw=" + user(phone).get("loginKey").getAsString());
	}

	/** Picks the spinner's item as a touch does, firing its listener once (Robolectric's setSelection(int) fires it
	 * both at once and again on layout). */
	static void pick(Spinner s, int position) {
		// Passing false selects without animation. The 100 ms idle then lets the single queued
		// listener call run before the test goes on.
		s.setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** POSTs a form to the stand-in; returns the page, or the Location of a redirect. */
	static String post(int port, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.HOST + ":" + port + path).openConnection();
		c.setDoOutput(true);
		// Redirects are not followed, so the bank's return address can be read from the Location
		// header instead of being fetched.
		c.setInstanceFollowRedirects(false);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		// Only a 302 is treated as a redirect; any other status falls through to reading the body.
		if (c.getResponseCode() == 302) return c.getHeaderField("Location");
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes the whole stream one token. An empty body would throw
			// NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	/** The bank's card page: posts the latest order's RequestData and transCode (what the WebView posts) to the
	 * address, then the page's form with the fields, and tells the screen's WebViewClient the return address. */
	String bank(WebView web, int port, String path, String fields) throws Exception {
		JsonObject order = null;
		// Keeps the last value the iteration yields, which the tests treat as the newest order.
		// With no orders at all, order stays null and the next line throws.
		for (JsonObject o : server.state.orders.values()) order = o;
		// The order's messageData is URL-encoded because it goes into a form body.
		String page = post(port, path, "RequestData=" + URLEncoder.encode(order.get("messageData").getAsString(), "UTF-8")
				+ "&transCode=" + order.get("transCode").getAsString());
		// The page must carry a form posting to /hxbank/card/confirm; the failure message shows
		// the whole page.
		assertTrue(page, page.contains("action=\"/hxbank/card/confirm\""));
		// The fields argument starts with "&" so it can be appended directly after orderNo.
		String back = post(port, "/hxbank/card/confirm", "orderNo=" + order.get("orderNo").getAsString() + fields);
		// The screen watches page starts for its return address. Calling onPageStarted and
		// draining the looper lets it react, here by finishing.
		shadowOf(web).getWebViewClient().onPageStarted(web, back, null);
		shadowOf(Looper.getMainLooper()).idle();
		return back;
	}

	@Test
	public void bindCardToHxAccount() throws Exception {
		PersonalMoneyTest.loggedIn(server, USER);
		// The depository account is kept in preferences in XorCodec-encrypted form, which is how
		// the card screen finds it.
		PreferenceManager.getDefaultSharedPreferences(app).edit() // as the personal tab stores it
				.putString("HXEAcount", XorCodec.encrypt("9100000000001001")).commit();
		ActHXBankCard a = start(ActHXBankCard.class);
		WebView web = a.findViewById(R.id.wb_act_hx_bankcard_webview);
		// A WebViewClient being set marks that the screen has opened its bank page.
		Wait.until("the bank page", () -> shadowOf(web).getWebViewClient() != null);
		// The confirm step redirects to an address containing hxpreBankCardAdd.action, on which
		// the screen closes. The card number then shows up on the user record.
		assertTrue(bank(web, StubServer.JSON_PORT, "/hxbank/card", "&cardNo=6217000010002000300").contains("hxpreBankCardAdd.action"));
		assertTrue(a.isFinishing());
		assertEquals("6217000010002000300", user(USER).get("hxBankCardNo").getAsString());
	}

	@Test
	public void cardBindingNeedsDepositoryAccountAndRealName() throws Exception {
		// NEW_USER has neither a depository account nor a real name. Both card screens refuse and
		// close before any order is created, which the empty orders check confirms.
		login(NEW_USER);
		ActHXBankCard h = start(ActHXBankCard.class);
		Wait.until("refused", h::isFinishing);
		assertEquals("请先开通银行存管账户", Wait.toastText());
		ActBankdisplay d = start(ActBankdisplay.class);
		Wait.until("refused", d::isFinishing);
		assertEquals("请先进行实名认证", Wait.toastText());
		assertTrue(server.state.orders.isEmpty());
	}

	@Test
	public void assetsShowBothAccountsAndOpenTheirScreens() throws Exception {
		login(USER);
		ActAsset a = start(ActAsset.class);
		// A non-empty voucher total is taken as the sign that the asset replies have arrived
		// before the other fields are read.
		Wait.until("the assets", () -> !text(a.tiyanMoneyText).isEmpty());
		// The page1 fields show the first account and the page2 fields the depository account.
		// NEW_USER later shows dashes only on page 2.
		assertEquals("20,000.00", text(a.page1View.findViewById(R.id.tv_asset_allasset)));
		assertEquals("0.00", text(a.page1View.findViewById(R.id.tv_asset_viewpage1_touzi_money)));
		assertEquals("20,000.00", text(a.page1View.findViewById(R.id.tv_asset_viewpage1_usable_money)));
		assertEquals("30,000.00", text(a.page2AllAssetText));
		assertEquals("30,000.00", text(a.page2UsableMoneyText));
		assertEquals("3,500.00 元", text(a.tiyanMoneyText)); // the unused, unexpired vouchers
		assertEquals("3 个", text(a.redPacketNumText));
		assertEquals("2 张", text(a.addRateNoteNumText));

		click(a.page1RechargeButton);
		assertEquals(ActRecharge.class.getName(), next(a));
		// With no withdraw password set, withdrawing first asks in a dialog; confirming it opens
		// Acttxpwd1.
		click(a.page1WithdrawButton); // the withdraw check: no withdraw password yet
		click(inDialog(R.id.tv_show_my_dialog_OK));
		assertEquals(Acttxpwd1.class.getName(), next(a));
		// Depository recharge asks for an amount in a dialog before opening ActHXReWiAction.
		click(a.page2RechargeButton);
		((EditText) inDialog(R.id.ev_asset_view_dialog_money)).setText("100");
		click(inDialog(R.id.tv_asset_view_dialog_OK));
		assertEquals(ActHXReWiAction.class.getName(), next(a));
		// rows and screens are parallel arrays, so their orders must match.
		int[] rows = { R.id.rl_addratenote, R.id.rl_asset_redpacket, R.id.rl_asset_tiyanmoney };
		Class<?>[] screens = { ActMyAddRateNote.class, ActMyWelfareRedPack.class, ActTiyanMoney.class };
		for (int i = 0; i < rows.length; i++) {
			click(a.findViewById(rows[i]));
			assertEquals(screens[i].getName(), next(a));
		}
	}

	@Test
	public void assetsGateOnRealNameAndDepositoryAndSession() throws Exception {
		login(NEW_USER);
		ActAsset a = start(ActAsset.class);
		Wait.until("the assets", () -> !text(a.tiyanMoneyText).isEmpty());
		// Without a depository account the no-data layout is shown and the depository balance
		// becomes dashes.
		assertEquals(View.VISIBLE, a.huaxinNoDataLayout.getVisibility());
		assertEquals("- - - - - -", text(a.page2UsableMoneyText));
		// The first account's recharge checks for a real name first and routes to
		// ActRealnameVerify.
		click(a.page1RechargeButton);
		assertEquals("未实名", text(inDialog(R.id.tv_show_my_dialog_title)));
		click(inDialog(R.id.tv_show_my_dialog_OK));
		assertEquals(ActRealnameVerify.class.getName(), next(a));
		click(a.page2WithdrawButton);
		assertEquals("未开通E账户", text(inDialog(R.id.tv_show_my_dialog_title)));
		click(inDialog(R.id.tv_show_my_dialog_OK));
		assertEquals(ActHXUserOpenAccount.class.getName(), next(a));

		// With the session gone, the next asset request is answered as logged out, and the screen
		// toasts and closes.
		server.state.sessions.clear(); // the session is gone
		ActAsset b = start(ActAsset.class);
		Wait.until("closed", b::isFinishing);
		assertEquals("您还没登录，请登录后再试", Wait.toastText());
	}

	@Test
	public void bankDisplayBindsCardOnDepositoryPageAndShowsDefault() throws Exception {
		login(USER);
		ActBankdisplay d = start(ActBankdisplay.class);
		Wait.until("the bank page", () -> shadowOf(d.webView).getWebViewClient() != null);
		// The cards are fetched only when tab 1 is chosen. The default card number is then shown
		// masked.
		d.tabHost.setCurrentTab(1); // the cards: bankcardsget
		Wait.until("the default card", () -> !text(d.cardIdText).isEmpty());
		assertEquals("6222 **** **** **** 445", text(d.cardIdText));
		assertEquals("中国工商银行", text(d.bankNameText));

		// The depository card page is on BANK_PORT. Its return address is what makes the screen
		// finish.
		String back = bank(d.webView, StubServer.BANK_PORT, "/extService/ghbExtService.do", "&bankid=3&cardNo=6013820000123456789");
		assertEquals("http://www.return-page.example/", back);
		assertTrue(d.isFinishing());
		assertEquals("6013820000123456789", lastCard(USER).get("cardid").getAsString());
		assertEquals(3, lastCard(USER).get("bankid").getAsInt());
		// A card bound this way is added as a non-default card.
		assertFalse(lastCard(USER).get("isDefault").getAsBoolean());
	}

	@Test
	public void bankSetChangesDefaultCard() throws Exception {
		login(USER);
		// The card list comes from bankcardsget and is passed to ActBankset as a JSON string
		// extra, along with withdrawPsw false.
		String cards = new JSONObject(ServerClient.requestServer(app, "okisbankapp/bankcardsget", null)).getJSONArray("allcards").toString();
		ActBankset b = start(ActBankset.class, new Intent(app, ActBankset.class).putExtra("username", "张伟")
				.putExtra("userid", 1001).putExtra("cards", cards).putExtra("withdrawPsw", false));
		assertEquals("招商银行", text(b.bankListView.getChildAt(1).findViewById(R.id.tvbankname)));
		// Clicking row 1 and then confirming makes that card the default on the server.
		shadowOf(b.bankListView).performItemClick(1);
		click(inDialog(R.id.iv_bankset_ok));
		Wait.until("set", b::isFinishing);
		assertEquals("默认银行卡设置成功", Wait.toastText());
		// The screen returns code 188 with the chosen cardid. Because withdrawPsw was false, it
		// also opens Acttxpwd1.
		assertEquals(188, shadowOf(b).getResultCode());
		assertEquals("6214830100223344", shadowOf(b).getResultIntent().getStringExtra("cardid"));
		assertEquals(Acttxpwd1.class.getName(), next(b)); // no withdraw password yet
		assertEquals("6214830100223344", user(USER).get("bankCardNo").getAsString());
		assertEquals("招商银行", user(USER).get("bankName").getAsString());
		assertTrue(lastCard(USER).get("isDefault").getAsBoolean());

		// The second card has no cardid. The screen reports a data error and never sets an adapter
		// on the list.
		ActBankset bad = start(ActBankset.class, new Intent(app, ActBankset.class).putExtra("username", "张伟")
				.putExtra("cards", "[{\"bankid\":\"1\",\"cardid\":\"6222020200112233445\",\"default\":\"true\"},{\"bankid\":\"6\"}]"));
		assertEquals("数据出错，请稍后再试", Wait.toastText());
		assertNull(bad.bankListView.getAdapter());
	}

	@Test
	public void bankNewSavesCardInChosenTown() throws Exception {
		login(USER);
		ActBanknew n = start(ActBanknew.class, new Intent(app, ActBanknew.class).putExtra("username", "张伟"));
		// Position 0 of each spinner is its prompt, as the last bankNew test shows, so real
		// choices start at 1.
		pick(n.bankNameSpinner, 6); // 招商银行
		pick(n.provinceSpinner, 19); // 广东省: PayConstants.provinceids[19] is 44
		// Cities load only after a province is picked, so the test waits for the list rather than
		// picking at once. Towns are handled the same way.
		Wait.until("the cities", () -> n.citySpinner.getCount() == 4);
		pick(n.citySpinner, 1); // 广州市
		Wait.until("the towns", () -> n.townSpinner.getCount() == 4);
		assertEquals("天河区", n.townSpinner.getItemAtPosition(3));
		pick(n.townSpinner, 3);
		((EditText) n.findViewById(R.id.ed_bank_branch)).setText("广州天河支行");
		((EditText) n.findViewById(R.id.ed_bank_cardid1)).setText("6214830200556677");
		((EditText) n.findViewById(R.id.ed_bank_cardid2)).setText("6214830200556677");
		click(n.findViewById(R.id.iv_save));
		click(inDialog(R.id.iv_bankset_ok));
		Wait.until("saved", n::isFinishing);
		assertEquals(188, shadowOf(n).getResultCode());
		JsonObject card = lastCard(USER);
		assertEquals("6214830200556677", card.get("cardid").getAsString());
		// The card's bankcity holds the chosen town's code, not the city's.
		assertEquals("440106", card.get("bankcity").getAsString());
		assertEquals("广州天河支行", card.get("bankname").getAsString());
		assertEquals(6, card.get("bankid").getAsInt());
	}

	@Test
	public void bankNewChecksAndTownlessCity() throws Exception {
		login(USER);
		ActBanknew n = start(ActBanknew.class, new Intent(app, ActBanknew.class).putExtra("username", "张伟"));
		// With nothing filled in, the first check to fail is the bank choice.
		click(n.findViewById(R.id.iv_save));
		assertEquals("请选择开户银行", ShadowToast.getTextOfLatestToast());
		pick(n.bankNameSpinner, 1);
		pick(n.provinceSpinner, 19);
		Wait.until("the cities", () -> n.citySpinner.getCount() == 4);
		pick(n.citySpinner, 3); // 东莞市: no towns
		// A city without towns gets a single "-无-" entry instead of an empty list.
		Wait.until("no town", () -> n.townSpinner.getCount() == 1 && "-无-".equals(n.townSpinner.getItemAtPosition(0)));
		((EditText) n.findViewById(R.id.ed_bank_branch)).setText("东莞分行");
		((EditText) n.findViewById(R.id.ed_bank_cardid1)).setText("6222020200112233445");
		((EditText) n.findViewById(R.id.ed_bank_cardid2)).setText("6222020200112233446");
		click(n.findViewById(R.id.iv_save));
		// The two card numbers are compared on the screen, before anything is sent to the server.
		assertEquals("两次银行卡号填写不一致", ShadowToast.getTextOfLatestToast());
		((EditText) n.findViewById(R.id.ed_bank_cardid2)).setText("6222020200112233445");
		click(n.findViewById(R.id.iv_save));
		click(inDialog(R.id.iv_bankset_ok)); // 441900: a city without towns passes; the card is bound already
		// The wait also needs the toast's view, since the toast text is read from it. The screen
		// stays open, and the user still has only their two seeded cards.
		Wait.until("refused", () -> ShadowToast.getLatestToast().getView() != null && "该银行卡已绑定".equals(Wait.toastText()));
		assertFalse(n.isFinishing());
		assertEquals(2, user(USER).getAsJsonArray("bankCards").size());
	}

	@Test
	public void bankNewPromptsClearTheirChoices() throws Exception {
		login(USER);
		ActBanknew n = start(ActBanknew.class, new Intent(app, ActBanknew.class).putExtra("username", "张伟"));
		pick(n.bankNameSpinner, 6);
		pick(n.provinceSpinner, 19);
		Wait.until("the cities", () -> n.citySpinner.getCount() == 4);
		pick(n.citySpinner, 1);
		Wait.until("the towns", () -> n.townSpinner.getCount() == 4);
		pick(n.townSpinner, 3);
		((EditText) n.findViewById(R.id.ed_bank_branch)).setText("广州天河支行");
		((EditText) n.findViewById(R.id.ed_bank_cardid1)).setText("6214830200556677");
		((EditText) n.findViewById(R.id.ed_bank_cardid2)).setText("6214830200556677");
		// Clearing from the innermost spinner outward makes each save fail on the one just
		// cleared. This shows the checks run bank, province, city, town in that order.
		Spinner[] spinners = { n.townSpinner, n.citySpinner, n.provinceSpinner, n.bankNameSpinner };
		String[] asks = { "请选择开户银行所在区县", "请选择开户银行所在地区", "请选择开户银行所在省份", "请选择开户银行" };
		for (int i = 0; i < spinners.length; i++) {
			pick(spinners[i], 0); // back to the prompt
			click(n.findViewById(R.id.iv_save));
			assertEquals(asks[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void securityShowsTheAccountAndOpensItsScreens() throws Exception {
		login(USER);
		// A stored withdraw password makes the password row read as set and open Acttxpwd2 instead
		// of Acttxpwd1.
		user(USER).addProperty("withdrawPsw", "135790");
		ActSecurity s = start(ActSecurity.class);
		Wait.until("the account", () -> s.contentLayout.getVisibility() == View.VISIBLE);
		assertEquals("已绑定", text(s.findViewById(R.id.tv_security_menu_message_phone)));
		assertEquals("已认证", text(s.findViewById(R.id.tv_security_menu_message_realname)));
		assertEquals("未绑定", text(s.findViewById(R.id.tv_security_menu_message_email)));
		assertEquals("已设置", text(s.findViewById(R.id.tv_security_menu_message_password)));
		// A fully set-up account shows security_message3; the account without a real name gets
		// security_message1.
		assertEquals(s.getString(R.string.security_message3), text(s.gradeMessage));

		click(s.phoneRow);
		Intent phone = shadowOf(s).getNextStartedActivity();
		assertEquals(ActBindingPhone.class.getName(), phone.getComponent().getClassName());
		// The intent the row started is reused so the phone screen gets the same extras; it shows
		// the number masked.
		assertEquals("138****8000", text(start(ActBindingPhone.class, phone).phoneView));
		click(s.emailRow);
		assertEquals(ActBindingEmail.class.getName(), next(s));
		click(s.realNameRow);
		assertEquals(ActShowUserRealName.class.getName(), next(s));
		ActShowUserRealName r = start(ActShowUserRealName.class);
		assertEquals("张伟", text(r.nameText));
		assertEquals("110101199003071234", text(r.idText));
		click(s.bankCardRow);
		assertEquals(ActBankdisplay.class.getName(), next(s));
		click(s.passwordRow);
		assertEquals(Acttxpwd2.class.getName(), next(s));
	}

	@Test
	public void securityRowsOfAnAccountWithoutRealName() throws Exception {
		login(NEW_USER);
		ActSecurity s = start(ActSecurity.class);
		Wait.until("the account", () -> s.contentLayout.getVisibility() == View.VISIBLE);
		assertEquals("未认证", text(s.findViewById(R.id.tv_security_menu_message_realname)));
		assertEquals(s.getString(R.string.security_message1), text(s.gradeMessage));
		click(s.realNameRow);
		// Without a real name, both the real-name row and the bank card row lead to opening the
		// depository account.
		assertEquals(ActHXUserOpenAccount.class.getName(), next(s));
		click(s.bankCardRow);
		click(inDialog(R.id.tv_show_my_dialog_OK));
		assertEquals(ActHXUserOpenAccount.class.getName(), next(s));
		click(s.passwordRow);
		assertEquals(Acttxpwd1.class.getName(), next(s));

		server.state.sessions.clear(); // the session has ended
		ActSecurity ended = start(ActSecurity.class);
		Wait.until("closed", ended::isFinishing);
		assertEquals("您还没登录", Wait.toastText());
	}

	@Test
	public void bindingEmailLoadsInfoAndSafetyPageShows() throws Exception {
		login(USER);
		// The email screen has no field that shows its load finishing, so the test waits for the
		// AsyncTask pool's completed count to rise past its earlier value.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long before = pool.getCompletedTaskCount();
		ActBindingEmail e = start(ActBindingEmail.class);
		Wait.until("mypersonalinfo", () -> pool.getCompletedTaskCount() > before);
		click(e.findViewById(R.id.iv_bindingemail_getcheckdord)); // an empty handler in the first commit
		// This button has no visible effect: no toast, no new screen, and the screen stays open.
		assertNull(Wait.toastText());
		assertNull(next(e));
		assertFalse(e.isFinishing());
		server.state.sessions.clear();
		ActBindingEmail again = start(ActBindingEmail.class);
		// With the session cleared, the screen toasts and sends the user to ActLogin.
		Wait.until("not logged in", () -> "您还没登录，请登录后再试".equals(Wait.toastText()));
		assertEquals(ActLogin.class.getName(), next(again));

		String link = "http://" + StubServer.HOST + ":5050/page/safety";
		// The link arrives in the showlink extra and is loaded unchanged; a finished page closes
		// the loading dialog.
		ActSafetyeEnsure p = start(ActSafetyeEnsure.class, new Intent(app, ActSafetyeEnsure.class).putExtra("showlink", link));
		assertEquals(link, shadowOf(p.webView).getLastLoadedUrl());
		shadowOf(p.webView).getWebViewClient().onPageFinished(p.webView, link);
		assertFalse(p.loadingDialog.isShowing());
	}
}
