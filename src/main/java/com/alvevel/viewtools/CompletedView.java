/*
 * Custom view that draws a filled circle, a progress ring with a percentage inside it, and a
 * status line below. The constructor reads size and colors from the TasksCompletedView attributes
 * and builds the paints once. onDraw recomputes the center from the current size on each frame.
 * setProgress stores the value and the stop flag, then calls postInvalidate, which may be called
 * from a non-UI thread.
 */
package com.alvevel.viewtools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvevel.bluetoothlock.R;

public class CompletedView extends View {
	 
	// 画实心圆的画笔
	private Paint mCirclePaint;
	// 画圆环的画笔
	private Paint mRingPaint;
	// 画圆环背景的画笔
	private Paint mRingPaintBg;
	// 画字体的画笔
	private Paint mTextPaint;
	// 圆形颜色
	private int mCircleColor;
	// 圆环颜色
	private int mRingColor;
	// 圆环背景颜色
	private int mRingBgColor;
	// 半径
	private float mRadius;
	// 圆环半径
	private float mRingRadius;
	// 圆环宽度
	private float mStrokeWidth;
	// 圆心x坐标
	private int mXCenter;
	// 圆心y坐标
	private int mYCenter;
	// 总进度
	private int mTotalProgress = 100;
	// 当前进度
	private int mProgress;

	//文本高度和宽度
	private float mTxtHeight,mTxtWidth,mTextDownWidth,mTextDownHeight;
	private Paint mTextDownPaint;
	private Context context;
	public CompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}
	private void initAttrs(Context context, AttributeSet attrs) {
		this.context=context;
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.TasksCompletedView, 0, 0);
		mRadius = typedArray.getDimension(R.styleable.TasksCompletedView_radius, 80);
		mStrokeWidth = typedArray.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);
		mCircleColor = typedArray.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
		mRingColor = typedArray.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
		mRingBgColor = typedArray.getColor(R.styleable.TasksCompletedView_ringBgColor, Color.WHITE);
		// The ring's center line sits half a stroke outside the circle, so the stroke's inner edge
		// meets the circle's edge: radius 80 and stroke 10 give 85, with the stroke covering 80 to
		// 90.
		mRingRadius = mRadius + mStrokeWidth / 2;
	}
	private void initVariable() {
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(mCircleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);
		
		//小背景圆环
		mRingPaintBg = new Paint();
		mRingPaintBg.setAntiAlias(true);
		mRingPaintBg.setColor(mRingBgColor);
		mRingPaintBg.setStyle(Paint.Style.STROKE);
		mRingPaintBg.setStrokeWidth(mStrokeWidth);
		
		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);
		mRingPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(mRingColor);
		// The percentage text is a third of the radius (80 gives about 26.7) and the status text
		// is a quarter (20).
		mTextPaint.setTextSize(mRadius / 3);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Rounded up to whole pixels and used to place the text vertically.
		mTxtHeight = (int)Math.ceil(fm.descent - fm.ascent);
		//设置文字在圆环下面的的
		mTextDownPaint = new Paint();
		mTextDownPaint.setAntiAlias(true);
		mTextDownPaint.setStyle(Paint.Style.FILL);
		mTextDownPaint.setColor(mRingBgColor);
		mTextDownPaint.setTextSize(mRadius / 4);
		Paint.FontMetrics fmdown = mTextDownPaint.getFontMetrics();
		mTextDownHeight = (int)Math.ceil(fmdown.descent - fmdown.ascent);
	}

	/**
	 * Set by setProgress and read in onDraw to choose which status text to show.
	 */
	private boolean isstop;
	@Override
	protected void onDraw(Canvas canvas) {
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;

		canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);
		
		// A negative progress draws only the filled circle.
		if(mProgress >= 0){
			//进度条百分比
			RectF oval = new RectF();
			oval.left = mXCenter - mRingRadius;  
			oval.top = mYCenter - mRingRadius;  
			oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);  
			oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
			// Starts at -90 degrees (12 o'clock) and sweeps clockwise in proportion to progress:
			// 25 of 100 gives 90 degrees.
			canvas.drawArc(oval, -90, ((float)mProgress / mTotalProgress) * 360, false, mRingPaint);
			String txt = mProgress + "%";
			mTxtWidth = mTextPaint.measureText(txt, 0, txt.length());
			// Centered horizontally, with the baseline a quarter of the text height above the
			// center.
			canvas.drawText(txt, mXCenter - mTxtWidth / 2, mYCenter - mTxtHeight / 4 , mTextPaint);
			// At 0 the percentage is drawn but no status line.
			if(mProgress > 0){
				// setProgress(40, false) shows the searching text; reaching 100, or passing isstop
				// as true, shows the stopped text.
				if(!isstop&&mProgress!=100){
					String txt1 = context.getResources().getString(R.string.searching);//正在搜索
					mTextDownWidth = mTextDownPaint.measureText(txt1, 0, txt1.length());
					// The status line's baseline sits one text height below the center, under the
					// percentage.
					canvas.drawText(txt1, mXCenter - mTextDownWidth / 2 , mYCenter + mTextDownHeight , mTextDownPaint);
				}else{
					String txt1 = context.getResources().getString(R.string.stopsearch);//搜索结束
					mTextDownWidth = mTextDownPaint.measureText(txt1, 0, txt1.length());
					canvas.drawText(txt1, mXCenter - mTextDownWidth / 2 , mYCenter + mTextDownHeight , mTextDownPaint);
				}
			}
		}
	}
	public void setProgress (int progress,boolean isstop) {
		this.isstop=isstop;
		this.mProgress = progress;
		postInvalidate();
	}
}
