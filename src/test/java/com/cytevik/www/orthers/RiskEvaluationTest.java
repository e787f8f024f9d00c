/*
 * Drives ActUserRiskEvaluation under Robolectric against a StubServer started fresh for each test.
 * The tests cover the twelve-question flow, the scored level stored on the server and in
 * preferences, going back a question, resetting a stored result, and keeping the place across a
 * stop and restart. Every run logs in through PersonalMoneyTest.loggedIn before building the
 * screen. It then waits on the screen's loadingDialog until the act_fxtest_req reply has been
 * handled. The answer, text and resultAfterLastAnswer helpers click and read views by id. Results
 * are checked both on screen and in server.state.
 */
package com.cytevik.www.orthers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cytevik.stub.StubServer;
import com.cytevik.www.R;
import com.cytevik.www.Wait;
import com.cytevik.www.invest.InvestFragment;
import com.cytevik.www.main.ActLogin;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.persional.PersonalMoneyTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

/** The risk questionnaire against the stand-in's act_fxtest_req. */
@RunWith(RobolectricTestRunner.class)
public class RiskEvaluationTest {
	/**
	 * The phone number is also the key into server.state.users and part of the preference key
	 * checked after scoring.
	 */
	static final String USER = "13800138000";
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// ActMainFragment.instance is static, so it would otherwise still point at a main screen
		// built in an earlier test.
		ActMainFragment.instance = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Callers must be logged in first; otherwise the screen starts ActLogin and finishes instead
	 * of loading. Returning only after the dialog closes means the questions or the stored result
	 * are already on screen.
	 */
	ActUserRiskEvaluation open() throws Exception {
		final ActUserRiskEvaluation a = Robolectric.buildActivity(ActUserRiskEvaluation.class).setup().get();
		Wait.until("act_fxtest_req type 2", () -> !a.loadingDialog.isShowing());
		return a;
	}

	/** Clicks the options of the current question and those after it, one letter each. */
	static void answer(ActUserRiskEvaluation a, String letters) {
		// The index is the letter minus 'A', so only A to D work. A lowercase or later letter
		// gives an index outside the array and throws. Each click moves on to the next question,
		// so "ABC" answers three in a row.
		int[] ids = { R.id.ll_user_risk_evaluation_button_a, R.id.ll_user_risk_evaluation_button_b,
				R.id.ll_user_risk_evaluation_button_c, R.id.ll_user_risk_evaluation_button_d };
		for (char c : letters.toCharArray()) {
			a.findViewById(ids[c - 'A']).performClick();
		}
	}

