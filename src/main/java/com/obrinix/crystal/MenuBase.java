/*
 * Each menu screen is a View subclass that inflates its own layout and shows it by swapping it
 * into the Mainmenu activity's parent layout. Navigation goes through a stack shared with the
 * activity. EnterTo shows the next menu and then pushes the current one, and BackFrom pops and
 * re-shows the menu on top. Showup calls the subclass's Prepare before every display and records
 * the shown menu in the activity's mCurMenu. Subclasses must assign mLayout and both listeners
 * before calling SetButton, whose touch handling relies on showButton to swap each button between
 * its normal and pressed images by view id.
 */
package com.obrinix.crystal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Stack;

public abstract class MenuBase extends View {
	
	// Instances
	protected Mainmenu mActivity = null;
	protected SharedPreferences mSettings = null; 
	/**
	 * The same Stack object the activity holds, so all menus push and pop one shared history; its
	 * top is the menu to return to from the current one.
	 */
	private Stack<MenuBase> mMenuStack = null;
	protected LayoutInflater mInflater = null;

	// function-related
	protected boolean mInitFlag = false;
	
	// UI-related
	protected LinearLayout mParentLayout = null;
	protected LinearLayout mLayout = null;
	protected View.OnClickListener mBtnClickListener = null;
	protected View.OnTouchListener mBtnTouchListener = null;
	protected Animation mLayoutAnimation = null;
	
	/**
	 * The context must be the Mainmenu activity or the cast throws. Its mInflater and mMenuStack
	 * are read once here, so the activity must set them before any menu is built; a null stack
	 * makes EnterTo and BackFrom always return false.
	 */
	public MenuBase(Context context) {
		super(context);
		mActivity = (Mainmenu)context;
		mInflater = mActivity.mInflater;
		mParentLayout = (LinearLayout)mActivity.findViewById(R.id.layout_parent);
		// Every menu opens the same private preferences file, named by the settings_tag string
		// resource.
		mSettings = mActivity.getSharedPreferences(context.getString(R.string.settings_tag),Activity.MODE_PRIVATE);
		mMenuStack = mActivity.mMenuStack;
	}
	
	/**
	 * Returns null when the layout or either listener is still unset, so subclasses assign all
	 * three before binding buttons; res_id must name an ImageButton inside mLayout.
	 */
	protected ImageButton SetButton(int res_id) {
		if ((mBtnClickListener == null) || (mBtnTouchListener == null) || (mLayout == null))
			return null;
		
		ImageButton rlt = (ImageButton)mLayout.findViewById(res_id);
		rlt.setOnClickListener(mBtnClickListener);
		rlt.setOnTouchListener(mBtnTouchListener);
		return rlt;
	}
	
	// Make back, ret true if back succeed	
	protected boolean BackFrom(MenuBase curMenuBase) {
		boolean rlt = false;
		if (mMenuStack == null)
			return rlt;
		
		if (mMenuStack.isEmpty()) {
			Toast.makeText(mActivity, "Quit", Toast.LENGTH_SHORT).show();
		} else {
			// The entry is popped before Showup runs, so if that menu's Prepare fails it is still
			// gone from the stack.
			rlt = mMenuStack.pop().Showup();
		}
		
		return rlt;
	}
	
	// Make forward, ret true if enter succeed
	protected boolean EnterTo(MenuBase nextMenuBase) {
		boolean rlt = false;
		if (mMenuStack == null)
			return rlt;
		
		if (nextMenuBase.Showup()) {
			mMenuStack.push(this);
			rlt = true;
		}
		return rlt;
	}
	
	// Base function of preparing and showing layout
	public boolean Showup() {
		boolean rlt = false;
		if ((mLayout != null) && Prepare()) {
			
			// Clearing the parent first keeps exactly one menu layout visible at a time.
			mParentLayout.removeAllViews();
			mParentLayout.addView(mLayout);
			mParentLayout.requestLayout();
			// The animation restarts on every showing, including returns through BackFrom.
			if (mLayoutAnimation != null)
				mLayout.startAnimation(mLayoutAnimation);
			
			mActivity.mCurMenu = this;
			rlt = true;
		}
		return rlt;
	}
	
