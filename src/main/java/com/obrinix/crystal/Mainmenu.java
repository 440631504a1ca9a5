/*
 * Hosts every menu screen in one activity. onCreate reads the preference keys from resources and
 * opens two SharedPreferences stores. It then sets up the click sound, volume and vibrator, builds
 * the six menu views, which reach back into this activity's public fields, and shows the main
 * menu. Back pops mMenuStack and shows the previous menu, or opens a quit dialog when the stack is
 * empty. Game results arrive in onActivityResult and are forwarded to mCurMenu. The class also
 * drives the banner ad lifecycle and the promoted-app icon in the quit dialog.
 */
package com.obrinix.crystal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obrinix.crystal.poputils.Popularize;
import com.obrinix.crystal.poputils.PopularizeTask;

import java.util.Stack;

public class Mainmenu extends Activity {
	//Admob
	private AdView adView;
	/**
	 * This constant is true, so every ad branch runs. adView is looked up only under this flag,
	 * and every later adView call is guarded by the same flag.
	 */
	private final boolean mAdEnable = true;
	
	// popularize app
	public static PopularizeTask popTask = null;
	/**
	 * Holds the app id that the quit dialog's icon opens. onCreate fills it with resource
	 * defaults, and each confirmQuit call overwrites it from popTask.
	 */
	public static Popularize popInfo = null;
	
	/**
	 * Static, filled in onCreate and used to scale the promoted-app icon in confirmQuit.
	 */
	public static DisplayMetrics mDspMtrcs = null;
	
	//game type identifier
	int GAME_ID_QUICK = 0;
	/**
	 * These are defaults only; onCreate replaces both from integer resources.
	 */
	int GAME_ID_INFINITE = 1;
	
	//score type identifier
	final int GAME_MODE_QUICK = 1;
	final int GAME_MODE_INFINITE = 2;
	
	/**
	 * Request code the menus pass to startActivityForResult. InfiniteMenuView.handleResult checks
	 * for it.
	 */
	final int RESULT_REQUEST = 85;
	
	// saved high scores
	String SCORE_STORE_TAG;
	// saved player/game settings
	String SETTINGS_TAG;
	
	// Quick scores KEY
	String QUICK_SCORE_KEY;
	String QUICK_LASTSCORE_KEY;
	String QUICK_LEFTTIME_KEY;
	String QUICK_LASTLEVEL_KEY;
	String QUICK_MAXCHAIN_KEY;
	String QUICK_SCORE_RESUBMIT_KEY;
	
	// Infinite scores KEY
	String INFINITE_SCORE_KEY; 
	String INFINITE_LASTLEVEL_KEY;
	String INFINITE_CHAINS_KEY;
	String INFINITE_SCORE_RESUBMIT_KEY;
	
	// Settings KEY
	String SETTINGS_MUSIC_KEY;
	String SETTINGS_VIBRATE_KEY;
	String PLAYER_NAME_KEY;
	String HINTDELAY_KEY;
	
	public SharedPreferences mSettings = null;
	/**
	 * Uses the "CrystalBoom" preferences, which also hold the soundOn and vibrateOn flags read in
	 * onCreate. mSettings uses the name taken from SETTINGS_TAG instead.
	 */
	public SharedPreferences mScoresStore = null;
	
	
	public LayoutInflater mInflater = null;
	/**
	 * Back history of menus. In this class it is only cleared in onCreate and popped in onKeyDown.
	 */
	public Stack<MenuBase> mMenuStack = null;
	public MenuBase mCurMenu = null; 
	
	public boolean mMusicOn = false;
	public boolean mVibrateOn = false;
	public SoundPool mSoundPool =null;
	public int mClickSound = 0;
	/**
	 * Fraction of the current music volume, from 0 to 1, used for both channels of every click
	 * sound.
	 */
	public float mVolume = 0;

	// menu views
	public MainMenuView mMainMenuView = null;
	public QuickMenuView mQuickMenuView = null;
	public InfiniteMenuView mInfiniteMenuView = null;
	public HelpMenuView mHelpMenuView = null;
	public SettingsMenuView mSettingsMenuView = null;
	public ScoreListView mScoreListView = null;
	
	public final int SCORE_QUICK = 1;
	public final int SCORE_INFINITE = 2;
	public int mScoreType = SCORE_QUICK;
	
	public Vibrator mVibrator = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mDspMtrcs = new DisplayMetrics();
        // Fills the static metrics with the default display size, which the quit dialog uses to
        // size its icon.
        Mainmenu.this.getWindowManager().getDefaultDisplay().getMetrics(mDspMtrcs);
        
        // load game info keys
        Resources res = getResources();
        GAME_ID_QUICK = res.getInteger(R.integer.game_id_quick);
        GAME_ID_INFINITE = res.getInteger(R.integer.game_id_infinite);
        
