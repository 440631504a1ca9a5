/*
 * Builds the root menu with five image buttons. Touching a button swaps its image for press and
 * release. A click plays the click sound when music is on, then opens one of the activity's menu
 * views through EnterTo. Quit instead shows a toast, logs a line and finishes the activity. The
 * view keeps no state of its own, so Prepare has nothing to refresh and handleResult ignores game
 * results.
 */
package com.obrinix.crystal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainMenuView extends MenuBase {
	private final String DEBUG_TAG = "MenuBase";
	
    private ImageButton mQuickGameBtn = null;
    private ImageButton mInfiniteGameBtn = null;
    private ImageButton mPlayersBtn = null;
    private ImageButton mSettingsBtn = null;
    private ImageButton mQuitBtn = null;
    
    public MainMenuView(Context context) {
		super(context);
		MainMenuViewInit();
	}

    private void MainMenuViewInit(){
		mLayout = (LinearLayout)mInflater.inflate(R.layout.main_menu, null);
		
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		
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
				// Returning false leaves the touch unconsumed, so the click listener still fires.
				return false;
			}
		};
		
		mBtnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if (mActivity.mMusicOn)
				{
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
				}
		
				switch (v.getId()) {
				case R.id.btn_mainmenu_quick:
					EnterTo(mActivity.mQuickMenuView);
					break;
				case R.id.btn_mainmenu_infinite:
					EnterTo(mActivity.mInfiniteMenuView);
					break;
				case R.id.btn_mainmenu_players:
					// The players button opens mHelpMenuView.
					EnterTo(mActivity.mHelpMenuView);
					break;
				case R.id.btn_mainmenu_settings:
					EnterTo(mActivity.mSettingsMenuView);
					break;
				case R.id.btn_mainmenu_quit:
				{
					Toast.makeText(mActivity, "Main Menu Quit Button", Toast.LENGTH_SHORT).show();
					Log.i(DEBUG_TAG, "Main Menu Quit Button");
					// finish() ends the activity directly, without the quit dialog that Mainmenu
					// shows on Back.
					mActivity.finish();
					break;
				}
				default:
					break;
				}
			}		
		};
		
		mQuickGameBtn = SetButton(R.id.btn_mainmenu_quick);
		mInfiniteGameBtn = SetButton(R.id.btn_mainmenu_infinite);
		mPlayersBtn = SetButton(R.id.btn_mainmenu_players);
		mSettingsBtn = SetButton(R.id.btn_mainmenu_settings);
		mQuitBtn = SetButton(R.id.btn_mainmenu_quit);
		
		mInitFlag = true;
    }

	@Override
	protected boolean Prepare() {
		return true;
	}
	
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data)
	{}
}
