/*
 * Draws a floating score label that rises one pixel per drawn frame. When the combo count is at
 * least 2 it shows a centred "Bonus x N" line with a green-to-red gradient; otherwise it shows
 * "+score" at the crystal's cell. Instances start not alive. Once the caller marks one alive and
 * calls drawSelf every frame, isAlive turns false after hold or countCombineHit draws, and count
 * returns to 0 so the object can be reused.
 */
package com.obrinix.crystal;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

//这个类是效果只有分数的消除特效 
public class EffectScore implements Comparable<EffectScore>//实现这个接口是为了在操作集合的时候能够对集合进行排序
{
	private int id;//消除晶体的id
	private int score;//累加分数
	private int order;//待渲染的特效对象的顺序
	public int count;//渲染次数计数
	public boolean isAlive;//是否活着
	public int hold;//计数达到多少就抛弃
	private int countCombineHit;//连击字样停留的帧数
    private static int[] gradientColors = { 0xff00ff00, 0xffffff00, 0xffff0000, 0xffff0000 };//字体的渐变颜色
	private float fontSizeFactor = 1f;//字体大小调整比率
    private Paint gradientPaint = null;
    private LinearGradient textGradient = null;
    private int lastTextLength = -1;
    private int combineHit;//传递最大连击数
    /**
     * 构造方法
     * @param id 消除晶体的id
     * @param score 累加分数
     * @param order 待渲染的特效对象的顺序
     * @param combineHit 连击的计数
     */
	public EffectScore(int id,int score,int order,int combineHit)
	{
		this.id=id;
		this.score=score;
		this.order=order;
		this.combineHit=combineHit;
		count=0;//渲染计数清零
		isAlive=false;//默认为死亡的
		hold=12;//默认停留12帧
		countCombineHit=12;
		// Scales text with the screen; if screenWidth is twice standard_width the factor is 2, so
		// the bonus text is 60 and the score text 50.
		fontSizeFactor = (float) GameActivity.screenWidth / GameActivity.standard_width; //根据屏幕的尺寸计算字体大小调整比率
        gradientPaint = new Paint();
        gradientPaint.setFakeBoldText(true);
	}
	//内部绘制自己的方法
	public void drawSelf(Canvas canvas,Paint mypaint)
	{
		if(combineHit>=2){//连击不少于2就放出连击的字样
			gradientPaint.setTextSize(fontSizeFactor * 30); //获得对应于屏幕尺寸的字体尺寸
            String showWords = "Bonus x " + combineHit;
            int textLength = (int) gradientPaint.measureText(showWords); //获得字符显示的长度
            // Centres the bonus text horizontally from its measured width.
            int left = (GameActivity.screenWidth - textLength) / 2;
            // Vertical position is the y of cell 23, less count, so the text rises one pixel per
            // drawn frame.
            int top = GameSurfaceView.poolLocation[23][1] - count;
            // The gradient is cached and rebuilt only when the measured width changes.
            if (textLength != lastTextLength) //文字长度变化时重新生成渐变
            {
                // With null positions the four colours are spread evenly across the text width;
                // MIRROR reflects the gradient past its ends.
                textGradient = new LinearGradient(left, top, left + textLength, top + 1, gradientColors, null, Shader.TileMode.MIRROR);
                gradientPaint.setShader(textGradient);
                
                lastTextLength = textLength;
            }
            canvas.drawText(showWords, left, top, gradientPaint); //绘制连击字样
            //当计数达到countCombineHit时，抛弃本对象
            count++;
    		// Bonus text lasts a fixed 12 draws, set in the constructor.
    		if(count>=countCombineHit)
    		{
    			isAlive=false;//抛弃
    			count=0;//可以解决重用问题
    		}
	}else{
		int x = GameSurfaceView.poolLocation[this.id][0];//获得绘制自身的x值
    	// The score text starts at the top-left of cell id and rises one pixel per draw.
    	int y = GameSurfaceView.poolLocation[this.id][1]-count;//获得绘制自身的y值
    	mypaint.setTextSize(fontSizeFactor * 25.0f);//获得对应于屏幕尺寸的字体尺寸
		String drawWords = "+" + this.score;//设置绘制的内容
		mypaint.setColor(0xff00ff00);//设置颜色
		canvas.drawText(drawWords, x, y, mypaint);//绘制分数
		//当计数达到hold时，抛弃本对象
		count++;
		// Score text lasts hold draws, 12 unless setHold changes it.
		if(count>=hold)
		{
			isAlive=false;//抛弃
			count=0;//可以解决重用问题
		}
		}
	}
	//Getter和Setter方法
	public int getScore() 
	{
		return score;
	}
	public void setScore(int score) 
	{
		this.score = score;
	}
	@Override
	public int compareTo(EffectScore another) 
	{
		//我们需要按照渲染序号order从大到小排列
		return another.order-this.order;//从大到小排列
	}
	public boolean isAlive() 
	{
		return isAlive;
	}
	public void setAlive(boolean isAlive) 
	{
		this.isAlive = isAlive;
	}
	public int getHold() 
	{
		return hold;
	}
	public void setHold(int hold) 
	{
		this.hold = hold;
	}
}
