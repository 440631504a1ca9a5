/*
 * Runs one game session around a GameSurfaceView. onCreate sizes the on-screen labels and strips
 * from the screen dimensions, restores this gameMode's saved score and level from the
 * "CrystalBoom" preferences, and starts the banner ad, Chartboost and the AdMob interstitial. The
 * surface view reports events through OnCompleteListener command codes, and the activity answers
 * them by updating the labels and progress bar, saving results and opening the game-over and name
 * dialogs. Events raise FsShowCount, and a delayed Handler message shows an interstitial once it
 * reaches 10. Lifecycle callbacks, BACK and a screen-off/unlock receiver set the surface view's
 * stop and interrupt flags and save score and level so a later start can resume.
 */
package com.obrinix.crystal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obrinix.crystal.poputils.PopularizeTask;

public class GameActivity extends Activity {

	static final String IabTAG = "Helper";
	private GameSurfaceView game_surfaceview;
	/**
	 * Set true when BACK ends the session, so the following onPause skips its own save branch.
	 * onCreate resets it to false.
	 */
	public static boolean backFromSur;
	private LinearLayout game_pause_progressbar;
	private LinearLayout game_gamename;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Reference layout of 320x480 units. Positions and sizes below are scaled by screenWidth/320
	 * (or screenHeight/480). On a 720-pixel-wide screen the factor is 2.25, so standard_frameboard
	 * 5 becomes x = 11.
	 */
	public static int standard_width = 320;
	public static int standard_height = 480;
	public static int standard_frameboard = 5;
	public static int standard_frameboard2 = 12;
	public static int standard_upstate = 50;
	public static int standard_surfaceview = 330;
	public static int gameScore;
	public static int gameLevel;

	private Button game_level; 
	private ImageView game_pause; 
	private Button game_score; 
	private AbsoluteLayout.LayoutParams lay;
	public static ProgressBar progressBar;
	/**
	 * Mirrors the progress bar's value within the current level. It is reset to 0 on create and on
	 * retry.
	 */
	private int levelProgress;

	Handler myhandler;
	public static final boolean Debug_Mode = false;

	/**
	 * True between onPause and onResume. While it is true, the unlock broadcast does not resume
	 * the game.
	 */
	private boolean isPausing;// check if in pause procedure
	private MybroadcastReceiver screenReceiver;

	public static boolean vibrateOn;
	public static boolean soundOn;
	/**
	 * Set only on the BACK path that opens the name dialog, so that closing the dialog also
	 * finishes the activity.
	 */
	private boolean backWhenGameIsNotGameOver;
	public static int gameType;
	private InterstitialAd interstitial = null;

	private String gameMode;
	/**
	 * Interstitial counter. Events add to it, a value of 10 or more allows a show, and it returns
	 * to 0 only after an ad is actually shown.
	 */
	private int FsShowCount = 0;
	private final boolean mAdEnable = true;

	public SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		setContentView(R.layout.game);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stored in public static fields, so the values are readable without a reference to this
		// activity.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		backFromSur = false;
		screenReceiver = new MybroadcastReceiver();
		backWhenGameIsNotGameOver = false;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Receives screen-off and user-unlock broadcasts. The registration is paired with
		// unregisterReceiver in onDestroy.
		registerReceiver(screenReceiver, filter);

		initAllView();

