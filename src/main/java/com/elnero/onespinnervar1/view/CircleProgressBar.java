/*
 * Draws progress as a stroked arc, red until setColor is called, starting at the top and running
 * clockwise; progress is read as a percentage. setProgress redraws at once, while
 * setProgressWithAnimation animates from the current value through the "progress" property.
 */
package com.elnero.onespinnervar1.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(12f);
        mPaint.setColor(Color.RED);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setProgressWithAnimation(float progress) {
        // ObjectAnimator finds setProgress by the property name "progress", so renaming that
        // setter would stop the animation.
        ObjectAnimator.ofFloat(this, "progress", mProgress, progress).setDuration(500).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An 8-pixel inset keeps the 12-pixel stroke, which is centred on the oval's edge, inside
        // the view.
        mRect.set(8, 8, getWidth() - 8, getHeight() - 8);
        // Starts at -90 degrees, the top. A progress of 25 sweeps 360 * 25 / 100 = 90 degrees, a
        // quarter circle.
        canvas.drawArc(mRect, -90, 360 * mProgress / 100, false, mPaint);
    }
}
