/*
 * Checks each menu job through clicks and key events on a launched Mainmenu. It reads the game
 * intent the menu sends for a result, the dialogs it shows, and the keys it writes to the
 * CrystalBoom preferences. Saved games and names are seeded in that store before launch. click and
 * pressBack are also used by the game and promoted-app tests.
 */
package com.obrinix.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The menu jobs, each from the launched Mainmenu through its real buttons and Back key. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private SharedPreferences store;

	@Before
	public void setUp() {
		store = RuntimeEnvironment.getApplication().getSharedPreferences("CrystalBoom", Context.MODE_PRIVATE);
	}

	private Mainmenu launch() {
		return Robolectric.buildActivity(Mainmenu.class).setup().get();
	}

	static void click(Activity activity, int id) {
		// Asserting performClick's return fails the test when the view has no click listener.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Back as the device sends it: down to the activity, up to the window on top. */
	static void pressBack(Activity activity) {
		// The latest dialog is recorded before the down event, so a dialog that the down opens can
		// be told apart from an older one.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog top = ShadowDialog.getLatestDialog();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// A device sends the up event to the window that has focus; if the down just opened a
		// dialog, that dialog is the target.
		if (top != null && top != before && top.isShowing()) {
			top.dispatchKeyEvent(up);
		} else {
			activity.dispatchKeyEvent(up);
		}
	}

	/** Clicks a button of the latest alert dialog; the dialog hands the click on through the looper. */
	private static void answer(int which) {
		// The dialog passes the click on through a handler message, so the looper must be idled
		// before its effect shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertGameStarted(Activity main, int gameType, String gameMode) {
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(started);
		// The menu starts games with request code 85, gameType 1 for challenge and 2 for infinite,
		// and a matching gameMode string.
		assertEquals(85, started.requestCode);
		assertEquals(GameActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(gameType, started.intent.getIntExtra("gameType", 0));
		assertEquals(gameMode, started.intent.getStringExtra("gameMode"));
	}

	@Test
	public void challengeMenuStartsAChallengeGame() {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_quick);
		// Continue stays disabled while the store holds no saved challenge game.
		assertFalse(main.findViewById(R.id.btn_quick_continue).isEnabled());
		click(main, R.id.btn_quick_play);
		assertGameStarted(main, 1, "challenge");

		click(main, R.id.btn_quick_back);
		assertNotNull(main.findViewById(R.id.btn_mainmenu_quick));
	}

	@Test
	public void challengeNewGameOverASavedGameAsksFirst() {
		store.edit().putInt("score_challenge", 120).putInt("level_challenge", 2).commit();
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_quick);
		assertTrue(main.findViewById(R.id.btn_quick_continue).isEnabled());

		click(main, R.id.btn_quick_play);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WARNING", shadowOf(ask).getTitle());
		// Negative keeps the saved game and starts nothing. Positive deletes score and level
		// first, then starts the game.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(store.contains("score_challenge"));

		click(main, R.id.btn_quick_play);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(store.contains("score_challenge") || store.contains("level_challenge"));
		assertGameStarted(main, 1, "challenge");

		// Continue sends the same intent as a new game; the game tells the two apart through the
		// store.
		click(main, R.id.btn_quick_continue);
		assertGameStarted(main, 1, "challenge");
	}

	@Test
	public void infiniteNewGameOverASavedGameClearsItAndStarts() {
		store.edit().putInt("score_infinite", 900).putInt("level_infinite", 1).putString("currentName", "Ann").commit();
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_infinite);
		click(main, R.id.btn_infinite_continue);
		assertGameStarted(main, 2, "infinite");

		click(main, R.id.btn_infinite_play);
		// For infinite, confirming also removes currentName from the store.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(store.contains("score_infinite") || store.contains("level_infinite") || store.contains("currentName"));
		assertGameStarted(main, 2, "infinite");

		pressBack(main);
		assertNotNull(main.findViewById(R.id.btn_mainmenu_infinite));
	}

	@Test
	public void gameResultSetsContinueOnTheMenuShown() {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_infinite);
		click(main, R.id.btn_infinite_play);
		Intent started = shadowOf(main).getNextStartedActivity();
		View cont = main.findViewById(R.id.btn_infinite_continue);

		// RESULT_OK with HasOldData true enables Continue, a cancelled result with no intent
		// leaves it as it is, and HasOldData false disables it.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("HasOldData", true));
		assertTrue(cont.isEnabled());
		shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(cont.isEnabled());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("HasOldData", false));
		assertFalse(cont.isEnabled());
	}

	@Test
	public void helpShowsItsAnimationAndBackReturns() throws Exception {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_players);
		ImageView docking = (ImageView) main.findViewById(R.id.help_docking);
		AnimationDrawable anim = (AnimationDrawable) docking.getBackground();
		// The animation starts after the help view is shown, so the test waits for it to run.
		assertTrue(Screens.waitFor(anim::isRunning));

		click(main, R.id.btn_help_back);
		assertNull(main.findViewById(R.id.help_docking));
		assertNotNull(main.findViewById(R.id.btn_mainmenu_players));
	}

	@Test
	public void settingsSwitchAndStoreMusicAndVibrate() {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_settings);
		CheckBox music = (CheckBox) main.findViewById(R.id.check_music);
		CheckBox vibrate = (CheckBox) main.findViewById(R.id.check_vibrate);
		// The labels are padded to the same 11 characters, e.g. "Music ON   " and "Vibrate OFF".
		assertEquals("Music ON   ", music.getText().toString());

		music.performClick();
		assertEquals("Music OFF  ", music.getText().toString());
		// Off turns the label red, on turns it green, and each switch is stored at once.
		assertEquals(Color.RED, music.getCurrentTextColor());
		assertFalse(store.getBoolean("soundOn", true));
		assertFalse(main.mMusicOn);

		vibrate.performClick();
		assertEquals("Vibrate OFF", vibrate.getText().toString());
		assertFalse(store.getBoolean("vibrateOn", true));
		vibrate.performClick();
		assertEquals("Vibrate ON ", vibrate.getText().toString());
		assertEquals(Color.GREEN, vibrate.getCurrentTextColor());
		assertTrue(store.getBoolean("vibrateOn", false));
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// Switching vibration on also vibrates, with 100 as the pattern's second entry.
		assertEquals(100, shadowOf(vibrator).getPattern()[1]);
	}

	@Test
	public void settingsOkSavesANewNameCutTo12() {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_settings);
		EditText name = (EditText) main.findViewById(R.id.setting_edit);
		name.setText("");
		click(main, R.id.btn_settings_back);
		// An empty name saves nothing and sets no upload flag.
		assertFalse(store.contains("currentName") || store.contains("needUpLoad_challenge"));

		click(main, R.id.btn_mainmenu_settings);
		name.setText("Alexandra Longname");
		click(main, R.id.btn_settings_back);
		// The name is cut to its first 12 characters: "Alexandra Longname" becomes "Alexandra Lo".
		// It is stored under both keys, with upload flags for both modes.
		assertEquals("Alexandra Lo", store.getString("currentName", null));
		assertEquals("Alexandra Lo", store.getString("LastName", null));
		assertTrue(store.getBoolean("needUpLoad_challenge", false) && store.getBoolean("needUpLoad_infinite", false));

		click(main, R.id.btn_mainmenu_settings);
		name.setText("unsaved");
		// Back leaves settings without saving, so the field shows the stored name again on return.
		pressBack(main);
		click(main, R.id.btn_mainmenu_settings);
		assertEquals("Alexandra Lo", name.getText().toString());
	}

	@Test
	public void quitButtonFinishes() {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_quit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOnTheMainMenuAsksBeforeQuitting() {
		Mainmenu main = launch();
		pressBack(main);
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit.isShowing());
		assertFalse(main.isFinishing());
		// With a low or missing best, the rate button's row is hidden.
		assertEquals(View.GONE, ((View) quit.findViewById(R.id.btn_quit_rate).getParent()).getVisibility());
		quit.findViewById(R.id.btn_quit_no).performClick();
		assertFalse(quit.isShowing());
		assertFalse(main.isFinishing());

		// A quick tap: the key's up too reaches the activity before the dialog takes the focus.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();

		pressBack(main);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit_yes).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateShowsForAHighBestAndOpensTheGamesPage() {
		// A best challenge score of 248001 makes the quit dialog show the rate button.
		store.edit().putInt("bestScore_challenge", 248001).commit();
		Mainmenu main = launch();
		pressBack(main);
		View rate = ShadowDialog.getLatestDialog().findViewById(R.id.btn_quit_rate);
		assertTrue(rate.isShown());
		rate.performClick();
		assertEquals("market://details?id=com.obrinix.crystal", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backWalksTheMenuStackOneMenuAtATime() {
		Mainmenu main = launch();
		click(main, R.id.btn_mainmenu_quick);
		click(main, R.id.btn_quick_score);
		assertNotNull(main.findViewById(R.id.btn_scores_top10));
		Dialog latest = ShadowDialog.getLatestDialog();
		pressBack(main);
		assertNotNull(main.findViewById(R.id.btn_quick_play));
		pressBack(main);
		assertNotNull(main.findViewById(R.id.btn_mainmenu_quick));
		// Back from the scores screen returns to the challenge menu and then to the main menu. No
		// new dialog is shown, so the quit prompt does not appear.
		assertEquals(latest, ShadowDialog.getLatestDialog());
		assertFalse(main.isFinishing());
	}
}
