/*
 * Robolectric tests for the app's "more" tab and the screens it opens: platform info, web pages,
 * bank guides, help pages, totals, contact, feedback, notices and the update check. Each test gets
 * a fresh StubServer, so data seeded into server.state lasts only for that test. Screens are
 * opened with open(), and views are pressed with click(), which also drains the main looper so any
 * posted work has run before the next assertion. Replies from the server arrive asynchronously, so
 * tests poll with Wait.until rather than asserting at once. loggedIn seeds both the server's
 * session table and the default shared preferences, so a screen's requests carry a cookie the
 * server maps to a user.
 */
package com.cytevik.www.morehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.XListView.XListView;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.orthers.ActShowHtml;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The more tab: platform info, web pages, bank guides, help, about us, contact, feedback, notices. */
@RunWith(RobolectricTestRunner.class)
public class MoreHelpTest {
	StubServer server;

	@Before
	public void start() throws Exception {
		// Starting the server here, before any activity exists, means screens that request data on
		// create already have something listening, with an empty state for each test.
		server = StubServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views can be looked up and clicked at once.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs anything the click posted, such as showing a dialog or
		// starting an activity, before the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's toasts show their message in a custom view. */
	static String toast() {
		// getLatestToast returns null when no toast has been shown, so callers must know one was;
		// the unknown-article test checks for null before calling this.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message)).getText().toString();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Prefs as a user whose 6060 session (JSESSIONID sid) is logged in holds them. */
	void loggedIn(String sid, String phone) {
		// All three steps are needed: the user must exist, the session id must map to that phone,
		// and the prefs must hold the login flag and the cookie the app sends with its requests.
		server.state.users.put(phone, new JsonObject());
		server.state.sessions.put(sid, phone);
		prefs().edit().putBoolean("userlogin", true).putString("sessionid", sid)
				.putString("cookie", "JSESSIONID=" + sid + "; Path=/; ").commit();
	}

	@Test
	public void platformInfoTabOpensItsPagesGuideAndUpdateDialog() throws Exception {
		// Version 9 is above the app's current 1.0, so the update check reports a newer version
		// and the tab shows its update mark.
		server.state.update.addProperty("version", 9);
		server.state.update.addProperty("vername", "9.0");
		ActMainFragment main = open(ActMainFragment.class, new Intent());
		click(main, R.id.rb_main_help);
		Wait.until("the update mark", () -> main.findViewById(R.id.iv_act_show_ptinfo_version_update).isShown());
		assertEquals("(V1.0)", text(main, R.id.tv_act_show_ptinfo_version_current));

		int[] rows = { R.id.ll_act_show_ptinfo_comten_safet, R.id.ll_act_show_ptinfo_comten_ptdata,
				R.id.ll_act_show_ptinfo_comten_aboutus, R.id.ll_act_show_ptinfo_comten_ptnotice,
				R.id.ll_act_show_ptinfo_comten_aptitude, R.id.ll_act_show_ptinfo_comten_organmsg,
				R.id.ll_act_show_ptinfo_comten_danger, R.id.ll_act_show_ptinfo_comten_contactus };
		// Titles line up with rows by index; each row must open ActPTInfoShow with the title at
		// the same position.
		String[] titles = { "安全保障", "平台数据", "关于我们", "平台公告", "公司资质", "机构信息", "风险教育", "联系我们" };
		Set<String> links = new HashSet<String>();
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(ActPTInfoShow.class.getName(), next.getComponent().getClassName());
			assertEquals(titles[i], next.getStringExtra("title"));
			// Set.add returns false for a link already seen, so the assertion fails if two rows
			// share a link.
			assertTrue(links.add(next.getStringExtra("showlink")));
		}
		click(main, R.id.ll_act_show_ptinfo_comten_hxguide);
		assertEquals(ActHxUserGuide.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		click(main, R.id.ll_act_show_ptinfo_comten_version);
		// The update dialog is the latest one shown after the version row is clicked; its message
		// is built from the vername seeded above.
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 V9.0", ((TextView) update.findViewById(R.id.tv_home_update_message)).getText().toString());
	}

	@Test
	public void webPageLoadsItsLinkAndBackCloses() {
		String link = "http://" + StubServer.HOST + ":5050/page/about";
		ActPTInfoShow page = open(ActPTInfoShow.class, new Intent().putExtra("showlink", link).putExtra("title", "关于我们"));
		assertEquals("关于我们", text(page, R.id.tv_act_pt_info_show_title));
		WebView web = (WebView) page.findViewById(R.id.wb_act_pt_info_show_webview);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		// File access must be off and mixed content never allowed for the loaded page.
		assertFalse(web.getSettings().getAllowFileAccess());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
		click(page, R.id.iv_act_pt_info_show_back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void bankGuidesPageThroughEveryPictureAndStopAtTheEnds() throws Exception {
		ActHxUserGuide hub = open(ActHxUserGuide.class, new Intent());
		int[] rows = { R.id.ll_act_hx_user_guide_content_open, R.id.ll_act_hx_user_guide_content_bankcrd,
				R.id.ll_act_hx_user_guide_content_recharge, R.id.ll_act_hx_user_guide_content_invest,
				R.id.ll_act_hx_user_guide_content_withdraw };
		Class<?>[] guides = { ActHxUserGuideOpenEAcount.class, ActHxUserGuideBangCard.class,
				ActHxUserGuideRecharge.class, ActHxUserGuideInvest.class, ActHxUserGuideWithdraw.class };
		// Page counts line up with guides by index, for example 14 pictures for the recharge
		// guide.
		int[] pages = { 7, 4, 14, 4, 10 };
		for (int g = 0; g < rows.length; g++) {
			click(hub, rows[g]);
			Intent next = shadowOf(hub).getNextStartedActivity();
			assertEquals(guides[g].getName(), next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity guide = open((Class<Activity>) guides[g], next);
			shadowOf(Looper.getMainLooper()).idle();
			// Starts empty so the first page only has to show a caption other than the empty
			// string.
			String caption = "";
			for (int n = 1; n <= pages[g]; n++) {
				if (n > 1) {
					click(guide, R.id.iv_act_hx_user_guide_opene_right);
				}
				assertEquals(n + " / " + pages[g], text(guide, R.id.tv_act_hx_user_guide_opene_total));
				assertEquals("" + n, text(guide, R.id.tv_act_hx_user_guide_opene_nunber));
				// The old caption is read as the first argument before the assignment stores the
				// new one, so each page's caption must differ from the one before it; for n = 1 it
				// is compared with "".
				assertNotEquals(caption, caption = text(guide, R.id.tv_act_hx_user_guide_opene_desc));
			}
			// The last picture of every guide ends with the same success wording.
			assertTrue(caption.endsWith("成功。"));
			assertFalse(guide.findViewById(R.id.iv_act_hx_user_guide_opene_right).isShown());
			// performClick still fires on the hidden right arrow; the counter must stay at its
			// last page, for example "7 / 7", showing the end is a hard stop.
			click(guide, R.id.iv_act_hx_user_guide_opene_right);
			assertEquals(pages[g] + " / " + pages[g], text(guide, R.id.tv_act_hx_user_guide_opene_total));
			// pages - 1 left clicks return from the last page to page 1, where the left arrow must
			// be hidden.
			for (int n = pages[g]; n > 1; n--) {
				click(guide, R.id.iv_act_hx_user_guide_opene_left);
			}
			assertEquals("1 / " + pages[g], text(guide, R.id.tv_act_hx_user_guide_opene_total));
			assertFalse(guide.findViewById(R.id.iv_act_hx_user_guide_opene_left).isShown());
		}
	}

	@Test
	public void helpRowsShowTheirAssetPages() throws Exception {
		ActHelp help = open(ActHelp.class, new Intent());
		int[] rows = { R.id.ll_help_reg_login, R.id.ll_help_recharge_withdraw, R.id.ll_help_personal,
				R.id.rl_help_howtoinvest, R.id.rl_help_target_type, R.id.rl_help_experience, R.id.rl_help_transfer };
		for (int row : rows) {
			click(help, row);
			Intent next = shadowOf(help).getNextStartedActivity();
			String file = next.getStringExtra("filename");
			ActShowHtml page = open(ActShowHtml.class, next);
			assertEquals(next.getStringExtra("title"), text(page, R.id.tv_showhtml_title));
			assertEquals("file:///android_asset/" + file, shadowOf((WebView) page.findViewById(R.id.wb_showhtml)).getLastLoadedUrl());
			// open throws an IOException when the asset is missing, so this proves every help row
			// names an asset that exists.
			page.getAssets().open(file).close();
		}
		// A file name that climbs out of the asset folder must make the screen finish instead of
		// loading it.
		assertTrue(open(ActShowHtml.class, new Intent().putExtra("filename", "../secret.html")).isFinishing());
	}

	@Test
	public void aboutUsShowsTheTotalsOfTheState() throws Exception {
		// Adds one user so the expected user count is at least one.
		server.state.users.put("13800000001", new JsonObject());
		// The expected totals come from the seeded bids: raised = amount - restBidAmount, and
		// interest = raised × creditRateMin × deadline / 360 when dateType is 1, otherwise / 12;
		// for example 10000 - 4000 = 6000 raised at 0.12 for 6 months with dateType 2 gives 6000 ×
		// 0.12 × 6 / 12 = 360.
		double lent = 0, interest = 0;
		for (JsonObject b : server.state.bids) {
			double raised = b.get("amount").getAsDouble() - b.get("restBidAmount").getAsDouble();
			lent += raised;
			interest += raised * b.get("creditRateMin").getAsDouble() * b.get("deadline").getAsInt()
					/ (b.get("dateType").getAsInt() == 1 ? 360 : 12);
		}
		ActAboutOurs about = open(ActAboutOurs.class, new Intent());
		Wait.until("the totals", () -> !text(about, R.id.tv_about_usercount).isEmpty());
		assertEquals("" + server.state.users.size(), text(about, R.id.tv_about_usercount));
		// Both totals are compared as two-decimal strings, so the screen must round the same way
		// String.format does.
		assertEquals(String.format("%.2f", lent), text(about, R.id.tv_about_amount));
		assertEquals(String.format("%.2f", interest), text(about, R.id.tv_about_receipts));
	}

	@Test
	public void contactUsShowsTheNumberAndDials() {
		ActContactUs contact = open(ActContactUs.class, new Intent());
		// Registers an activity that answers the dial intent, so the package manager can resolve
		// the number's dial request.
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.dialer";
		dialer.activityInfo.name = "DialtactsActivity";
		shadowOf(contact.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000123456")), dialer);
		// The number is shown grouped with spaces, but the dialog and the tel: URI carry it
		// without them.
		assertEquals("4000 123 456", text(contact, R.id.tv_contactus_phone1));
		click(contact, R.id.tv_contactus_phone1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("4000123456", ((TextView) dialog.findViewById(R.id.tv_contactus_dialog_message)).getText().toString());
		dialog.findViewById(R.id.iv_contactus_call).performClick();
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000123456", dial.getDataString());
		// Pressing call must also dismiss the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void feedbackIsStoredForTheSessionsUser() throws Exception {
		loggedIn("A1B2C3", "13800000001");
		ActFeelback feedback = open(ActFeelback.class, new Intent());
		((EditText) feedback.findViewById(R.id.et_feelback_et)).setText("希望增加更多短期项目，谢谢！");
		click(feedback, R.id.iv_feelback_submit);
		// The submit reply is asynchronous; the screen finishes only after the server has stored
		// the feedback.
		Wait.until("the reply", feedback::isFinishing);
		assertEquals("反馈成功，谢谢您", toast());
		assertEquals("13800000001", server.state.feedback.get(0).get("phone").getAsString());
		assertEquals("希望增加更多短期项目，谢谢！", server.state.feedback.get(0).get("content").getAsString());
	}

	@Test
	public void feedbackChecksLengthLoginAndSession() throws Exception {
		ActFeelback feedback = open(ActFeelback.class, new Intent());
		EditText input = (EditText) feedback.findViewById(R.id.et_feelback_et);
		input.setText("太短了");
		click(feedback, R.id.iv_feelback_submit);
		assertEquals("反馈内容不能少于10字", toast());
		// new char[201] is filled with '\0', and replacing that gives 201 copies of one character,
		// one more than the allowed 200.
		input.setText(new String(new char[201]).replace('\0', '长'));
		click(feedback, R.id.iv_feelback_submit);
		assertEquals("反馈内容不能多于200字", toast());
		// Twelve characters, so both length checks pass and only the login check can refuse it.
		input.setText("这是一条十个字以上的反馈");
		click(feedback, R.id.iv_feelback_submit);
		assertEquals("您还没有登录，请登录后再试", toast());

		loggedIn("D4E5F6", "13800000002");
		// Mapping the session id to an empty phone leaves the cookie valid in form but tied to no
		// user, so the server answers that the login has expired.
		server.state.sessions.put("D4E5F6", "");
		click(feedback, R.id.iv_feelback_submit);
		assertEquals(ActLogin.class.getName(), Wait.nextActivity(feedback).getComponent().getClassName());
		assertEquals("登录失效，请稍后重新登录后再试", toast());
		// None of the refused submits may reach the server's feedback list.
		assertTrue(server.state.feedback.isEmpty());
	}

	@Test
	public void noticesPageBy15AndOpenAnArticle() throws Exception {
		// Adds 14 notices of type 20 with ids 300 to 313; with the notices already in the state
		// this gives 17, so the list loads one full page of 15 and then a second page of 2.
		for (int i = 0; i < 14; i++) {
			JsonObject n = new JsonObject();
			n.addProperty("id", 300 + i);
			n.addProperty("articleType", 20);
			n.addProperty("title", "公告" + i);
			n.addProperty("isHot", "0");
			n.addProperty("isShow", "1");
			n.addProperty("time", "2023-12-01");
			n.addProperty("content", "<p>" + i + "</p>");
			server.state.articles.add(n);
		}
		ActArticle notices = open(ActArticle.class, new Intent());
		XListView list = (XListView) notices.findViewById(R.id.lv_notice_list);
		Wait.until("page 1", () -> notices.adapter.getCount() == 15);
		assertEquals("关于春节假期充值提现安排的公告", ((TextView) list.getChildAt(1).findViewById(R.id.tv_notice_title)).getText().toString());
		// Selecting position 15, the end of page 1, makes the list load the next page.
		list.setSelection(15);
		Wait.until("page 2", () -> notices.adapter.getCount() == 17);
		assertEquals(2, list.getCurrentPage());

		// The item at position 1 must carry id 203 from the seeded notices, and that id is passed
		// on as a string extra.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(notices).getNextStartedActivity();
		assertEquals("203", next.getStringExtra("id"));
		ActArticleDetails details = open(ActArticleDetails.class, next);
		WebView web = (WebView) details.findViewById(R.id.act_notice_details_webView);
		Wait.until("the article", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("春节"));
		// Images in the article content must be rewritten with a style that caps their width at
		// the page width.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img style='max-width:100%;height:auto;' src="));
		assertFalse(web.getSettings().getAllowFileAccess());
	}

	@Test
	public void noNewerVersionOffersNoDialogAndAnUnknownArticleSaysSo() throws Exception {
		ActMainFragment main = open(ActMainFragment.class, new Intent());
		click(main, R.id.rb_main_help);
		// Waits on the fragment's hasResponded flag, since with no newer version nothing on screen
		// changes when the reply arrives.
		Wait.until("the update reply", () -> main.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof PtInfoFragment && ((PtInfoFragment) f).hasResponded));
		// The same dialog object before and after the click proves the version row showed no
		// update dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		click(main, R.id.ll_act_show_ptinfo_comten_version);
		assertFalse(main.findViewById(R.id.iv_act_show_ptinfo_version_update).isShown());
		assertTrue(before == ShadowDialog.getLatestDialog());

		// Id 999 is absent from the seeded articles, so the server reports the article as missing
		// and the screen shows that as a toast.
		open(ActArticleDetails.class, new Intent().putExtra("id", "999"));
		Wait.until("the reply", () -> ShadowToast.getLatestToast() != null && "文章不存在".equals(toast()));
	}
}
