/*
 * Drives the challenge-mode menu with four buttons: new game, continue, scores and back. A shared
 * touch listener swaps button images, and a shared click listener plays the click sound and then
 * either launches GameActivity with gameType 1 and gameMode "challenge" or navigates through
 * EnterTo and BackFrom. mHasOldData records whether saved progress exists. Prepare sets it on each
 * showing from the "score_challenge" key in mScoresStore, and handleResult sets it from the game's
 * returned extra. The flag decides whether Continue is enabled and whether Play first asks to
 * clear progress.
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

public class QuickMenuView extends MenuBase {
	
	private ImageButton mBtnPlay = null;
	private ImageButton mBtnScore = null;
	private ImageButton mBtnBack = null;
	private ImageButton mBtnContinue = null;
	
	private int mBtnTextColor = 0;
	/**
	 * Set in Prepare and handleResult, and read by the Play click handler to choose between the
	 * confirmation dialog and a direct launch.
	 */
	private boolean mHasOldData = false;

	public QuickMenuView(Context context) {
		super(context);
		QuickMenuViewInit();
	}

	/**
	 * Layout, animation and both listeners are assigned before the SetButton calls below, because
	 * SetButton returns null while any of them is unset.
	 */
	private void QuickMenuViewInit() {
		mLayout = (LinearLayout)mInflater.inflate(R.layout.quick_menu, null);
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		
		mBtnTextColor = mActivity.getResources().getColor(R.color.menulist_color);
		
		// Define the on-touch listener
		mBtnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down shows the pressed image and up restores the normal one; other actions leave
				// the image as it is.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton)v, false);
					break;
				case MotionEvent.ACTION_UP:
					showButton((ImageButton)v, true);
					break;
				}
				
				// return false to leave the button handler work
				return false;
			}
		};
		
		// Define the on-click listener
		mBtnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The sound plays before any action, at the activity's volume on both channels
				// with priority 1, no loop and normal rate.
				if (mActivity.mMusicOn)
	            	mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
				
				switch (v.getId()) {
				case R.id.btn_quick_play:
					// With saved progress, Play asks before wiping it; without, it launches
					// directly. Results return through the activity under RESULT_REQUEST.
					if (mHasOldData)
						confirmNewGame();
					else{
						Intent intent = new Intent();
						intent.putExtra("gameType", 1);
						intent.putExtra("gameMode", "challenge");
						intent.setClass(mActivity, GameActivity.class);
						mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST); 	
					}
					break;
				case R.id.btn_quick_continue:
					// Uses the same extras as Play but leaves the stored progress keys untouched.
					Intent intent = new Intent();
					intent.putExtra("gameType", 1);
					intent.putExtra("gameMode", "challenge");
					intent.setClass(mActivity, GameActivity.class);
					mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					break;
				case R.id.btn_quick_score:
					// The score type is set before EnterTo so it is already in place when the
					// score list's Prepare runs inside Showup.
					mActivity.mScoreType = mActivity.SCORE_QUICK;
					EnterTo(mActivity.mScoreListView);
					break;
				case R.id.btn_quick_back:
					BackFrom(QuickMenuView.this);
					break;
				default:
					break;
				}
			}
		};
		
		// Bind buttons
		mBtnPlay = SetButton(R.id.btn_quick_play);
		mBtnContinue = SetButton(R.id.btn_quick_continue);
		mBtnScore = SetButton(R.id.btn_quick_score);
		mBtnBack = SetButton(R.id.btn_quick_back);
	}
	

	/**
	 * One listener serves both dialog buttons by switching on which; any other value does nothing
	 * and leaves the dialog open.
	 */
	private void confirmNewGame() {
		AlertDialog ad = new AlertDialog.Builder(mActivity).create();
		DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mActivity.mMusicOn)
	            	mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
					
				// On Yes both challenge keys are removed with a synchronous commit before the game
				// starts, so they are cleared from storage by the time the game launches.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// clear the old progress, then start a new game
					mActivity.mScoresStore.edit()
					.remove("score_challenge")
					.remove("level_challenge")
					.commit();
					Intent intent = new Intent();
					intent.putExtra("gameType", 1);
					intent.putExtra("gameMode", "challenge");
					intent.setClass(mActivity, GameActivity.class);
					mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					ad.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					ad.dismiss();
					break;
				default:
					break;
				}
				
			}
		};
		ad.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", lis);
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", lis);
		ad.setTitle("WARNING");
		ad.setMessage("The previous progress will be cleared, are you sure to continue?");
		ad.show();
	}
	
	
	@Override
	protected boolean Prepare() {
		// Continue can be used only if there is old progress
		mHasOldData = mActivity.mScoresStore.contains("score_challenge");
		if (mHasOldData) {
			mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
			mBtnContinue.setEnabled(true);
		} else {
			mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
			mBtnContinue.setEnabled(false);
		}
		return true;
	}

	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data) {
		// The flag is updated only for a RESULT_OK result carrying data under RESULT_REQUEST; a
		// missing "HasOldData" extra counts as false and disables Continue.
		System.out.println("QuickMenuView handle result.");
		
		// Only a successful result with data from a game launch changes the button. Any other
		// result keeps the current state until the next Prepare.
		if ((requestCode == mActivity.RESULT_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null)) {
			// the result is from game activity
			mHasOldData = data.getBooleanExtra("HasOldData", false);
			if (mHasOldData) {
				System.out.println("Set Continue button enable!");
				mBtnContinue.setImageResource(R.drawable.menu_continue_normal);
				mBtnContinue.setEnabled(true);
			} else {
				System.out.println("Set Continue button disable!");
				mBtnContinue.setImageResource(R.drawable.menu_continue_disable);
				mBtnContinue.setEnabled(false);
			}

		}
		
		// Logs all three inputs whatever branch was taken, printing only whether an intent was
		// present.
		System.out.println("requestCode: "+requestCode+" resultCode:"+resultCode+"intent:"+(data==null?false:true));
	}

}
