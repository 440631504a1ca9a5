/*
 * Shows a ten-row global leaderboard for the current game mode and keeps the player's best score
 * uploaded. Prepare resets the rows and reads the stored name, best score and pending-upload flag.
 * It then builds a GlobalRank and either submits the score or asks for the top 10. One shared
 * callback, onDownloadFinished, handles every result: a finished submit clears the upload flag and
 * chains into a top-10 request, and a download fills the rows and highlights the player. Whenever
 * a new GlobalRank replaces mGlobalRank, the shared listener is first removed from the old
 * instance.
 */
package com.obrinix.crystal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ScoreListView extends MenuBase
{
	// LAYOUT relative
	private TextView mGameModeText;
	/**
	 * Parallel arrays, one entry per leaderboard row: index i holds row i's name cell and its
	 * score cell.
	 */
	private TextView mScoreNamesText[];
	private TextView mScoreValuesText[];
	/**
	 * The two alternating row backgrounds that initScoreList restores, which also erases any blue
	 * highlight from an earlier result.
	 */
	private int mBgColor1;
	private int mBgColor2;
	
	// FRONT MENU relative
	private ImageButton mBtnBack = null;
	private ImageButton mBtnTop10 = null;
	private ImageButton mBtnFindme = null;
	
	// GLOBAL RANK relative
	private final int MAX_SCORES = 10;//rank list size
	/**
	 * Set from the score type in initScoreList and passed to every new GlobalRank, so
	 * initScoreList must run before one is built.
	 */
	private int mCurGameID;
	private int mCurScore;//current score
	private String mPlayerName;//current player name
	private GlobalRank mGlobalRank = null;
	private GlobalRank.OnCompleteListener onDownloadFinished = null;
	private ProgressDialog mDialog = null;
	
	public ScoreListView(Context context)
	{
		super(context);
		mPlayerName = null;
		mCurScore = 0;
		mCurGameID = mActivity.GAME_ID_QUICK;
		ScoreListViewInit();
	}
	
	private void ScoreListViewInit()
	{
		mLayout = (LinearLayout) mInflater.inflate(R.layout.scores_list, null);
		
		mGameModeText = (TextView) mLayout.findViewById(R.id.gamemode_display);
		
		mScoreNamesText = new TextView[MAX_SCORES];
		mScoreValuesText = new TextView[MAX_SCORES];
		mScoreNamesText[0] = (TextView) mLayout.findViewById(R.id.score1_name);
		mScoreNamesText[1] = (TextView) mLayout.findViewById(R.id.score2_name);
		mScoreNamesText[2] = (TextView) mLayout.findViewById(R.id.score3_name);
		mScoreNamesText[3] = (TextView) mLayout.findViewById(R.id.score4_name);
		mScoreNamesText[4] = (TextView) mLayout.findViewById(R.id.score5_name);
		mScoreNamesText[5] = (TextView) mLayout.findViewById(R.id.score6_name);
		mScoreNamesText[6] = (TextView) mLayout.findViewById(R.id.score7_name);
		mScoreNamesText[7] = (TextView) mLayout.findViewById(R.id.score8_name);
		mScoreNamesText[8] = (TextView) mLayout.findViewById(R.id.score9_name);
		mScoreNamesText[9] = (TextView) mLayout.findViewById(R.id.score10_name);
		
		mScoreValuesText[0] = (TextView) mLayout.findViewById(R.id.score1_score);
		mScoreValuesText[1] = (TextView) mLayout.findViewById(R.id.score2_score);
		mScoreValuesText[2] = (TextView) mLayout.findViewById(R.id.score3_score);
		mScoreValuesText[3] = (TextView) mLayout.findViewById(R.id.score4_score);
		mScoreValuesText[4] = (TextView) mLayout.findViewById(R.id.score5_score);
		mScoreValuesText[5] = (TextView) mLayout.findViewById(R.id.score6_score);
		mScoreValuesText[6] = (TextView) mLayout.findViewById(R.id.score7_score);
		mScoreValuesText[7] = (TextView) mLayout.findViewById(R.id.score8_score);
		mScoreValuesText[8] = (TextView) mLayout.findViewById(R.id.score9_score);
		mScoreValuesText[9] = (TextView) mLayout.findViewById(R.id.score10_score);
		
		mBgColor1 = mActivity.getResources().getColor(R.color.toplist_bg_color1);
		mBgColor2 = mActivity.getResources().getColor(R.color.toplist_bg_color2);
		
		mDialog = new ProgressDialog(mActivity);
		mDialog.setIndeterminate(true);
		mDialog.setTitle("PLEASE WAIT");
		mDialog.setMessage("Downloading data . . .");
		
		onDownloadFinished = new GlobalRank.OnCompleteListener()
		{
			@Override
			public void onComplete(GlobalRank.Command cmd, ArrayList<GlobalRank.RankInfo> rankList, GlobalRank.Result isOK)
			{
				// Rows are indexed directly by list position, so the list must hold at most
				// MAX_SCORES entries.
				int listCount = rankList.size();
				
				// The dialog is left up after a submit because this callback immediately starts a
				// top-10 request that shows it again; if that request can't start, it is closed
				// there. Every download result closes it.
				if(mDialog != null && cmd != GlobalRank.Command.SUBMIT)
				{
					mDialog.dismiss();
				}
				
				//handle Submission result
				if(cmd == GlobalRank.Command.SUBMIT)
				{
					// A score blocked by the threshold counts as handled, so its flag is cleared
					// and it is not sent again.
					if(isOK == GlobalRank.Result.OK || isOK == GlobalRank.Result.BLOCK_BY_THRESHOLD)
					{
						// Only the flag of the mode being shown is cleared; the other mode's
						// pending upload stays for its own visit.
						int scoreType = mActivity.mScoreType;
						
						if(scoreType == mActivity.SCORE_INFINITE)// infinite mode
						{
							mActivity.mScoresStore.edit().putBoolean("needUpLoad_infinite", false).commit();
						}
						else
						{
							mActivity.mScoresStore.edit().putBoolean("needUpLoad_challenge", false).commit();
						}
					}
					else
					{
						Toast.makeText(mActivity, "Submit score fail !", Toast.LENGTH_SHORT).show();
					}
					
					// Without this, results from the replaced instance would still reach the
					// shared callback.
					mGlobalRank.removeListener();//remove listener for old GlobalRank instance
					
					//create new GlobalRank instance
					mGlobalRank = new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
					mGlobalRank.setOnCompleteListener(onDownloadFinished);//set listener for new GlobalRank object
					//remember new object replace old one, so listener of old object should be removed
					
					boolean isOK2 = mGlobalRank.requestTop10List();
					if(isOK2)
					{
						mDialog.show();
					}
					else
					{
						mDialog.dismiss();
						Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
					}
					
					return;
				}
				
				
				//handle download result
				if(isOK == GlobalRank.Result.CONNECT_TIMEOUT || isOK == GlobalRank.Result.NETWORK_DOWN)
				{
					Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
					return;
				}

				if(isOK == GlobalRank.Result.NO_DATA_FOUND || listCount == 0)
				{
					Toast.makeText(mActivity, "No data found!", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(listCount > 0)
				{
					int i;
					GlobalRank.RankInfo rankInfo;
					// Pads positions to two digits, e.g. position 3 becomes "03. NAME" and 12
					// stays "12. NAME".
					DecimalFormat df = new DecimalFormat("00");
					
					// The player's index in rankList, or -1 when the player is not in it; the
					// matching row is painted blue.
					int myPos = mGlobalRank.myPosition();
					
					for(i = 0; i < listCount; i++)
					{
						rankInfo = rankList.get(i);
						mScoreNamesText[i].setText(df.format(rankInfo.mPosition) + ". " + rankInfo.mName);
						mScoreValuesText[i].setText(rankInfo.mScore + "");
						if(i == myPos)
						{
							mScoreNamesText[i].setBackgroundColor(Color.BLUE);
							mScoreValuesText[i].setBackgroundColor(Color.BLUE);
						}
					}
					
					if(myPos == -1)//my score not in top 10 list
					{
						// After the loop i equals listCount, the first unused row. With 7 entries,
						// row index 7 (the eighth row) is free for the player's own entry.
						if(i < MAX_SCORES) // other player board has unused item 
						{
							if(cmd == GlobalRank.Command.FIND_ME)//only update the tail when REQUEST current player position
							{
								// A null name comes from no "LastName" being stored.
								if(mPlayerName != null)
								{
									mScoreNamesText[i].setText("* " + mPlayerName);
								}
								else
								{
									mScoreNamesText[i].setText("* " + "LocalPlayer");
								}
								mScoreValuesText[i].setText(mCurScore + "");
								mScoreNamesText[i].setBackgroundColor(Color.BLUE);
								mScoreValuesText[i].setBackgroundColor(Color.BLUE);
							
							}
						}
					}
				}
			}
		};
		
		// Calls showButton with false on press and true on release. Returning false leaves the
		// event unconsumed, so the click listener still fires.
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
					case R.id.btn_scores_back:
						ScoreListView.this.BackFrom(ScoreListView.this);
						break;
					case R.id.btn_scores_top10://request the top 10 list
						// Blanks the rows and resyncs mCurGameID with the current score type
						// before the request is built.
						initScoreList();
						if(mGlobalRank != null)
						{
							mGlobalRank.removeListener();
							mGlobalRank = null;
						}
						mGlobalRank = new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
						mGlobalRank.setOnCompleteListener(onDownloadFinished);
						
						boolean isOK = mGlobalRank.requestTop10List();
						if(isOK)
						{
							mDialog.show();
						}
						else
						{
							Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
						}
						break;
					case R.id.btn_scores_findme://request the current player rank 
						initScoreList();
						
						if(mGlobalRank != null)
						{
							mGlobalRank.removeListener();
							mGlobalRank = null;
						}
						mGlobalRank = new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
						mGlobalRank.setOnCompleteListener(onDownloadFinished);
						isOK = mGlobalRank.requestFindMeList();
						if(isOK)
						{
							mDialog.show();
						}
						else
						{
							Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
						}
						break;
				}
				
			}
		};
		
		mBtnBack = SetButton(R.id.btn_scores_back);
		mBtnTop10 = SetButton(R.id.btn_scores_top10);
		mBtnFindme = SetButton(R.id.btn_scores_findme);
		
		mInitFlag = true;
	}
	
	/**
	 * Clears all ten rows and gives even rows mBgColor1 and odd rows mBgColor2. It also sets the
	 * mode label and the matching game ID.
	 */
	private void initScoreList()
	{
		int i;
		for(i = 0; i < MAX_SCORES; i++)
		{
			mScoreNamesText[i].setText("");
			mScoreValuesText[i].setText("");
			if(i % 2 == 0)
			{
				mScoreNamesText[i].setBackgroundColor(mBgColor1);
				mScoreValuesText[i].setBackgroundColor(mBgColor1);
			}
			else
			{
				mScoreNamesText[i].setBackgroundColor(mBgColor2);
				mScoreValuesText[i].setBackgroundColor(mBgColor2);
			}
		}
		
		int scoreType = mActivity.mScoreType;
		if(scoreType == mActivity.SCORE_INFINITE)// infinite mode
		{
			mGameModeText.setText("Infinite Mode");
			mCurGameID = mActivity.GAME_ID_INFINITE;
		}
		else
		{
			mGameModeText.setText("Challenge Mode");
			mCurGameID = mActivity.GAME_ID_QUICK;
		}
	}
	
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent data)
	{

	}
	
	/**
	 * Called before the screen is shown. It always returns true, even when the request could not
	 * be started; then only a toast reports it.
	 */
	@Override
	protected boolean Prepare()
	{
		initScoreList();
		
		// May be null; the find-me row then shows "LocalPlayer".
		mPlayerName = mActivity.mScoresStore.getString("LastName", null);
		
		// A previous visit's instance is detached so its late results cannot touch this visit's
		// rows.
		if(mGlobalRank != null)
		{
			mGlobalRank.removeListener();
			mGlobalRank = null;
		}
		
		int scoreType = mActivity.mScoreType;
		boolean needResubmit;
		
		if(scoreType == mActivity.SCORE_INFINITE)// infinite mode
		{
			// Defaults to 0 when this mode has no stored best score.
			mCurScore = mActivity.mScoresStore.getInt("bestScore_infinite", 0);
			needResubmit = mActivity.mScoresStore.getBoolean("needUpLoad_infinite", false);
		}
		else
		{
			mCurScore = mActivity.mScoresStore.getInt("bestScore_challenge", 0);
			needResubmit = mActivity.mScoresStore.getBoolean("needUpLoad_challenge", false);
		}
		
		mGlobalRank = new GlobalRank(mActivity, mCurGameID, mPlayerName, mCurScore, 500);
		mGlobalRank.setOnCompleteListener(onDownloadFinished);
		
		// A pending upload goes first, and its callback then requests the top 10. Otherwise the
		// top 10 is fetched directly.
		if(needResubmit)
		{
			if(mGlobalRank.submitScore())
			{
				mDialog.show();
			}
			else
			{
				Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			if(mGlobalRank.requestTop10List())
			{
				mDialog.show();
			}
			else
			{
				Toast.makeText(mActivity, "Download data fail!", Toast.LENGTH_SHORT).show();
			}
		}
		
		return true;
	}
}
