/*
 * Runs a tile-clearing crystal game on a SurfaceView whose board is a flat 90-slot array read as 9
 * rows of 10, index = row*10 + column, with a 10-crystal preview row beneath it. surfaceCreated
 * scales all art to the view, computes cell geometry and sounds, calls initAllViews, then starts a
 * drawing thread whose run loop calls drawBegin, drawGame, drawLevelUp or drawPausing each frame
 * according to public flags. Touches on the UI thread only record a crystal index; drawGame on the
 * drawing thread consumes it, flood-fills the same-species group, starts bomb and lightning
 * effects, scores, and applies gravity, rising and sideways compaction. Score, level-up and
 * game-over news reach the activity as Handler messages 1, 2 and 3 passed to the
 * OnCompleteListener, and stopDrawThread joins any old thread before a new one starts.
 */
package com.obrinix.crystal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obrinix.crystal.poputils.PopularizeTask;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Stack;

/**
 * Most state is touched only on the drawing thread, but beClickPre and the public flags are also
 * written from the UI thread, and several arrays and geometry values are static and so shared by
 * every instance.
 */
public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/**
	 * Ratio of the view size to GameActivity's standard size; most vertical offsets below are also
	 * multiplied by scaleWidth, not scaleHeight.
	 */
	private float scaleWidth;
	private float scaleHeight;
	private OnCompleteListener mOnCompleteListener;
	/**
	 * Score span of the current level, set by setProgress; for level L above 0 it is (2L+2)*8000,
	 * the gap between the thresholds of levels L-1 and L.
	 */
	public int progressBar_max;
	
	/**
	 * Receives the Handler message code (1 score changed, 2 level up, 3 game over), the running
	 * total and score_to_progressbar as last written.
	 */
	public interface OnCompleteListener {
		void onComplete(int handler_msg_what, int total_score, int progress);
	}
	
	public synchronized void setOnCompleteListener(OnCompleteListener listener) {
		this.mOnCompleteListener = listener;
	}
	
	/**
	 * Once cleared, handleMessage sees null and drops any message still queued.
	 */
	public synchronized void removeListener() {
		this.mOnCompleteListener = null;
	}
	
	/**
	 * Created in the constructor, so its messages run on that thread's looper; the drawing thread
	 * sends to it instead of calling the listener itself.
	 */
	private Handler handler;
	/** 屏幕可用的宽高 */
	private int screenWidth;
	private int screenHeight;
	
	private GameActivity context;
	private SurfaceHolder sfh;
	private Thread th;
	private Canvas canvas;
	private Paint paint1;
	
	private Bitmap game_bg;				//背景图
	private NinePatch bg_frame_ninePatch;//白色边框背景图
	private Bitmap gamemainplace_bm;	//主游戏区 显示的背景图
	private Bitmap gamesteadyplace_bm;	//固定的背景图 不闪动的背景图
	private Bitmap waterup;				//水柱上涨
	
	private int gamemainplace_x;		//标准背景图 移动中的 左坐标
	private int gamemainplace_y;		//标准背景图 移动中的 上坐标
	private int gamesteadyplace_x;		//不闪动的背景图 左坐标位置
	private int gamesteadyplace_y;		//不闪动的背景图 上坐标位置
	private int gamesteadyBg_x;
	private int gamesteadyBg_y;
	
	/**
	 * Static: from the first cell's top-left to the bottom of the preview row plus one cell; the
	 * pause picture is stretched into it.
	 */
	public static Rect gamespaceRect;//项目游戏主场景范围
	
	/**
	 * Index of the crystal being resolved this frame, or -1; also the cell that may be promoted to
	 * a special crystal after a large group.
	 */
	private int beClick;  //表示被点中的水晶
	/**
	 * Written by onTouchEvent on the UI thread and taken and reset to -1 at the start of each
	 * drawGame frame, so a tap is handled at most once.
	 */
	private int beClickPre;//暂存点中的水晶 还要判断下确认下是否能将水晶消除
	/**
	 * Cursor shared by basicCheck, findWillgone and checkWillGoUpPossible; each recursive call
	 * moves it to a neighbour, and the stack pop at its end restores it to the parent cell.
	 */
	private int beCheckingId; //正要检查的水晶的ID  可往左上右下查找哪个水晶种类一样 入栈
	private int countCheckNumber;
	/**
	 * Depth-first path stack for the same three searches; callers clear it before and after, and
	 * visited cells are also marked on the Crystal (checked or willgone) so no cell is entered
	 * twice.
	 */
	private Stack<Integer> stack_back;   			//通过点取 查找种类一样的水晶时的路径 而记录的水晶序号 从而返回
	/**
	 * Set to 1 at the start of the movement step and to 2 by any fall or rise, so sideways
	 * compaction only runs on a frame where the board has settled vertically.
	 */
	private int leftOrRightMoveFlag;//0无动作  1表示可左右移动  2表示本帧已有上下移动
	
	/**
	 * The run loop polls these flags every frame; drawGame and drawLevelUp hand over to each
	 * other, and drawBegin turns on drawingGame when the start animation ends.
	 */
	public boolean drawingGame;//绘制主游戏场景
	public boolean isPausing;//暂停
	public boolean drawingLevelUpPic; //绘制下一关图片
	private int levelUpPic_x;
	private int levelUpPic_y;
	private Bitmap levelUpPic;
	
	public boolean stopGame;//停止游戏
	private Bitmap pausingPic;//暂停图片
	
	/** 连消效果动画 */
	public static Bitmap[] effect_light = new Bitmap[7]; //光亮水晶 7帧
	/**
	 * Frame strips cut from one scaled sheet each in surfaceCreated and released in releaseRes.
	 */
	public static Bitmap[] effect_boom = new Bitmap[4];  //爆炸水晶 4帧
	public static Bitmap[] effect_light_boom_h = new Bitmap[12]; //出现横向从左到右 流动状闪电
	public static Bitmap[] effect_light_boom_v = new Bitmap[12];
	public static Bitmap[] effect_boom_boom = new Bitmap[6];  //爆炸效果
	
	/** 各种种类水晶消失的图片  绘制于Crystal对象 只写一次*/
	public static Bitmap[] crystalDis1 = new Bitmap[5];//种类1水晶消失动画
	public static Bitmap[] crystalDis2 = new Bitmap[5];     //种类2水晶消失动画
	public static Bitmap[] crystalDis3 = new Bitmap[5];     //种类3水晶消失动画
	
	/**
	 * Fixed pool of 30 effect slots, filled with idle EffectViews by initAllViews so reads of
	 * isAlive never meet null. A new effect only enters the last slot, and only when that slot is
	 * idle; Arrays.sort then reorders the pool, which needs EffectView to be Comparable.
	 */
	private EffectView[] effectPools;
	private EffectScore[] effectScores;   //存储水晶消除得分效果
	/**
	 * While true, falling, rising, sideways moves, level-up checks and the rise timer all wait; it
	 * drops back to false on the frame no effect in the pool is alive.
	 */
	private boolean effect_begin_flag; //当为true时 消除的时候 绘制爆炸效果
	/**
	 * Ever-growing sequence number handed to every EffectView and EffectScore created.
	 */
	private int effect_order; //效果序号 暂存作用
	
	/**
	 * Crystals cleared by the effect started this frame, fed to getScores; reset to 0 at the end
	 * of every drawGame frame.
	 */
	private int countDisInBoom; //水晶每次消失时 检测范围内的水晶个数
	private int countDisInLight;
	
	/** 下面是水晶绘制 */
	private int[] storeShow = new int[90];  //开始动画中 已显示的位置标记
	/**
	 * The board: null means an empty cell, and each Crystal's id is kept equal to its index
	 * whenever it moves (setId then prepare(2)).
	 */
	private Crystal[] crystalPool = new Crystal[90]; //主要要显示出来的水晶
	/**
	 * Preview row drawn under the board; on a rise all ten move into the bottom row, cells 80 to
	 * 89, and are replaced by new random crystals.
	 */
	private Crystal[] crystalPrepare = new Crystal[10]; //准备显示出来的
	/**
	 * Pixel top-left of each cell, from column i%10 and row i/10; static and filled once in
	 * surfaceCreated.
	 */
	public static int[][] poolLocation = new int[90][2]; //存储各crystalPool个应在的xy位置
	private int[][] prepareLocation = new int[10][2];     //prepare
	/**
	 * drawBegin copies drawBeginAni into drawBeginAni_get at the start of each call; the run loop
	 * and onTouchEvent read only the _get copy, and taps are ignored while it is true.
	 */
	private boolean drawBeginAni; //drawBegin()总标记
	public boolean drawBeginAni_get; //drawBegin()总标记 供外界线程读取
	/**
	 * Start-animation frame counter; a waiting crystal enters when its appearance frame equals
	 * this value.
	 */
	private int countAppearance; //开始动画帧计数
	/**
	 * Two uses: crystals waiting to drop in during the start animation, and in drawGame a scratch
	 * board for sideways shifts so a moved crystal is not moved again in the same pass; drawGame
	 * nulls every slot at the end of each frame.
	 */
	private Crystal[] crystalPoolPrepare = new Crystal[90];//游戏开始动画 待出现的水晶
	/**
	 * Pixel pitch of one cell, derived so ten cells span the main play bitmap less its two
	 * borders.
	 */
	public static int offset;//每2个宫格之间距离 依赖与屏幕大小  float 已经化为int
	/**
	 * How many crystals the start animation drops: 50 (the bottom five rows) in rising mode, 90 in
	 * endless mode.
	 */
	private int beginAniCount; //游戏开始动画绘制多少个
	/**
	 * Frames since the last effect was taken from the queue; one is started only once this exceeds
	 * 3, so effects start at most every fourth frame.
	 */
	private int countCheckQueue;
	
	private Random random;
	
	/**
	 * Holds EffectView objects waiting to start, cast back on poll.
	 */
	private Queue<Object> queue;  //爆炸 闪电动画效果队列对象
	/**
	 * Effects started in the current chain; getScores multiplies effect points by it, and it
	 * returns to 0 once the queue has stayed empty past the four-frame check.
	 */
	private int effectViewCount;   //当前动画播放个数
	
	private Queue<EffectScore> queue_score; //分数效果队列对象
	
	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The cast throws ClassCastException unless the view is hosted by a GameActivity.
		this.context = (GameActivity)context;
		gamespaceRect = new Rect();
		popBounds = new Rect();
		
		isInterrupt = false;
		firstIn = true;
		// Runs on the looper of the constructing thread; the catch keeps a listener failure from
		// escaping into the looper.
		handler = new Handler() {
            @Override  
            public void handleMessage(Message msg) {  
                if (mOnCompleteListener != null) {
                	try {
                		mOnCompleteListener.onComplete(msg.what, countScore, score_to_progressbar);
                	} catch (Exception e){
                		e.printStackTrace();
                	}
                }  
            }  
        };
        
		sfh = this.getHolder();
		sfh.addCallback(this);  
	}
	
	Matrix matrix;
	
	/**
	 * X offsets of the level-up picture per frame, multiplied by scaleWidth in place in
	 * surfaceCreated: 4 frames sliding in, 15 at rest, 4 sliding out, 23 frames in all, about 1150
	 * ms at the 50 ms frame time.
	 */
	private int[] levelUpLocus = new int[] {-320, -240, -160, -80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 80, 160, 240, 320};       //LevelUp图标出现过程
	private int countLevelUp;   //升级图片 出现次数
	
	/**
	 * Total score at which the next level starts, (L*L + 3L + 3)*8000 from setProgress: 24000 at
	 * level 0, 56000 at level 1, 104000 at level 2.
	 */
	private int levelHold; //下一关的临界分数
	public int level; //关卡
	public int countScore;//总得分
	/**
	 * Rising-mode frame counter; when it reaches whenToUpHold the board rises one row and it
	 * returns to 0.
	 */
	private int countWhenToUp;//上涨计时
	/**
	 * Frames between rises: 3000/refreshTime - 3*level below level 15, else 16; with refreshTime
	 * 50 that is 60 frames at level 0 and 18 at level 14. It drops to 10 when the top five rows
	 * are empty.
	 */
	private int whenToUpHold; //限制上升
	/**
	 * Combo window in frames, same formula as whenToUpHold; countDj is reloaded to it on each
	 * successful tap and counted down while no effect plays.
	 */
	private int maxCountDj;
	private int countDj;//连击计时
	/**
	 * Consecutive successful taps inside the combo window; from 2 upward getScores adds 100 points
	 * per hit.
	 */
	private int combineHit; //连击 > 2 出加分效果
	
	/**
	 * Set from outside to end the loop; run then draws one last frame of crystals and sets
	 * stopGame.
	 */
	public boolean backWhenStopGame; //点返回键退出
	/**
	 * Upper bound for getLevelByScore's search.
	 */
	private int checkMaxLevel;//总场景 通关数
	
	private boolean lastIsEmpty; //未使用
	
	private int gameType;        //游戏模式  1 上涨模式  2 无限模式
	/**
	 * Time of the last drop sound in the start animation; a new one plays only when more than 20
	 * ms have passed.
	 */
	private long beg_begT,beg_endT;//水晶落下音效的时间间隔
	private int game_click1,game_click2,game_click3,game_click4,game_light,game_boom,game_warning,game_over,game_start,game_win,game_drop;
	private int game_load;
	public float volume;
	private int countNumber; //水晶消除时 计数
	/**
	 * SoundPool priority for drop sounds, starting at 1000 and lowered by one per drop.
	 */
	private int countPro;
	private SoundPool soundPool;
	/**
	 * Holds whichever was written last: setProgress's score within the current level or
	 * getScores's latest gain; handleMessage forwards it as progress.
	 */
	private int score_to_progressbar;
	
	private Vibrator mVibrator ;//震动
	/**
	 * No delay, then 100 ms on; the -1 repeat index makes it play once.
	 */
	private long[] mVibratePattern = new long[]{0,100}; //震动  节奏
	
	/**
	 * Stays false until initAllViews first finishes; onTouchEvent returns false before then.
	 */
	public boolean initedSuccess = false;
	
	public static Bitmap[] bmCon = new Bitmap[3];
	private Bitmap popDefaultBm = null;
	/**
	 * Where the promotion icon is drawn while paused, and the area a tap must hit to open it.
	 */
	private Rect popBounds = null;
	
	/**
	 * True only through the first initAllViews, which then skips the start sound because
	 * surfaceCreated plays it after a delay.
	 */
	private boolean firstIn;
	
	/**
	 * Shortens the frame to 30 ms while set; initAllViews sets it only in endless mode with one of
	 * the two one-by-one snake orders.
	 */
	private boolean aniSpeedUp;//游戏开局动画播放速度加快
	
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("surfaceview 创建");
		
		// The full load runs only when isInterrupt is false; resuming keeps the board as is. The
		// multiplications below change the arrays in place, so each extra entry into this branch
		// stretches the timings again.
		if (!isInterrupt) {
			int i;
			for (i = 0; i < beginAnim1.length; i++) {
				// Stretches appearance frames by 1.5 with int truncation: 2 becomes 3, 16 becomes
				// 24, 1 stays 1. beginAnim2 and beginAnim3 keep one crystal per frame.
				beginAnim1[i] *= 1.5;
			}
			for (i = 0; i < beginAnim4.length; i++) {
				beginAnim4[i] *= 1.5;
			}
			for (i = 0; i < beginAnim5.length; i++) {
				beginAnim5[i] *= 1.5;
			}
			
			paint1 = new Paint();
			paint1.setAntiAlias(true); // 设置画笔的锯齿效果
			paint1.setColor(Color.GREEN);
			Typeface font = Typeface.create(Typeface.SERIF, Typeface.BOLD);
			paint1.setTypeface(font);
			paint1.setTextSize(40);
			
			// Valid here because the surface exists only after layout has given the view its size.
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
			
			scaleWidth  = (float)screenWidth / GameActivity.standard_width; //图片缩放
			scaleHeight = (float)screenHeight / GameActivity.standard_height;
			
			random = new Random();
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gamemainplace);
			popDefaultBm = BitmapFactory.decodeResource(getResources(), R.drawable.pop_def_bm);
			matrix = new Matrix();
			// The scale comes from the main play bitmap, and the smaller of the two factors is
			// used on both axes so the aspect ratio is kept. Every later bitmap reuses this
			// matrix, so all art scales alike. At a scale of exactly 1 createBitmap hands back the
			// source itself, so a source is recycled only when it is not the result.
			float sx = (float)screenWidth / tempBitmap.getWidth();//将标准的大小缩放到当前屏幕的大小
			float sy = (float)screenHeight / tempBitmap.getHeight();
			matrix.setScale(sx<sy?sx:sy, sx<sy?sx:sy);
			gamemainplace_bm = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, false);
			if(tempBitmap!=gamemainplace_bm){tempBitmap.recycle();}
			
			// info_bg is stored in bg_frame and drawn at 0,0 under every frame.
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_bg); //info_bg.png
			bg_frame = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=bg_frame){tempBitmap.recycle();}
			
			// Example: a scaled main bitmap 480 px wide with a scaled border of 15 px gives (480 -
			// 30)/10 = 45 px per cell.
			offset = (int)((gamemainplace_bm.getWidth() - GameActivity.standard_frameboard*2*scaleWidth)/10); //初始位置x10 + 9*offset = mainplacewidth
			// Origin of cell 0: the scaled border in from the left, and the border plus the top
			// status bar down from the top.
			int tempgamemainplace_x = (int)(GameActivity.standard_frameboard * scaleWidth); //游戏场景初始x值 为确定水晶第一格横纵坐标
			int tempgamemainplace_y = (int)(GameActivity.standard_frameboard*scaleWidth + GameActivity.standard_upstate*scaleWidth); //同上
			gamemainplace_x = 0;
			// The main bitmap sits flush left just below the top status bar; the preview row and
			// its background follow directly below that bitmap.
			gamemainplace_y = (int)(GameActivity.standard_upstate*scaleWidth);
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gamesteadyplace);
			gamesteadyplace_bm = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=gamesteadyplace_bm){tempBitmap.recycle();}
			
			gamesteadyplace_x = (int)(GameActivity.standard_frameboard*scaleWidth);
			gamesteadyplace_y = (int)(GameActivity.standard_upstate*scaleWidth+
					GameActivity.standard_frameboard*scaleWidth+gamemainplace_bm.getHeight() );
			gamesteadyBg_x = 0;
			gamesteadyBg_y = (int)(GameActivity.standard_upstate*scaleWidth+gamemainplace_bm.getHeight() );
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.waterup);
			waterup = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=waterup){tempBitmap.recycle();}
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.secondstate_light);
			Bitmap secondstate_light = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			// Cuts the scaled sheet into equal side-by-side frames with integer widths, so
			// leftover pixels at the right are dropped; a 700 px sheet gives seven 100 px frames.
			for(i=0; i<effect_light.length; i++){
				effect_light[i] = Bitmap.createBitmap(secondstate_light, secondstate_light.getWidth()/effect_light.length*i, 0, secondstate_light.getWidth()/effect_light.length, secondstate_light.getHeight());
			}
			secondstate_light.recycle();
			tempBitmap.recycle();
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.secondstate_boom);
			Bitmap secondstate_boom = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			for(i=0; i<effect_boom.length; i++){
				effect_boom[i] = Bitmap.createBitmap(secondstate_boom, secondstate_boom.getWidth()/effect_boom.length*i, 0, secondstate_boom.getWidth()/effect_boom.length, secondstate_boom.getHeight());
			}
			secondstate_boom.recycle();
			tempBitmap.recycle();
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thunder_h);
			Bitmap effect_light_h = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			for(i=0; i<effect_light_boom_h.length; i++){
				// Twelve frames stacked vertically; y uses float division so rounding spreads over
				// the frames instead of piling up at the end.
				effect_light_boom_h[i] = Bitmap.createBitmap(effect_light_h, 0, (int)(effect_light_h.getHeight()/12.0f*i), effect_light_h.getWidth(), effect_light_h.getHeight()/12);
			}
			effect_light_h.recycle();
			tempBitmap.recycle();
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thunder_v);
			Bitmap effect_light_v = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			for(i=0; i<effect_light_boom_v.length; i++){
				// Twelve frames side by side, cut the same way along x.
				effect_light_boom_v[i] = Bitmap.createBitmap(effect_light_v, (int)(effect_light_v.getWidth()/12.0f*i), 0, effect_light_v.getWidth()/12, effect_light_v.getHeight());
			}
			effect_light_v.recycle();
			tempBitmap.recycle();
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bomb);
			Bitmap effect_boom_all = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			for(i=0; i<effect_boom_boom.length; i++){
				effect_boom_boom[i] = Bitmap.createBitmap(effect_boom_all, effect_boom_all.getWidth()/6*i, 0, effect_boom_all.getWidth()/6, effect_boom_all.getHeight());
			}
			effect_boom_all.recycle();
			tempBitmap.recycle();
			
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v1);
			Bitmap tempBitmap1 = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=tempBitmap1){tempBitmap.recycle();}
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v2);
			Bitmap tempBitmap2 = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=tempBitmap2){tempBitmap.recycle();}
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v3);
			Bitmap tempBitmap3 = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=tempBitmap3){tempBitmap.recycle();}
			// One pass cuts all three five-frame strips at once, one per sheet.
			for(i=0; i<crystalDis1.length; i++){
				crystalDis1[i] = Bitmap.createBitmap(tempBitmap1, tempBitmap1.getWidth()/crystalDis1.length*i, 0, tempBitmap1.getWidth()/crystalDis1.length, tempBitmap1.getHeight());
				crystalDis2[i] = Bitmap.createBitmap(tempBitmap2, tempBitmap2.getWidth()/crystalDis2.length*i, 0, tempBitmap2.getWidth()/crystalDis2.length, tempBitmap2.getHeight());
				crystalDis3[i] = Bitmap.createBitmap(tempBitmap3, tempBitmap3.getWidth()/crystalDis3.length*i, 0, tempBitmap3.getWidth()/crystalDis3.length, tempBitmap3.getHeight());
			}
			tempBitmap1.recycle();
			tempBitmap2.recycle();
			tempBitmap3.recycle();
			
			// These two are not passed through the matrix: the pause picture is stretched into
			// gamespaceRect when drawn, and the level-up picture is drawn at its decoded size.
			pausingPic = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
			levelUpPic = BitmapFactory.decodeResource(getResources(), R.drawable.levelup);
			// Compound assignment truncates each scaled value back to int.
			for(i=0; i<levelUpLocus.length; i++){
				levelUpLocus[i] *= scaleWidth;
			}
			levelUpPic_y = (int)(50*scaleHeight);
			
			// Example: i = 23 lies in column 3, row 2, at x = 3*offset + originX and y = 2*offset
			// + originY.
			for(i=0; i<poolLocation.length; i++){
				poolLocation[i][0] = offset*(i%10)+tempgamemainplace_x;
				poolLocation[i][1] = offset*(i/10)+tempgamemainplace_y;
			}
			// Spans the board plus the preview row: the bottom is the preview row's top plus one
			// cell.
			gamespaceRect.set(tempgamemainplace_x, tempgamemainplace_y, (int)(screenWidth-GameActivity.standard_frameboard*scaleWidth), gamesteadyplace_y+offset); //maingameplace x到最下面
			// Centres a PopularizeTask icon of its original size, scaled per axis, inside
			// gamespaceRect; the next step moves it 40 scaled pixels down.
			popBounds.set((int)(tempgamemainplace_x + (gamespaceRect.width()-PopularizeTask.ICON_ORG_WIDTH*scaleWidth)/2),
					(int)(tempgamemainplace_y + (gamespaceRect.height()-PopularizeTask.ICON_ORG_HEIGHT*scaleHeight)/2),
					(int)(tempgamemainplace_x + (gamespaceRect.width()-PopularizeTask.ICON_ORG_WIDTH*scaleWidth)/2+PopularizeTask.ICON_ORG_WIDTH*scaleWidth),
					(int)(tempgamemainplace_y + (gamespaceRect.height()-PopularizeTask.ICON_ORG_HEIGHT*scaleHeight)/2+PopularizeTask.ICON_ORG_HEIGHT*scaleHeight));
			popBounds.offset(0, (int)(40*scaleHeight));//40为偏移量
			
			// Preview cells share the board's column pitch and sit in one row.
			for(i=0; i<prepareLocation.length; i++){
				prepareLocation[i][0] = gamesteadyplace_x+offset*(i%10);
				prepareLocation[i][1] = gamesteadyplace_y;
			}
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.j1);
			bmCon[0] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=bmCon[0]){tempBitmap.recycle();}
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.j2);
			bmCon[1] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=bmCon[1]){tempBitmap.recycle();}
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.j3);
			bmCon[2] = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			
			// gameType has to be set before setProgress and beginAniCount read it.
			gameType = GameActivity.gameType;//1 上涨模式  2 无限模式
			// Level and score start from values GameActivity holds, so a game can continue where
			// it left off.
			level = GameActivity.gameLevel;
			countScore = GameActivity.gameScore;
			setProgress(level);
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
			beginAniCount = (gameType==1) ? 50 : 90;
			
			stopGame = false;
			
			// getLevelByScore searches levels 0 to 9 and returns 10 if none fits.
			checkMaxLevel = 10;
			stack_back = new Stack<Integer>();
			
			// Must be set before initAllViews, which divides 3000 by it.
			refreshTime = 50; // 每帧间隔 毫秒
			
			queue = new LinkedList<Object>();
			queue_score = new LinkedList<EffectScore>();
			effect_order = 0;
			
			// Allocated here; initAllViews fills every slot with an idle object.
			effectPools = new EffectView[30];
			effectScores = new EffectScore[30];
			
			// With sound off soundPool stays null, and every play call in this class checks for
			// null first.
			if(GameActivity.soundOn){
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);  
				int volume_max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
				int volume_cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Plays effects at the music stream's current share of its maximum, e.g. 9 of 15
				// gives 0.6 on both channels.
				volume = (float)volume_cur / volume_max;
				soundPool = new SoundPool(50, AudioManager.STREAM_MUSIC, 1);//第一个参数是可以支持的声音数量，第二个是声音类型，第三个是声音的品质
				game_click1 = soundPool.load(context, R.raw.sound_hit_1, 1);
				game_click2 = soundPool.load(context, R.raw.sound_hit_2, 1);
				game_click3 = soundPool.load(context, R.raw.sound_hit_3, 1);
				game_click4 = soundPool.load(context, R.raw.sound_hit_4, 1);
				game_load = soundPool.load(context, R.raw.game_load, 1);
				game_light = soundPool.load(context, R.raw.sound_thunder, 1); 
				game_boom = soundPool.load(context, R.raw.sound_bomb, 1);
				game_warning = soundPool.load(context, R.raw.heart_break, 1);
				game_win = soundPool.load(context, R.raw.sound_win, 1);
				game_start = soundPool.load(context, R.raw.sound_start, 1);
				game_drop = soundPool.load(context, R.raw.sound_drop, 1);
			}
			
			if(GameActivity.vibrateOn){
				// With vibration off mVibrator stays null and drawGame skips vibrating.
				mVibrator =(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			}
			
			// Clearing firstIn after the first call lets later calls from level-up and reGame play
			// the start sound themselves.
			initAllViews();
			firstIn = false;
			
			// Delays the start sound by 150 ms on this thread's looper; SoundPool.load returns
			// before the sample has loaded, and a play before then may be silent.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	if (soundPool != null) {
			    		soundPool.play(game_start, volume, volume, 1, 0, 1f);
			    	}
			     }  
			}, 150);
		} else {
			// Resuming after an interruption keeps the board and only lets the loop run again.
			isInterrupt = false;
			stopGame = false;
		}
		
		// Joins any thread still running, then leaves stopGame as it was, so exactly one drawing
		// thread remains.
		stopDrawThread(stopGame);
		th = new Thread(this, "mythread");
		th.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before the first initAllViews every event is declined.
		if(initedSuccess) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				try {
					// Taps select crystals only during play, not during the start animation or a
					// pause. The first cell hit wins: a crystal is hit-tested at its drawn
					// location, which can lag its slot while it moves, and a crystal already
					// marked willgone is ignored.
					if(!drawBeginAni_get && !isPausing){
						for (int i = 0; i < crystalPool.length; i++) {
							if (crystalPool[i] != null 
									&& event.getX() > crystalPool[i].getLocation_x() 
									&& event.getX() <= crystalPool[i].getLocation_x() + offset
									&& event.getY() > crystalPool[i].getLocation_y()
									&& event.getY() <= crystalPool[i].getLocation_y() + offset
									&& !crystalPool[i].isWillgone()) {
								// Only recorded here; drawGame resolves it on the drawing thread
								// next frame.
								beClickPre = crystalPool[i].getId(); //将key放入beClick
								break; //跳出for循环
							} else if (event.getX() > poolLocation[i][0] 
									&& event.getX() <= poolLocation[i][0] + offset 
									&& event.getY() > poolLocation[i][1]
									&& event.getY() <= poolLocation[i][1] + offset
									&& crystalPool[i] == null) {
								// A tap on an empty cell breaks the combo at once.
								countDj = -1;//落空 连消清零
								combineHit = 0;
								break;
							}
						}
					} else if(isPausing){
						// While paused, a tap on the promotion icon opens the store details page
						// for the promoted app id with ACTION_VIEW; any exception, such as no app
						// taking the URI, is printed and ignored.
						if (popBounds.contains((int)event.getX(), (int)event.getY())) {
							Uri uri = Uri.parse("market://details?id=" + Mainmenu.popInfo.getAppID());
							System.out.println("Jumpppppppp to popularized app ... Uri:"+ uri.toString());
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							getContext().startActivity(it);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// Returning true for every action once initialised keeps the rest of the gesture
			// coming to this view.
			return true;
		}
		return false;
	}

	/**
	 * Geometry is computed once in surfaceCreated, so size changes are not acted on.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
}

	public void surfaceDestroyed(SurfaceHolder holder) {}

	public void run() {
		long beginT, endT;
		int sleepTime;
		// Exits when stopGame is set, including by stopDrawThread, or when backWhenStopGame asks
		// for the final frame.
		while (!stopGame && !backWhenStopGame) {
			beginT = SystemClock.uptimeMillis(); //计算每帧耗时 限制帧数
			try {
				// Order matters: drawBegin may turn on drawingGame when the start animation ends,
				// and drawGame may hand over to drawLevelUp, within the same frame.
				if (drawBeginAni_get) {
					drawBegin();
				}
				if (drawingGame) {
					drawGame();
				}
				if (drawingLevelUpPic) {
					drawLevelUp();
				}
				if (isPausing) {
					drawPausing();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			endT = SystemClock.uptimeMillis();
			// Sleeps out the rest of the frame: if a 50 ms frame took 12 ms the thread sleeps 38
			// ms; an overrun sleeps 0.
			int frameTime = aniSpeedUp ? 30 : refreshTime;
			sleepTime = (int)(frameTime - Math.abs(endT - beginT));
			sleepTime = (sleepTime <= 0) ? 0 : sleepTime;
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only the back-key exit draws the final frame; a plain stop leaves the surface as it was.
		if (backWhenStopGame && !stopGame) {
			drawBackWhenGameOver();
		}
	}
	
    /** 以下是为剩余行数达到阈值时 加入闪烁警告 */
    private boolean warning,warningChecked;
    /**
     * warning pauses the rise when the top row is occupied; this counts its frames, and after 60
     * (3 s at 50 ms) it lapses so the rise goes ahead.
     */
    private int countWarning;//警告持续帧数
    private boolean playingHeartBeat;
    
    /**
     * Set with stopGame when rising mode pushes a crystal out of the top row; message 3 reports
     * it.
     */
    public boolean gameOver; //游戏结束
    
    /**
     * Endless mode only: while true the board does not rise. Each frame end sets it from the
     * board: false if the top row is empty, otherwise true only if the search finds a group of
     * three.
     */
    private boolean endlessModeStop;//无限模式 不能动了 判断 是否消除
	
	private void drawGame() {
		// Takes the pending tap; beClickPre goes back to -1 so the next frame sees no tap unless
		// onTouchEvent writes again.
		beClick = beClickPre;  //在水晶上down此处才获取到beClick
		beCheckingId = beClick;
		beClickPre=-1;
		
		// basicCheck walks same-species neighbours from the tapped cell and stops expanding once
		// three are counted; fewer than three means the tap clears nothing and the combo resets.
		if (beCheckingId != -1 && crystalPool[beCheckingId] != null) {
			countCheckNumber = 1;
			crystalPool[beCheckingId].setChecked(true);
			stack_back.push(beCheckingId);
			basicCheck();//查询到对应种类的水晶个数countCheckNumber次数
			if (countCheckNumber < 3) {
				countDj = -1;
				combineHit = 0;
			}
		} else {
			beClick = -1;
		}
		// Checked marks stay on the crystals until the loop near the end of the frame clears them.
		stack_back.clear();
		beCheckingId = beClick;
		// If no tap was taken, countCheckNumber still holds the 1 left by the previous frame's
		// reset, so this block is skipped.
		if (countCheckNumber >= 3) {
			countDj = maxCountDj;
			combineHit++;
			
			countNumber = 1;
			
			// A special tapped crystal queues its own effect: state 1 a bomb, state 2 lightning.
			if (crystalPool[beCheckingId].secondstate == 1) {
				queue.offer(new EffectView(context, 1, beCheckingId, ++effect_order));
			} else if (crystalPool[beCheckingId].secondstate == 2) {
				queue.offer(new EffectView(context, 2, beCheckingId, ++effect_order));
			} //特殊水晶 则入效果队列
			// The tapped crystal becomes the search root; findWillgone marks the whole connected
			// group, with no cap, and counts it in countNumber.
			crystalPool[beCheckingId].setWillgone(true);
			crystalPool[beCheckingId].setSecondstate(0);
			stack_back.push(beCheckingId);
			findWillgone();//第二层水晶查找
			// Big groups promote the tapped crystal: on even levels 8+ gives lightning and 4+ a
			// bomb, on odd levels 10+ and 6+. E.g. a group of 5 on level 2 makes a bomb; because
			// its state is non-zero the crystal is kept when its vanish animation ends.
			if (countNumber >= 8 && level%2==0) {
				crystalPool[beClick].setSecondstate(2);
			} else if (countNumber >= 4 && level%2==0) {
				crystalPool[beClick].setSecondstate(1);
			} else if (countNumber >= 10 && level%2!=0) {
				crystalPool[beClick].setSecondstate(2);
			} else if (countNumber >= 6 && level%2!=0) {
				crystalPool[beClick].setSecondstate(1);
			}
			// Tap sound rises with the combo: hits 1-5, 6-10, 11-15, then 16 on.
			if(soundPool != null){
				if(combineHit<=5){
					soundPool.play(game_click1, volume, volume, 1, 0, 1f);
				} else if(combineHit<=10) {
					soundPool.play(game_click2, volume, volume, 1, 0, 1f);
				} else if(combineHit<=15) {
					soundPool.play(game_click3, volume, volume, 1, 0, 1f);
				} else {
					soundPool.play(game_click4, volume, volume, 1, 0, 1f);
				}
			}
		}
		beCheckingId = -1;
		countCheckNumber = 1;
		stack_back.clear();
		
		/* 每隔几帧从队列中取出一个效果 创建爆炸或闪电效果 */
		countCheckQueue++;
		// Starts at most one queued effect every fourth frame, and only while the pool's last slot
		// is idle.
		if (countCheckQueue > 3 && !queue.isEmpty()) {
			countCheckQueue = 0;
			effectViewCount ++;
			effect_begin_flag = true;
			if ( !effectPools[effectPools.length-1].isAlive ) {
				effectPools[effectPools.length-1] = null;
				effectPools[effectPools.length-1] = (EffectView)queue.poll();
				effectPools[effectPools.length-1].setAlive(true);
				// Clears the effect's area right away, queues any specials it hits as a chain, and
				// returns how many cleared crystals were not already vanishing.
				countDisInBoom = countDisInLightOrBoom(effectPools[effectPools.length-1].getId(), effectPools[effectPools.length-1].getSpecies());
				
				
				// Read before Arrays.sort, which can move this effect to another slot.
				final int effectId = effectPools[effectPools.length-1].getId();
				final int tempSpecies = effectPools[effectPools.length-1].getSpecies();
				if(soundPool != null && effectPools[effectPools.length-1].getSpecies() == 1) {
					soundPool.play(game_boom, volume, volume, 2, 0, 1f);
				} else if(soundPool != null && effectPools[effectPools.length-1].getSpecies() == 2) {
					soundPool.play(game_light, volume, volume, 2, 0, 1f);
				}
				
				// Only bombs vibrate.
				if(mVibrator!=null && effectPools[effectPools.length-1].getSpecies() == 1){
					mVibrator.vibrate(mVibratePattern, -1);
				}
				
				Arrays.sort(effectPools);
				// effectViewCount grows with each effect started before the queue drains, so
				// chained effects score more.
				countScore += getScores(-1,0,effectId,countDisInBoom,tempSpecies,-1);
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
			}
		} else if(countCheckQueue > 3 && queue.isEmpty()) {
			countCheckQueue = 0;
			effectViewCount = 0;
		}
		// countNumber is above 1 only on the frame a tap succeeded, since it is reset to 1 at
		// frame end.
		if (countNumber >= 3) {
			countScore += getScores(beClick,countNumber,-1,0,-1,combineHit);
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		}
		
		/* 将分数效果表现的队列中的取出，赋值给数组 */
		if ( !queue_score.isEmpty() && !effectScores[effectScores.length-1].isAlive()) {
			effectScores[effectScores.length-1] = null;
			effectScores[effectScores.length-1] = queue_score.poll();
			effectScores[effectScores.length-1].setAlive(true);
			Arrays.sort(effectScores);
		}
		
		/* 下落 上涨 左移或右移 */
		if ( !effect_begin_flag){
			leftOrRightMoveFlag = 1;
			// Scanning top to bottom, a crystal moved into i+10 is met again later in the same
			// pass, so it can fall through every empty cell below it in one frame.
			for (int i = 0; i < crystalPool.length; i++) {
				if (crystalPool[i] != null ) { //向下移动  下方为空 向下移动1格
					int below = i+10;
					if( i+10 < crystalPool.length && crystalPool[below] == null){
						leftOrRightMoveFlag = 2;
						crystalPool[below] = crystalPool[i];
						crystalPool[i] = null;
						crystalPool[below].setId(below);
						crystalPool[below].prepare(2);
					}
				}
			}
			
			/** 水晶上涨 */
			if ( (countWhenToUp >= whenToUpHold && gameType==1) || (gameType==2 && !endlessModeStop) ) { //水晶上涨
				boolean allColumnsHaveGroup = true;
				// In rising mode with no warning pending, each occupied top-row cell has its
				// column checked by checkWillGoUp; allColumnsHaveGroup stays true only if every
				// such column holds a group of three, and uncheckedTopCells falls by one per
				// checked column.
				int uncheckedTopCells = 10; //counter 检查是否水将上涨
				for (int i = 0; i < 10; i++) {
					if (crystalPool[i] != null && !warning && !warningChecked && gameType==1) {
						allColumnsHaveGroup &= checkWillGoUp(i); //检查该列是否仍有可消除的水晶
						uncheckedTopCells--;
					}
				}
				beCheckingId = -1;
				countCheckNumber = 1;
				stack_back.clear();
				// Any occupied top cell raises a warning, which holds off the rise for up to 60
				// frames.
				if (uncheckedTopCells < 10) { //水晶将要上涨 警告
					warning = true;
					warningChecked = true;
					playingHeartBeat = true;
				}
				// If some occupied column has no group, the warning is withdrawn and the rise
				// happens this frame.
				if (!allColumnsHaveGroup) { //warning为false 水晶继续上移
					warning = false;
					warningChecked = false;
					playingHeartBeat = false;
				}
				if(soundPool != null && warning && playingHeartBeat == true){
					soundPool.play(game_warning, volume, volume, 1, 0, 1f);
					playingHeartBeat = false;
				}
				// Ascending order moves each crystal up exactly once, since its new cell has
				// already been passed.
				if (warning == false) {
					for (int i = 0; i < crystalPool.length; i++) {
						if (crystalPool[i] != null && i-10 >= 0 ) { //向上移动1格
							leftOrRightMoveFlag = 2;
							crystalPool[i-10] = crystalPool[i]; 
							crystalPool[i] = null;
							crystalPool[i-10].setId(i-10);
							crystalPool[i-10].prepare(2);
						} else if(crystalPool[i] != null && i-10 < 0 && gameOver==false && gameType==1) { //第一行被顶出 游戏结束
							crystalPool[i] = null;
							// The pushed-out crystal ends the game only when every occupied top
							// column had a group, which also holds when the check was skipped
							// because a warning was already pending; otherwise it simply
							// disappears. In endless mode no game over is raised and the top row
							// is overwritten by the row below.
							if ( allColumnsHaveGroup ) {
								stopGame = true;
								gameOver = true;
								if (handler != null) {
									handler.sendEmptyMessage(3);
								}
							}
						}
					}
					// The upward shift has just emptied the bottom row, so the ten preview
					// crystals take cells 80 to 89 and new random ones of species 0 to 2 refill
					// the preview.
					for (int i = 0; i < crystalPrepare.length; i++) { //判断之前已将crystalPrepare赋值完毕
						crystalPool[i+80] = crystalPrepare[i];
						crystalPool[i+80].setId(i+80);
						crystalPool[i+80].prepare(2);
						crystalPrepare[i] = null;
						// Columns 0-4 get side 1 and columns 5-9 side 2, passed on to Crystal.
						int whichSide = (i%10<=4) ? 1 : 2;
						crystalPrepare[i] = new Crystal(context, prepareLocation[i][0], prepareLocation[i][1], -1, random.nextInt(3), 0, true, whichSide, offset);
					}
					countWhenToUp = 0;
					// Rearms the rise timer with the same level formula initAllViews uses.
					whenToUpHold = (level < 15) ? (3000 / refreshTime)-level*3 : 16;
					if(soundPool != null){
						soundPool.play(game_load, volume, volume, 2, 0, 1f);
					}
					// Cleared so the next rise checks the columns afresh.
					warningChecked = false;
				}
			}
			
			// Compaction runs only on a frame with no fall or rise, so columns are settled and an
			// empty bottom cell means an empty column.
			if (leftOrRightMoveFlag == 1) {
				int toMoveL = whichToMoveL();
				int toMoveR = whichToMoveR();
				if (toMoveL != -1 || toMoveR != -1) {
					for(int i = 0; i < crystalPool.length; i++){
						// Columns left of the innermost empty bottom cell in the left half move
						// one step right, and columns right of the innermost empty bottom cell in
						// the right half move one step left. E.g. with cell 82 empty and 83, 84
						// full, columns 0 and 1 shift right. Writing into crystalPoolPrepare keeps
						// a moved crystal from being picked up again later in the scan.
						if (toMoveL <= 4 && crystalPool[i] != null && i%10 < toMoveL) {//左半边右移
							crystalPoolPrepare[i+1] = crystalPool[i];
							crystalPoolPrepare[i+1].setId(i+1);
							crystalPoolPrepare[i+1].prepare(2);
							crystalPool[i] = null;
						} if (toMoveR > 4 && crystalPool[i] != null && i%10 > toMoveR) {//右半边左移
							crystalPoolPrepare[i-1] = crystalPool[i];
							crystalPoolPrepare[i-1].setId(i-1);
							crystalPoolPrepare[i-1].prepare(2);
							crystalPool[i] = null;
						}
					}
					for(int i = 0; i < crystalPoolPrepare.length; i++){
						if (crystalPoolPrepare[i]!=null) {
							crystalPool[i] = crystalPoolPrepare[i];
						}
					}
				}
			}
		}
		
		try {
			// Draw order: frame, main and preview backgrounds, board crystals, effects, score
			// popups, preview crystals, then the water gauge on top.
			canvas = sfh.lockCanvas();
			canvas.drawBitmap(bg_frame, 0, 0, paint1);
			canvas.drawBitmap(gamemainplace_bm, gamemainplace_x, gamemainplace_y, paint1);
			canvas.drawBitmap(gamesteadyplace_bm, gamesteadyBg_x, gamesteadyBg_y, paint1);
			
			for (int i = 0; i < crystalPool.length; i++) {
				if (crystalPool[i] != null) {
					crystalPool[i].drawself(canvas, paint1, effect_begin_flag, warning);
				}
			}
			
			/* 绘制爆炸光亮 */
			if ( effect_begin_flag) {
				for (int i = 0; i < effectPools.length; i++) {
					if (effectPools[i].isAlive) {
						effectPools[i].drawSelf(canvas, paint1);
					}
				}
			}
			
			/* 队列中取出加分效果 */
			for (int i = 0; i < effectScores.length; i++) {
				if (effectScores[i].isAlive) {
					effectScores[i].drawSelf(canvas, paint1);
				}
			}

			/* 准备区的水晶 */
			for (int i = 0; i < crystalPrepare.length; i++) {
				crystalPrepare[i].drawself(canvas, paint1, false, false);
			}
			
			if(gameType == 1) {
				canvas.save();
				canvas.clipRect(gamesteadyplace_x, gamesteadyplace_y, gamesteadyplace_x+gamesteadyplace_bm.getWidth(), gamesteadyplace_y+gamesteadyplace_bm.getHeight());
				// The water image is clipped to the preview area and lifted by the share of the
				// rise timer used: at 30 of 60 frames it rises half its height.
				canvas.drawBitmap(waterup, gamesteadyplace_x, gamesteadyplace_y-(float)countWhenToUp/whenToUpHold*waterup.getHeight(), paint1);
				canvas.restore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Posting in finally keeps the surface unlocked even when a draw throws.
			if (canvas != null) {
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
		
		// After drawing, a crystal whose vanish animation has run five frames is removed, except a
		// newly promoted special, which loses its vanishing state and stays.
		for (int i = 0; i < crystalPool.length; i++) {
			if (crystalPool[i] != null && crystalPool[i].getCountWillgone()>=crystalDis1.length && crystalPool[i].secondstate==0) {
				crystalPool[i] = null;
			} else if (crystalPool[i] != null && crystalPool[i].getCountWillgone()>=crystalDis1.length && crystalPool[i].secondstate!=0) {
				crystalPool[i].setWillgone(false);
				crystalPool[i].setCountWillgone(0);
			}
		}
		
		for(int i = 0; i < crystalPoolPrepare.length; i++){
			crystalPoolPrepare[i] = null;
		}
		
		// Retires effects whose frame counters reached their hold, and clears effect_begin_flag
		// once none is alive.
		if ( effect_begin_flag ) {
			int countEffectPools = effectPools.length;
			for (int y = 0; y < effectPools.length; y++) {
				if (effectPools[y].isAlive) {
					if (effectPools[y].countFrame >= effectPools[y].hold || effectPools[y].countFrame_boom >= effectPools[y].hold) {
						effectPools[y].isAlive = false;
					}
				}
				if (effectPools[y].isAlive) {
					countEffectPools--;
				}
			}
			if(countEffectPools == effectPools.length){
				effect_begin_flag = false;
			}
		}
		
		countNumber = 1;
		countDisInBoom = 0;
		
		/* level 升级判断 */
		if ( countScore >= levelHold && effect_begin_flag == false ) {
			drawingLevelUpPic = true;//进入升级动画而不是drawgame
			drawingGame = false;
			level++;
			// Skips levels the score already passed. E.g. at level 0 with 60000 points, level 1's
			// threshold of 56000 is passed, so getLevelByScore returns 2, whose threshold is
			// 104000.
			if (!checkLevelByScore(level, countScore, gameType)) {
				level = getLevelByScore(countScore, gameType);
			}
			setProgress(level);
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
			if(soundPool != null){
				soundPool.play(game_win, volume, volume, 4, 0, 1f);
			}
		}
		// While warning is on, a top row emptied by the player ends the warning and resets its
		// count.
		int tempNoInFirst = 0;//第一行没水晶了
		int tempNoInFirstE = 0;
		for(int i = 0; i < 10; i++){
			if( crystalPool[i]==null&&warning==true ){
				tempNoInFirst++;
			}
			if( crystalPool[i] != null && gameType==2 ){
				endlessModeStop = true;
			} else if( crystalPool[i] == null && gameType==2 ){
				tempNoInFirstE++;
			}
		} if( tempNoInFirst==10 ) {
			warning = false;
			countWarning = 0;
		}
		if (gameType==2 && tempNoInFirstE==10) {
			endlessModeStop = false;
		} else if(gameType==2 && tempNoInFirstE<10) {
			// Endless mode with an occupied top row: searches from each crystal until one yields a
			// group of three; checked marks carry over between starts until the reset below.
			for (int i = 0; i < crystalPool.length; i++) {
				if (crystalPool[i] != null) {
					stack_back.clear();
					countCheckNumber = 1;
					beCheckingId = i;
					stack_back.push(beCheckingId);
					crystalPool[i].setChecked(true);
					basicCheck();//查询到对应种类的水晶个数countCheckNumber次数
					if (countCheckNumber >= 3) {
						endlessModeStop = true;
						break;
					} else {
						endlessModeStop = false;
					}
				}
			}
		}
		beCheckingId = -1;
		countCheckNumber = 1;
		stack_back.clear();
		// basicCheck treats a checked crystal as visited, so every mark must be cleared before the
		// next frame's searches.
		for (int i = 0; i < crystalPool.length; i++) {
			if (crystalPool[i] != null) {
				crystalPool[i].setChecked(false);
			}
		}
		if ( warning && gameType==1 && effect_begin_flag==false ) {
			countWarning ++;
			if (countWarning >= 60) {
				warning = false;
			}
		}
		// The rise timer only runs while no effect plays and no warning holds it; an empty top
		// half (cells 0 to 49) cuts the hold to 10 frames.
		if(effect_begin_flag==false && warning==false && gameType==1) {
			countWhenToUp++;
			int emptyCells=0;
			for (int i = 0; i < 50; i++) {
				if (crystalPool[i] == null) {
					emptyCells++;
				}
			} if (emptyCells >= 50) {
				whenToUpHold = 10;
			}
		}
		// Counts the combo window down; once below 0 the combo is lost. With maxCountDj 60 a
		// player has 60 idle frames, about 3 s, to clear the next group.
		if(effect_begin_flag==false && --countDj < 0) {
			combineHit = 0;//连消 or 落空...
			countDj = -1;
		}
		
	}

	/**
	 * Draws the pause picture and the current promotion icon; when the task's id differs from
	 * popInfo, popInfo is updated so a tap opens the app shown.
	 */
	private void drawPausing() {
		try {
			canvas = sfh.lockCanvas();
			canvas.drawBitmap(pausingPic, null, gamespaceRect, paint1);
			canvas.drawBitmap(Mainmenu.popTask.getTaskBitmap(), null, popBounds, paint1);
			if (!Mainmenu.popTask.getTaskId().equals(Mainmenu.popInfo.getAppID())) {
				Mainmenu.popInfo.setAppID(Mainmenu.popTask.getTaskId()).setAppTitle(Mainmenu.popTask.getTaskTitle()).setAppMore(Mainmenu.popTask.getTaskMore());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still posts the canvas before this return.
			return;
		} finally {
			if (canvas != null) {
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
	}

	/**
	 * Draws the board background with the level-up picture at this frame's x from levelUpLocus.
	 */
	private void drawLevelUp() {
		try {
			canvas = sfh.lockCanvas();
			canvas.drawBitmap(bg_frame, 0, 0, paint1);
			canvas.drawBitmap(gamemainplace_bm, gamemainplace_x, gamemainplace_y, paint1);
			canvas.drawBitmap(gamesteadyplace_bm, gamesteadyBg_x, gamesteadyBg_y, paint1);
			canvas.drawBitmap(levelUpPic, levelUpLocus[countLevelUp], levelUpPic_y, paint1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
		
		countLevelUp++;
		// After the last of the 23 frames the board is rebuilt for the new level and the start
		// animation plays again.
		if ( countLevelUp >= levelUpLocus.length ) {
			drawingLevelUpPic = false;
			initAllViews();
			
			drawBeginAni = true;
			drawBeginAni_get = true;
		}
	}

	/**
	 * Draws crystals only, with no backgrounds, onto whatever the surface hands back.
	 */
	private void drawBackWhenGameOver() {
		try {
			canvas = sfh.lockCanvas();
			for (int i = 0; i < crystalPool.length; i++) {
				if (crystalPool[i] != null) {
					crystalPool[i].drawself(canvas, paint1, false, false);
				}
			}
			for (int i = 0; i < crystalPrepare.length; i++) {
				if (crystalPrepare[i] != null) {
					crystalPrepare[i].drawself(canvas, paint1, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
		// Leaves stopGame set and backWhenStopGame cleared so a later thread is not sent down this
		// path again.
		stopGame = true;
		backWhenStopGame = false;
	}

	/**
	 * Refills all ten preview slots with random species 0 to 2, sides split as on a rise.
	 */
	private void initPrepare() {//初始化准备区的水晶
		for (int i = 0; i < crystalPrepare.length; i++) {
			int whichSide = (i%10<=4) ? 1 : 2;
			crystalPrepare[i] = null;
			crystalPrepare[i] = new Crystal(context, prepareLocation[i][0], prepareLocation[i][1], -1, random.nextInt(3), 0, true, whichSide, offset);
		}
	}

	/* 开始动画 各位置水晶出现的帧序 */
	private int[] beginAnim1 = new int[] {
		0,0,0,0,0,0,0,0,0,0,
		2,2,2,2,2,2,2,2,2,2,
		4,4,4,4,4,4,4,4,4,4,
		6,6,6,6,6,6,6,6,6,6,
		8,8,8,8,8,8,8,8,8,8,
		10,10,10,10,10,10,10,10,10,10,
		12,12,12,12,12,12,12,12,12,12,
		14,14,14,14,14,14,14,14,14,14,
		16,16,16,16,16,16,16,16,16,16 };
	/**
	 * Entry i is the appearance frame of the i-th waiting crystal, which enters at the top of
	 * column i%10 and falls. This order releases one crystal per frame, snaking across the columns
	 * row by row.
	 */
	private int[] beginAnim2 = new int[] {
		0,1,2,3,4,5,6,7,8,9,
		19,18,17,16,15,14,13,12,11,10,
		20,21,22,23,24,25,26,27,28,29,
		39,38,37,36,35,34,33,32,31,30,
		40,41,42,43,44,45,46,47,48,49,
		59,58,57,56,55,54,53,52,51,50,
		60,61,62,63,64,65,66,67,68,69,
		79,78,77,76,75,74,73,72,71,70,
		80,81,82,83,84,85,86,87,88,89 };
	/**
	 * Mirror of beginAnim2, starting from the right.
	 */
	private int[] beginAnim3 = new int[] {
		9,8,7,6,5,4,3,2,1,0,
		10,11,12,13,14,15,16,17,18,19,
		29,28,27,26,25,24,23,22,21,20,
		30,31,32,33,34,35,36,37,38,39,
		49,48,47,46,45,44,43,42,41,40,
		50,51,52,53,54,55,56,57,58,59,
		69,68,67,66,65,64,63,62,61,60,
		70,71,72,73,74,75,76,77,78,79,
		89,88,87,86,85,84,83,82,81,80 };
	/**
	 * Outer columns first, moving toward the centre, each row's batch two frames after the last
	 * before the 1.5 stretch.
	 */
	private int[] beginAnim4 = new int[] {
		0,1,2,3,4,4,3,2,1,0,
		2,3,4,5,6,6,5,4,3,2,
		4,5,6,7,8,8,7,6,5,4,
		6,7,8,9,10,10,9,8,7,6,
		8,9,10,11,12,12,11,10,9,8,
		10,11,12,13,14,14,13,12,11,10,
		12,13,14,15,16,16,15,14,13,12,
		14,15,16,17,18,18,17,16,15,14,
		16,17,18,19,20,20,19,18,17,16 };
	/**
	 * Centre columns first, moving outward.
	 */
	private int[] beginAnim5 = new int[] { 
		4,3,2,1,0,0,1,2,3,4,
		6,5,4,3,2,2,3,4,5,6,
		8,7,6,5,4,4,5,6,7,8,
		10,9,8,7,6,6,7,8,9,10,
		12,11,10,9,8,8,9,10,11,12,
		14,13,12,11,10,10,11,12,13,14,
		16,15,14,13,12,12,13,14,15,16,
		18,17,16,15,14,14,15,16,17,18,
		20,19,18,17,16,16,17,18,19,20 };
	/**
	 * initAllViews picks one of these five orders at random for each new board.
	 */
	private Object[] beginAnimPic = new Object[] {beginAnim1, beginAnim2, beginAnim3, beginAnim4, beginAnim5};
	private int[] beginAniToShow = new int[90]; //选中的开始动画
	private int[] speciesChoice = new int[] {};
	private Bitmap bg_frame;
	public static int[] randomMove = {0,0,-1,1,2,-2,0,0,-1,1,-2,2};
	
	/**
	 * Each frame drops newly due crystals into the top row, draws, then lets every marked crystal
	 * fall one row; it ends when the bottom beginAniCount cells are full.
	 */
	private void drawBegin() {
		drawBeginAni_get = drawBeginAni;
		
        for(int i = 0; i < beginAniCount; i++){
            // A due crystal is placed in the top cell of its column and marked in storeShow so the
            // fall step below moves it.
            if(crystalPoolPrepare[i] != null && crystalPoolPrepare[i].getAppearance() == countAppearance){
            	crystalPoolPrepare[i].setIsinscreen(true);
            	crystalPoolPrepare[i].setId(i%10);
            	crystalPoolPrepare[i].prepare(2);
            	crystalPool[i%10] = crystalPoolPrepare[i]; //不要写到上面
            	crystalPoolPrepare[i] = null;
            	storeShow[i%10] = 1;
            }
        }
        
		try {
			canvas = sfh.lockCanvas();
			
			canvas.drawBitmap(bg_frame, 0, 0, paint1);
			canvas.drawBitmap(gamemainplace_bm, gamemainplace_x, gamemainplace_y, paint1);
			canvas.drawBitmap(gamesteadyplace_bm, gamesteadyBg_x, gamesteadyBg_y, paint1);
			for ( int i = 0; i < crystalPool.length; i++ ) {
				if (crystalPool[i] != null) {
					crystalPool[i].drawself(canvas, paint1, effect_begin_flag, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				sfh.unlockCanvasAndPost(canvas);
			}
			canvas = null;
		}
		
		/** 水晶落定时播放落下音效 */
		for(int i = 0; i < crystalPool.length; i++){
			beg_endT = SystemClock.uptimeMillis();
			if((crystalPool[i] != null && i <= 79 && crystalPool[i+10] != null && crystalPool[i].isFalling())
					|| (crystalPool[i] != null && i > 79 && crystalPool[i].isFalling())){
				crystalPool[i].setFalling(false);
				// Drop sounds are limited to one per 20 ms, each at a lower priority than the
				// last.
				if(soundPool != null && (beg_endT - beg_begT) > 20){		
					soundPool.play(game_drop, volume, volume, countPro--, 0, 1f);
				}
				beg_begT = beg_endT;
			}
		}
		
		/* 下方为空的水晶下落一格 */
		for(int i=0; i<storeShow.length; i++) {
			if(storeShow[i]==1 && crystalPool[i] != null && i <= 79 && crystalPool[i+10] == null) {
				crystalPool[i].setId(i+10);
				crystalPool[i].prepare(2);
				crystalPool[i+10] = crystalPool[i];
				crystalPool[i+10].setFalling(true);
				crystalPool[i] = null;
				storeShow[i] = 0;
			}
		}
		
		// Done when the bottom beginAniCount cells are all filled, e.g. cells 40 to 89 in rising
		// mode.
		int filledCells = 0;
		for(int i = 0; i < crystalPool.length; i++){
			if(crystalPool[i] != null){storeShow[i]=1;}
			if ( i >= (crystalPool.length-beginAniCount) && crystalPool[i] != null ) {
				filledCells ++;
			}
		}
		countAppearance++;
		if (filledCells == beginAniCount ) {//开始动画结束
			drawBeginAni = false;
			drawBeginAni_get = false;
			countAppearance = 0;
			drawingGame = true;
			aniSpeedUp = false;
			for(int i=0; i<storeShow.length; i++){
				storeShow[i] = 0;
			}
		}
	}
	
	
	/**
	 * 下面几个函数 处理相同水晶寻找
	 */
	public boolean isInterrupt;
	private int refreshTime;
	
	/**
	 * Depth-first search over same-species neighbours in the order up, left, down, right, using
	 * the checked flag as visited and counting into countCheckNumber; a call expands only if the
	 * count is still below 3 on entry.
	 */
	private void basicCheck() { //点击水晶 寻找相同水晶
		if ( countCheckNumber < 3 ) {
			// Edge guards: an index below 0 or at 90 or more is off the board, and (id-1)%10 != 9
			// stops a left step from column 0 wrapping to column 9 of the row above; from 20, cell
			// 19 is rejected. The right step uses (id+1)%10 != 0 the same way.
			if( beCheckingId-10 >= 0 && crystalPool[beCheckingId-10] != null && !crystalPool[beCheckingId-10].isChecked() && 
					crystalPool[beCheckingId-10].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId -= 10;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				basicCheck();
			} if( (beCheckingId-1) >= 0 && (beCheckingId-1)%10 != 9 && crystalPool[beCheckingId-1] != null && !crystalPool[beCheckingId-1].isChecked() && 
					crystalPool[beCheckingId-1].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId -= 1;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				basicCheck();
			} if( beCheckingId+10 < 90 && crystalPool[beCheckingId+10] != null && !crystalPool[beCheckingId+10].isChecked() &&
					crystalPool[beCheckingId+10].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId += 10;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				basicCheck();
			} if( (beCheckingId+1) < 90 && (beCheckingId+1)%10 != 0 && crystalPool[beCheckingId+1] != null && !crystalPool[beCheckingId+1].isChecked() && 
					crystalPool[beCheckingId+1].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId += 1;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				basicCheck();
			}
			// Pops this call's own entry and sets the cursor back to the caller's cell, so the
			// caller's later comparisons use its own species.
			if ( !stack_back.isEmpty() ) {
				stack_back.pop();
				if ( !stack_back.isEmpty() ) {
					beCheckingId = stack_back.lastElement();
				}
			}
		}
	}
	
	/**
	 * Same traversal as basicCheck but with willgone as visited and no cap: every same-species
	 * connected crystal is marked to vanish, specials among them queue their effect and lose their
	 * state, and countNumber counts them.
	 */
	private void findWillgone() { //已点取水晶查找相同水晶
		if( beCheckingId-10 >= 0 && crystalPool[beCheckingId-10] != null && !crystalPool[beCheckingId-10].isWillgone() && 
				crystalPool[beCheckingId-10].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
			beCheckingId -= 10;
			stack_back.push(beCheckingId);
			if(crystalPool[beCheckingId].secondstate == 1){
				queue.offer(new EffectView(context, 1, beCheckingId, ++effect_order));
			} else if(crystalPool[beCheckingId].secondstate == 2){
				queue.offer(new EffectView(context, 2, beCheckingId, ++effect_order));
			}
			crystalPool[beCheckingId].setWillgone(true);
			crystalPool[beCheckingId].setSecondstate(0);
			countNumber++;
			findWillgone();
		} if( beCheckingId-1 >= 0 && (beCheckingId-1)%10 != 9 && crystalPool[beCheckingId-1] != null && !crystalPool[beCheckingId-1].isWillgone() && 
				crystalPool[beCheckingId-1].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
			beCheckingId -= 1;
			stack_back.push(beCheckingId);
			if(crystalPool[beCheckingId].secondstate == 1){
				queue.offer(new EffectView(context, 1, beCheckingId, ++effect_order));
			} else if(crystalPool[beCheckingId].secondstate == 2){
				queue.offer(new EffectView(context, 2, beCheckingId, ++effect_order));
			}
			crystalPool[beCheckingId].setWillgone(true);
			crystalPool[beCheckingId].setSecondstate(0);
			countNumber++;
			findWillgone();
		} if( beCheckingId+10 < 90 && crystalPool[beCheckingId+10] != null && !crystalPool[beCheckingId+10].isWillgone() &&
				crystalPool[beCheckingId+10].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
			beCheckingId += 10;
			stack_back.push(beCheckingId);
			if(crystalPool[beCheckingId].secondstate == 1){
				queue.offer(new EffectView(context, 1, beCheckingId, ++effect_order));
			} else if(crystalPool[beCheckingId].secondstate == 2){
				queue.offer(new EffectView(context, 2, beCheckingId, ++effect_order));
			}
			crystalPool[beCheckingId].setWillgone(true);
			crystalPool[beCheckingId].setSecondstate(0);
			countNumber++;
			findWillgone();
		} if( beCheckingId+1 < 90 && (beCheckingId+1)%10 != 0 && crystalPool[beCheckingId+1] != null && !crystalPool[beCheckingId+1].isWillgone() && 
				crystalPool[beCheckingId+1].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
			beCheckingId += 1;
			stack_back.push(beCheckingId);
			if(crystalPool[beCheckingId].secondstate == 1){
				queue.offer(new EffectView(context, 1, beCheckingId, ++effect_order));
			} else if(crystalPool[beCheckingId].secondstate == 2){
				queue.offer(new EffectView(context, 2, beCheckingId, ++effect_order));
			}
			crystalPool[beCheckingId].setWillgone(true);
			crystalPool[beCheckingId].setSecondstate(0);
			countNumber++;
			findWillgone();
		}
		if ( !stack_back.isEmpty() ) {
			stack_back.pop();
			if ( !stack_back.isEmpty() ) {
				beCheckingId = stack_back.lastElement();
			}
		}
	}
	
	
	/**
	 * Innermost empty bottom-row cell in columns 0 to 4, scanning from column 4 outward; -1 when
	 * all five are full.
	 */
	private int whichToMoveL() {
		for ( int i = 4; i >= 0; i-- ) {
			if (crystalPool[i+80] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Innermost empty bottom-row cell in columns 5 to 9, scanning from column 5 outward; -1 when
	 * all five are full.
	 */
	private int whichToMoveR() {
		for ( int i = 5; i < 10; i++ ) {
			if (crystalPool[i+80] == null) {
				return i;
			}
		}
		return -1;
	}
	
	/** 
	 * 爆炸(1)消除周围九格 闪电(2)消除所在的整行整列
	 * @param tempId
	 * @return 消除的个数
	 */
	private int countDisInLightOrBoom(int tempId, int tempSpecies) {
		int clearedCount=0;
		for(int i = 0; i < crystalPool.length; i++){
			// Lightning takes every cell sharing the origin's row (i/10) or column (i%10). A
			// bomb's 3x3 area has column guards so it never wraps: from 30 in column 0, cells 19,
			// 29 and 39 are left out while 20, 21, 31, 40 and 41 are taken.
			if(crystalPool[i] != null && tempSpecies==2 && (i/10 == tempId/10 || i%10 == tempId%10)){
				if(!crystalPool[i].isWillgone()){
					clearedCount++;
				}
				if ( crystalPool[i].getSecondstate() == 1 ) { 
					queue.offer(new EffectView(context, 1, i, ++effect_order));
				} else if( crystalPool[i].getSecondstate() == 2 ){
					queue.offer(new EffectView(context, 2, i, ++effect_order));
				}
				crystalPool[i] = null;
			} else if(crystalPool[i] != null && tempSpecies==1 && (
					i == tempId-10 || i == tempId-11 && tempId%10 != 0 || i == tempId-9 && tempId%10 != 9
					|| i == tempId-1 && tempId%10 != 0 || i == tempId || i == tempId+1 && tempId%10 != 9
					|| i == tempId+10 || i == tempId+9 && tempId%10 != 0 || i == tempId+11 && tempId%10 != 9 )){
				// Crystals already vanishing from the tap are removed but not counted, since the
				// tap's group was already counted in countNumber.
				if(!crystalPool[i].isWillgone()){
					clearedCount++;
				}
				if ( crystalPool[i].getSecondstate() == 1 ) { 
					queue.offer(new EffectView(context, 1, i, ++effect_order));
				} else if( crystalPool[i].getSecondstate() == 2 ){
					queue.offer(new EffectView(context, 2, i, ++effect_order));
				}
				crystalPool[i] = null;
			}
		}
		return clearedCount;
	}

	/* 检查该列是否仍有可消除的水晶 */
	private boolean checkWillGoUp(int beginId) {
		// Walks down column beginId from row 0, testing at each cell whether a group of three can
		// be formed from it; true at the first success, false at the first empty cell or after
		// nine rows without one.
		for (int i = 0; i < 9; i ++) {
			beCheckingId = i * 10 + beginId;
			countCheckNumber = 1;
			stack_back.clear();
			if ( crystalPool[beCheckingId]==null ) {
				return false;
			}
			crystalPool[beCheckingId].setChecked(true);
			stack_back.push(beCheckingId);
			checkWillGoUpPossible();
			// Checked marks are wiped after each probe, so each starting cell searches the whole
			// board afresh.
			if (countCheckNumber < 3) {
				for (int y = 0; y < crystalPool.length; y++) {
					if (crystalPool[y] != null) {
						crystalPool[y].setChecked(false);
					}
				}
			} else {
				for (int y = 0; y < crystalPool.length; y++) {
					if (crystalPool[y] != null) {
						crystalPool[y].setChecked(false);
					}
				}
				return true;
			}
		} return false;
	}

	/**
	 * Same traversal as basicCheck; returns true only when entered with three already counted.
	 */
	private boolean checkWillGoUpPossible() {
		if ( countCheckNumber<3 ) {
			if( beCheckingId-10 >= 0 && crystalPool[beCheckingId-10] != null && !crystalPool[beCheckingId-10].isChecked() &&
					crystalPool[beCheckingId-10].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId -= 10;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				checkWillGoUpPossible();
			} if( (beCheckingId-1) >= 0 && (beCheckingId-1)%10 != 9 && crystalPool[beCheckingId-1] != null && !crystalPool[beCheckingId-1].isChecked() && 
					crystalPool[beCheckingId-1].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId -= 1;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				checkWillGoUpPossible();
			} if( beCheckingId+10 < 90 && crystalPool[beCheckingId+10] != null && !crystalPool[beCheckingId+10].isChecked() &&
					crystalPool[beCheckingId+10].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId += 10;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				checkWillGoUpPossible();
			} if( (beCheckingId+1) < 90 && (beCheckingId+1)%10 != 0 && crystalPool[beCheckingId+1] != null && !crystalPool[beCheckingId+1].isChecked() && 
					crystalPool[beCheckingId+1].getSpecies() == crystalPool[beCheckingId].getSpecies() ) {
				beCheckingId += 1;
				stack_back.push(beCheckingId);
				crystalPool[beCheckingId].setChecked(true);
				countCheckNumber++;
				checkWillGoUpPossible();
			}
			if ( !stack_back.isEmpty() ) {
				stack_back.pop();
				if ( !stack_back.isEmpty() ) {
					beCheckingId = stack_back.lastElement();
				}
			}
			return false;
		} return true;
	}
	
	private int getScores(int basicNumberId, int basicNumber, int effectDisNumberId, int effectDisNumber, int effectSpecies, int combineHitt){
		int basicScore = 0;
		int effectScore = 0;
		// Group score: 30 for three, n*n*10 above three (5 gives 250); from combo 2 up, combo*100
		// is added and an extra popup tagged with the combo is queued. E.g. 5 crystals at combo 3
		// score 550.
		if ( basicNumber == 3 ) {
			if(combineHitt>=2){
				basicScore = (basicNumber * 10) + (combineHitt * 100);
				queue_score.offer(new EffectScore(basicNumberId, basicScore, ++effect_order, combineHitt));
			} else {
				basicScore = (basicNumber * 10);
			}
			queue_score.offer(new EffectScore(basicNumberId, basicScore, ++effect_order, -1));
		} else if ( basicNumber > 3 ) {
			if(combineHitt>=2){
				basicScore = (basicNumber * basicNumber * 10) + (combineHitt * 100);
				queue_score.offer(new EffectScore(basicNumberId, basicScore, ++effect_order, combineHitt));
			} else {
				basicScore = (basicNumber * basicNumber * 10);
			}
			queue_score.offer(new EffectScore(basicNumberId, basicScore, ++effect_order, -1));
		}
		// Effect score: (k*k*10 + 1000) for a bomb or + 2000 for lightning, times the chain count;
		// a bomb clearing 9 as the second effect of a chain scores (810 + 1000)*2 = 3620.
		if ( effectDisNumberId != -1 ) {
			if ( effectSpecies == 1) {
				effectScore = ((effectDisNumber * effectDisNumber * 10) + 1000) * effectViewCount;//爆炸 加分效果 1000
			} else if (effectSpecies == 2) {
				effectScore = ((effectDisNumber * effectDisNumber * 10) + 2000) * effectViewCount;//闪电 加分效果 2000
			}
			queue_score.offer(new EffectScore(effectDisNumberId, effectScore, ++effect_order, -1));
		}
		// Overwrites the in-level figure setProgress left here.
		score_to_progressbar = basicScore + effectScore;
		return (basicScore + effectScore);
	}
	
	/**
	 * 分数是否仍低于该关的临界分数
	 */
	private boolean checkLevelByScore(int levelT, int score, int gameMode) {
		// True while the score is below level levelT's threshold (levelT*levelT + 3*levelT +
		// 3)*8000; both modes use the same formula and any other mode returns false.
		switch (gameMode) {
		case 1:
			if (score < (levelT*levelT + 3*levelT + 3) * 8000){
				return true;
			}
			break;
		case 2:
			if (score < (levelT*levelT + 3*levelT + 3) * 8000){
				return true;
			}
			break;
		}
		return false;
	}
	
	private int getLevelByScore(int score, int gameMode) {
		int i;
		// Returns the lowest level whose threshold is above the score, or checkMaxLevel if the
		// score passes level 9's 888000.
		for (i = 0; i < checkMaxLevel; i++) {
			if ( checkLevelByScore(i, score, gameMode) ) {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Sets levelHold and the GameActivity progress bar for levelT; called from surfaceCreated and
	 * reGame and, at level-up, from drawGame on the drawing thread.
	 */
	private void setProgress(int levelT) {
		if (gameType==1) {
			levelHold = (levelT*levelT + 3*levelT + 3) * 8000;
			// For level L above 0 the bar spans the gap between thresholds, (2L+2)*8000; level 0
			// spans its whole 24000.
			progressBar_max = (levelT==0) ? 24000 : (2*levelT+2) * 8000;
		}  else {
			levelHold = (levelT*levelT + 3*levelT + 3) * 8000;
			progressBar_max = (levelT==0) ?  24000 : (2*levelT+2) * 8000;
		}
		
		int lastLevelHold=0; //上一关的临界分数
		if (levelT==0) { lastLevelHold=24000; } else if (gameType==1){ lastLevelHold=((levelT-1)*(levelT-1) + 3*(levelT-1) + 3) * 8000; } else { lastLevelHold=((levelT-1)*(levelT-1) + 3*(levelT-1) + 3) * 8000; }
		GameActivity.progressBar.setMax(progressBar_max);
		// Progress is the score above the previous threshold: at level 1 with 30000 points the bar
		// shows 6000 of 32000.
		if(levelT != 0){GameActivity.progressBar.setProgress(countScore-lastLevelHold); score_to_progressbar = countScore-lastLevelHold;} 
		else {GameActivity.progressBar.setProgress(countScore); score_to_progressbar = countScore;}
	}
	
	/**
	 * 释放资源 停止绘制线程
	 */
	public void releaseRes() {
		// Stops the drawing thread first so no frame draws bitmaps as they are recycled below.
		stopDrawThread(true);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		int i;
		for(i = 0; i < crystalPool.length; i++){
			crystalPool[i] = null;
		}
		for(i = 0; i < crystalPoolPrepare.length; i++){
			crystalPoolPrepare[i] = null;
		}
		for(i = 0; i < crystalPrepare.length; i++){
			crystalPrepare[i] = null;
		}
		
		for(i = 0; i < effect_light.length; i++){
			effect_light[i] = null;
		}
		
		for(i = 0; i < effect_boom.length; i++){
			effect_boom[i] = null;
		}
		if(gamemainplace_bm!=null){gamemainplace_bm.recycle();}
		gamemainplace_bm = null;
		if(gamesteadyplace_bm!=null){gamesteadyplace_bm.recycle();}
		gamesteadyplace_bm = null;
		if(waterup!=null){waterup.recycle();}
		waterup = null;
		for(i = 0; i < effect_light_boom_h.length; i++){
			if(effect_light_boom_h[i]!=null){effect_light_boom_h[i].recycle();}
			effect_light_boom_h[i] = null;
			if(effect_light_boom_v[i]!=null){effect_light_boom_v[i].recycle();}
			effect_light_boom_v[i] = null;
		}
		for(i = 0; i < effect_boom_boom.length; i++){
			if(effect_boom_boom[i]!=null){effect_boom_boom[i].recycle();}
			effect_boom_boom[i] = null;
		}
		for(i = 0; i < effectPools.length; i++){ //new EffectView[30]
			effectPools[i] = null;
		}
		for(i = 0; i < crystalDis1.length; i++){
			if(crystalDis1[i]!=null){crystalDis1[i].recycle();} crystalDis1[i] = null;
			if(crystalDis2[i]!=null){crystalDis2[i].recycle();} crystalDis2[i] = null;
			if(crystalDis3[i]!=null){crystalDis3[i].recycle();} crystalDis3[i] = null;
		}
		for(i = 0; i < effectScores.length; i++){ //new EffectScore[30]
			effectScores[i] = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	/** 游戏重开 */
	public void reGame() {
		// Starts over from level 0 with score 0 and a new board, then restarts the drawing thread.
		stopGame = false;
		level = 0;
		countScore = 0;
		setProgress(level);
		if (handler != null) {
			handler.sendEmptyMessage(1);
		}
		initAllViews();
		stopDrawThread(stopGame);
		th = new Thread(this, "mythread");
		th.start();
	}
	
	/** 中断后回到游戏 */
	public void backToGameAfterPowerOff() {
		// Restarts the drawing thread on the existing board without reloading anything.
		stopGame = false;
		isInterrupt = false;
		stopDrawThread(stopGame);
		th = new Thread(this, "mythread");
		th.start();
	}
	
	/**
	 * Rebuilds the board for the current level; needs matrix, queue, effectPools and refreshTime
	 * from surfaceCreated.
	 */
	private void initAllViews() {
		if(gamemainplace_bm!=null){gamemainplace_bm.recycle();}
		gamemainplace_bm = null;
		// Even levels use one main background, odd levels another.
		if (level%2==0) {
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gamemainplace);
			gamemainplace_bm = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=gamemainplace_bm){tempBitmap.recycle();}
		} else {
			Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gamemainplace1);
			gamemainplace_bm = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
			if(tempBitmap!=gamemainplace_bm){tempBitmap.recycle();}
		}
		
		aniSpeedUp = false;
		
		queue.clear();
		queue_score.clear();
		for ( int i = 0; i < crystalPool.length; i++ ) {
			crystalPool[i] = null;
		}
		// Picks one of the five start orders; in endless mode the two snake orders, which release
		// one crystal per frame, play with 30 ms frames.
		int tempAniFlag = random.nextInt(beginAnimPic.length);
		if (gameType==2 && (tempAniFlag==1 || tempAniFlag==2)) {
			aniSpeedUp = true;
		}
		beginAniToShow = (int[]) beginAnimPic[tempAniFlag];
		// Waiting crystals start one cell plus one pixel above the top row in their column, with
		// random species 0 to 2 and their appearance frame from the chosen order.
		for ( int i = 0; i < beginAniCount; i++ ) {
			int whichSide = (i%10<=4) ? 1 : 2;
			crystalPoolPrepare[i] = null;
			crystalPoolPrepare[i] = new Crystal(context, poolLocation[i%10][0], poolLocation[0][1]-1-offset, -1, random.nextInt(3), beginAniToShow[i],
					false, whichSide, offset);
		}
		initPrepare();
		countAppearance = 0;
		drawBeginAni = true;
		drawBeginAni_get = drawBeginAni;
		beClick = -1;
		beClickPre =-1;
		beCheckingId = -1;
		countNumber = 1;
		countCheckNumber = 1;
		leftOrRightMoveFlag = 0;
		countWhenToUp = 0;
		whenToUpHold = (level < 15) ? (3000 / refreshTime)-level*3 : 16;
		
		maxCountDj = (level < 15) ? (3000 / refreshTime)-level*3 : 16;
		lastIsEmpty = false; //开始时初始化
		playingHeartBeat = false;
		// Idle effect and score objects fill every slot so drawGame can test isAlive without null
		// checks.
		for(int i = 0; i < effectPools.length; i++){
			effectPools[i] = null;
			effectPools[i] = new EffectView(context, -1, -1, ++effect_order);
		}
		for(int i = 0; i < effectScores.length; i++){
			effectScores[i] = null;
			effectScores[i] = new EffectScore(-1, 0, ++effect_order, -1);
		}
		effect_begin_flag = false;
		countDisInLight = 0;
		countDisInBoom = 0;
		isPausing = false;
		drawingLevelUpPic = false;
		isInterrupt = false;
		drawingGame = false;
		warning = false;
		countWarning  = 0;
		warningChecked = false;
		gameOver = false;
		backWhenStopGame = false;
		// Endless mode stays still until the first frame end decides from the board.
		endlessModeStop = true;
		countLevelUp = 0;
		countPro = 1000;
		effectViewCount = 0;
		combineHit = 0;
		countDj=0;
		// Skipped on the first call, when surfaceCreated plays the start sound after a delay.
		if(soundPool != null && firstIn==false){
			soundPool.play(game_start, volume, volume, 1, 0, 1f);
		}
		
		GameActivity.backFromSur = false;
		initedSuccess = true;
		
	}
	
	/**
	 * Sets stopGame so run leaves its loop, waits with join for the thread to end, then restores
	 * the requested stopGame value; does nothing when no thread was started. The caller blocks for
	 * the rest of the current frame.
	 */
	private void stopDrawThread(boolean stopGameStatus){
		System.out.println("check for alive...");
		if (th != null) {
			this.stopGame = true;
			try {
				th.join(); //在此等待
			} catch (InterruptedException e) {
				e.printStackTrace();
			} // 等待其中线程的死去
			th = null;
			this.stopGame = stopGameStatus;
		}
	}
}