		// A Handler built without a Looper binds to the creating thread, here the main thread, so
		// delayed messages run on the UI thread. What 0 shows with type 0, what 1 only refills the
		// ad caches, and 2 and 3 show with types 1 and 2.
		myhandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0 :
						FSContextShow(0);
						break;
					case 1:
						FSContextCache();
						break;
					case 2:
						FSContextShow(1);
						break;
					case 3:
						FSContextShow(2);
						break;
				}
			}
		};

		// Load the banner ad and start Chartboost and the AdMob interstitial.
		//
		adView = (AdView)this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		// For example, one score event adding 5 brings the count to 10, and a first game over
		// adding 10 brings it to 15. Either reaches the show threshold.
		FsShowCount = 5; // half-way to the first interstitial

		final String appId = "YOUR_CHARTBOOST_APP_ID";
		final String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";

		// Starts the SDK with the delegate below. Its load callbacks maintain cbNeedCache, which
		// FSContextCache reads.
		Chartboost.startWithAppId(this, appId, appSignature);
		Chartboost.setDelegate(chartBoostDelegate);
		Chartboost.setImpressionsUseActivities(true);
		Chartboost.onCreate(this);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.fs_unit_id));
		interstitial.loadAd(new AdRequest.Builder().build());
		// The listener reloads the interstitial after it is closed, so a fresh ad is ready for the
		// next show.
		interstitial.setAdListener(admoblistener);

	}

	private void initAllView() {
		// Defaults to 1 when the launching intent carries no gameType extra.
		gameType = getIntent().getIntExtra("gameType", 1);
		levelProgress = 0;
		isPausing = false;
		sharedPreferences = getSharedPreferences("CrystalBoom", MODE_PRIVATE);
		// If the extra is missing, gameMode is null and the keys built from it become strings like
		// "score_null". Java string concatenation writes null as "null".
		gameMode = getIntent().getStringExtra("gameMode");
		// Resume values for this mode. Both are 0 when nothing is stored, which means a fresh
		// game. The level is stored 0-based.
		gameScore = sharedPreferences.getInt("score_" + gameMode, 0);// score
		gameLevel = sharedPreferences.getInt("level_" + gameMode, 0);// level
		soundOn = sharedPreferences.getBoolean("soundOn", true);
		vibrateOn = sharedPreferences.getBoolean("vibrateOn", true);
		Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gamemainplace);
		Matrix matrix = new Matrix();
		// Takes the smaller of the width and height ratios so the main board fits the screen
		// without distortion. For a 320x480 image on a 720x1280 screen, the ratios are 2.25 and
		// about 2.67, so 2.25 is used for both axes.
		float picScaleW = (float) screenWidth / tempBitmap.getWidth();
		float picScaleH = (float) screenHeight / tempBitmap.getHeight();
		System.out.println(picScaleW + ",picScaleW," + picScaleH + ",picScaleH");
		matrix.setScale(picScaleW < picScaleH ? picScaleW : picScaleH, picScaleW < picScaleH ? picScaleW : picScaleH);
		// Only the board's size was needed, so its bitmap is freed right after the scale is
		// computed.
		tempBitmap.recycle();
		// level and score background, scaled like the main board
		tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.game_left);
		System.out.println(tempBitmap.getWidth() + "," + tempBitmap.getHeight());
		// The level/score background gets the board's scale. Both buttons take this one bitmap as
		// background and are sized to it.
		Bitmap levelAndScoreBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
		System.out.println(levelAndScoreBitmap.getWidth() + "," + levelAndScoreBitmap.getHeight());
		// At a scale of exactly 1 createBitmap hands back the source itself, which must then stay.
		if (levelAndScoreBitmap != tempBitmap) tempBitmap.recycle();
		game_level = (Button) findViewById(R.id.game_left);
		game_level.setWidth(levelAndScoreBitmap.getWidth());
		game_level.setHeight(levelAndScoreBitmap.getHeight());
		game_score = (Button) findViewById(R.id.game_right);
		game_score.setWidth(levelAndScoreBitmap.getWidth());
		game_score.setHeight(levelAndScoreBitmap.getHeight());
		game_level.setBackgroundDrawable(new BitmapDrawable(levelAndScoreBitmap));
		game_score.setBackgroundDrawable(new BitmapDrawable(levelAndScoreBitmap));
		game_level.setTextSize(17);
		// The stored level is 0-based, so a stored 0 shows as "LV 1".
		game_level.setText("LV " + (sharedPreferences.getInt("level_" + gameMode, 0) + 1));
		game_score.setTextSize(17);
		game_score.setText(String.valueOf(sharedPreferences.getInt("score_" + gameMode, 0)));

		game_surfaceview = (GameSurfaceView) findViewById(R.id.game_surfaceview);
		game_pause_progressbar = (LinearLayout) findViewById(R.id.game_pause_progressbar);
		game_gamename = (LinearLayout) findViewById(R.id.game_gamename);

		// Places the level button at reference point (5, 12), with both coordinates scaled by the
		// width factor. At 720 wide this is (11, 27).
		lay = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int) ((float) screenWidth / standard_width * standard_frameboard),
			(int) ((float) screenWidth / standard_width * standard_frameboard2));
		game_level.setLayoutParams(lay);
		lay = null;
		// Right-aligns the score button at screenWidth minus the scaled width of 5 + 106 reference
		// units. At 720 wide: 720 - 2.25 * 111 = 470.25, truncated to 470.
		lay = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int) (screenWidth - ((float) screenWidth / standard_width * (standard_frameboard + 106))),
			(int) ((float) screenWidth / standard_width * standard_frameboard2));
		game_score.setLayoutParams(lay);
		lay = null;
		// The strip is 50 reference units tall, scaled by height. It sits below the 50-unit top
		// bar and the 330-unit surface, both scaled by width. At 720x1280: height 133, y = 112 +
		// 742 = 854.
		lay = new AbsoluteLayout.LayoutParams(screenWidth, (int) (standard_upstate * ((float) screenHeight / standard_height)), 0,
			(int) ((float) screenWidth / standard_width * standard_upstate) + (int) (standard_surfaceview * ((float) screenWidth / standard_width)));
		game_pause_progressbar.setLayoutParams(lay);
		game_pause_progressbar.setBackgroundResource(R.drawable.progress_bg);
		lay = null;
		// This block takes the space left below. Height = screenHeight/480 * 430 minus (int)(380 *
		// width factor), and y = screenHeight/480 * 50 plus the same term. At 720x1280 that gives
		// height 291 and y = 988.
		lay = new AbsoluteLayout.LayoutParams(screenWidth, (int) (((float) screenHeight / standard_height * (standard_height - standard_upstate)) - (int) ((standard_surfaceview + standard_upstate) * ((float) screenWidth / standard_width))), 0,
			(int) (((float) screenHeight / standard_height * standard_upstate) + (int) ((standard_surfaceview + standard_upstate) * ((float) screenWidth / standard_width))));
		game_gamename.setLayoutParams(lay);
		game_gamename.setBackgroundResource(R.drawable.space_bg);
		lay = null;

		progressBar = (ProgressBar) findViewById(R.id.mainprogress);

		game_pause = (ImageView) findViewById(R.id.game_pause);
		game_pause.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggles pause only when no opening animation and no level-up picture is being
				// drawn. Clicks in either of those states are ignored. drawingGame follows the
				// pause state and the icon shows the action available next.
				if (game_surfaceview.drawBeginAni_get == false && game_surfaceview.isPausing == false && game_surfaceview.drawingLevelUpPic == false) {
					game_surfaceview.isPausing = true;
					game_surfaceview.drawingGame = false;
					game_pause.setImageResource(R.drawable.play_normal);
				} else if (game_surfaceview.drawBeginAni_get == false && game_surfaceview.isPausing == true && game_surfaceview.drawingLevelUpPic == false) {
					game_surfaceview.isPausing = false;
					game_surfaceview.drawingGame = true;
					game_pause.setImageResource(R.drawable.pause_normal);
				}
			}
		});

		game_surfaceview.setOnCompleteListener(new GameSurfaceView.OnCompleteListener() {// 监听pack动作

			// cmd 1 adds score, 2 is a level-up carrying leftover progress in tempScore, 3 is game
			// over, 10 counts toward an interstitial and 4 reloads the banner. Other codes are
			// ignored.
			public void onComplete(int cmd, int score, int tempScore) {
				switch (cmd) {
					case 1 :// add score
						// levelProgress accumulates progress within a level. A level-up (cmd 2)
						// replaces it with the carried-over value.
						levelProgress += tempScore;
						game_score.setText(String.valueOf(score));
						progressBar.setProgress(levelProgress);
						break;

					case 2 :// level up
						levelProgress = tempScore;
						progressBar.setProgress(tempScore);
						game_level.setText("LV " + (game_surfaceview.level + 1));
						break;

					case 3 :// game over
						// Stores a new best and flags it for upload. The saved resume score and
						// level are then removed, so the next start of this mode is a fresh game.
						if (score > sharedPreferences.getInt("bestScore_" + gameMode, 0)) {
							sharedPreferences.edit().putInt("bestScore_" + gameMode, score).commit();
							sharedPreferences.edit().putBoolean("needUpLoad_" + gameMode, true).commit();
						}
						sharedPreferences.edit().remove("score_" + gameMode).commit();
						sharedPreferences.edit().remove("level_" + gameMode).commit();
						showGameOver(score);
						// The name prompt appears only while no currentName is stored, and it
						// opens on top of the game-over dialog.
						if (!sharedPreferences.contains("currentName")) {
							showSubmitName();
						}
						break;

					case 10:
						// Inc the show event count (score or levelup or gameover)
						FsShowCount += 5;
						// After 500 ms the Handler runs FSContextShow(0), which shows an ad only
						// if the counter has reached 10.
						myhandler.sendEmptyMessageDelayed(0, 500);
						break;
					case 4 :// reload the banner ad
						requestAD();
						break;

				}
			}
		});
	}

	/**
	 * Builds the game-over dialog with the score, the best score and a promoted-app icon. Retry
	 * clears state and restarts the surface view. Quit, any key press, or cancel sets HasOldData
	 * false; quit and key presses also end the activity.
	 */
	private void showGameOver(final int score) {
		if (score > sharedPreferences.getInt("bestScore_" + gameMode, 0)) {
			sharedPreferences.edit().putInt("bestScore_" + gameMode, score).commit();
			sharedPreferences.edit().putBoolean("needUpLoad_" + gameMode, true).commit();
		}
		final Dialog gODialog = new Dialog(this, R.style.myDialogTheme);

		LayoutInflater inflater = (LayoutInflater) GameActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lay = null;
		lay = inflater.inflate(R.layout.gameover_style, null);
		final Button reButton = (Button) lay.findViewById(R.id.gameover_regame);
		final Button quButton = (Button) lay.findViewById(R.id.gameover_quit);
		TextView sTextView = (TextView) lay.findViewById(R.id.gameover_score);
		sTextView.setText("Score : " + score);
		TextView bestScoreTextView = (TextView) lay.findViewById(R.id.gameover_bestScore);
		bestScoreTextView.setText("Best Score : " + sharedPreferences.getInt("bestScore_" + gameMode, 0));
		
		// Show the popicon as advertisement
		//
		ImageView popIcon = (ImageView) lay.findViewById(R.id.gameover_popicon);
		// The icon's original size is scaled by Mainmenu's display size over the 320x480
		// reference. The multiplication is done before the integer division so small ratios are
		// not truncated to 0.
		popIcon.setLayoutParams(new LinearLayout.LayoutParams(
				Mainmenu.mDspMtrcs.widthPixels * PopularizeTask.ICON_ORG_WIDTH / standard_width,
				Mainmenu.mDspMtrcs.heightPixels * PopularizeTask.ICON_ORG_HEIGHT / standard_height));
		popIcon.setImageBitmap(Mainmenu.popTask.getTaskBitmap());
		// Copies the current task's id, extra data and title into Mainmenu.popInfo, which the
		// icon's click handler reads back.
		Mainmenu.popInfo.setAppID(Mainmenu.popTask.getTaskId()).setAppMore(Mainmenu.popTask.getTaskMore()).setAppTitle(Mainmenu.popTask.getTaskTitle());
		reButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				levelProgress = 0;
				progressBar.setProgress(0);
				// Clears the resume values before restarting, so leaving after a retry cannot
				// restore the finished run.
				sharedPreferences.edit().remove("score_" + gameMode).remove("level_" + gameMode).commit();
				game_level.setText("LV 1");
				game_score.setText("0");
				game_surfaceview.reGame();
				gODialog.dismiss();
			}
		});

		quButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				// The result reports no resumable game, matching the resume values removed at game
				// over.
				intent.putExtra("HasOldData", false);
				GameActivity.this.setResult(RESULT_OK, intent);
				gODialog.dismiss();
				GameActivity.this.finish();
			}
		});

		// Open the market page of the popularized app
		//
		popIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Opens the store page through a market: URI. If no app handles it,
					// startActivity throws, and the exception is caught and printed.
					Uri uri = Uri.parse("market://details?id=" + Mainmenu.popInfo.getAppID());  
					System.out.println("Jumpppppppp to popularized app ... Uri:" + uri.toString());
					Intent it = new Intent(Intent.ACTION_VIEW,uri);  
					startActivity(it);
				} catch(Exception e) {
					e.printStackTrace();
					
				}
			}
		});

		gODialog.setContentView(lay);
		// Any key event dismisses the dialog and finishes the activity. Returning false leaves the
		// event unconsumed.
		gODialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				dialog.dismiss();
				GameActivity.this.finish();
				return false;
			}
		});
		// Sets the same HasOldData false result as Quit when the dialog is cancelled.
		gODialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				Intent intent = new Intent();
				intent.putExtra("HasOldData", false);
				GameActivity.this.setResult(RESULT_OK, intent);
			}
		});


		gODialog.show();
		// A game over counts towards the next interstitial
		FsShowCount += 10;
		myhandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Asks for a player name, pre-filled from LastName. Confirm keeps the dialog open until the
	 * name is valid, then stores it as both currentName and LastName and flags this mode for
	 * upload.
	 */
	private void showSubmitName() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.submit_style, (ViewGroup) findViewById(R.id.sumbit_style));
		final EditText name = (EditText) layout.findViewById(R.id.submit_yourname);
		if (sharedPreferences.contains("LastName")) {
			name.setText(sharedPreferences.getString("LastName", ""));
		}
		Button confirm = (Button) layout.findViewById(R.id.submit_confirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
		builder.setView(layout);
		final AlertDialog alert = builder.create();
		alert.show();

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				alert.dismiss();
				// When the dialog was opened from BACK during play, cancelling it also ends the
				// activity.
				if (backWhenGameIsNotGameOver == true) {
					GameActivity.this.finish();
				}
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty name is rejected with a toast and the dialog stays open.
				if (name.getText().toString() == null || name.getText().toString().equals("")) {
					Toast.makeText(GameActivity.this, "Please enter your name.", Toast.LENGTH_SHORT).show();
				} else if (name.getText().toString().length() > 12) {
					Toast.makeText(GameActivity.this, "Please make your name less then 12 words.", Toast.LENGTH_SHORT).show();
				} else {
					sharedPreferences.edit().putString("currentName", name.getText().toString()).putString("LastName", name.getText().toString()).putBoolean("needUpLoad_" + gameMode, true).commit();
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					alert.dismiss();
					if (backWhenGameIsNotGameOver == true) {
						GameActivity.this.finish();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the surface view's resources and its listener, the screen receiver and the
		// banner before the superclass teardown.
		game_surfaceview.releaseRes();
		game_surfaceview.removeListener();
		unregisterReceiver(screenReceiver);
		adView.destroy();
		super.onDestroy();
		Chartboost.onDestroy(this);
	}

	@Override
	protected void onPause() {
		isPausing = true;// when the onPause called,the game is pausing
		System.out.println("游戏pause");
		// / When you click on HOME.
		//
		if (game_surfaceview.stopGame == true && backFromSur != true) {// auto pause
			game_surfaceview.isInterrupt = true;
			game_surfaceview.backWhenStopGame = true;
		} else if (game_surfaceview.stopGame == false && backFromSur != true) {// user
			System.out.println("关机键时，onpause的监听");
			game_surfaceview.stopGame = true;
			game_surfaceview.isInterrupt = true;
			sharedPreferences.edit().putInt("score_" + gameMode, game_surfaceview.countScore).commit();
			sharedPreferences.edit().putInt("level_" + gameMode, game_surfaceview.level).commit();
			// If the score is better then old best score , we save it as best.
			//
			if (game_surfaceview.countScore > sharedPreferences.getInt("bestScore_" + gameMode, 0)) {
				sharedPreferences.edit().putInt("bestScore_" + gameMode, game_surfaceview.countScore).commit();
				sharedPreferences.edit().putBoolean("needUpLoad_" + gameMode, true).commit();
			}
		}
		adView.pause();
		super.onPause();
		Chartboost.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// / When you click on Hardware BACK button in Activity
		//
		// BACK is swallowed until the game is ready and no animation is running
		if (keyCode == KeyEvent.KEYCODE_BACK && (game_surfaceview.initedSuccess == false || game_surfaceview.drawBeginAni_get == true || game_surfaceview.drawingLevelUpPic == true)) {
			return true;
		}
		// With the game still running, BACK stops it, saves the best and resume values, returns
		// HasOldData true, and then either prompts for a name or finishes. If the game was already
		// stopped, the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && game_surfaceview.initedSuccess == true && game_surfaceview.drawBeginAni_get == false && game_surfaceview.drawingLevelUpPic == false) {
			backFromSur = true;
			if (game_surfaceview.stopGame == false) {
				game_surfaceview.stopGame = true;
				// If the score is better then old best score , we save it as best.
				//
				if (game_surfaceview.countScore > sharedPreferences.getInt("bestScore_" + gameMode, 0)) {
					sharedPreferences.edit().putInt("bestScore_" + gameMode, game_surfaceview.countScore).commit();
					sharedPreferences.edit().putBoolean("needUpLoad_" + gameMode, true).commit();
				}

				sharedPreferences.edit().putInt("score_" + gameMode, game_surfaceview.countScore).commit();
				sharedPreferences.edit().putInt("level_" + gameMode, game_surfaceview.level).commit();
				Intent intent = new Intent();
				intent.putExtra("HasOldData", true);
				GameActivity.this.setResult(RESULT_OK, intent);
				// Without a stored name the dialog is shown first. backWhenGameIsNotGameOver makes
				// its confirm or cancel finish the activity afterwards.
				if (!sharedPreferences.contains("currentName")) {
					backWhenGameIsNotGameOver = true;
					showSubmitName();
				} else {
					this.finish();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		if (soundOn) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Volume is the music stream's current level over its maximum, so 6 of 15 gives 0.4.
			// When sound is off, the value is left unchanged.
			game_surfaceview.volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		isPausing = false;
		super.onResume();
		adView.resume();
		Chartboost.onResume(this);
	}

	/**
	 * Assigned in onCreate and then paused, resumed and destroyed alongside the activity
	 * lifecycle.
	 */
	private AdView adView;

	private void requestAD(){
		// Reload the banner ad.
		adView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Chartboost.onStart(this);
		// Each start clears the retry flag and asks Chartboost to cache the "Default"
		// interstitial. A load failure sets the flag again, and FSContextCache then retries.
		cbNeedCache = false;
		Chartboost.cacheInterstitial("Default");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Chartboost.onStop(this);
	}

	@Override
	public void onBackPressed() {
		// If an interstitial is on screen, close it.
		// Otherwise continue as normal.
		if (!Chartboost.onBackPressed())
			super.onBackPressed();
	}

	/**
	 * Cleared in onStart, on a request and on a successful cache; set after a load failure.
	 * FSContextCache re-requests the Chartboost cache only while it is true.
	 */
	private Boolean cbNeedCache;
	/**
	 * Most callbacks only log under the "Helper" tag, and a few failures also show a toast. The
	 * callbacks that change state are the ones that maintain cbNeedCache and the re-cache after an
	 * interstitial is dismissed.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

		@Override
		public boolean shouldRequestInterstitial(String location) {
			Log.i("Helper", "SHOULD REQUEST INTERSTITIAL '" + (location != null ? location : "null"));
			cbNeedCache = false;
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			Log.i("Helper", "SHOULD DISPLAY INTERSTITIAL '" + (location != null ? location : "null"));
			return true;
		}

		@Override
		public void didCacheInterstitial(String location) {
			Log.i("Helper", "DID CACHE INTERSTITIAL '" + (location != null ? location : "null"));
			cbNeedCache = false;
		}
		@Override
		public void didFailToLoadInterstitial(String location,
			CBError.CBImpressionError error) {
			Log.i("Helper", "DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: "+ error.name());
			cbNeedCache = true;

		}

		@Override
		public void didDismissInterstitial(String location) {
			Log.i("Helper", "DID DISMISS INTERSTITIAL: " + (location != null ? location : "null"));
			// Caches a replacement right after a dismissal, so the next threshold crossing can
			// show a Chartboost ad.
			Chartboost.cacheInterstitial("Default");

		}
		@Override
		public void didCloseInterstitial(String location) {
			Log.i("Helper", "DID CLOSE INTERSTITIAL: "  + (location != null ? location : "null"));
		}

		@Override
		public void didClickInterstitial(String location) {
			Log.i("Helper", "DID CLICK INTERSTITIAL: " + (location != null ? location : "null"));
		}

		@Override
		public void didDisplayInterstitial(String location) {
			Log.i("Helper", "DID DISPLAY INTERSTITIAL: "+ (location != null ? location : "null"));

		}

		// ////////////////////////////////////////////
		// /// MoreApps Delegate Methods
		// ////////////////////////////////////////////

		@Override
		public boolean shouldRequestMoreApps(String location) {

			Log.i("Helper", "SHOULD REQUEST MORE APPS: "+ (location != null ? location : "null"));
			return true;
		}

		@Override
		public boolean shouldDisplayMoreApps(String location) {

			Log.i("Helper", "SHOULD DISPLAY MORE APPS: "+ (location != null ? location : "null"));
			return true;
		}

		@Override
		public void didFailToLoadMoreApps(String location,
			CBError.CBImpressionError error) {

			Log.i("Helper", "DID FAIL TO LOAD MOREAPPS " + (location != null ? location : "null") + " Error: "+ error.name());

			Toast.makeText(getApplicationContext(),
				"MORE APPS REQUEST FAILED - " + error.name(),
				Toast.LENGTH_SHORT).show();

		}

		@Override
		public void didCacheMoreApps(String location) {

			Log.i("Helper", "DID CACHE MORE APPS: "+ (location != null ? location : "null"));

		}

		@Override
		public void didDismissMoreApps(String location) {

			Log.i("Helper", "DID DISMISS MORE APPS " + (location != null ? location : "null"));

		}

		@Override
		public void didCloseMoreApps(String location) {

			Log.i("Helper", "DID CLOSE MORE APPS: "+ (location != null ? location : "null"));

		}

		@Override
		public void didClickMoreApps(String location) {
			Log.i("Helper", "DID CLICK MORE APPS: "+ (location != null ? location : "null"));
		}

		@Override
		public void didDisplayMoreApps(String location) {
			Log.i("Helper", "DID DISPLAY MORE APPS: "+ (location != null ? location : "null"));
		}

		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			Log.i("Helper", "DID FAILED TO RECORD CLICK " + (uri != null ? uri : "null")
				+ ", error: " + error.name());

			Toast.makeText(
				getApplicationContext(),
				"FAILED TO RECORD CLICK "
					+ (uri != null ? uri : "null")
					+ ", error: " + error.name(),
				Toast.LENGTH_SHORT).show();

		}

		// ////////////////////////////////////////////
		// /// Reward Video Delegate Methods
		// ////////////////////////////////////////////

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {

			Log.i("Helper", String.format(
				"SHOULD DISPLAY REWARDED VIDEO: '%s'",
				location != null ? location : "null"));
			return true;

		}

		@Override
		public void didCacheRewardedVideo(String location) {
			Log.i("Helper", String.format("DID CACHE REWARDED VIDEO: '%s'",
				location != null ? location : "null"));
		}

		@Override
		public void didFailToLoadRewardedVideo(String location,
			CBError.CBImpressionError error) {
			Log.i("Helper", String.format(
				"DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",
				location != null ? location : "null", error.name()));

			Toast.makeText(
				getApplicationContext(),
				String.format(
					"DID FAIL TO LOAD REWARDED VIDEO '%s' because %s", location,
					error.name()), Toast.LENGTH_SHORT).show();

		}

		@Override
		public void didDismissRewardedVideo(String location) {

			Log.i("Helper", String.format("DID DISMISS REWARDED VIDEO '%s'",
				location != null ? location : "null"));

		}

		@Override
		public void didCloseRewardedVideo(String location) {

			Log.i("Helper", String.format("DID CLOSE REWARDED VIDEO '%s'",
				location != null ? location : "null"));
		}

		@Override
		public void didClickRewardedVideo(String location) {
			Log.i("Helper", String.format("DID CLICK REWARDED VIDEO '%s'",
				location != null ? location : "null"));
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			Log.i("Helper", String.format(
				"DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
				location != null ? location : "null", reward));
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			Log.i("Helper", String.format("DID DISPLAY REWARDED VIDEO: '%s'",
				location != null ? location : "null"));
		}

	};

	/**
	 * Only onAdClosed acts: it starts a new load when the interstitial is neither loading nor
	 * loaded. The other callbacks only log.
	 */
	private AdListener admoblistener = new AdListener() {

		@Override
		public void onAdLoaded() {

			Log.d("Helper", "adm onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {

			Log.d("Helper", "adm onAdFailedToLoad");

		}

		@Override
		public void onAdOpened() {

			Log.d("Helper", "adm onAdOpened");
		}

		@Override
		public void onAdClosed() {

			Log.d("Helper", "adm onAdClosed");
			if (interstitial.isLoading() == false && interstitial.isLoaded() == false) {
				interstitial.loadAd(new AdRequest.Builder().build());

			}
		}

		@Override
		public void onAdLeftApplication() {

			Log.d("Helper", "adm onAdLeftApplication");
		}

	};

	/**
	 * Refills both ad sources. Chartboost is re-requested only after a failed load, and AdMob only
	 * when it is neither loading nor already loaded.
	 */
	private void FSContextCache() {
		Log.d("Helper", "FSContextCache");
		if (cbNeedCache)
			Chartboost.cacheInterstitial("Default");

		if (interstitial.isLoading() == false && interstitial.isLoaded() == false) {
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	// type 3 never shows the AdMob interstitial
	private void FSContextShow(int type) {
		Log.d("Helper", "FSContextShow: "+FsShowCount);
		// Chartboost is tried first and AdMob second. The counter resets only when something was
		// shown, so if neither ad is ready the next event tries again with the higher count.
		if (FsShowCount >= 10) {

			if (Chartboost.hasInterstitial("Default")) {
				Chartboost.showInterstitial("Default");
				FsShowCount = 0;
			} else if (interstitial.isLoaded() && type != 3) {
				interstitial.show();
				FsShowCount = 0;
			}
		}
		// Runs on every call, shown or not, so a used-up or missing ad starts loading again.
		FSContextCache();
	}

	private void FSShowExit() {
		Log.i("Helper", "FSShowExit");
	}

	/**
	 * Screen-off stops and interrupts the game. On unlock it calls backToGameAfterPowerOff, but
	 * only while the activity is not paused and the game is not over. The null checks cover
	 * broadcasts that arrive before the view is found.
	 */
	class MybroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (game_surfaceview != null) {
					game_surfaceview.stopGame = true;
					game_surfaceview.isInterrupt = true;
				}
			}
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				if (isPausing == false) {
					if (game_surfaceview != null) {
						if (game_surfaceview.gameOver == false) {
							game_surfaceview.backToGameAfterPowerOff();
						}
					}
				}
			}
		}
	}

}