        SCORE_STORE_TAG = res.getString(R.string.score_tag);
        SETTINGS_TAG = res.getString(R.string.settings_tag);
        
		QUICK_SCORE_KEY = res.getString(R.string.quick_score_key);
		QUICK_LASTSCORE_KEY = res.getString(R.string.quick_lastscore_key);
		QUICK_LASTLEVEL_KEY = res.getString(R.string.quick_lastlevel_key);
		QUICK_LEFTTIME_KEY = res.getString(R.string.quick_lefttime_key);
		QUICK_MAXCHAIN_KEY = res.getString(R.string.quick_maxchain_key);
        QUICK_SCORE_RESUBMIT_KEY = res.getString(R.string.quick_resubmit_key);
                
		INFINITE_CHAINS_KEY = res.getString(R.string.infinite_maxchain_key);
        INFINITE_SCORE_RESUBMIT_KEY = res.getString(R.string.infinite_resubmit_key);
		INFINITE_SCORE_KEY = res.getString(R.string.infinite_score_key);
		INFINITE_LASTLEVEL_KEY = res.getString(R.string.infinite_lastlevel_key);
        
        SETTINGS_MUSIC_KEY = res.getString(R.string.musicon_key);
        SETTINGS_VIBRATE_KEY = res.getString(R.string.vibrateon_key);
		PLAYER_NAME_KEY = res.getString(R.string.playername_key);
		HINTDELAY_KEY = res.getString(R.string.hintdelay_key);
		
        // load inflater
        mInflater = getLayoutInflater();
        mMenuStack = new Stack<MenuBase>();
        mMenuStack.clear();
        
