/*
 * Runs the infinite-mode menu, a layout inflated at construction with Play, Continue, Scores and
 * Back buttons. Prepare checks the score store for a "score_infinite" entry and enables Continue
 * only when that entry exists. handleResult updates the same state from the "HasOldData" extra
 * that a finished game returns. When nothing is saved, Play starts the game directly. Otherwise it
 * asks for confirmation and removes the saved infinite keys before starting. The shared flag
 * mHasOldData decides which of these routes Play takes.
 */
package com.obrinix.crystal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class InfiniteMenuView extends MenuBase{

	private ImageButton		mBtnPlay			= null;
	private ImageButton		mBtnContinue		= null;
	private ImageButton		mBtnScore			= null;
	private ImageButton		mBtnBack			= null;
	private int				mBtnTextColor		= 0;
	
	/**
	 * True when a saved infinite game is known to exist. Prepare and handleResult refresh it, and
	 * the Play click reads it.
	 */
	private boolean			mHasOldData			= false;
	
	public InfiniteMenuView(Context context) {
		super(context);
		InfiniteMenuViewInit();
	}
	
	private void InfiniteMenuViewInit(){

		mLayout = (LinearLayout)mInflater.inflate(R.layout.infinite_menu, null);
		
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);

		mBtnTextColor = mActivity.getResources().getColor(R.color.menulist_color);
		
		// The listener returns false, so the touch is not consumed. The button therefore still
		// gets its normal click handling after its image is swapped on press and release.
		mBtnTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton)v,false);
					break;
				case MotionEvent.ACTION_UP:{
					showButton((ImageButton)v, true);
					break;
				}
				default:
					break;
				}
				return false;
			}
		};
		
		mBtnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click sound plays before the switch, so every button sounds when music is
				// on. Loop 0 and rate 1 play it once at normal speed.
				if (mActivity.mMusicOn)
				{
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
				}
				
				Intent intent;
				switch (v.getId()) {
				case R.id.btn_infinite_play:{
					// gameType 2 equals GAME_MODE_INFINITE in Mainmenu. Play and Continue send
					// identical extras, so they differ only in whether the saved keys are removed
					// first.
					if (mHasOldData)
					{
						confirmNewGame();
					}
					else
					{
						intent = new Intent();
						intent.putExtra("gameType", 2);
						intent.putExtra("gameMode", "infinite");
						intent.setClass(mActivity, GameActivity.class);
						mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					}
					break;
				}
				case R.id.btn_infinite_continue:{
					intent = new Intent();
					intent.putExtra("gameType", 2);
					intent.putExtra("gameMode", "infinite");
					intent.setClass(mActivity, GameActivity.class);
					mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					break;
				}
				case R.id.btn_infinite_score:{
					// mScoreType lives on the activity and is shared by all menus. It is set
					// before EnterTo so the value is in place when the score list opens.
					mActivity.mScoreType = mActivity.SCORE_INFINITE;
					EnterTo(mActivity.mScoreListView);
					break;
				}
				case R.id.btn_infinite_back:
					BackFrom(InfiniteMenuView.this);
					break;
				default:
					break;
				}
			}
		};
		
		// Both listeners are assigned above, before any SetButton call.
		mBtnPlay		= SetButton(R.id.btn_infinite_play);
		mBtnContinue	= SetButton(R.id.btn_infinite_continue);
		mBtnScore		= SetButton(R.id.btn_infinite_score);
		mBtnBack		= SetButton(R.id.btn_infinite_back);
		
		mInitFlag = true;
	}
	
	/**
	 * Reached only when saved data exists. Yes removes the three saved keys, commits, launches the
	 * game and dismisses the dialog. No only dismisses it.
	 */
	private void confirmNewGame()
	{
		AlertDialog ad = new AlertDialog.Builder(mActivity).create();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mActivity.mMusicOn)
				{
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
				}
				
				switch (which) {
				case AlertDialog.BUTTON1: {
					// commit() returns after the write, so the removal is finished before the game
					// activity is launched.
					mActivity.mScoresStore			.edit()
													.remove("score_infinite")
													.remove("level_infinite")
													.remove("currentName")
													.commit();
						
					Intent intent = new Intent();
					intent.putExtra("gameType", 2);
					intent.putExtra("gameMode", "infinite");
					intent.setClass(mActivity, GameActivity.class);
					mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					
					ad.dismiss();
					break;
				}
				case AlertDialog.BUTTON2:
					ad.dismiss();
					break;
				default:
					break;
				}
			}
		};
		ad.setButton(AlertDialog.BUTTON1, "Yes", listener);
		ad.setButton(AlertDialog.BUTTON2, "No", listener);
		ad.setTitle("WARNING");
		ad.setMessage("The previous progress will be cleared, are you sure to continue?");
		ad.show();
	}

	@Override
	protected boolean Prepare() {
		// contains() checks only whether the key is present, so a stored score of 0 still counts
		// as saved data.
		mHasOldData = mActivity.mScoresStore.contains("score_infinite");
		
		if (mHasOldData)
		{
			mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
			mBtnContinue.setEnabled(true);
		}
		else
		{
			mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
			mBtnContinue.setEnabled(false);
		}
		
		return true;
	}
	
	//handle the game result
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data)
	{
		// A RESULT_CANCELED return, another request code or null data leaves the Continue button
		// exactly as Prepare set it.
		if ((requestCode == mActivity.RESULT_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null))
		{
			// the game reports whether a saved game remains
			mHasOldData = data.getBooleanExtra("HasOldData", false);

			if (mHasOldData)
			{
				mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
				mBtnContinue.setEnabled(true);
			}
			else
			{
				mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
				mBtnContinue.setEnabled(false);
			}
			
			this.postInvalidate();
		}
	}
}
