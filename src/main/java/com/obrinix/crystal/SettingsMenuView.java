/*
 * Settings screen with music and vibrate toggles and a player-name field, all backed by
 * mScoresStore. Each toggle updates the activity's flag and its saved boolean at once. The name is
 * saved only when the back button is pressed. A changed name sets both modes' upload flags, so
 * ScoreListView.Prepare resubmits the best scores under the new name.
 */
package com.obrinix.crystal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class SettingsMenuView extends MenuBase
{
	private CheckBox mCheckMusic = null;
	private CheckBox mCheckVibrate = null;
	private ImageButton mBtnBack = null;
	private EditText mEditText = null;
	
	/**
	 * Vibrator pattern: wait 0 ms, then vibrate 100 ms; the repeat index -1 passed with it plays
	 * it once.
	 */
	private long[] mVibratePattern = { 0, 100 };
	
	public SettingsMenuView(Context context)
	{
		super(context);
		SettingsMenuViewInit();
	}
	
	private void SettingsMenuViewInit()
	{
		mLayout = (LinearLayout) mInflater.inflate(R.layout.settings_menu, null);
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fading_anim);
		
		mCheckMusic = (CheckBox) mLayout.findViewById(R.id.check_music);
		mCheckVibrate = (CheckBox) mLayout.findViewById(R.id.check_vibrate);
		
		mEditText = (EditText) mLayout.findViewById(R.id.setting_edit);
		
		// A null "LastName" leaves the field empty.
		mEditText.setText(mActivity.mScoresStore.getString("LastName", null));
		
		CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				switch(buttonView.getId())
				{
					case R.id.check_music:
						// Plays even when turning music off, so that toggle is still heard.
						mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
						if(isChecked)
						{
							mCheckMusic.setText("Music ON   ");
							mCheckMusic.setTextColor(Color.GREEN);
						}
						else
						{
							mCheckMusic.setText("Music OFF  ");
							mCheckMusic.setTextColor(Color.RED);
						}
						mCheckMusic.setChecked(isChecked);
						mActivity.mMusicOn = isChecked;
						mActivity.mScoresStore.edit().putBoolean("soundOn", isChecked).commit();
						break;
					case R.id.check_vibrate:
						if(mActivity.mMusicOn)
						{
							mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
						}
						
						if(isChecked)
						{
							// Vibrates only when turning it on, as a sample of the effect.
							mActivity.mVibrator.vibrate(mVibratePattern, -1);
						}
						
						if(isChecked)
						{
							mCheckVibrate.setText("Vibrate ON ");
							mCheckVibrate.setTextColor(Color.GREEN);
						}
						else
						{
							mCheckVibrate.setText("Vibrate OFF");
							mCheckVibrate.setTextColor(Color.RED);
						}
						mCheckVibrate.setChecked(isChecked);
						mActivity.mVibrateOn = isChecked;
						mActivity.mScoresStore.edit().putBoolean("vibrateOn", isChecked).commit();
						break;
				}
			}
		};
		
		// The label and color mirror the activity's current flags: green for ON, red for OFF.
		if(mActivity.mMusicOn)
		{
			mCheckMusic.setText("Music ON   ");
			mCheckMusic.setTextColor(Color.GREEN);
			mCheckMusic.setChecked(true);
		}
		else
		{
			mCheckMusic.setText("Music OFF  ");
			mCheckMusic.setTextColor(Color.RED);
			mCheckMusic.setChecked(false);
		}
		
		if(mActivity.mVibrateOn)
		{
			mCheckVibrate.setText("Vibrate ON ");
			mCheckVibrate.setTextColor(Color.GREEN);
			mCheckVibrate.setChecked(true);
		}
		else
		{
			mCheckVibrate.setText("Vibrate OFF");
			mCheckVibrate.setTextColor(Color.RED);
			mCheckVibrate.setChecked(false);
		}
		
		// Set after the saved state, so showing it neither clicks, vibrates nor saves.
		mCheckMusic.setOnCheckedChangeListener(cbListener);
		mCheckVibrate.setOnCheckedChangeListener(cbListener);
		
		mBtnTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						showButton((ImageButton) v, false);
						break;
					case MotionEvent.ACTION_UP:
						showButton((ImageButton) v, true);
						break;
				}
				return false;
			}
		};
		
		mBtnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mActivity.mMusicOn)
				{
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1);
				}
				
				switch(v.getId())
				{
					case R.id.btn_settings_back:
						
						// An empty field leaves the stored name unchanged.
						if(mEditText.getText().toString() != null && !mEditText.getText().toString().equals(""))
						{
							// Saves only when the name differs from "currentName" or none is
							// stored yet, so leaving with the same name sets no upload flags.
							if(!mEditText.getText().toString().equals(mActivity.mScoresStore.getString("currentName", null)) ||
									!mActivity.mScoresStore.contains("currentName"))
							{
								
								String name = mEditText.getText().toString();
								// Caps the name at 12 characters, e.g. a 15-character entry keeps
								// its first 12.
								if(name.length() >= 12)
								{
									name = name.substring(0, 12);
								}
								// Both upload flags are set because both modes' best scores were
								// sent under the old name.
								mActivity.mScoresStore.edit()
									.putBoolean("needUpLoad_challenge", true)
									.putBoolean("needUpLoad_infinite", true)
									.putString("currentName", name)
									.putString("LastName", name)
									.commit();
							}
						}
						SettingsMenuView.this.BackFrom(SettingsMenuView.this);
						break;
				}
			}
		};
		
		mBtnBack = SetButton(R.id.btn_settings_back);
		
		mInitFlag = true;
	}
	
	@Override
	protected boolean Prepare()
	{
		// Reloads the saved name on every showing, so text edited but not saved when the screen
		// was last left is discarded.
		mEditText.setText(mActivity.mScoresStore.getString("LastName", null));
		mEditText.clearFocus();
		return true;
	}
	
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data)
	{
	}
	
}