	static String text(ActUserRiskEvaluation a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String resultAfterLastAnswer(final ActUserRiskEvaluation a) throws Exception {
		// Both conditions are needed: the page can become visible before the submit of the last
		// answer returns, and reading the label then could see stale text.
		Wait.until("the result page", () -> a.answerResult.getVisibility() == View.VISIBLE && !a.loadingDialog.isShowing());
		return text(a, R.id.tv_user_risk_evaluation_result_type);
	}

	@Test
	public void questionsStoreTheScoredLevelAndInvestOpensTheInvestTab() throws Exception {
		// Run before loggedIn, so the screen finds no login, opens ActLogin and closes itself.
		ActUserRiskEvaluation out = Robolectric.buildActivity(ActUserRiskEvaluation.class).setup().get();
		assertEquals(ActLogin.class.getName(), Shadows.shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		assertTrue(out.isFinishing());

		PersonalMoneyTest.loggedIn(server, USER);
		// The main screen has to exist before the invest button is pressed, since that button
		// switches its tab.
		ActMainFragment main = Robolectric.buildActivity(ActMainFragment.class).setup().get();
		ActUserRiskEvaluation a = open(); // not yet tested: the first question
		assertEquals(View.VISIBLE, a.answerContent.getVisibility());
		assertEquals("1/12", text(a, R.id.tv_user_risk_evaluation_progress));
		assertEquals("A. 30岁及以下", text(a, R.id.tv_user_risk_evaluation_items_a));
		// Eleven answers move the progress from 1/12 to 12/12. The remark layout appears only on
		// the last question.
		answer(a, "AABBBBCCCCD");
		assertEquals("12/12", text(a, R.id.tv_user_risk_evaluation_progress));
		assertEquals(View.VISIBLE, a.remarkLayout.getVisibility());
		// The sums in these comments give A 12, B 8, C 4 and D 2 points. The answers AABBBBCCCCDD
		// make 24 + 32 + 16 + 4 = 76.
		answer(a, "D"); // 2*12 + 4*8 + 4*4 + 2*2 = 76: level 3
		assertEquals("平衡型", resultAfterLastAnswer(a));
		// The level has to reach the server's user record and a per-user preference flag, keyed
		// "isUserRisk" plus the phone number.
		assertEquals(3, server.state.users.get(USER).get("riskLevel").getAsInt());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("isUserRisk" + USER, false));

		a.findViewById(R.id.tv_user_risk_evaluation_result_invest).performClick();
		// The tab switch runs as posted main-thread work, so the looper is drained before the main
		// screen is inspected.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(main.investTab.isChecked());
		assertEquals(2, main.getSupportFragmentManager().getFragments().size());
		for (Fragment f : main.getSupportFragmentManager().getFragments()) { // the invest tab shown, the home tab hidden
			assertEquals(f instanceof InvestFragment, f.isVisible());
		}
	}

	@Test
	public void storedLevelShowsAtOnceResetRestartsUpLastGoesBack() throws Exception {
		PersonalMoneyTest.loggedIn(server, USER);
		// With a level already stored, the screen skips the questions and shows the result page
		// straight away.
		server.state.users.get(USER).addProperty("riskLevel", 2);
		ActUserRiskEvaluation a = open();
		assertEquals(View.GONE, a.answerContent.getVisibility());
		assertEquals("稳健型", text(a, R.id.tv_user_risk_evaluation_result_type));

		// Reset hides the result and restarts at question 1, where there is no earlier question to
		// go back to.
		a.findViewById(R.id.tv_user_risk_evaluation_result_reset).performClick();
		assertEquals(View.VISIBLE, a.answerContent.getVisibility());
		assertEquals(View.GONE, a.answerResult.getVisibility());
		assertEquals("1/12", text(a, R.id.tv_user_risk_evaluation_progress));
		assertEquals(View.INVISIBLE, a.upLastImage.getVisibility());
		answer(a, "A");
		assertEquals("2/12", text(a, R.id.tv_user_risk_evaluation_progress));
		// Going back also clears the earlier selection, so the next click replaces that answer
		// rather than adding one.
		a.upLastImage.performClick();
		assertEquals("1/12", text(a, R.id.tv_user_risk_evaluation_progress));
		assertEquals(View.INVISIBLE, a.upLastImage.getVisibility());
		assertFalse(a.findViewById(R.id.ll_user_risk_evaluation_button_a).isSelected());
		// A total of 90 shows that D replaced the first A. A total of 100 would mean the first
		// answer was kept.
		answer(a, "DBBBBBBBBBBB"); // the first answer is now D: 2 + 11*8 = 90, level 4 (with A it would be 100, level 5)
		assertEquals("成长型", resultAfterLastAnswer(a));
		assertEquals(4, server.state.users.get(USER).get("riskLevel").getAsInt());
	}

	@Test
	public void leavingAndReturningKeepsTheCurrentQuestion() throws Exception {
		PersonalMoneyTest.loggedIn(server, USER);
		// The controller is kept so the test can drive the lifecycle itself after answering.
		ActivityController<ActUserRiskEvaluation> c = Robolectric.buildActivity(ActUserRiskEvaluation.class).setup();
		final ActUserRiskEvaluation a = c.get();
		Wait.until("act_fxtest_req type 2", () -> !a.loadingDialog.isShowing());
		answer(a, "ABC");
		// After the return, the second wait covers any reload. A progress of 4/12 after three
		// answers shows the current question survived.
		c.pause().stop().restart().start().resume();
		Wait.until("act_fxtest_req type 2", () -> !a.loadingDialog.isShowing());
		assertEquals("4/12", text(a, R.id.tv_user_risk_evaluation_progress));
	}
}