	// Swap the button image between its normal and pressed state
	protected void showButton(ImageButton btn, boolean release) {
		if (btn != null) {
			int id = btn.getId();
			if (release == true) {
				switch (id) {
				case R.id.btn_mainmenu_infinite:
					btn.setImageResource(R.drawable.menu_infinite_normal);
					break;
				case R.id.btn_mainmenu_quick:
					btn.setImageResource(R.drawable.menu_challenge_normal);
					break;
				case R.id.btn_mainmenu_players:
					btn.setImageResource(R.drawable.menu_help_normal);
					break;
				case R.id.btn_mainmenu_settings:
					btn.setImageResource(R.drawable.menu_settings_normal);
					break;
				case R.id.btn_mainmenu_quit:
					btn.setImageResource(R.drawable.menu_quit_normal);
					break;
				case R.id.btn_quick_play:
					btn.setImageResource(R.drawable.menu_newgame_normal);
					break;
				case R.id.btn_quick_continue:
					btn.setImageResource(R.drawable.menu_continue_normal);
					break;
				case R.id.btn_quick_score:
					btn.setImageResource(R.drawable.menu_scores_normal);
					break;
				case R.id.btn_quick_back:
					btn.setImageResource(R.drawable.menu_back_normal);
					break;
				case R.id.btn_infinite_play:
					btn.setImageResource(R.drawable.menu_newgame_normal);
					break;
				case R.id.btn_infinite_continue:
					btn.setImageResource(R.drawable.menu_continue_normal);
					break;
				case R.id.btn_infinite_score:
					btn.setImageResource(R.drawable.menu_scores_normal);
					break;
				case R.id.btn_infinite_back:
					btn.setImageResource(R.drawable.menu_back_normal);
					break;
				case R.id.btn_help_back:
					btn.setImageResource(R.drawable.btn_back_normal);
					break;
				case R.id.btn_scores_top10:
					btn.setImageResource(R.drawable.btn_top10_normal);
					break;
				case R.id.btn_scores_findme:
					btn.setImageResource(R.drawable.btn_findme_normal);
					break;
				case R.id.btn_scores_back:
					btn.setImageResource(R.drawable.btn_back_normal);
					break;
				case R.id.btn_settings_back:
					btn.setImageResource(R.drawable.btn_ok_normal);
					break;
				default:
					break;
				}
			} else {
				// This pressed branch mirrors the normal branch id for id, so a new button needs a
				// case in both switches.
				switch (id) {				
				case R.id.btn_mainmenu_infinite:
					btn.setImageResource(R.drawable.menu_infinite_pressed);
					break;
				case R.id.btn_mainmenu_quick:
					btn.setImageResource(R.drawable.menu_challenge_pressed);
					break;
				case R.id.btn_mainmenu_players:
					btn.setImageResource(R.drawable.menu_help_pressed);
					break;
				case R.id.btn_mainmenu_settings:
					btn.setImageResource(R.drawable.menu_settings_pressed);
					break;
				case R.id.btn_mainmenu_quit:
					btn.setImageResource(R.drawable.menu_quit_pressed);
					break;
				case R.id.btn_quick_play:
					btn.setImageResource(R.drawable.menu_newgame_pressed);
					break;
				case R.id.btn_quick_continue:
					btn.setImageResource(R.drawable.menu_continue_pressed);
					break;
				case R.id.btn_quick_score:
					btn.setImageResource(R.drawable.menu_scores_pressed);
					break;
				case R.id.btn_quick_back:
					btn.setImageResource(R.drawable.menu_back_pressed);
					break;
				case R.id.btn_infinite_play:
					btn.setImageResource(R.drawable.menu_newgame_pressed);
					break;
				case R.id.btn_infinite_continue:
					btn.setImageResource(R.drawable.menu_continue_pressed);
					break;
				case R.id.btn_infinite_score:
					btn.setImageResource(R.drawable.menu_scores_pressed);
					break;
				case R.id.btn_infinite_back:
					btn.setImageResource(R.drawable.menu_back_pressed);
					break;
				case R.id.btn_help_back:
					btn.setImageResource(R.drawable.btn_back_pressed);
					break;
				case R.id.btn_scores_top10:
					btn.setImageResource(R.drawable.btn_top10_pressed);
					break;
				case R.id.btn_scores_findme:
					btn.setImageResource(R.drawable.btn_findme_pressed);
					break;
				case R.id.btn_scores_back:
					btn.setImageResource(R.drawable.btn_back_pressed);
					break;
				case R.id.btn_settings_back:
					btn.setImageResource(R.drawable.btn_ok_pressed);
					break;
				default:
					break;
				}
			}
		}
	}
	
	// extended classes must implement this function
	// it prepares the layout before showing, ret true if ready
	protected abstract boolean Prepare();	
	
	// extended classes must implement this function
	// it handles results returned from started activities
	protected abstract void handleResult(int requestCode, int resultCode, Intent data);
}
