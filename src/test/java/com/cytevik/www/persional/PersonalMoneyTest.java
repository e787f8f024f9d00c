/*
 * Holds the helpers the personal tests share, and drives the personal tab, user info, recharge,
 * withdraw and withdraw-password screens against a StubServer. setUp starts a server and clears
 * the static screen instances. Tests then call loggedIn, which writes the login prefs and
 * registers a token, and, where GET endpoints are hit, session, in that order, before opening
 * screens. The helpers start activities through Robolectric, idle the main looper around clicks,
 * and poll with Wait.until for toasts, dialogs and account data. Results are checked both on
 * screen and in server.state. tearDown resets the payer's static answer and stops the server.
 */
package com.cytevik.www.persional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevik.pay.MobileSecurePayer;
import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.home.HomeFragment;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.main.ActUserRegist;
import com.cytevik.www.orthers.ActHXBankCard;
import com.cytevik.www.orthers.ActHXUserOpenAccount;
import com.cytevik.www.orthers.ActRecharge;
import com.cytevik.www.orthers.ActUserRiskEvaluation;
import com.cytevik.www.orthers.ActWithdraw;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The personal money jobs against the stand-in: the personal tab, user info, recharge, withdraw and the
 * withdraw password (the bank depository's screens: orthers/HXDepositoryTest). */
@RunWith(RobolectricTestRunner.class)
public class PersonalMoneyTest {
	/**
	 * USER is the seeded account that holds money; NEW_USER is used where the account gates must
	 * turn a user away.
	 */
	static final String USER = "13800138000", NEW_USER = "13900139000";
	StubServer server;
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ActMainFragment.instance = null;
		// Cleared so that personal() waits for this test's fragment, not one left by an earlier
		// test.
		PersonalFragment.instance = null;
	}

	@After
	public void tearDown() {
		// The paid answer is static state on MobileSecurePayer; resetting it keeps
		// rechargePlatformAccount's switch from reaching later tests.
		MobileSecurePayer.answerPaidForTest(false);
		server.stop();
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// already resumed and on screen.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> c) {
		// An explicit intent naming the class, for screens that need no extras.
		return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	static void click(View v) {
		// Idles before the click so that pending layout and posted work are done and the view is
		// in its current state.
		shadowOf(Looper.getMainLooper()).idle();
		v.performClick();
		// Idles after it, so work the click posts, such as showing a dialog or starting an
		// activity, has run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View v) {
		// Casts to TextView, so any other view throws ClassCastException.
		return ((TextView) v).getText().toString();
	}

	static String next(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so each call sees the next started
		// screen; an implicit intent gives its action, and no intent gives null.
		return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	static void waitToast(String text) throws Exception {
		// Wait.until keeps polling until the latest toast has exactly this text.
		Wait.until("toast " + text, () -> text.equals(Wait.toastText()));
	}

	/** Waits for the latest dialog to hold the view, and returns it. */
	static View inDialog(int id) throws Exception {
		// All three checks are needed: neither a dismissed dialog nor a shown one without the view
		// may end the wait.
		Wait.until("a dialog with its view", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	JsonObject user(String phone) {
		// The server's own record; the tests edit it and then read back what the screens changed.
		return server.state.users.get(phone);
	}

	double money(String phone, String field) {
		// Read as a double, so that the assertEquals calls with delta 0 compare whole and decimal
		// amounts alike.
		return user(phone).get(field).getAsDouble();
	}

	/** The prefs a login leaves (as ActLogin stores them), with a tokenId the stand-in knows. */
	public static void loggedIn(StubServer server, String phone) {
		JsonObject u = server.state.users.get(phone);
		// Mapping the token to the phone is what makes the JSON endpoints accept it.
		server.state.tokens.put("token-" + phone, phone);
		// Ids, phone, card and keys are stored XorCodec-encrypted and the rest plain; commit
		// writes synchronously, so a screen started next already sees them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("userislogin", true).putString("tokenId", "token-" + phone)
				.putString("userID", XorCodec.encrypt(u.get("id").getAsString()))
				.putString("userPhone", XorCodec.encrypt(phone)).putString("photoURL", u.get("picture").getAsString())
				.putString("fullName", u.get("fullName").getAsString()).putString("userAliases", u.get("aliases").getAsString())
				.putString("idNumber", XorCodec.encrypt(u.get("idNumber").getAsString()))
				.putString("bankCardNo", XorCodec.encrypt(u.get("bankCardNo").getAsString()))
				.putString("loginKey", XorCodec.encrypt(u.get("loginKey").getAsString()))
				.putString("isIDNumber", u.get("isIDNumber").getAsString()).commit();
	}

	void loggedIn(String phone) {
		loggedIn(server, phone);
	}

	/**
	 * A logged-in 6060 session for the GET API. ServerClient.login stores the session id it reads under "", which can
	 * only hold the code 1 (see AccountTest.getApiRegistrationAndSession), so the session is formed as the app forms it
	 * (fetchSessionId) and logged in with the same okisbankapp/logins request, keeping the id fetchSessionId stored.
	 */
	void session(String phone) {
		ServerClient.fetchSessionId(app);
		ServerClient.requestServer(app, "okisbankapp/logins", "userid=" + phone + "&userpw=" + user(phone).get("loginKey").getAsString());
		// Proves that the server now maps the stored session id to this phone, so a later GET
		// refusal cannot come from a failed login.
		assertEquals(phone, server.state.sessions.get(prefs.getString("sessionid", "")));
	}

	/** The main screen on its personal tab, once the tab shows the account. */
	PersonalFragment personal(String pending) throws Exception {
		ActMainFragment main = start(ActMainFragment.class);
		// The pending string is handed on unchanged, as ActLockSetup passes it after a login.
		main.showPersonalFragment(pending);
		Wait.until("the personal tab", () -> PersonalFragment.instance != null);
		final PersonalFragment p = PersonalFragment.instance;
		// Logged in, the tab is expected to fetch the account, and the wait lasts until the
		// balance is filled; logged out, no account is expected.
		if (prefs.getBoolean("userislogin", false)) {
			Wait.until("the account", () -> !text(p.tv_personal_balance).isEmpty());
		}
		return p;
	}

	@Test
	public void personalTabLoggedOut() throws Exception {
		PersonalFragment p = personal("");
		assertEquals("- - - -", text(p.tv_personal_balance));
		assertEquals(View.VISIBLE, p.ll_user_login_dialog.getVisibility());
		click(p.tvLoginButton);
		// next removes each started intent, so the register click below is checked on its own.
		assertEquals(ActLogin.class.getName(), next(p.getActivity()));
		click(p.llRegistButton);
		assertEquals(ActUserRegist.class.getName(), next(p.getActivity()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pictures: an avatar not yet cached decodes to none
	public void personalTabLoggedIn() throws Exception {
		loggedIn(USER);
		JsonObject packet = new JsonObject();
		packet.addProperty("credit_id", 0);
		packet.addProperty("timestamp", "2099-12-31 23:59:59");
		packet.addProperty("red_status", 0);
		// A packet with red_status 0 and a timestamp far ahead is unseen and unexpired, which
		// should light the welfare dot.
		user(USER).getAsJsonArray("redPackets").add(packet);
		final PersonalFragment p = personal("loginAction"); // as ActLockSetup after a login
		// 50,000.00 is the user's amount and 20,000.00 its platformAvailablebal, shown with
		// thousands separators and two decimals.
		assertEquals("50,000.00", text(p.tv_personal_balance));
		assertEquals("20,000.00", text(p.tv_personal_view01_PT_usemoney02));
		assertEquals("30,000.00", text(p.tv_personal_view02_HX_usemoney01));
		assertEquals("张伟您好！", text(p.tv_personal_userhello));
		// The tab stores the HX account number it received in prefs, XorCodec-encrypted.
		assertEquals("9100000000001001", XorCodec.decrypt(prefs.getString("HXEAcount", "")));
		Wait.until("unread badge", () -> "2".equals(text(p.tv_personal_mag_dot)) && p.tv_personal_mag_dot.isShown());
		Wait.until("red packet dot", () -> p.iv_my_welfare_dot.getVisibility() == View.VISIBLE);
		inDialog(R.id.show_risk_evaluation_dialog_go).performClick(); // act_fxtest_req: not yet tested
		assertEquals(ActUserRiskEvaluation.class.getName(), next(p.getActivity()));
		Wait.until("avatar cached under the phone", () -> !prefs.getString(USER, "").isEmpty()); // ActUser and ActUnLock read it

		int[] rows = { R.id.ll_personal_creditorsrights, R.id.ll_personal_deal_record, R.id.ll_personal_myredpacket,
				R.id.ll_personal_invitefriend, R.id.ll_personal_gesture_lock, R.id.rl_personal_mymsg, R.id.iv_personal_head,
				R.id.tv_personal_view02_HX_open };
		Class<?>[] screens = { ActMyCreditor.class, ActTradeRecord.class, ActMyWelfare.class, ActInviteFriend.class,
				ActGestures_checkpassword.class, ActMyMsg.class, ActUser.class, ActHXUserOpenAccount.class };
		for (int i = 0; i < rows.length; i++) {
			View row = p.llScrollView.findViewById(rows[i]);
			// Rows that are not under llScrollView sit in vView02, hence the fallback lookup; next
			// then pairs each row with its own screen.
			click(row == null ? p.vView02.findViewById(rows[i]) : row);
			assertEquals(screens[i].getName(), next(p.getActivity()));
		}
	}

	@Test
	public void personalTabGatesRechargeAndWithdraw() throws Exception {
		loggedIn(USER);
		PersonalFragment p = personal("");
		Activity main = p.getActivity();
		click(p.tv_personal_view01_PT_recharge02);
		assertEquals(ActRecharge.class.getName(), next(main));
		click(p.tv_personal_view01_PT_withdraw02);
		assertEquals(ActWithdraw.class.getName(), next(main));
		click(p.tv_personal_view02_HX_recharge01);
		// The HX recharge opens a money dialog in place of a screen.
		assertNotNull(inDialog(R.id.ev_asset_view_dialog_money));

		user(USER).addProperty("isWithdrawals", 1); // the platform account's withdrawals are offline
		user(USER).addProperty("platformAvailablebal", 0);
		// With withdrawals offline and 0 available, the platform withdraw should show a dialog;
		// the wait on isWithdrawals makes sure the refresh landed before the click.
		p.refreshAccountInfo();
		Wait.until("refreshed", () -> p.isWithdrawals == 1);
		click(p.tv_personal_view01_PT_withdraw02);
		assertEquals("非存管账户提现功能已下线", text(inDialog(R.id.tv_show_my_dialog_title)));

		loggedIn(NEW_USER); // no real name, no card, no HX account
		// Only the prefs changed to the new user; refreshAccountInfo loads that user's account,
		// and the empty hxEAcount shows the refresh has landed.
		p.refreshAccountInfo();
		Wait.until("refreshed", () -> "".equals(p.hxEAcount));
		click(p.tv_personal_view01_PT_recharge02);
		assertNotNull(inDialog(R.id.tv_show_no_realname_dialog_rename));
		click(p.tv_personal_view02_HX_withdraw01);
		// The guide dialog's button leads to opening an HX account.
		click(inDialog(R.id.show_hx_guide_dialog_update));
		assertEquals(ActHXUserOpenAccount.class.getName(), next(main));
	}

	@Test
	public void userInfoAndLogOut() throws Exception {
		loggedIn(USER);
		// Stored up front, as the personal tab stores it after its refresh, for the HX card row
		// that ActUser opens.
		prefs.edit().putString("HXEAcount", XorCodec.encrypt("9100000000001001")).commit();
		ActivityController<ActMainFragment> host = Robolectric.buildActivity(ActMainFragment.class).setup();
		ActMainFragment main = host.get();
		main.showPersonalFragment("");
		host.pause().stop().saveInstanceState(new Bundle()); // as Android leaves it beneath a full-screen activity
		ActUser u = start(ActUser.class);
		assertEquals(USER, text(u.findViewById(R.id.tv_act_user_phonetell)));
		assertEquals("已认证", text(u.findViewById(R.id.tv_act_user_realname)));
		assertEquals("男", text(u.findViewById(R.id.tv_user_sex)));
		assertEquals("1990-03-07", text(u.findViewById(R.id.tv_user_birthday)));
		assertEquals("6222020200112233445", text(u.findViewById(R.id.tv_act_user_our_bank_card)));
		int[] rows = { R.id.rl_act_user_realname, R.id.rl_act_user_hx_eacount_card, R.id.rl_act_user_risk_evaluation };
		Class<?>[] screens = { ActShowUserRealName.class, ActHXBankCard.class, ActUserRiskEvaluation.class };
		for (int i = 0; i < rows.length; i++) {
			click(u.findViewById(rows[i]));
			assertEquals(screens[i].getName(), next(u));
		}

		click(u.findViewById(R.id.iv_user_exit));
		Wait.until("logged out", u::isFinishing);
		assertFalse(prefs.getBoolean("userislogin", true));
		assertEquals("", prefs.getString("userPhone", null));
		// Logging out clears the login flag, blanks the stored phone and removes the token on the
		// server, so the old tokenId no longer works.
		assertFalse(server.state.tokens.containsKey("token-" + USER));
		host.restart().resume();
		// Brought back, the main screen shows its home tab with HomeFragment visible, not the
		// personal tab it left.
		assertTrue(main.homeTab.isChecked());
		assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HomeFragment && f.isVisible()));
	}

	@Test
	public void userInfoReadsOldIdNumbers() throws Exception {
		loggedIn(USER);
		prefs.edit().putString("idNumber", XorCodec.encrypt("110101900307124")).commit(); // 15 digits
		ActUser u = start(ActUser.class);
		// A 15-digit number carries a two-digit year, so the birthday shows without the century,
		// and the sex shown differs from the one for USER's seeded number.
		assertEquals("女", text(u.findViewById(R.id.tv_user_sex)));
		assertEquals("90-03-07", text(u.findViewById(R.id.tv_user_birthday)));
	}

	@Test
	public void rechargePlatformAccount() throws Exception {
		loggedIn(USER);
		ActRecharge r = start(ActRecharge.class);
		// The card is shown with only its first and last four digits.
		assertEquals("6222 **** **** 3445", text(r.findViewById(R.id.tv_recharge_acccard)));
		((EditText) r.findViewById(R.id.et_recharge_money)).setText("100");
		click(r.findViewById(R.id.iv_recharge_recharge));
		assertEquals("您已取消充值！", text(inDialog(R.id.tv_show_my_dialog_content))); // the billing stand-in's default
		// The cancel answer comes after the order was already made: the server holds this one
		// order, with account and amount.
		JsonObject order = server.state.orders.values().iterator().next();
		assertEquals("platform", order.get("account").getAsString());
		assertEquals(100, order.get("amount").getAsInt());

		MobileSecurePayer.answerPaidForTest(true);
		// From here on the payer answers paid; the cancel dialog is dismissed so that inDialog
		// waits for the new dialog instead of matching the old one.
		ShadowDialog.getLatestDialog().dismiss();
		click(r.findViewById(R.id.iv_recharge_recharge));
		assertEquals("您已成功充值100元！", text(inDialog(R.id.tv_show_my_dialog_content)));
		// A paid recharge sets result code 300 for the screen that opened it.
		assertEquals(300, shadowOf(r).getResultCode());
		assertEquals(20000, money(USER, "platformAvailablebal"), 0); // the app never tells the server of the payment
	}

	/** The payment SDK's other answers (which the billing stand-in never gives) show BaseHelper's dialog. */
	@Test
	public void rechargeShowsOtherPaymentAnswers() throws Exception {
		loggedIn(USER);
		ActRecharge r = start(ActRecharge.class);
		java.lang.reflect.Field f = ActRecharge.class.getDeclaredField("resultHandler");
		f.setAccessible(true);
		// resultHandler is private, so reflection reaches it in order to post payment answers
		// straight to it.
		android.os.Handler h = (android.os.Handler) f.get(r);
		// what 1 with a JSON answer; PROCESSING shows the message with the code appended, and
		// another code shows the message, a comma and the code.
		h.obtainMessage(1, "{\"ret_code\":\"2008\",\"result_pay\":\"PROCESSING\",\"ret_msg\":\"订单处理中\"}").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("订单处理中交易状态码：2008", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		h.obtainMessage(1, "{\"ret_code\":\"1004\",\"ret_msg\":\"银行卡信息有误\"}").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("银行卡信息有误，交易状态码:1004", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Neither answer closes the recharge screen.
		assertFalse(r.isFinishing());
	}

	@Test
	public void withdrawFromPlatformAccount() throws Exception {
		loggedIn(USER);
		session(USER);
		// With a withdraw password on the server, the account check opens ActWithdraw instead of
		// asking for one.
		user(USER).addProperty("withdrawPsw", "135790");
		Activity host = start(ActRecharge.class);
		// A bare View is enough to serve as the click source for the check.
		ServerClient.checkAccountThenOpen(host, new View(host), "withdraw");
		Intent next = Wait.nextActivity(host);
		assertEquals(ActWithdraw.class.getName(), next.getComponent().getClassName());

		ActWithdraw w = start(ActWithdraw.class, next);
		((EditText) w.findViewById(R.id.et_withdraw_money)).setText("300");
		((EditText) w.findViewById(R.id.et_withdraw_pwd)).setText("135790");
		click(w.findViewById(R.id.iv_withdraw_withdraw));
		assertEquals("您已成功提现300元！", text(inDialog(R.id.tv_show_my_dialog_content)));
		assertEquals(19700, money(USER, "platformAvailablebal"), 0);
		// Withdrawing 300 lowers both balances: 20000 - 300 = 19700 available and 50000 - 300 =
		// 49700 in amount.
		assertEquals(49700, money(USER, "amount"), 0);
		JsonObject detail = user(USER).getAsJsonArray("moneyDetails").get(0).getAsJsonObject();
		assertEquals("提现", detail.get("type").getAsString());
		// The newest money detail sits at index 0 and records the withdrawal as negative.
		assertEquals(-300, detail.get("amount").getAsInt());
	}

	@Test
	public void withdrawChecksCardPasswordAndBalance() throws Exception {
		loggedIn(USER);
		session(USER);
		Activity host = start(ActRecharge.class);
		ServerClient.checkAccountThenOpen(host, new View(host), "withdraw"); // no withdraw password yet
		click(inDialog(R.id.tv_show_my_dialog_OK));
		// Confirming the dialog leads on to setting a withdraw password.
		assertEquals(Acttxpwd1.class.getName(), next(host));

		user(USER).addProperty("withdrawPsw", "135790");
		ActWithdraw w = start(ActWithdraw.class);
		((EditText) w.findViewById(R.id.et_withdraw_money)).setText("20000.01");
		((EditText) w.findViewById(R.id.et_withdraw_pwd)).setText("135790");
		click(w.findViewById(R.id.iv_withdraw_withdraw));
		waitToast("可用余额不足");
		((EditText) w.findViewById(R.id.et_withdraw_pwd)).setText("000000");
		click(w.findViewById(R.id.iv_withdraw_withdraw));
		// The amount is still over the balance, yet the answer is the password error, so a wrong
		// password is reported first.
		waitToast("提现密码错误");
		// Neither refusal moved any money.
		assertEquals(20000, money(USER, "platformAvailablebal"), 0);

		loggedIn(NEW_USER);
		session(NEW_USER);
		ServerClient.checkAccountThenOpen(host, new View(host), "withdraw");
		click(inDialog(R.id.tv_show_my_dialog_OK));
		// NEW_USER has no real name, so the same check leads to ActRealnameVerify.
		assertEquals(ActRealnameVerify.class.getName(), next(host));
	}

	@Test
	public void setAndChangeWithdrawPassword() throws Exception {
		loggedIn(USER);
		session(USER);
		Acttxpwd1 set = start(Acttxpwd1.class);
		((EditText) set.findViewById(R.id.et_txpwd1_pwd1)).setText("246810");
		((EditText) set.findViewById(R.id.et_txpwd1_pwd2)).setText("246810");
		click(set.findViewById(R.id.iv_txpwd1_done));
		Wait.until("set", set::isFinishing);
		// The set screen finishes with result 188, and the server now holds the new password.
		assertEquals(188, shadowOf(set).getResultCode());
		assertEquals("246810", user(USER).get("withdrawPsw").getAsString());

		Acttxpwd2 change = start(Acttxpwd2.class);
		((EditText) change.findViewById(R.id.et_txpwd2_old)).setText("246810");
		((EditText) change.findViewById(R.id.et_txpwd2_pwd1)).setText("a&b=1234");
		((EditText) change.findViewById(R.id.et_txpwd2_pwd2)).setText("a&b=1234");
		click(change.findViewById(R.id.iv_txpwd2_done));
		Wait.until("changed", change::isFinishing);
		assertEquals("a&b=1234", user(USER).get("withdrawPsw").getAsString());

		ActWithdraw w = start(ActWithdraw.class);
		((EditText) w.findViewById(R.id.et_withdraw_money)).setText("10");
		((EditText) w.findViewById(R.id.et_withdraw_pwd)).setText("a&b=1234");
		click(w.findViewById(R.id.iv_withdraw_withdraw));
		// The withdrawal accepts the changed password.
		assertEquals("您已成功提现10元！", text(inDialog(R.id.tv_show_my_dialog_content)));
	}

	@Test
	public void withdrawPasswordNeedsSessionAndOldPassword() throws Exception {
		loggedIn(USER);
		Acttxpwd2 change = start(Acttxpwd2.class);
		((EditText) change.findViewById(R.id.et_txpwd2_pwd1)).setText("123456");
		((EditText) change.findViewById(R.id.et_txpwd2_pwd2)).setText("123456");
		click(change.findViewById(R.id.iv_txpwd2_done));
		// The old password is never checked here; the missing session stops the change first.
		waitToast("您还没登录，请登录后再试"); // no 6060 session
		assertEquals(ActLogin.class.getName(), next(change));
		session(USER);
		user(USER).addProperty("withdrawPsw", "135790");
		// Now with a session, the old-password field is still empty, so it does not match the
		// server's 135790.
		click(change.findViewById(R.id.iv_txpwd2_done));
		waitToast("原提现密码错误");
		// A failed change leaves the stored password as it was.
		assertEquals("135790", user(USER).get("withdrawPsw").getAsString());
	}
}
