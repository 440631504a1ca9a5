/*
 * Draws a burst effect on the board: species 1 is a heat-burst sprite centred on cell id, and
 * species 2 is a light burst drawn as one band across the cell's row and one down its column. Each
 * sprite frame is shown for two draws, and hold is twice the frame count, so it marks when the
 * last frame has been shown. drawSelf does not check hold or isAlive, so the caller has to stop
 * drawing at hold. compareTo sorts effects by order, largest first.
 */
package com.obrinix.crystal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

//这个类是热爆和亮爆特效的显示类
public class EffectView extends View implements Comparable<EffectView>
{
	int countDelay;
	int species;//特效的种类，0无效，1炸开，2亮爆
	int order;//特效的类的编号，0，1，2，3，4，就是不同类型里面的顺序
	int id;//在哪一个位置；
	boolean isAlive;
	int countFrame;//这是亮爆的Frame的计数
	int countFrame_boom;//这是热爆的Frame计数
	int hold;
	public EffectView(Context context) 
	{
		super(context);
		
	}
	//传递种类，位置，以及本个Item的Order
	public EffectView(Context context,int species,int id,int order)
	{
		super(context);
		this.species=species;
		this.order=order;
		this.id=id;
		
		isAlive=false;
		countFrame=0;
		if(species==2){
			// For example, 8 frames give hold 16, and countFrame/2 reaches the last frame, 7, at
			// count 15; any species other than 1 or 2 leaves hold at 0.
			hold=GameSurfaceView.effect_light_boom_v.length*2;
		}else if(species==1){
			hold=GameSurfaceView.effect_boom_boom.length*2;
		}
	}
	
	//内部绘制自己的方法
	public void drawSelf(Canvas canvas,Paint mypaint)
	{
		switch(species)
		{
		case 1:
			// Subtracting half the sprite size and adding half of GameSurfaceView.offset puts the
			// sprite's centre at poolLocation[id] plus offset/2 on each axis.
			canvas.drawBitmap(GameSurfaceView.effect_boom_boom[countFrame_boom/2],GameSurfaceView.poolLocation[id][0]-GameSurfaceView.effect_boom_boom[0].getWidth()/2+GameSurfaceView.offset/2, GameSurfaceView.poolLocation[id][1]-GameSurfaceView.effect_boom_boom[0].getHeight()/2+GameSurfaceView.offset/2, mypaint);
			countFrame_boom++;
			break;
		case 2:
			// 横向光带画在所在行，纵向光带画在所在列
			canvas.drawBitmap(GameSurfaceView.effect_light_boom_h[countFrame/2], GameSurfaceView.gamespaceRect.left, GameSurfaceView.poolLocation[id/10*10][1]-(GameSurfaceView.effect_light_boom_h[countFrame/2].getHeight()-GameSurfaceView.offset)/2, mypaint);
			// id%10 gives the column's cell in the first row (id 37 gives 7); the vertical band
			// starts at that cell's y and is horizontally centred on a column offset pixels wide.
			canvas.drawBitmap(GameSurfaceView.effect_light_boom_v[countFrame/2], GameSurfaceView.poolLocation[id%10][0]-(GameSurfaceView.effect_light_boom_v[countFrame/2].getWidth()-GameSurfaceView.offset)/2, GameSurfaceView.poolLocation[id%10][1], mypaint);
			countFrame++;
			break;
		}
	}
	//实现排序
	@Override
	public int compareTo(EffectView another) 
	{
		// Subtracting this from another sorts in descending order.
		return another.order-this.order;//从大到小排列
	}
	//Getter,Setter方法
	public int getCountFrame() {
		return countFrame;
	}
	public void setCountFrame(int countFrame) {
		this.countFrame = countFrame;
	}
	public int getCountFrame_boom() {
		return countFrame_boom;
	}
	public void setCountFrame_boom(int countFrame_boom) {
		this.countFrame_boom = countFrame_boom;
	}
	public int getHold() {
		return hold;
	}
	public void setHold(int hold) {
		this.hold = hold;
	}
	public boolean isAlive() {
		return isAlive;
	}
	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}
	/**
	 * Overrides View.getId and returns the board cell index used for positioning instead of an
	 * Android view id.
	 */
	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id = id;
	}
	public int getSpecies() {
		return species;
	}
	public void setSpecies(int species) {
		this.species = species;
	}
}
