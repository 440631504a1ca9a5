/*
 * Holds one crystal's pixel position, grid cell id, species and state flags, and paints it onto a
 * canvas the caller passes to drawself; it extends View but does its drawing only through
 * drawself. All bitmaps and effect frames come from static arrays on GameSurfaceView, chosen by
 * species and by per-crystal frame counters. In its burst states each drawself call moves one
 * animation counter forward, and once willgone is set it moves the disappear counter instead.
 * prepare snaps the position back to the cell named by id and restarts the burst animations.
 */
package com.obrinix.crystal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

/**
 * 功能： 处理外观图像地图等信息，保存自身位置。
 */
public class Crystal extends View {
	/**
	 * Pixel coordinates used as the bitmap's top-left corner in drawself; prepare overwrites both
	 * from poolLocation[id].
	 */
	int location_x;
	int location_y;
	/**
	 * Row index into GameSurfaceView.poolLocation, so it has to be a valid cell index before
	 * prepare is called.
	 */
	int id;
	/**
	 * Picks bmCon[species] once in the constructor and the disappear frame array (0, 1 or 2) in
	 * drawself; setSpecies changes only this field, and selfBitmap keeps the bitmap picked at
	 * construction.
	 */
	int species;
	int appearance = -1;
	int secondstate; // 水晶的附加状态，0：原始状态；1：热爆状态；2：亮爆状态；

	boolean willplaydisappear; // 为true，等待消失
	boolean isinscreen; // false：还未进入屏幕，true： 已经在屏幕上；
	boolean willgone;
	boolean isChecked; // 是否被检查过，寻找行或列是否满足消除条件中
	boolean isFalling; // 因为下落效果的出现而产生移动，
	/**
	 * drawself adds one per call while willgone is set and never wraps it, so the caller has to
	 * stop drawing or call setCountWillgone before it passes the last index of the crystalDis
	 * arrays.
	 */
	int countWillgone; // countWillGone为会消失的动画帧计数
	int whichside; // 1.left 2.right
	boolean isPreparing;
	int offset;
	Bitmap selfBitmap = null;

	/**
	 * Runs 0..20 and is divided by 3 when drawn, so frames 0..6 of effect_light are used, each for
	 * three draws.
	 */
	private int countLight; // 亮爆动画计数
	/**
	 * Runs 0..11 and is divided by 3, so frames 0..3 of effect_boom are used, each for three
	 * draws.
	 */
	private int countBoom;

	private Random random;
	private int countRandom;
	/**
	 * Jitter offsets drawn from GameSurfaceView.randomMove while the board shakes or nears its
	 * limit.
	 */
	private int moveRandom_x;
	private int moveRandom_y;

	public Crystal(Context context) {
		super(context);
	}

	// 传进外观和图像
	public Crystal(Context context, int location_x, int location_y, int id,
			int species, int appearance, boolean isPreparing, int whichside, int offset) {
		super(context);
		this.location_x = location_x;
		this.location_y = location_y;
		this.id = id;
		this.species = species;
		this.appearance = appearance;
		this.whichside = whichside;
		this.isPreparing = isPreparing;
		this.offset = offset;
		secondstate = 0; // 原始状态
		willplaydisappear = false;
		isinscreen = false; // false：还未进入屏幕，true： 已经在屏幕上；
		willgone = false; // 消失后，设为true
		isChecked = false; // 在寻找能消除的晶体时，表示是否检查过
		countWillgone = 0; // countWillGone为会消失的动画帧计数
		countLight = 0;
		countBoom = 0;
		random = new Random();
		countRandom = 0;
		moveRandom_x = 0;
		moveRandom_y = 0;
		isFalling = false; // 因为下落效果的出现而产生移动，

		// species must be a valid index into bmCon, or construction throws.
		selfBitmap = GameSurfaceView.bmCon[species];
	}

	public void playdisappear() {
	}

