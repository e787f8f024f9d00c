/*
 * Drives the account screens through Robolectric against a StubServer started fresh for each test,
 * checking what the UI shows (toasts, the next activity's intent, result codes) and what the
 * server state and the default SharedPreferences hold afterwards. The static helpers build
 * activities with setup(), type into fields, click with the main looper idled on both sides, read
 * the latest toast, and draw lock patterns with synthetic touch events. Tests that need a
 * signed-in user call loggedIn first, which registers a token in the server state so the app's
 * later requests are accepted. Answers from the server come asynchronously, so the tests wait on
 * them with Wait.until or Wait.nextActivity rather than reading results straight after a click.
 */
package com.cytevik.www.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XView.LockPatternView;
import com.cytevik.www.monthactivity.ActTwelveUserReaPack;
import com.cytevik.www.orthers.ActRegistAndCreditAgree;
import com.cytevik.www.persional.ActGestures_checkpassword;
import com.cytevik.www.persional.ActMyWelfare;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

/** The account jobs against the stand-in server: log in, register, passwords, gestures, real name. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * USER is already known to the server state: logIn accepts it with abc12345 and registration
	 * refuses it as taken. loggedIn also reads NEW_USER's record, so that record must exist too.
	 */
	static final String USER = "13800138000", NEW_USER = "13900139000";
	/**
	 * All three are reassigned in setUp, so each test gets its own server and reads the same
	 * default preferences the app writes.
	 */
	StubServer server;
	Application app;
	SharedPreferences prefs;

	/** Robolectric's input method is never active; on a phone it is while the user types into the form. */
	@Implements(InputMethodManager.class)
	public static class ActiveInputMethod extends ShadowInputMethodManager {
		@Implementation
		protected boolean isActive() {
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		// A new server for every test keeps users, tokens and codes from one test out of the next,
		// and tearDown stops it again.
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ActMainFragment.instance = null; // a new process: no tab host yet
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views and listeners
	 * exist before the test touches them.
	 */
	static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Idling first runs work the screen has posted, such as attaching the click listener. Idling
	 * afterwards runs what the click itself posted, so the toast or next intent is ready to be
	 * read.
	 */
	static void click(Activity a, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest toast: ServerClient.showToast writes its text into its own view. */
	static String toast() {
		// ServerClient.showToast puts its text in a custom view, so that view's text view is read
		// first. A toast with no such view falls back to the text Robolectric recorded.
		Toast t = ShadowToast.getLatestToast();
		TextView v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.tv_toast_message);
		return v != null ? v.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	static void waitToast(String text) throws Exception {
		Wait.until("toast " + text, () -> text.equals(toast()));
	}

	/** Draws a pattern through the cells (row * 3 + column) with one finger. */
	static void draw(LockPatternView v, int... cells) {
		shadowOf(Looper.getMainLooper()).idle();
		float size = Math.min(v.getWidth(), v.getHeight()) / 3f;
		// The loop runs cells.length + 1 times and the index is clamped, so with 0, 1, 2, 5 the
		// events are DOWN on 0, MOVE on 1, 2 and 5, then UP again on 5.
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			float x = (v.getWidth() - 3 * size) / 2 + size * (cell % 3 + 0.5f);
			float y = (v.getHeight() - 3 * size) / 2 + size * (cell / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The prefs a login leaves (as ActLogin stores them), with a tokenId the stand-in knows. */
	void loggedIn(String phone) {
		JsonObject u = server.state.users.get(phone);
		// The token is put into the server's map before the prefs refer to it, so requests
		// carrying this tokenId resolve to the phone.
		server.state.tokens.put("token-" + phone, phone);
		// userID, userPhone and loginKey are stored through XorCodec.encrypt, the same way the
		// tests read them back with decrypt, while userAliases stays plain.
		prefs.edit().putBoolean("userislogin", true).putString("tokenId", "token-" + phone)
				.putString("userID", XorCodec.encrypt(u.get("id").getAsString()))
				.putString("userPhone", XorCodec.encrypt(phone))
				.putString("loginKey", XorCodec.encrypt(u.get("loginKey").getAsString()))
				.putString("userAliases", u.get("aliases").getAsString()).commit();
	}

	/** Waits for the captcha token and its picture, and types the code the picture shows. */
	String captcha(Activity a, java.util.concurrent.Callable<String> token, int imageId, int inputId) throws Exception {
		final android.widget.ImageView picture = a.findViewById(imageId);
		// Only the server's picture is 108 wide, so waiting for that width also means the captcha
		// request has completed and the activity's token is set.
		Wait.until("captcha picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 108); // the stand-in's picture
		// The token is read only after the wait; reading it earlier could give a token with no
		// entry in the captchas map.
		String code = server.state.captchas.get(token.call());
		type(a, inputId, code);
		return code;
	}

	@Test
	public void logIn() throws Exception {
		ActLogin login = start(ActLogin.class);
		click(login, R.id.tv_login_login); // empty fields: the button has no listener yet
		// A 10-digit number is rejected before any request is made, which is why no token exists
		// afterwards.
		type(login, R.id.et_login_account, "1380013800");
		type(login, R.id.et_login_pwd, "wrong");
		click(login, R.id.tv_login_login);
		assertEquals("请输入正确的手机号码", toast());
		assertTrue(server.state.tokens.isEmpty());

		// The wrong password is still in its field, so this attempt reaches the server and comes
		// back with the wrong-password toast.
		type(login, R.id.et_login_account, USER);
		click(login, R.id.tv_login_login);
		waitToast("登录密码错误");
		type(login, R.id.et_login_pwd, "abc12345");
		click(login, R.id.tv_login_login);
		Intent next = Wait.nextActivity(login);
		assertEquals(ActLockSetup.class.getName(), next.getComponent().getClassName());
		// intentFrom tells ActLockSetup where it was opened from: 2 after a login, 1 after
		// registration, and 4 after the gesture reset in resetGestureAfterPassword.
		assertEquals(2, next.getIntExtra("intentFrom", 0));
		assertEquals(USER, server.state.tokens.get(prefs.getString("tokenId", "")));
		assertEquals(USER, XorCodec.decrypt(prefs.getString("userPhone", "")));
		assertEquals("张先生", prefs.getString("userAliases", ""));
		assertEquals("张伟", prefs.getString("fullName", ""));
	}

	@Test
	public void register() throws Exception {
		final ActUserRegist reg = start(ActUserRegist.class);
		String phone = "13700137000";
		type(reg, R.id.et_act_reg_tellphone, phone);
		captcha(reg, () -> reg.verifyToken, R.id.iv_act_reg_img_code, R.id.et_act_reg_img_code);
		click(reg, R.id.tv_act_reg_get_smscode);
		waitToast("短信验证码已发送至手机");
		// Two seconds of looper time let the resend countdown tick, so the button shows the
		// seconds left instead of its first label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((TextView) reg.findViewById(R.id.tv_act_reg_get_smscode)).getText().toString().endsWith("s)重新获取"));
		click(reg, R.id.tv_reg_agreement);
		Intent agree = Wait.nextActivity(reg);
		assertEquals("106", agree.getStringExtra("articleId"));
		// The agreement screen is started from the very intent the register screen sent, so it
		// loads article 106 into its WebView.
		final WebView page = start(ActRegistAndCreditAgree.class, agree).findViewById(R.id.wb_act_regist_and_creditor_agree_webview);
		Wait.until("agreement", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("注册即表示同意"));

		type(reg, R.id.et_act_reg_passd, "pw123456");
		type(reg, R.id.et_act_reg_sms_code, server.state.smsCodes.get(phone));
		click(reg, R.id.iv_act_reg_next);
		Intent next = Wait.nextActivity(reg);
		assertEquals(ActLockSetup.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("intentFrom", 0));
		assertEquals("pw123456", server.state.users.get(phone).get("loginKey").getAsString());
		assertEquals(phone, server.state.tokens.get(prefs.getString("tokenId", "")));
		assertTrue(prefs.contains("userAliases"));
		// The alias from the server is saved under userAliases; the assert guards against it
		// landing under aliases instead.
		assertFalse(prefs.contains("aliases"));

		// back before the server answers the SMS request: the answer comes to a closed screen
		final ActUserRegist left = start(ActUserRegist.class);
		type(left, R.id.et_act_reg_tellphone, "13500135000");
		captcha(left, () -> left.verifyToken, R.id.iv_act_reg_img_code, R.id.et_act_reg_img_code);
		// The reset drops the earlier toasts, so the wait below can only be met by the answer that
		// arrives after the screen has closed.
		ShadowToast.reset();
		// performClick is called without idling the looper, so the SMS request is still in flight
		// when back is pressed.
		left.findViewById(R.id.tv_act_reg_get_smscode).performClick();
		left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitToast("短信验证码已发送至手机");
	}

	@Test
	public void registerRefusesWrongCodes() throws Exception {
		final ActUserRegist reg = start(ActUserRegist.class);
		type(reg, R.id.et_act_reg_tellphone, USER);
		String code = captcha(reg, () -> reg.verifyToken, R.id.iv_act_reg_img_code, R.id.et_act_reg_img_code);
		// This picks a code that surely differs from the real one: 1111 if the real code is 0000,
		// else 0000.
		type(reg, R.id.et_act_reg_img_code, code.equals("0000") ? "1111" : "0000");
		click(reg, R.id.tv_act_reg_get_smscode);
		waitToast("图形验证码错误");
		type(reg, R.id.et_act_reg_img_code, code);
		click(reg, R.id.tv_act_reg_get_smscode);
		waitToast("该手机号已注册");
		// Neither refusal made the server issue an SMS code for the phone.
		assertNull(server.state.smsCodes.get(USER));
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		// The screen is opened with an empty phone extra, so the number comes only from the typed
		// field.
		final ActMisspwd1 miss = start(ActMisspwd1.class, new Intent(app, ActMisspwd1.class).putExtra("phone", ""));
		type(miss, R.id.et_act_misspwd_tellphone, NEW_USER);
		captcha(miss, () -> miss.verifyToken, R.id.iv_act_misspwd_img_code, R.id.et_act_misspwd_img_code);
		click(miss, R.id.tv_act_misspwd_get_smscode);
		Wait.until("sms code", () -> server.state.smsCodes.containsKey(NEW_USER));
		type(miss, R.id.et_act_misspwd_passwd1, "newpw999");
		type(miss, R.id.et_act_misspwd_passwd2, "newpw999");
		type(miss, R.id.et_act_misspwd_sms_code, server.state.smsCodes.get(NEW_USER));
		click(miss, R.id.iv_misspwd1_action);
		// The success dialog's OK button is what moves the screen on to the login activity.
		Wait.until("reset", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_show_my_dialog_OK) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_show_my_dialog_OK).performClick();
		Intent next = Wait.nextActivity(miss);
		assertEquals(ActLogin.class.getName(), next.getComponent().getClassName());

		// Logging in with the new password and being sent on to ActLockSetup proves the server
		// stored the reset.
		ActLogin login = start(ActLogin.class, next);
		type(login, R.id.et_login_account, NEW_USER);
		type(login, R.id.et_login_pwd, "newpw999");
		click(login, R.id.tv_login_login);
		assertEquals(ActLockSetup.class.getName(), Wait.nextActivity(login).getComponent().getClassName());

		// back before the server answers the SMS request: the answer comes to a closed screen
		final ActMisspwd1 left = start(ActMisspwd1.class, new Intent(app, ActMisspwd1.class).putExtra("phone", ""));
		type(left, R.id.et_act_misspwd_tellphone, NEW_USER);
		captcha(left, () -> left.verifyToken, R.id.iv_act_misspwd_img_code, R.id.et_act_misspwd_img_code);
		ShadowToast.reset();
		left.findViewById(R.id.tv_act_misspwd_get_smscode).performClick();
		left.findViewById(R.id.iv_misspwd1_back).performClick();
		waitToast("短信验证码已发送至手机");
	}

	@Test
	public void setGesture() throws Exception {
		// Only the login flag is set, with no gesture, which is the state the lock setup is opened
		// from after a login.
		prefs.edit().putBoolean("userislogin", true).commit();
		Intent intent = new Intent(app, ActLockSetup.class).putExtra("intentFrom", 2);
		ActLockSetup setup = start(ActLockSetup.class, intent);
		LockPatternView pattern = setup.findViewById(R.id.lock_pattern);
		draw(pattern, 0, 1, 2);
		// Three points are refused and nothing is stored.
		assertEquals("至少连接4个点，请重试", toast());
		// One second of looper time lets the view clear the rejected pattern before the next one
		// is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The pattern is drawn twice, once to enter it and once to confirm it, and is saved as its
		// cell digits, 0125.
		draw(pattern, 0, 1, 2, 5);
		draw(pattern, 0, 1, 2, 5);
		assertEquals("0125", prefs.getString("handPWDStr", ""));
		assertTrue(prefs.getBoolean("handPWD", false));
		assertEquals(88, shadowOf(setup).getResultCode());
		assertTrue(setup.isFinishing());

		// Pressing back on a fresh setup screen logs out: both the login flag and the gesture flag
		// are cleared.
		ActLockSetup again = start(ActLockSetup.class, intent);
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(prefs.getBoolean("userislogin", true));
		assertFalse(prefs.getBoolean("handPWD", true));
	}

	@Test
	public void unlockWithGesture() throws Exception {
		loggedIn(USER);
		// tokenId is emptied, so a successful unlock has to log in again and store a token the
		// server knows.
		prefs.edit().putString("handPWDStr", "0125").putBoolean("handPWD", true).putString("tokenId", "").commit();
		ActUnLock unlock = start(ActUnLock.class);
		assertEquals("张先生", ((TextView) unlock.findViewById(R.id.tv_unlock_user)).getText().toString());
		draw(unlock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
		Wait.until("unlocked", unlock::isFinishing);
		assertEquals(USER, server.state.tokens.get(prefs.getString("tokenId", "")));
		// After unlocking, the account number fetched from the server is stored through XorCodec.
		assertEquals("9100000000001001", XorCodec.decrypt(prefs.getString("HXEAcount", "")));

		ActUnLock wrong = start(ActUnLock.class);
		// Five wrong patterns send the user to ActLogin and clear the login and gesture flags.
		for (int i = 0; i < 5; i++) {
			draw(wrong.findViewById(R.id.lock_pattern), 0, 3, 6, 7);
		}
		assertEquals(ActLogin.class.getName(), shadowOf(wrong).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs.getBoolean("userislogin", true));
		assertFalse(prefs.getBoolean("handPWD", true));
	}

	@Test
	public void resetGestureAfterPassword() throws Exception {
		loggedIn(USER);
		ActGestures_checkpassword check = start(ActGestures_checkpassword.class);
		assertEquals(USER, ((TextView) check.findViewById(R.id.et_gestures_checkpwd_account)).getText().toString());
		type(check, R.id.et_gestures_checkpwd_pwd, "wrong");
		click(check, R.id.iv_gestures_checkpwd_check);
		// After the first wrong password the toast counts the attempts left, four here.
		waitToast("账号密码错误，您还有4次机会");
		type(check, R.id.et_gestures_checkpwd_pwd, "abc12345");
		click(check, R.id.iv_gestures_checkpwd_check);
		Intent next = Wait.nextActivity(check);
		assertEquals(ActLockSetup.class.getName(), next.getComponent().getClassName());
		assertEquals(4, next.getIntExtra("intentFrom", 0));
	}

	@Test
	@Config(shadows = ActiveInputMethod.class)
	public void realNameAndBankCard() throws Exception {
		loggedIn(NEW_USER);
		// The tab host is started first because setUp cleared ActMainFragment.instance, and
		// real-name verification runs with the tab host present.
		start(ActMainFragment.class);
		ActRealnameVerify verify = start(ActRealnameVerify.class);
		// Each row is the value typed and then the toast the next submit must give. Filling the
		// fields one at a time moves the complaint on to the next missing field; a five-digit card
		// number fails the format check.
		String[][] steps = { { "", "请填写您的真实姓名" }, { "李雷", "请填写您的身份证号码" },
				{ "110101199505051234", "请填写您的银行卡号" }, { "12345", "请输入正确的银行卡号" },
				{ "6222020200119988776", "请选择开户银行" } };
		// fields[0] is 0, so the first submit is made with nothing typed. The card field appears
		// twice, first with a short number and then with a valid one.
		int[] fields = { 0, R.id.et_realname_verify_name, R.id.et_realname_verify_idcard, R.id.ed_realname_verify_bank_cardid,
				R.id.ed_realname_verify_bank_cardid };
		for (int i = 0; i < steps.length; i++) {
			if (fields[i] != 0) type(verify, fields[i], steps[i][0]);
			click(verify, R.id.iv_realname_verify_submit);
			assertEquals(steps[i][1], toast());
		}
		((Spinner) verify.findViewById(R.id.si_realname_verify_bank_name)).setSelection(1, false);
		click(verify, R.id.iv_realname_verify_submit);
		assertEquals("请选择开户银行所在地区", toast());
		click(verify, R.id.tv_realname_verify_bank_address);
		// Accepting the region dialog with its preselected values is enough to fill the bank's
		// area.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(verify, R.id.iv_realname_verify_submit);
		assertEquals("请填写开户银行分行名称", toast());
		type(verify, R.id.ed_realname_verify_bank_branch, "王府井支行");
		click(verify, R.id.iv_realname_verify_submit);

		Wait.until("verified", verify::isFinishing);
		JsonObject u = server.state.users.get(NEW_USER);
		assertEquals("1", u.get("isIDNumber").getAsString());
		assertEquals("中国工商银行", u.get("bankName").getAsString());
		// The server's subbranch begins with the region picked in the dialog, and a region id was
		// sent along with it.
		assertTrue(u.get("subbranch").getAsString().startsWith("北京市") && !u.get("regionId").getAsString().isEmpty());
		assertEquals("李雷", prefs.getString("fullName", ""));
		assertEquals("6222020200119988776", XorCodec.decrypt(prefs.getString("bankCardNo", "")));
		// On success the screen broadcasts action.user.realname.success, so other screens can
		// react to the change.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "action.user.realname.success".equals(i.getAction())));
	}

	@Test
	public void newUserRedPacket() throws Exception {
		loggedIn(NEW_USER);
		ActTwelveUserReaPack pack = start(ActTwelveUserReaPack.class);
		// The check run on opening shows a dialog, and that dialog closes once the server has
		// answered.
		Wait.until("checked", () -> !ShadowDialog.getLatestDialog().isShowing()); // type 1 over //api
		click(pack, R.id.iv_newuser_reapack_collect);
		// Collecting asks for confirmation, and the OK button in the dialog sends the request.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_show_my_dialog_OK).performClick();
		// The collect button stops being clickable once the server reports the packet as taken.
		Wait.until("collected", () -> !pack.findViewById(R.id.iv_newuser_reapack_collect).isClickable());
		assertEquals(1, server.state.users.get(NEW_USER).getAsJsonArray("redPackets").size());

		final ActTwelveUserReaPack again = start(ActTwelveUserReaPack.class);
		final View collect = again.findViewById(R.id.iv_newuser_reapack_collect);
		Wait.until("already collected", () -> !collect.isClickable());
		// The button is disabled, so requestCollect(2) is called directly. The server refuses a
		// second packet and the count stays at 1.
		again.requestCollect(2);
		waitToast("您已领取过新手红包");
		assertEquals(1, server.state.users.get(NEW_USER).getAsJsonArray("redPackets").size());

		click(again, R.id.iv_newuser_reapack_getnow);
		Intent next = Wait.nextActivity(again);
		assertEquals(ActMyWelfare.class.getName(), next.getComponent().getClassName());
		final TextView money = start(ActMyWelfare.class, next).findViewById(R.id.tv_act_my_welfare_redpack_money);
		// The welfare list shows the collected packet's amount once its request returns.
		Wait.until("red packet listed", () -> "50 元".equals(money.getText().toString()));
	}

	/** The 6060 session: formed by fetchSessionId, kept through the GET-API registration, lost at logins. */
	@Test
	public void getApiRegistrationAndSession() throws Exception {
		// fetchSessionId opens a session on the server that is not yet bound to any phone, hence
		// the empty string.
		String sid = ServerClient.fetchSessionId(app);
		assertEquals("", server.state.sessions.get(sid));
		String phone = "13600136000";
		Intent intent = new Intent(app, ActUserRegist_Check_Sms.class).putExtra("phone", phone).putExtra("invite", "");
		ActUserRegist_Check_Sms sms = start(ActUserRegist_Check_Sms.class, intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the resend button waits 60 s
		click(sms, R.id.bt_reg_check_sms_regetcheckword);
		// The GET-API registration is kept under the session id, so finding the code there proves
		// the request carried that session.
		Wait.until("sms code", () -> server.state.registrations.containsKey(sid));
		type(sms, R.id.et_reg_check_check, server.state.registrations.get(sid).get("code").getAsString());
		click(sms, R.id.iv_reg_check_next);
		Intent next = Wait.nextActivity(sms);
		assertEquals(ActUserRegist_Setpwd.class.getName(), next.getComponent().getClassName());

		ActUserRegist_Setpwd setpwd = start(ActUserRegist_Setpwd.class, next);
		// A password containing + and & must reach the server unchanged, which the assert on
		// loginKey below checks.
		type(setpwd, R.id.et_reg_setpwd_pwd1, "pw+1&3456");
		type(setpwd, R.id.et_reg_setpwd_pwd2, "pw+1&3456");
		click(setpwd, R.id.iv_reg_setpwd_done);
		assertEquals(ActLockSetup.class.getName(), Wait.nextActivity(setpwd).getComponent().getClassName());
		assertEquals("pw+1&3456", server.state.users.get(phone).get("loginKey").getAsString());
		// Finishing registration binds the session to the new phone.
		assertEquals(phone, server.state.sessions.get(sid));

		// logins: the code reads the session id under "", the key it reads the code under: the stored id is "1"
		assertEquals(1, ServerClient.login(phone, "pw+1&3456", app));
		assertEquals("1", prefs.getString("sessionid", ""));
		assertEquals("pw+1&3456", XorCodec.decrypt(prefs.getString("", ""))); // autoLogin's user id and password, stored as typed
		JSONObject out = new JSONObject(ServerClient.requestServer(app, "okisbankapp/logout", ""));
		assertEquals(19, out.getInt("rc")); // JSESSIONID=1 is no session
		// The logout used session id 1, so the session opened by fetchSessionId is still bound to
		// the phone.
		assertEquals(phone, server.state.sessions.get(sid));
	}
}
