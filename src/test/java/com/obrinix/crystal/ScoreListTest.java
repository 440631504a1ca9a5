/*
 * Drives the online score list through the menus against a local HTTP server that the JVM proxy
 * points at. Before each screen opens, the test seeds other players' scores straight into that
 * server and sets the app's preferences. Each test opens a fresh Mainmenu and clicks a mode
 * button, then its scores button. It lets the main looper run until rows or a toast appear, then
 * checks row text, the blue highlight of the player's row and the upload flag left in preferences.
 * A new server on a free port is started before every test, and stopped with its proxy settings
 * cleared after it.
 */
package com.obrinix.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

/** The online score list, opened from the menus, against the rank server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScoreListTest {
	/** The user id GlobalRank makes from the host's MAC address 02:00:00:00:00:00. */
	private static final long ME = 2L << 40;
	/**
	 * Row i here, counting from 0, is on-screen row i + 1; name(), score() and blue() index these
	 * arrays, so a row outside 0 to 9 throws.
	 */
	private static final int[] NAMES = {R.id.score1_name, R.id.score2_name, R.id.score3_name, R.id.score4_name,
			R.id.score5_name, R.id.score6_name, R.id.score7_name, R.id.score8_name, R.id.score9_name, R.id.score10_name};
	private static final int[] SCORES = {R.id.score1_score, R.id.score2_score, R.id.score3_score, R.id.score4_score,
			R.id.score5_score, R.id.score6_score, R.id.score7_score, R.id.score8_score, R.id.score9_score, R.id.score10_score};

	private StubServer server;
	private SharedPreferences store;
	private Mainmenu main;

	@Before
	public void setUp() throws Exception {
		// Each test gets an empty server, so scores seeded in one test never show in another.
		server = StubServer.startAsProxy();
		// The app's preferences file: tests write the best score and upload flag here before
		// opening the screen and read the flag back after.
		store = RuntimeEnvironment.getApplication().getSharedPreferences("CrystalBoom", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so that HTTP in later tests does not go to this stopped port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Another player's score, sent to the server as that player's game would. */
	private void seed(int game, long mac, String name, int score) throws Exception {
		// The name goes into the query unencoded, so seeded names must need no escaping; the
		// server keeps the higher of the old and new score per gamemac.
		URL url = new URL("http://127.0.0.1:" + server.port() + "/game/get1.php?gameid=" + game + "&gamename=" + name
				+ "&gamescore=" + score + "&gamemac=" + mac);
		// Goes straight to the server rather than through the proxy properties, which point at the
		// same port.
		HttpURLConnection con = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
		assertEquals(200, con.getResponseCode());
		con.disconnect();
	}

	private void open(int modeButton, int scoresButton) {
		main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		MenuTest.click(main, modeButton);
		MenuTest.click(main, scoresButton);
	}

	private String name(int row) {
		return ((TextView) main.findViewById(NAMES[row])).getText().toString();
	}

	private String score(int row) {
		return ((TextView) main.findViewById(SCORES[row])).getText().toString();
	}

	private boolean blue(int row) {
		// Throws ClassCastException if the row's background is not a plain ColorDrawable.
		return ((ColorDrawable) main.findViewById(NAMES[row]).getBackground()).getColor() == Color.BLUE;
	}

	private static boolean toasted(String text) throws InterruptedException {
		// Polls for up to 10 s, in 500 waits of 20 ms, while the main looper runs.
		return Screens.waitFor(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void aPendingBestIsSubmittedThenTheTopTenShowsIt() throws Exception {
		seed(1, 111, "Zed", 5000);
		seed(1, 222, "Amy", 300);
		seed(2, 333, "Ivy", 9000);
		store.edit().putString("LastName", "Ann").putInt("bestScore_challenge", 700).putBoolean("needUpLoad_challenge", true).commit();
		open(R.id.btn_mainmenu_quick, R.id.btn_quick_score);
		// Row 2 filling in means all three game-1 entries have arrived.
		assertTrue(Screens.waitFor(() -> name(2).length() > 0));

		assertEquals("Challenge Mode", ((TextView) main.findViewById(R.id.gamemode_display)).getText().toString());
		// Ann's pending 700 ranks between Zed's 5000 and Amy's 300; Ivy is in game 2, so she never
		// shows here.
		assertEquals("01. Zed", name(0));
		assertEquals("5000", score(0));
		assertEquals("02. Ann", name(1));
		assertEquals("700", score(1));
		assertEquals("03. Amy", name(2));
		assertEquals("", name(3));
		// Only the submitting player's own row is highlighted.
		assertTrue(blue(1));
		assertFalse(blue(0) || blue(2));
		// A successful submit clears the pending flag.
		assertFalse(store.getBoolean("needUpLoad_challenge", true));
	}

	@Test
	public void aBestUnderTheThresholdIsNotSentButCountsAsDone() throws Exception {
		store.edit().putInt("bestScore_infinite", 499).putBoolean("needUpLoad_infinite", true).commit();
		open(R.id.btn_mainmenu_infinite, R.id.btn_infinite_score);
		// With nothing sent and nothing seeded, the list is empty, yet the flag is still expected
		// to be cleared below.
		assertTrue(toasted("No data found!"));
		assertEquals("Infinite Mode", ((TextView) main.findViewById(R.id.gamemode_display)).getText().toString());
		assertFalse(store.getBoolean("needUpLoad_infinite", true));
	}

	@Test
	public void findMeShowsTheTenAroundThePlayer() throws Exception {
		for (int i = 1; i <= 15; i++) {
			// P1 to P15 score 1000 to 15000. With the player's 6500, the ranking is P15 down to P7
			// at positions 1 to 9, the player 10th, then P6 to P1 at 11 to 16.
			seed(2, 1000 + i, "P" + i, i * 1000);
		}
		seed(2, ME, "Player000002", 6500);
		store.edit().putInt("bestScore_infinite", 6500).commit();
		open(R.id.btn_mainmenu_infinite, R.id.btn_infinite_score);
		assertTrue(Screens.waitFor(() -> name(9).length() > 0));
		assertEquals("01. P15", name(0));
		assertEquals("10. Player000002", name(9));
		assertTrue(blue(9));

		main.findViewById(R.id.btn_scores_findme).performClick();
		// For find me, the server starts at index max(0, min(9 - 5, 16 - 10)) = 4, giving
		// positions 5 to 14, so the player lands in row 5.
		assertTrue(Screens.waitFor(() -> name(0).startsWith("05.")));
		assertEquals("05. P11", name(0));
		assertEquals("10. Player000002", name(5));
		assertEquals("6500", score(5));
		assertTrue(blue(5));
		assertEquals("14. P3", name(9));
		assertFalse(blue(4) || blue(6));
	}

	@Test
	public void noScoresYetSaysSo() throws Exception {
		open(R.id.btn_mainmenu_quick, R.id.btn_quick_score);
		assertTrue(toasted("No data found!"));
		main.findViewById(R.id.btn_scores_findme).performClick();
		// Forgets earlier toasts, so the wait below needs a new toast from find me rather than the
		// one from the top ten.
		ShadowToast.reset();
		assertTrue(toasted("No data found!"));
	}

	@Test
	public void withTheServerDownASubmitFailsAndStaysPending() throws Exception {
		// The proxy properties still point at the stopped port, so every request fails to connect.
		server.stop();
		store.edit().putInt("bestScore_challenge", 800).putBoolean("needUpLoad_challenge", true).commit();
		open(R.id.btn_mainmenu_quick, R.id.btn_quick_score);
		assertTrue(toasted("Submit score fail !"));
		assertTrue(toasted("Download data fail!"));
		// A failed submit leaves the best pending for a later try.
		assertTrue(store.getBoolean("needUpLoad_challenge", false));
	}

	@Test
	public void whenTheTopTenCannotStartAfterASubmitThePleaseWaitCloses() throws Exception {
		store.edit().putInt("bestScore_challenge", 800).putBoolean("needUpLoad_challenge", true).commit();
		open(R.id.btn_mainmenu_quick, R.id.btn_quick_score);
		// The please-wait dialog shown while the submit runs.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// With no active network, the top-ten request that follows the submit cannot start.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(toasted("Download data fail!"));
		// The submit itself went through, so the flag is cleared even though the download failed.
		assertFalse(store.getBoolean("needUpLoad_challenge", true));
		assertFalse(wait.isShowing());
	}

	@Test
	public void aSecondRequestWhileOneRunsIsRefused() throws Exception {
		main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		GlobalRank rank = new GlobalRank(main, 1, "Ann", 900, 500);
		// No looper run comes between these calls, so the submit is expected still to be running
		// when the next two requests arrive.
		assertTrue(rank.submitScore());
		assertFalse(rank.requestTop10List());
		assertFalse(rank.requestFindMeList());
	}
}