	// 绘制水晶，如果带动画效果，就效果+水晶
	public void drawself(Canvas canvas, Paint paint, boolean isShake,
			boolean isProNearLimit) {
		if (!willgone) { // 如果没被标记为将要消除的，就是正常晶体
			if (secondstate == 2) {
				// New jitter is rolled each frame only while shaking or near the limit, and is
				// cleared after drawing, so the crystal goes back to its cell once shaking stops.
				if (isShake || isProNearLimit) {
					moveRandom_x = GameSurfaceView.randomMove[random
							.nextInt(GameSurfaceView.randomMove.length)];
					moveRandom_y = GameSurfaceView.randomMove[random
							.nextInt(GameSurfaceView.randomMove.length)];
				}
				canvas.drawBitmap(selfBitmap, this.location_x + moveRandom_x,
						this.location_y + moveRandom_y, paint);
				// Light overlay frame is countLight/3; for example countLight 20 shows frame 6,
				// and the next call wraps the counter to 0.
				canvas.drawBitmap(GameSurfaceView.effect_light[countLight / 3],
						this.location_x + moveRandom_x, this.location_y + moveRandom_y,
						paint); // 绘制亮爆效果
				moveRandom_x = 0;
				moveRandom_y = 0;
				countLight++; // 为了慢一点的动画
				if (countLight >= 21) {
					countLight = 0;
				}
			} else if (secondstate == 1) {
				if (isShake || isProNearLimit) {
					moveRandom_x = GameSurfaceView.randomMove[random
							.nextInt(GameSurfaceView.randomMove.length)];
					moveRandom_y = GameSurfaceView.randomMove[random
							.nextInt(GameSurfaceView.randomMove.length)];
				}
				canvas.drawBitmap(selfBitmap, this.location_x + moveRandom_x,
						this.location_y + moveRandom_y, paint);
				// countBoom 11 shows frame 11/3 = 3, the last one used before the wrap at 12.
				canvas.drawBitmap(GameSurfaceView.effect_boom[countBoom / 3],
						this.location_x + moveRandom_x, this.location_y + moveRandom_y,
						paint); // 绘制爆炸效果
				moveRandom_x = 0;
				moveRandom_y = 0;
				countBoom++; // 为了慢一点的动画
				if (countBoom >= 12) {
					countBoom = 0;
				}
			} else if (!isShake && !isProNearLimit) {
				canvas.drawBitmap(selfBitmap, this.location_x, this.location_y, paint);
			} else {
				// Plain crystal while shaking gets a fresh random offset on every draw.
				moveRandom_x = GameSurfaceView.randomMove[random
						.nextInt(GameSurfaceView.randomMove.length)];
				moveRandom_y = GameSurfaceView.randomMove[random
						.nextInt(GameSurfaceView.randomMove.length)];

				canvas.drawBitmap(selfBitmap, this.location_x + moveRandom_x,
						this.location_y + moveRandom_y, paint);
			}

		} else {
			// Only species 0 to 2 have disappear frames; any other species draws nothing here, but
			// its counter still advances.
			switch (species) {
			case 0:
				canvas.drawBitmap(GameSurfaceView.crystalDis1[countWillgone],
						this.location_x, this.location_y, paint);
				break;
			case 1:
				canvas.drawBitmap(GameSurfaceView.crystalDis2[countWillgone],
						this.location_x, this.location_y, paint);
				break;
			case 2:
				canvas.drawBitmap(GameSurfaceView.crystalDis3[countWillgone],
						this.location_x, this.location_y, paint);
				break;
			}
			countWillgone++; // 动画播放到下一帧
		}
	}

	/**
	 * 功能：重置动画计数，并把位置对齐到id对应的格子
	 */
	public void prepare(int i) {

		// Zeroing both counters makes the next light or heat burst start at its first frame.
		countBoom = 0;
		countLight = 0;

		int newx = location_x;
		int newy = location_y;

		// poolLocation[id] holds the cell's x at index 0 and y at index 1.
		newx = GameSurfaceView.poolLocation[id][0];
		newy = GameSurfaceView.poolLocation[id][1];

		location_x = newx;
		location_y = newy;
		return;
	}

	public final int getLocation_x() {
		return this.location_x;
	}

	public final void setLocation_x(int locationX) {
		location_x = locationX;
	}

	public final int getLocation_y() {
		return location_y;
	}

	public final void setLocation_y(int locationY) {
		location_y = locationY;
	}

	/**
	 * Overrides View.getId and returns the grid cell id instead of an Android view id; setId
	 * likewise stores only this field.
	 */
	@Override
	public final int getId() {
		return id;
	}

	@Override
	public final void setId(int id) {
		this.id = id;
	}

	public final int getSecondstate() {
		return secondstate;
	}

	public final void setSecondstate(int secondstate) {
		this.secondstate = secondstate;
	}

	public final boolean isWillplaydisappear() {
		return willplaydisappear;
	}

	public final void setWillplaydisappear(boolean willplaydisappear) {
		this.willplaydisappear = willplaydisappear;
	}

	public final boolean isIsinscreen() {
		return isinscreen;
	}

	public final void setIsinscreen(boolean isinscreen) {
		this.isinscreen = isinscreen;
	}

	public final int getSpecies() {
		return species;
	}

	public final void setSpecies(int species) {
		this.species = species;
	}

	public final boolean isWillgone() {
		return willgone;
	}

	public final void setWillgone(boolean willgone) {
		this.willgone = willgone;
	}

	public final boolean isPreparing() {
		return isPreparing;
	}

	public final void setPreparing(boolean isPreparing) {
		this.isPreparing = isPreparing;
	}

	public final int getAppearance() {
		return appearance;
	}

	public final void setAppearance(int appearance) {
		this.appearance = appearance;
	}

	public final int getWhichside() {
		return whichside;
	}

	public final void setWhichside(int whichside) {
		this.whichside = whichside;
	}

	public final Bitmap getSelfBitmap() {
		return selfBitmap;
	}

	public final void setSelfBitmap(Bitmap selfBitmap) {
		this.selfBitmap = selfBitmap;
	}

	public final boolean isChecked() {
		return isChecked;
	}

	public final void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public final int getCountWillgone() {
		return countWillgone;
	}

	public final void setCountWillgone(int countWillgone) {
		this.countWillgone = countWillgone;
	}

	public final boolean isFalling() {
		return isFalling;
	}

	public final void setFalling(boolean isFalling) {
		this.isFalling = isFalling;
	}

}