        // load scores store
        mScoresStore = getSharedPreferences("CrystalBoom", 0);
        mSettings = getSharedPreferences(SETTINGS_TAG, 0);
        // get volume
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);    
        // The cast applies to the current volume before the division, so the division is done in
        // floating point. For example, 7 of 15 gives about 0.467, where integer division would
        // give 0 for any volume below the maximum.
        mVolume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) /am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
       
        // Both flags default to true on a first run, when the keys are absent.
        mMusicOn = mScoresStore.getBoolean("soundOn", true);
        mVibrateOn = mScoresStore.getBoolean("vibrateOn", true);
        
	    // Allows at most 3 click sounds to play at once.
	    mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
	    // The id returned here is what every play call passes. A sound that has not finished
	    // loading cannot play yet.
	    mClickSound = mSoundPool.load(this,R.raw.sound_click, 1);
	    
	    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //load views
	    mMainMenuView = new MainMenuView(this);
	    mQuickMenuView = new QuickMenuView(this);
	    mInfiniteMenuView = new InfiniteMenuView(this);
	    mHelpMenuView = new HelpMenuView(this);
	    mSettingsMenuView = new SettingsMenuView(this);
	    mScoreListView = new ScoreListView(this);

	    mMainMenuView.Showup();

	    if (mAdEnable)
	    {
		    adView = (AdView) findViewById(R.id.adView);
		    adView.loadAd(new AdRequest.Builder().build());
	    }
	    
	    //load popularize info
	    popInfo = new Popularize();
	    // Resource defaults give the quit dialog an id, title and bitmap before popTask supplies
	    // newer values.
	    popInfo.setAppTitle(res.getString(R.string.pop_def_title))
	    			 .setAppMore(res.getString(R.string.pop_def_more))
	    			 .setAppID(res.getString(R.string.pop_def_id));
	    popTask = new PopularizeTask(popInfo,BitmapFactory.decodeResource(res, R.drawable.pop_def_bm));
	    popTask.execute(res.getString(R.string.pop_cur_appname));
	    
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are forwarded only when a menu is current. The ad is reloaded only in that case
		// too.
		if (mCurMenu != null)
		{
			mCurMenu.handleResult(requestCode, resultCode, data);
				if (mAdEnable)
				{
					adView.loadAd(new AdRequest.Builder().build()); 
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	// Both Back branches return true, so the system never handles Back here. An empty stack
    	// means the main menu is showing, and Back then asks before quitting.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
	    	if (!mMenuStack.isEmpty())
	    	{
	    		mMenuStack.pop().Showup();
	    		return true;
	    	}
	    	else
	    	{
	    		confirmQuit();
	    		return true;
	    	}
    	}
    	return super.onKeyDown(keyCode, event);
	}

	private boolean needShowRate()
	{
		// Either best score over its threshold switches the dialog to the layout with a rate
		// button. Missing keys read as 0, so a fresh install gets the plain layout. For example, a
		// bestScore_infinite of 700000 returns true.
		return (mScoresStore.getInt("bestScore_infinite", 0) > 650000 ||
				mScoresStore.getInt("bestScore_challenge", 0) > 248000);
	}
	
	private void confirmQuit()
	{
		// A new dialog is built on each Back press from the main menu.
		final Dialog dl = new Dialog(this, R.style.myDialogTheme);
		
		if (needShowRate())
		{
			dl.setContentView(R.layout.quit_dialog);
		}
		else
		{ // 2 buttons
			dl.setContentView(R.layout.quit_dialog_norate);
		}

		View.OnClickListener clickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if (mMusicOn)
				{
					mSoundPool.play(mClickSound, mVolume, mVolume, 1, 0, 1);
				}
				// The dialog is dismissed before any action, so it closes even when opening the
				// store fails.
				dl.dismiss();
				
				switch (v.getId()) 
				{
					case R.id.btn_quit_yes:{
						Mainmenu.this.finish();
						break;
					}
					case R.id.btn_quit_no:{
						//do nothing, just hide the menu
						break;
					}
					// Opens the store page for popInfo's id, which was replaced with popTask's id
					// just before the dialog was shown.
					case R.id.quit_popicon:{
						try {
							final Uri uri = Uri.parse("market://details?id=" + popInfo.getAppID());
							System.out.println("Jumpppppppp to popularized app ... Uri:" + uri.toString());
							
							final Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					case R.id.btn_quit_rate:{
						try {
							// finish() runs only if startActivity did not throw, so a failed
							// launch leaves the game running.
							final Uri uri = Uri.parse("market://details?id=com.obrinix.crystal");
							final Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
							Mainmenu.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}		
		};
		
		View.OnTouchListener touchListener = new View.OnTouchListener(){
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only the yes, no and rate images swap between pressed and normal. Returning
				// false still lets the click fire.
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN)
				{
					switch (v.getId()) {
					case R.id.btn_quit_yes:{
						((ImageButton)v).setImageResource(R.drawable.btn_yes_pressed);
						break;
					}
					case R.id.btn_quit_no:{
						((ImageButton)v).setImageResource(R.drawable.btn_no_pressed);
						break;
					}
					case R.id.btn_quit_rate:{
						((ImageButton)v).setImageResource(R.drawable.btn_rate_pressed);
						break;
					}
					default:
						break;
					}
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					switch (v.getId()) {
					case R.id.btn_quit_yes:{
						((ImageButton)v).setImageResource(R.drawable.btn_yes_normal);
						break;
					}
					case R.id.btn_quit_no:{
						((ImageButton)v).setImageResource(R.drawable.btn_no_normal);
						break;
					}
					case R.id.btn_quit_rate:{
						((ImageButton)v).setImageResource(R.drawable.btn_rate_normal);
						break;
					}
					default:
						break;
					}
				}
				return false;
			}
		};
		

		ImageButton btn_yes = (ImageButton) dl.findViewById(R.id.btn_quit_yes);
		btn_yes.setOnClickListener(clickListener);
		btn_yes.setOnTouchListener(touchListener);
		
		ImageButton btn_no = (ImageButton) dl.findViewById(R.id.btn_quit_no);
		btn_no.setOnClickListener(clickListener);
		btn_no.setOnTouchListener(touchListener);
		
		ImageButton btn_rate = (ImageButton) dl.findViewById(R.id.btn_quit_rate);
		btn_rate.setOnClickListener(clickListener);
		btn_rate.setOnTouchListener(touchListener);
		
		ImageView popIcon = (ImageView) dl.findViewById(R.id.quit_popicon);
		popIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		popIcon.setImageBitmap(popTask.getTaskBitmap());
		
		//replace with newest popularize info
		popInfo.setAppID(popTask.getTaskId()).setAppMore(popTask.getTaskMore())
					 .setAppTitle(popTask.getTaskTitle());
		// Multiplying before dividing keeps integer precision. For instance, 1080 * 96 / 480 gives
		// 216, while 96 / 480 on its own would be 0.
		popIcon.setLayoutParams(new LinearLayout.LayoutParams(mDspMtrcs.widthPixels * PopularizeTask.ICON_ORG_WIDTH / GameActivity.standard_width,
															mDspMtrcs.heightPixels * PopularizeTask.ICON_ORG_HEIGHT / GameActivity.standard_height));
		popIcon.setOnClickListener(clickListener);
		
		dl.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ad resumes after super.onResume, mirroring onPause, which pauses it before
		// super.onPause.
		if (mAdEnable)
		{
			adView.resume();
		}
	}

	@Override
	protected void onPause() {
		if (mAdEnable)
		{
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mAdEnable)
		{
			adView.destroy();
		}
		// Releasing the pool frees the loaded click sound. No play call can succeed after this.
		mSoundPool.release();
		super.onDestroy();
		
	}
}
