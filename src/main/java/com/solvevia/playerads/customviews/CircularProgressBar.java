/*
 * Custom view drawing a circular progress indicator: a filled disc in the background color, an arc
 * starting at the top and sweeping currentAngle degrees, and optionally the progress as centered
 * integer text. setProgress animates currentAngle toward a target angle and invalidates on every
 * frame, so onDraw renders the latest animated value. The color, width and text setters invalidate
 * at once; the max-progress and background setters only take effect on the next draw.
 */
package com.solvevia.playerads.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class CircularProgressBar extends View {

    //size
    public int mViewWidth = 20;
    public int mViewHeight = 20;

    //variables of the progress
    public float currentAngle = 360;
    public float totalAngle = 360;

    //variable defining the progress bar width
    public int progressWidth = 5;

    //default values
    public int animationDuration = 2000, mMaxProgress = 100;

    public boolean showText = true;
    public boolean roundCap = true;

    //default colors
    public int progressColor = Color.parseColor("#f4a742"),
            mBackgroundProcess = 0x00000000,
            textColor = Color.BLACK;

    //the paint required to paint the view
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //the running progress animation, cancelled when a new progress is set
    public ValueAnimator progressAnimator;


    public CircularProgressBar(Context context) {
        this(context,null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The size fields are refreshed from the actual view on every draw, which overrides values
        // given through their setters.
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        //We define the size for the circular progress bar
        int minViewSize = Math.min(mViewWidth,mViewHeight);
        // The circle is inset by half the stroke width so the stroke stays inside the view; width
        // 5 in a 100x100 view gives bounds from 2.5 to 97.5.
        float off = (float) (progressWidth/2.0);
        // Sized from the smaller side and anchored at the top-left corner, while the text is
        // centered on the full view.
        RectF rec = new RectF(off,off,minViewSize-off,minViewSize-off);

        //We paint the processed background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mBackgroundProcess);
        paint.setAntiAlias(true);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        canvas.drawOval(rec,paint);

        minViewSize = Math.min(mViewWidth,mViewHeight);
        off = (float) (progressWidth/2.0);
        RectF rec1 = new RectF(off,off,minViewSize-off,minViewSize-off);

        //We paint the progress
        paint.setColor(progressColor);
        paint.setStrokeWidth(progressWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        // Angle -90 starts at twelve o'clock; the arc sweeps clockwise by currentAngle and is not
        // joined to the center.
        canvas.drawArc(rec1,-90,currentAngle,false,paint);

        //we paint the text percentage of the circle
        if(showText){
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,8, getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStrokeWidth(0);
            paint.setColor(textColor);

            int xPos = mViewWidth / 2;
            // Ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centers the glyphs vertically.
            int yPos = (int) ((mViewHeight / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

            // Truncated: currentAngle 179 of 360 with maximum 100 gives 49.7, shown as 49.
            int progressPer = (int) (progress());

            canvas.drawText(String.valueOf(progressPer)+"",xPos,yPos,paint);
        }
    }

    private float progress(){
        return (currentAngle*mMaxProgress/totalAngle);
    }

    //method used to call for animating the circular progress bar
    public void setProgress(int progress){

        // Animates from the current angle, so a new call continues smoothly; progress 25 of 100
        // with a 360 total targets 90 degrees.
        ValueAnimator animator = ValueAnimator.ofFloat(currentAngle, totalAngle / mMaxProgress * progress);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularProgressBar.this.currentAngle = (float) animation.getAnimatedValue();
                CircularProgressBar.this.invalidate();
            }
        });
        // Cancelling the previous animator keeps two animators from writing currentAngle at once.
        if (progressAnimator != null) progressAnimator.cancel();
        progressAnimator = animator;
        animator.start();
    }

    //method used to change the color of the progress bar
    public void setProgressColor(int newColor){
        this.progressColor = newColor;
        this.invalidate();
    }

    public void setProgressWidth(int width){
        this.progressWidth = width;
        this.invalidate();
    }

    public void setTextColor(int textColor){
        this.textColor = textColor;
        this.invalidate();
    }


    //Getters and setters

    public int getmMaxProgress() {
        return mMaxProgress;
    }

    /**
     * Changing the maximum neither rescales currentAngle nor invalidates; only the text and later
     * setProgress targets use it.
     */
    public void setmMaxProgress(int mMaxProgress) {
        this.mMaxProgress = mMaxProgress;
    }

    public int getmViewWidth() {
        return mViewWidth;
    }

    public void setmViewWidth(int mViewWidth) {
        this.mViewWidth = mViewWidth;
    }

    public int getmViewHeight() {
        return mViewHeight;
    }

    public void setmViewHeight(int mViewHeight) {
        this.mViewHeight = mViewHeight;
    }

    public int getmBackgroundProcess() {
        return mBackgroundProcess;
    }

    public void setmBackgroundProcess(int mBackgroundProcess) {
        this.mBackgroundProcess = mBackgroundProcess;
    }
}
