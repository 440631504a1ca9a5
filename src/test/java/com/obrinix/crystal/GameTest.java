/*
 * Drives whole games in Robolectric. Each test opens GameActivity from the real main-menu buttons.
 * It then either lets the surface's draw thread run and waits for a state, or stops that thread
 * and steps the draw loop by hand through reflection on GameSurfaceView's private methods and
 * fields. The board is a 90-cell array of 9 rows of 10, counted row by row, and the helpers read,
 * overwrite and tap it by cell number. The shared preferences store carries saved games, best
 * scores and names between the menu, the game and the asserts. Tests that step frames call
 * holdThread first, so that the thread and the test never draw at the same time.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The game's jobs, from the menus' intent through GameActivity, its surface and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowDrawingSurfaceView.class)
public class GameTest {
	/**
	 * The same preferences file the app reads and writes, so tests can seed saved games and names
	 * before start and check what the game stores afterwards.
	 */
	private SharedPreferences store;
	private Mainmenu main;
	/**
	 * The intent the menu sent, kept so that a test can hand GameActivity's result back to the
	 * menu that asked for it.
	 */
	private Intent started;
	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private GameSurfaceView surface;

	@Before
	public void setUp() {
		store = RuntimeEnvironment.getApplication().getSharedPreferences("CrystalBoom", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() throws Exception {
		// Only tests that reached start have a surface. Setting stopGame and stopping its draw
		// thread here keeps a running thread from outliving the test.
		if (surface != null) {
			surface.stopGame = true;
			call("stopDrawThread", true);
		}
	}

	/** Opens a game from the main menu's mode button and its New Game button. */
	private void start(int modeButton, int playButton) throws Exception {
		// The mode button opens that mode's sub-menu and the play button sends the game intent.
		// Robolectric records the intent instead of launching it, so GameActivity is built from it
		// by hand.
		main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		MenuTest.click(main, modeButton);
		MenuTest.click(main, playButton);
		started = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(GameActivity.class, started).setup();
		game = controller.get();
		surface = (GameSurfaceView) game.findViewById(R.id.game_surfaceview);
		((ShadowDrawingSurfaceView) Shadow.extract(surface)).create();
		assertTrue(Screens.waitFor(() -> surface.drawingGame));
	}

	/**
	 * Matches by name only: the first declared method with that name is taken, so args must fit
	 * it, and an exception it throws comes back wrapped in InvocationTargetException.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method m : GameSurfaceView.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(surface, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Crystal[] board() throws Exception {
		return (Crystal[]) field("crystalPool");
	}

	/** The cells of the group of one species that holds cell, up, down, left and right. */
	private static List<Integer> group(Crystal[] pool, int cell) {
		List<Integer> found = new ArrayList<>();
		found.add(cell);
		// Breadth-first flood: found is also the queue and k walks it. A cell joins only once, so
		// the loop ends when no new same-species neighbour turns up.
		for (int k = 0; k < found.size(); k++) {
			int c = found.get(k);
			// Up and down are ±10. Left and right become -1 at a row's edge, so cell 9 never
			// reaches cell 10 on the next row. The bound check below drops -1 and anything outside
			// the 90 cells.
			for (int n : new int[] {c - 10, c + 10, c % 10 > 0 ? c - 1 : -1, c % 10 < 9 ? c + 1 : -1}) {
				if (n >= 0 && n < 90 && pool[n] != null && !found.contains(n)
						&& pool[n].getSpecies() == pool[cell].getSpecies()) {
					found.add(n);
				}
			}
		}
		return found;
	}

	private void tap(int cell) {
		// The middle of the cell: its top-left corner from poolLocation plus half the cell size.
		int x = GameSurfaceView.poolLocation[cell][0] + GameSurfaceView.offset / 2;
		int y = GameSurfaceView.poolLocation[cell][1] + GameSurfaceView.offset / 2;
		surface.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** Stops the draw thread, so that the test runs the frames itself. */
	private void holdThread() throws Exception {
		call("stopDrawThread", false);
	}

	/** Runs count passes of the draw loop, as GameSurfaceView.run makes them, then the main looper. */
	private void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// A flag set by one call is read afresh by the later checks, so a state change can
			// take effect within the same pass.
			if (surface.drawBeginAni_get) {
				call("drawBegin");
			}
			if (surface.drawingGame) {
				call("drawGame");
			}
			if (surface.drawingLevelUpPic) {
				call("drawLevelUp");
			}
			if (surface.isPausing) {
				call("drawPausing");
			}
		}
		// Idling runs what the frames posted to the main thread, such as the score text and
		// progress bar updates the asserts then read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Object field(String name) throws Exception {
		Field f = GameSurfaceView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(surface);
	}

	private void setField(String name, Object value) throws Exception {
		Field f = GameSurfaceView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(surface, value);
	}

	private Crystal crystal(int cell, int species) {
		// Placed at the cell's screen corner. The argument before the size is 1 for columns 0 to 4
		// and 2 for columns 5 to 9.
		return new Crystal(game, GameSurfaceView.poolLocation[cell][0], GameSurfaceView.poolLocation[cell][1], cell,
				species, 0, false, cell % 10 <= 4 ? 1 : 2, GameSurfaceView.offset);
	}

	/**
	 * Lays out the board from rows of digits, one a species and '.' an empty cell, and holds the
	 * water timer back so that the board stays where it is laid until a test lets it rise.
	 */
	private void setBoard(String... rows) throws Exception {
		// The tests otherwise set 0 or 60, and from 0 the board rises on the 61st frame, so -1000
		// keeps it still for about a thousand frames more.
		setField("countWhenToUp", -1000);
		Crystal[] pool = board();
		for (int i = 0; i < 90; i++) {
			// Row i / 10, column i % 10, so each of the nine strings must hold exactly ten
			// characters.
			char c = rows[i / 10].charAt(i % 10);
			// c - '0' turns the digit into its species number, e.g. '2' into 2.
			pool[i] = c == '.' ? null : crystal(i, c - '0');
		}
	}

	/** A full row with no two neighbours alike, also none with the rows above and below it. */
	private static String row(int r) {
		StringBuilder b = new StringBuilder();
		for (int c = 0; c < 10; c++) {
			// (r + c) % 3 steps by one along a row and down a column, so no two touching cells
			// match; row(1) is 1201201201.
			b.append((r + c) % 3);
		}
		return b.toString();
	}

	private static final String EMPTY = "..........";

	/** Ends the game: a full top row with the water timer due starts the warning, then is pushed out. */
	private void endGame(int score) throws Exception {
		holdThread();
		surface.countScore = score;
		// Rows 1 to 8 hold no group to clear, so only the timer changes the board. The all-0 top
		// row is full, so the coming rise pushes it out.
		setBoard("0000000000", row(1), row(2), row(3), row(4), row(5), row(6), row(7), row(8));
		// From 60 the first frame raises the warning and 60 more end the game, as the water-timer
		// test checks step by step; 61 frames cover both.
		setField("countWhenToUp", 60);
		frames(61);
		assertTrue(surface.gameOver);
	}

	private static boolean drawThreadRuns() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The draw thread is named mythread. getAllStackTraces lists only live threads, so
			// this tells whether that thread still runs.
			if (t.getName().equals("mythread")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aChallengeGameFillsTheBottomFiveRows() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		Crystal[] pool = board();
		for (int i = 0; i < 90; i++) {
			// A challenge opens with rows 4 to 8 filled, cells 40 to 89, and rows 0 to 3 empty.
			assertEquals("cell " + i, i >= 40, pool[i] != null);
		}
		// The label shows level + 1, so level 0 reads LV 1.
		assertEquals("LV 1", text(R.id.game_left));
		assertEquals("0", text(R.id.game_right));
	}

	/** 320 px wide, as wide as the board art: the art is used at a scale of exactly 1. */
	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void aScreenAsWideAsTheArtShowsTheButtonsAndTheBoard() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		frames(1);
		Screens.png(game.getWindow().getDecorView(), "screen-game-320");
		Bitmap art = BitmapFactory.decodeResource(game.getResources(), R.drawable.gamemainplace);
		Bitmap shown = ((ShadowDrawingSurfaceView) Shadow.extract(surface)).frame();
		// At scale 1 the art only shifts down by gamemainplace_y, so the art's pixel at (160, 20)
		// must equal the frame's pixel 20 rows below that offset.
		assertEquals(art.getPixel(160, 20), shown.getPixel(160, (int) field("gamemainplace_y") + 20));
	}

	@Test
	public void tappingAGroupOfThreeOrMoreClearsItAndScores() throws Exception {
		start(R.id.btn_mainmenu_infinite, R.id.btn_infinite_play);
		Crystal[] pool = board();
		int cell = 0;
		// The infinite board is filled at random, so the test searches from cell 0 upward for the
		// first group of three or more.
		while (group(pool, cell).size() < 3) {
			cell++;
		}
		int n = group(pool, cell).size();
		tap(cell);
		// Three scores a flat 30. Larger groups score size squared times 10, e.g. 4 cells give 160
		// and 5 give 250.
		int expected = n == 3 ? 30 : n * n * 10;
		assertTrue(Screens.waitFor(() -> surface.countScore == expected && text(R.id.game_right).equals("" + expected)));
		// The bar is static on GameActivity and shows the points gained toward the next level.
		assertEquals(expected, GameActivity.progressBar.getProgress());
	}

	@Test
	public void anInfiniteGameFillsTheBoardAndGoesOnAtTheSavedLevel() throws Exception {
		// Saved level 2 shows as LV 3 and the saved score shows as stored, on a board with every
		// cell filled.
		store.edit().putInt("score_infinite", 70000).putInt("level_infinite", 2).commit();
		start(R.id.btn_mainmenu_infinite, R.id.btn_infinite_continue);
		for (Crystal c : board()) {
			assertNotNull(c);
		}
		assertEquals("LV 3", text(R.id.game_left));
		assertEquals("70000", text(R.id.game_right));
	}

	@Test
	public void scoresFollowTheGroupSizeAndTheCombo() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		// Species 0 sits at 40, 50 and 60; species 1 at 70 and 80 to 83; species 2 at 64, 74, 79
		// and 84 to 89.
		setBoard(EMPTY, EMPTY, EMPTY, EMPTY, "0.........", "0.........", "0...2.....", "1...2....2", "1111222222");
		tap(40);
		frames(1);
		assertEquals(30, surface.countScore);
		assertEquals("30", text(R.id.game_right));
		assertEquals(30, GameActivity.progressBar.getProgress());
		tap(81);
		frames(1);
		// Five 1s give 5 * 5 * 10 = 250. A match soon after the last one adds the 2 * 100 combo
		// term, for 480 in all.
		assertEquals(30 + 5 * 5 * 10 + 2 * 100, surface.countScore);
		// Cell 52 is empty. After this tap, the next group's expected total carries no combo term.
		tap(52);
		frames(1);
		tap(85);
		frames(1);
		// Nine 2s (64, 74, 79 and 84 to 89) add 810 to 480.
		assertEquals(480 + 9 * 9 * 10, surface.countScore);
	}

	@Test
	public void aLargeGroupLeavesASpecialCrystalByLevelParity() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		// At level 0, four 0s at 70 to 73 leave a crystal with second state 1 in the tapped cell,
		// and eight 1s at 80 to 87 leave state 2.
		setBoard(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, "0000......", "1111111122");
		tap(70);
		frames(5);
		assertEquals(1, board()[70].getSecondstate());
		tap(80);
		frames(5);
		assertEquals(2, board()[80].getSecondstate());
		surface.level = 1;
		// At level 1, five 2s at 85 to 89 leave no special, while ten 1s at 70 to 74 and 80 to 84
		// leave state 2.
		setBoard(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, "11111.....", "1111122222");
		tap(85);
		frames(1);
		assertEquals(0, board()[85].getSecondstate());
		tap(80);
		frames(5);
		assertEquals(2, board()[80].getSecondstate());
	}

	@Test
	public void clearingASpecialClearsItsBlockOrItsRowAndColumn() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		// The tapped group is 80, 81 and 71, all species 0, and 71 carries the special.
		setBoard(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, "2102102102", "0210210210", "1021021021", "0012102102");
		board()[71].setSecondstate(1);
		tap(80);
		frames(8);
		Crystal[] pool = board();
		// State 1 clears the 3 by 3 block around 71, while 63, just outside it, stays.
		for (int cell : new int[] {60, 61, 62, 70, 71, 72, 80, 81, 82}) {
			assertNull("cell " + cell, pool[cell]);
		}
		assertNotNull(pool[63]);
		// 30 for the three, 1000 for the block, and 360 as a six-cell group's term.
		assertEquals(30 + 1000 + 6 * 6 * 10, surface.countScore);

		setBoard(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, "2102102102", "0210210210", "1021021021", "0012102102");
		// State 2 on 71 clears row 7 and column 1. Cell 75 in that row is a state 1 special, so
		// the block around it goes too.
		board()[71].setSecondstate(2);
		board()[75].setSecondstate(1);
		surface.countScore = 0;
		tap(80);
		frames(8);
		pool = board();
		for (int cell : new int[] {70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 51, 61, 81, 64, 66, 84, 86}) {
			assertNull("cell " + cell, pool[cell]);
		}
		// the second match comes within the combo time: 2 * 100 more
		assertEquals(30 + 2 * 100 + (11 * 11 * 10 + 2000) + (6 * 6 * 10 + 1000) * 2, surface.countScore);
	}

	@Test
	public void theWaterTimerLiftsTheBoardAndAPushedOutTopRowEndsTheGame() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		Crystal[] pool = board();
		// crystalPrepare holds the next row, which comes up from below when the board rises.
		Crystal[] prepared = (Crystal[]) field("crystalPrepare");
		Crystal bottom = pool[85];
		Crystal next = prepared[5];
		// From 0, the board is still in place after 60 frames, with cell 35 still empty. It rises
		// on the 61st frame: cell 85 moves to 75 and the prepared crystal for column 5 enters at
		// 85.
		setField("countWhenToUp", 0);
		frames(60);
		assertNull(pool[35]);
		frames(1);
		assertEquals(bottom, pool[75]);
		assertEquals(next, pool[85]);

		// With the top row full, the due timer first raises the warning and leaves the board where
		// it is. The game is over only 60 frames later.
		setBoard("0000000000", row(1), row(2), row(3), row(4), row(5), row(6), row(7), row(8));
		Crystal top = board()[5];
		setField("countWhenToUp", 60);
		frames(1);
		assertTrue((Boolean) field("warning"));
		assertEquals(top, board()[5]);
		assertFalse(surface.gameOver);
		frames(60);
		assertTrue(surface.gameOver);
	}

	@Test
	public void anInfiniteBoardRisesWhileItsTopRowIsEmpty() throws Exception {
		start(R.id.btn_mainmenu_infinite, R.id.btn_infinite_play);
		holdThread();
		// Left alone for 100 frames, the infinite board scores nothing, so no group clears without
		// a tap.
		frames(100);
		assertEquals(0, surface.countScore);
		setBoard(EMPTY, row(1), row(2), row(3), row(4), row(5), row(6), row(7), row(8));
		Crystal[] prepared = (Crystal[]) field("crystalPrepare");
		// A prepared row of all 0s will enter at the bottom as a ten-cell group.
		for (int i = 0; i < 10; i++) {
			prepared[i] = crystal(i, 0);
		}
		Crystal top = board()[10];
		// setBoard held the timer back, yet the empty top row lets the board rise within 2 frames:
		// the crystal at cell 10 is now at cell 0.
		frames(2);
		assertEquals(top, board()[0]);
		Crystal group = board()[85];
		// The top row is now full, so the board stays put, and the ten-cell group at the bottom is
		// not cleared without a tap.
		frames(50);
		assertEquals(group, board()[85]);
	}

	@Test
	public void reachingTheThresholdLevelsUpAndStartsANewBoard() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		setBoard(EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, "000.......");
		// 23990 + 30 = 24020. After the level up, the bar shows 20 of the new 32000, the part
		// carried past the mark.
		surface.countScore = 23990;
		tap(80);
		frames(1);
		assertTrue(surface.drawingLevelUpPic);
		assertEquals(1, surface.level);
		assertEquals("LV 2", text(R.id.game_left));
		assertEquals(32000, GameActivity.progressBar.getMax());
		assertEquals(20, GameActivity.progressBar.getProgress());
		// 23 frames later the level-up picture has given way to the begin animation of the new
		// board.
		frames(23);
		assertTrue(surface.drawBeginAni_get);
		assertFalse(surface.drawingLevelUpPic);
	}

	@Test
	public void gameOverShowsTheScoresAndRetryStartsAgain() throws Exception {
		// A continued game with a stored best of 100, so a final score of 500 beats it.
		store.edit().putString("currentName", "Ann").putInt("bestScore_challenge", 100).putInt("score_challenge", 50).commit();
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_continue);
		endGame(500);
		Dialog over = ShadowDialog.getLatestDialog();
		assertEquals("Score : 500", ((TextView) over.findViewById(R.id.gameover_score)).getText().toString());
		assertEquals("Best Score : 500", ((TextView) over.findViewById(R.id.gameover_bestScore)).getText().toString());
		// Game over writes the new best, marks it for upload and removes the saved game, so
		// Continue has nothing to load.
		assertEquals(500, store.getInt("bestScore_challenge", 0));
		assertTrue(store.getBoolean("needUpLoad_challenge", false));
		assertFalse(store.contains("score_challenge"));

		over.findViewById(R.id.gameover_popicon).performClick();
		// The dialog's icon opens the promoted app's market page.
		assertEquals("market://details?id=" + Mainmenu.popInfo.getAppID(), shadowOf(game).getNextStartedActivity().getDataString());
		// the interstitial that game over asks for is never ready from the stand-ins
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Retry closes the dialog and starts a fresh game at level 0 with a score of 0.
		over.findViewById(R.id.gameover_regame).performClick();
		assertFalse(over.isShowing());
		assertEquals("LV 1", text(R.id.game_left));
		assertEquals("0", text(R.id.game_right));
		assertEquals(0, surface.countScore);
		assertTrue(Screens.waitFor(() -> surface.drawingGame));
	}

	@Test
	public void quitAfterGameOverReturnsNoSavedGame() throws Exception {
		store.edit().putString("currentName", "Ann").commit();
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		endGame(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.gameover_quit).performClick();
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		// No saved game comes back, so the menu turns its Continue button off.
		assertFalse(shadowOf(game).getResultIntent().getBooleanExtra("HasOldData", true));
	}

	@Test
	public void withNoNameGameOverAsksForOneAndChecksIt() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		endGame(900);
		// With no name, two dialogs show: game over and the name prompt. The game-over dialog is
		// picked out by its score view.
		Dialog over = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.gameover_score) != null)
				.findFirst().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) prompt.findViewById(R.id.submit_yourname);
		Button ok = (Button) prompt.findViewById(R.id.submit_confirm);

		// An empty name and a 13-character name are each refused with a toast, and the prompt
		// stays open.
		name.setText("");
		ok.performClick();
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		name.setText("ThirteenChars");
		ok.performClick();
		assertEquals("Please make your name less then 12 words.", ShadowToast.getTextOfLatestToast());
		assertTrue(prompt.isShowing());
		name.setText("Bob");
		// An accepted name goes to both currentName and LastName, the best is saved and marked for
		// upload, and the game-over dialog stays up.
		ok.performClick();
		assertFalse(prompt.isShowing());
		assertEquals("Bob", store.getString("currentName", null));
		assertEquals("Bob", store.getString("LastName", null));
		assertTrue(store.getBoolean("needUpLoad_challenge", false));
		assertEquals(900, store.getInt("bestScore_challenge", 0));
		assertTrue(over.isShowing());
		assertFalse(game.isFinishing());
	}

	@Test
	public void backSavesTheGameAndContinueGoesOnFromIt() throws Exception {
		store.edit().putString("currentName", "Ann").commit();
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		surface.countScore = 1234;
		// With a name set, Back saves score and level, raises the best to 1234 since none was
		// stored, and finishes.
		MenuTest.pressBack(game);
		assertTrue(game.isFinishing());
		assertEquals(1234, store.getInt("score_challenge", 0));
		assertEquals(0, store.getInt("level_challenge", -1));
		assertEquals(1234, store.getInt("bestScore_challenge", 0));

		// Handing the result back to the menu turns Continue on, and continuing loads the saved
		// score at the saved level.
		shadowOf(main).receiveResult(started, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
		assertTrue(main.findViewById(R.id.btn_quick_continue).isEnabled());
		MenuTest.click(main, R.id.btn_quick_continue);
		GameActivity again = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("LV 1", ((TextView) again.findViewById(R.id.game_left)).getText().toString());
		assertEquals("1234", ((TextView) again.findViewById(R.id.game_right)).getText().toString());
	}

	@Test
	public void backWithNoNameAsksForItAndThenLeaves() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		MenuTest.pressBack(game);
		// Without a name, Back asks for one first. Cancelling the prompt still leaves, and the
		// result reports a saved game.
		assertFalse(game.isFinishing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		assertTrue(shadowOf(game).getResultIntent().getBooleanExtra("HasOldData", false));
	}

	@Test
	public void goingToTheBackgroundSavesAndTheSameBoardGoesOn() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		holdThread();
		surface.countScore = 777;
		Crystal bottom = board()[85];
		// Pause saves and stops the game. Resume plus a new surface creation restarts the draw
		// thread on the board kept in memory.
		controller.pause();
		assertEquals(777, store.getInt("score_challenge", 0));
		assertTrue(surface.stopGame);

		controller.resume();
		((ShadowDrawingSurfaceView) Shadow.extract(surface)).create();
		assertFalse(surface.stopGame);
		assertTrue(drawThreadRuns());
		assertEquals(bottom, board()[85]);
		assertEquals(777, surface.countScore);
	}

	@Test
	public void screenOffStopsTheGameAndUnlockingResumesIt() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		// Screen off stops the draw thread; ACTION_USER_PRESENT, sent when the user unlocks,
		// starts it again once the looper runs the receiver.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(Screens.waitFor(() -> !drawThreadRuns()));
		assertTrue(surface.stopGame);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(surface.stopGame);
		assertTrue(drawThreadRuns());
	}

	@Test
	public void pauseStopsPlayAndShowsThePromotedApp() throws Exception {
		start(R.id.btn_mainmenu_quick, R.id.btn_quick_play);
		// Pause swaps play for the pause screen and the button icon for play. A tap inside
		// popBounds opens the promoted app, and a second click resumes play.
		game.findViewById(R.id.game_pause).performClick();
		assertTrue(surface.isPausing);
		assertFalse(surface.drawingGame);
		assertEquals(R.drawable.play_normal, shadowOf(((ImageView) game.findViewById(R.id.game_pause)).getDrawable()).getCreatedFromResId());
		Rect box = (Rect) field("popBounds");
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
		assertEquals("market://details?id=" + Mainmenu.popInfo.getAppID(), shadowOf(game).getNextStartedActivity().getDataString());

		game.findViewById(R.id.game_pause).performClick();
		assertFalse(surface.isPausing);
		assertTrue(surface.drawingGame);
	}
}
