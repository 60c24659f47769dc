/*
 * Maps graph values to pixels. It holds the visible value window (left, right, bottom, top), the
 * limits that window is clamped to, and the screen rect it is drawn into. setViewPort, zoom and
 * move place the window by centre, by fraction of the full range, or by offset. toScreenView
 * converts values to pixel positions, flipping y so larger values appear higher, and toContentView
 * converts pixel deltas back to value deltas. Zoom sizes are fractions of the limit range, so the
 * limits decide what a zoom level shows.
 */
package com.woxthebox.zephyr.graph;

import android.graphics.Rect;

public class GraphViewPort {
  /**
   * The pixel area the window is drawn into.
   */
  public Rect mScreenViewRect;
  public double mContentWidth;
  /**
   * Used as the width and height when setViewPort is given 0.
   */
  public double mContentHeight;
  /**
   * Fraction of the full limit range shown on each axis; 1 shows the whole range.
   */
  public double mZoomValueX = 1;
  public double mZoomValueY = 1;

  // Visible bounds and their limits
  public double mTop;
  public double mRight;
  public double mBottom;
  public double mLeft;
  /**
   * By default bottom and left are clamped at 0, while top and right are effectively unbounded.
   */
  public double mMaxTop = Double.MAX_VALUE;
  public double mMinBottom = 0;
  public double mMinLeft = 0;
  public double mMaxRight = Double.MAX_VALUE;

  public GraphViewPort() {
    mScreenViewRect = new Rect();
  }

  public GraphViewPort(Rect rect) {
    mScreenViewRect = new Rect();
    mScreenViewRect.set(rect);
  }

  public void setScreenViewRect(int x, int y, int width, int height) {
    mScreenViewRect.set(x, y, x + width, y + height);
  }

  public void setContentSize(double width, double height) {
    mContentWidth = width;
    mContentHeight = height;
  }

  public void setMaxMinValues(double minLeft, double maxRight, double minBottom, double maxTop) {
    mMinLeft = minLeft;
    mMaxRight = maxRight;
    mMinBottom = minBottom;
    mMaxTop = maxTop;
  }

  public void setViewPortWidth(double width) {
    setViewPort(getCenterX(), getCenterY(), width, getHeight());
  }

  /**
   * x and y are the centre. Each edge is clamped on its own, and the far edge is derived from the
   * already clamped near edge, so clamping shifts the window. Example: minLeft 0, centre 10 and
   * width 40 give left 0 and right 40.
   */
  public void setViewPort(double x, double y, double width, double height) {
    if (width == 0) {
      width = mContentWidth;
    }
    if (height == 0) {
      height = mContentHeight;
    }
    setLeft(x - width / 2);
    setTop(y + height / 2);
    setRight(mLeft + width);
    setBottom(mTop - height);
  }

  public void setPosition(double x, double y) {
    setViewPort(x, y, getWidth(), getHeight());
  }

  public void zoom(double scaleX, double scaleY) {
    mZoomValueX *= scaleX;
    mZoomValueY *= scaleY;
    setZoomValues(mZoomValueX, mZoomValueY);
  }

  public void setZoomValues(double zoomValueX, double zoomValueY) {
    mZoomValueX = zoomValueX;
    mZoomValueY = zoomValueY;
    // Example: limits from 0 to 600 on x with zoom 0.5 give a width of 300 around the current
    // centre.
    setViewPort(getCenterX(), getCenterY(), getMaxWidth() * mZoomValueX, getMaxHeight() * mZoomValueY);
  }

  public void move(double dx, double dy) {
    // Each axis is panned separately. At a limit the window is moved flush against it and keeps
    // its size; for example, with top 90, maxTop 100 and dy 20, top becomes 100 and bottom rises
    // by 10.
    double oldTop = mTop;
    double oldBottom = mBottom;
    if (mTop + dy > mMaxTop) {
      mTop = mMaxTop;
      mBottom += mMaxTop - oldTop;
    } else if (mBottom + dy < mMinBottom) {
      mBottom = mMinBottom;
      mTop += mMinBottom - oldBottom;
    } else {
      mTop += dy;
      mBottom += dy;
    }

    double oldRight = mRight;
    double oldLeft = mLeft;
    if (mRight + dx > mMaxRight) {
      mRight = mMaxRight;
      mLeft += mMaxRight - oldRight;
    } else if (mLeft + dx < mMinLeft) {
      mLeft = mMinLeft;
      mRight += mMinLeft - oldLeft;
    } else {
      mLeft += dx;
      mRight += dx;
    }
  }

  private void setTop(double value) {
    mTop = value;
    if (mTop > mMaxTop) {
      mTop = mMaxTop;
    }
  }

  private void setBottom(double value) {
    mBottom = value;
    if (mBottom < mMinBottom) {
      mBottom = mMinBottom;
    }
  }

  private void setLeft(double value) {
    mLeft = value;
    if (mLeft < mMinLeft) {
      mLeft = mMinLeft;
    }
  }

  private void setRight(double value) {
    mRight = value;
    if (mRight > mMaxRight) {
      mRight = mMaxRight;
    }
  }

  public double getCenterX() {
    return mLeft + getWidth() / 2;
  }

  public double getCenterY() {
    return mBottom + getHeight() / 2;
  }

  public double getMaxWidth() {
    return mMaxRight - mMinLeft;
  }

  public double getMaxHeight() {
    return mMaxTop - mMinBottom;
  }

  public double getWidth() {
    return mRight - mLeft;
  }

  public double getHeight() {
    return mTop - mBottom;
  }

  public float toScreenViewX(double posX) {
    // Pixels per value unit. Example: a rect 1000 pixels wide showing values 0 to 500 gives 2 per
    // unit, so value 100 maps to left + 200.
    double pixelsPerUnit = mScreenViewRect.width() / getWidth();
    return (float) (mScreenViewRect.left + (posX - mLeft) * pixelsPerUnit);
  }

  public float toScreenViewY(double posY) {
    // y is measured upward from the rect's bottom edge, so mBottom maps to the bottom edge and
    // mTop maps to rect.top.
    double offset = (posY - mBottom) * (mScreenViewRect.height() / getHeight());
    return (float) (mScreenViewRect.top + mScreenViewRect.height()) - (float) offset;
  }

  public double toContentViewDx(double dx) {
    // Scales a pixel distance without any offset, which suits drag deltas rather than absolute
    // positions.
    return dx / (mScreenViewRect.width() / getWidth());
  }

  public double toContentViewDy(double dy) {
    return dy / (mScreenViewRect.height() / getHeight());
  }

  @Override
  public String toString() {
    return "Left: " + mLeft + " mRight: " + mRight + " mTop: " + mTop + " mBottom: " + mBottom +
        " mWidth: " + getWidth() + " mHeight: " + getHeight();
  }
}
