/*
 * A straight segment between two GraphPoints, with a stroke colour and width, an optional text
 * label anchored at the first point, and a drawn fraction. updateScreenPos projects both points,
 * and setFixedScreenPos can pin either axis in pixels. draw strokes from point1 toward point2,
 * stopping at mLineDistancePercent of the way, which GraphDataItem changes during its live
 * animation.
 */
package com.woxthebox.zephyr.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

public class GraphLine {
  public GraphPoint mPoint1 = new GraphPoint();
  public GraphPoint mPoint2 = new GraphPoint();
  public int mWidth = 2;
  public int mColor = Color.RED;
  public float mLineDistancePercent = 1;
  private String mText;
  private TextPaint mTextPaint;
  private Rect mTextRect;
  private int mTextMargin = 10;
  private TextAlignment mTextAlignment;

  public GraphLine(int color, int width) {
    mColor = color;
    mWidth = width;
  }

  /**
   * Swaps the values, not the point objects, so point1 ends up with the smaller x value while each
   * object keeps its own fixed-axis flags.
   */
  public void fixPointsOrder() {
    if (mPoint2.mValueX < mPoint1.mValueX) {
      double temp1 = mPoint2.mValueX; // Save x value
      double temp2 = mPoint2.mValueY; // Save y value
      mPoint2.setValues(mPoint1.mValueX, mPoint1.mValueY);
      mPoint1.setValues(temp1, temp2);
    }
  }

  /**
   * Returns the share of this line's screen width that lies left of stopX, clamped to 0..1. For a
   * line from 100 to 200: stopX 150 gives 0.5, 250 gives 1 and 80 gives 0. A zero-width line with
   * stopX past it divides to infinity, which min clamps to 1.
   */
  public float getDistanceXPercent(float stopX) {
    float lineDistance = mPoint2.mScreenPosX - mPoint1.mScreenPosX;
    float targetDistance = stopX - mPoint1.mScreenPosX;
    if (targetDistance > 0) {
      return Math.min(1, targetDistance / lineDistance);
    }
    return 0;
  }

  public void setText(String text, TextPaint textPaint, TextAlignment alignment) {
    mText = text;
    mTextPaint = textPaint;
    mTextAlignment = alignment;
    mTextRect = new Rect();
    // The bounds are measured once here and reused by draw for placement, so the layout reflects
    // the paint as it was at this call.
    mTextPaint.getTextBounds(mText, 0, text.length(), mTextRect);
  }

  public void setLineDistancePercent(float lineDistancePercent) {
    mLineDistancePercent = lineDistancePercent;
  }

  public void draw(Canvas canvas, Paint paint) {
    paint.reset();
    paint.setAntiAlias(true);
    paint.setColor(mColor);
    paint.setStrokeWidth(mWidth);
    // Linear interpolation from point1 toward point2; percent 0.5 ends the line at the midpoint.
    float stopY = mPoint1.mScreenPosY + ((mPoint2.mScreenPosY - mPoint1.mScreenPosY) * mLineDistancePercent);
    float stopX = mPoint1.mScreenPosX + ((mPoint2.mScreenPosX - mPoint1.mScreenPosX) * mLineDistancePercent);
    canvas.drawLine(mPoint1.mScreenPosX, mPoint1.mScreenPosY, stopX, stopY, paint);

    if (mText != null) {
      // LEFT draws a horizontal leader to the left of point1, as long as the text width plus
      // margin, and sets the text on it, raised by the stroke width. BOTTOM centres the text under
      // point1, one text height plus the margin below it.
      if (mTextAlignment == TextAlignment.LEFT) {
        canvas.drawLine(mPoint1.mScreenPosX - mTextRect.width() - mTextMargin, mPoint1.mScreenPosY, mPoint1.mScreenPosX,
                        mPoint1.mScreenPosY, paint);
        canvas.drawText(mText, mPoint1.mScreenPosX - mTextRect.width() - mTextMargin,
                        mPoint1.mScreenPosY - mWidth, mTextPaint);
      } else {
        canvas.drawText(mText, mPoint1.mScreenPosX - (mTextRect.width() / 2),
                        mPoint1.mScreenPosY + mTextRect.height() + mTextMargin, mTextPaint);
      }
    }
  }

  public void setFixedScreenPos(boolean x, boolean y) {
    // A fixed axis keeps whatever pixel value was written directly, and updateScreenPos then skips
    // that axis.
    mPoint1.mFixedScreenPosX = x;
    mPoint1.mFixedScreenPosY = y;
    mPoint2.mFixedScreenPosX = x;
    mPoint2.mFixedScreenPosY = y;
  }

  public void updateScreenPos(GraphViewPort graphViewPort) {
    mPoint1.updateScreenPos(graphViewPort);
    mPoint2.updateScreenPos(graphViewPort);
  }

  public enum TextAlignment {
    LEFT,
    BOTTOM
  }
}
