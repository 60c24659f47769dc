/*
 * Draws a bitmap background scaled to fit the view and centred along the spare axis. setBackground
 * stores the drawable, onSizeChanged computes the source and destination rectangles, and onDraw
 * uses them. setBackground does not recompute the rectangles, so a drawable set after sizing is
 * drawn with the old ones until the size changes again.
 */
package com.woxthebox.zephyr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class HeartRateBackgroundView extends View {
    private Rect mSourceRect = new Rect();
    private Rect mDestRect = new Rect();
    private BitmapDrawable mBitmapDrawable;

    public HeartRateBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mSourceRect.set(0, 0, mBitmapDrawable.getIntrinsicWidth(), mBitmapDrawable.getIntrinsicHeight());
        float scale;

        // Scale and center the background image
        if (mSourceRect.height() > mSourceRect.width()) {
            scale = (float) h / mSourceRect.height();
            int width = (int) (mSourceRect.width() * scale);
            int left = (int) ((w - width) / 2.0f);
            mDestRect.set(left, 0, width + left, h);
        } else {
            scale = (float) w / mSourceRect.width();
            int height = (int) (mSourceRect.height() * scale);
            int top = (int) ((h - height) / 2.0f);
            mDestRect.set(0, top, w, height + top);
        }
    }

    @Override
    public void setBackground(Drawable drawable) {
        mBitmapDrawable = (BitmapDrawable) drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmapDrawable.getBitmap(), mSourceRect, mDestRect, null);
    }
}
