/*
 * Builds the help screen from the help_menu layout, plays the frame animation set as the
 * background of its help_docking image, and wires up a back button. Prepare stops the animation if
 * it is running and sets needStart. The pre-draw listener then starts it on the next draw pass, so
 * the animation restarts each time the screen is prepared.
 */
package com.obrinix.crystal;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HelpMenuView extends MenuBase {
    private ImageButton mBtnBack = null;
    private AnimationDrawable mHelpAnim = null;
    private boolean needStart = false;

    public HelpMenuView(Context context) {
		super(context);
		
		HelpMenuViewInit();
	}

    @Override
    protected void handleResult(int requestCode, int resultCode, Intent data) {
    }
        
    @Override
    protected boolean Prepare() {
    	if (mHelpAnim.isRunning()) {
			System.out.println("animation is running, stop it.");  
			mHelpAnim.stop();
		}
    	needStart = true;    	
        return true;
    }
	
	private void HelpMenuViewInit() {	
		mLayout = (LinearLayout) mInflater.inflate(R.layout.help_menu, null);

		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);

		ImageView iv = (ImageView) mLayout.findViewById(R.id.help_docking);
		mHelpAnim = (AnimationDrawable) iv.getBackground();  
		ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The flag is cleared first so the animation starts once per Prepare, even though
				// onPreDraw runs before every frame. Returning true lets drawing proceed.
				if (needStart) {
					needStart = false;
					mHelpAnim.start();  
					
					System.out.println("onPreDraw()");
				}
				return true;
			}
		};
		
		ViewTreeObserver vto = iv.getViewTreeObserver();
		vto.addOnPreDrawListener(listener);	
		
		mBtnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton) v, false);
					break;

				case MotionEvent.ACTION_UP:
					showButton((ImageButton) v, true);
				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap.
				return false;
			}
		};

		mBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click sound plays only when the activity has music enabled, before the
				// button is dispatched.
				if (mActivity.mMusicOn) {
					mActivity.mSoundPool.play(mActivity.mClickSound,
							mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f); // (Voice
																			// sound
																			// effects)
				}
				switch (v.getId()) {
					case R.id.btn_help_back:
						BackFrom(HelpMenuView.this);
						break;
				}
			}
		};

		mBtnBack = SetButton(R.id.btn_help_back);

		mInitFlag = true;
	}
}
