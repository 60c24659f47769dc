/*
 * One plotted sample that draws its dot and the line segments leading to it from the previous
 * sample, and animates both. updateScreenPos projects the point and its segments through a
 * GraphViewPort. drawLine then strokes the segments, clipped to a fraction of their combined x
 * span while a live animation runs, and drawPoint draws the dot at the current animated radius.
 * The tap, cancel and live animations change that state through setPointRadius and
 * setLineDistancePercent, and call invalidate on the given view each frame so it redraws.
 * addBeforeLines reads the segments' screen x positions, so those should be projected before it is
 * called.
 */
package com.woxthebox.zephyr.graph;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.woxthebox.zephyr.Utils;

import java.util.ArrayList;

public class GraphDataItem extends GraphPoint {
  public int mColor;
  public GraphDataItem mBeforeItem;
  public float mStartRadius;
  public float mCurrentRadius;
  /**
   * Fraction from 0 to 1 of the segments' total x span that is drawn while the line is animating.
   */
  public float mLineDistancePercent = 1;
  /**
   * When false, the dot is hidden except while a point animation runs. A newer item's live
   * animation sets this to false on its predecessor.
   */
  public boolean mDrawPoint = true;
  private boolean mIsAnimatingLine;
  private boolean mIsAnimatingPoint;
  private ArrayList<GraphLine> mBeforeLines;
  /**
   * Non-null only while a tap animation runs; its end listener clears it.
   */
  private AnimatorSet mTapAnimatorSet;
  private float mTouchPadding;

  public GraphDataItem(double timeStamp, double value, float startRadius, GraphDataItem beforeItem) {
    super(timeStamp, value);
    mBeforeItem = beforeItem;
    mStartRadius = startRadius;
    mCurrentRadius = startRadius;
    // The touch area is a square reaching three start radii from the centre; for example, a radius
    // of 4 gives a hit box 24 pixels wide.
    mTouchPadding = mStartRadius * 3;
  }

  @Override
  public void updateScreenPos(GraphViewPort graphViewPort) {
    super.updateScreenPos(graphViewPort);
    if (mBeforeLines != null) {
      for (GraphLine line : mBeforeLines) {
        line.updateScreenPos(graphViewPort);
      }
    }
  }

  public void addBeforeLines(ArrayList<GraphLine> lines) {
    mBeforeLines = lines;
    // drawLine takes the first line's start and the last line's end as the span, so the lines are
    // kept left to right. Only the first and last first-points are compared; if the first lies
    // right of the last, a reversed copy is stored.
    if (lines.size() > 1 && lines.get(0).mPoint1.mScreenPosX > lines.get(lines.size() - 1).mPoint1.mScreenPosX) {
      ArrayList<GraphLine> reversedLines = new ArrayList<>(lines.size());
      for (int i = lines.size() - 1; i >= 0; i--) {
        reversedLines.add(lines.get(i));
      }
      mBeforeLines = reversedLines;
    }
  }

  public void drawLine(Canvas canvas, Paint paint) {
    if (mBeforeLines != null) {
      if (mIsAnimatingLine) {
        float startX = mBeforeLines.get(0).mPoint1.mScreenPosX;
        float endX = mBeforeLines.get(mBeforeLines.size() - 1).mPoint2.mScreenPosX;
        // Example: startX 100, endX 300 and percent 0.25 give stopX 150. Each line is then cut at
        // stopX, and a line that starts past stopX gets percent 0 and draws zero length.
        float stopX = startX + ((endX - startX) * mLineDistancePercent);
        for (GraphLine line : mBeforeLines) {
          line.setLineDistancePercent(line.getDistanceXPercent(stopX));
          line.draw(canvas, paint);
        }
      } else {
        for (GraphLine line : mBeforeLines) {
          // The percent set during a live animation stays on each line, so it is put back to full
          // length here.
          line.setLineDistancePercent(1);
          line.draw(canvas, paint);
        }
      }
    }
  }

  public void drawPoint(Canvas canvas, Paint paint) {
    // mIsAnimatingPoint keeps a hidden dot visible while its radius animates, for example when a
    // tap grows it from 0.
    if (mDrawPoint || mIsAnimatingPoint) {
      // The same Paint is also used by the lines, so reset clears their stroke width before the
      // dot is filled.
      paint.reset();
      paint.setAntiAlias(true);
      paint.setColor(mColor);
      canvas.drawCircle(mScreenPosX, mScreenPosY, mCurrentRadius, paint);
    }
  }

  public boolean isTouched(float x, float y) {
    return x > mScreenPosX - mTouchPadding && x < mScreenPosX + mTouchPadding && y > mScreenPosY - mTouchPadding &&
        y < mScreenPosY + mTouchPadding;
  }

  public boolean isAnimating() {
    return mIsAnimatingPoint || mIsAnimatingLine;
  }

  @SuppressWarnings("unused") // Used by animator
  public void setLineDistancePercent(float distancePercent) {
    mLineDistancePercent = distancePercent;
  }

  @SuppressWarnings("unused") // Used by animator
  public void setPointRadius(float radius) {
    mCurrentRadius = radius;
  }

  public void cancelTapAnimation(final View graphView) {
    // The radius is read before end(), because ending the tap set jumps to its final values and
    // its end listener resets mCurrentRadius to mStartRadius.
    float radius = mCurrentRadius;
    if (mTapAnimatorSet != null) {
      mTapAnimatorSet.end();
    }
    // Shrinks from wherever the tap animation was back to the resting size, which is 0 for a
    // hidden dot.
    Animator cancelAnimator = createPointAnimation(graphView, radius, mDrawPoint ? mStartRadius : 0);
    cancelAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        mIsAnimatingPoint = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        mIsAnimatingPoint = false;
        mCurrentRadius = mStartRadius;
      }
    });
    cancelAnimator.start();
  }

  public void startTapAnimation(final View graphView) {
    // Taps are ignored while any animation runs, so tap sequences never stack.
    if (isAnimating()) {
      return;
    }

    // Visible dot: it grows from the start radius to double and back. Hidden dot: it grows from 0
    // to the start radius and back. For example, a start radius of 5 animates 5 → 10, holds, then
    // 10 → 5.
    float originalPoint = mDrawPoint ? mStartRadius : 0;
    float newPoint = mDrawPoint ? mStartRadius * 2 : mStartRadius;
    Animator increasePointAnimator = createPointAnimation(graphView, originalPoint, newPoint);
    // Serves only as a 2000 ms hold between growing and shrinking; its values are never read.
    ValueAnimator delayAnimator = ValueAnimator.ofInt(1, 2/*fake value*/);
    delayAnimator.setDuration(2000);
    Animator decreasePointAnimator = createPointAnimation(graphView, newPoint, originalPoint);

    mTapAnimatorSet = new AnimatorSet();
    mTapAnimatorSet.playSequentially(increasePointAnimator, delayAnimator, decreasePointAnimator);
    mTapAnimatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        mIsAnimatingPoint = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        mIsAnimatingPoint = false;
        mCurrentRadius = mStartRadius;
        mTapAnimatorSet = null;
      }
    });
    mTapAnimatorSet.start();
  }

  private ObjectAnimator createPointAnimation(final View graphView, float fromRadius, float toRadius) {
    // Every frame invalidates graphView so the new radius gets drawn. The 500 ms duration is a
    // default that startLiveAnimation overrides.
    ObjectAnimator pointAnimator = ObjectAnimator.ofFloat(this, "PointRadius", fromRadius, toRadius);
    pointAnimator.setInterpolator(new DecelerateInterpolator());
    pointAnimator.setDuration(500);
    pointAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        graphView.invalidate();
      }
    });
    return pointAnimator;
  }

  public void startLiveAnimation(final View graphView) {
    if (isAnimating()) {
      return;
    }

    ObjectAnimator lineAnimator = ObjectAnimator.ofFloat(this, "LineDistancePercent", 0, 1);
    lineAnimator.setDuration(350);
    lineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        graphView.invalidate();
      }
    });

    // Set to 0 before starting so the dot does not show at full size while the line is still
    // growing toward it.
    mCurrentRadius = 0;
    Animator pointAnimator = createPointAnimation(graphView, 0, mStartRadius);
    pointAnimator.setDuration(150);

    AnimatorSet liveAnimatorSet = new AnimatorSet();
    liveAnimatorSet.setInterpolator(new DecelerateInterpolator());
    // The line grows over 350 ms, then the dot grows from 0 over 150 ms. The set's decelerate
    // interpolator is applied to both child animators.
    liveAnimatorSet.playSequentially(lineAnimator, pointAnimator);
    liveAnimatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        mIsAnimatingLine = true;
        mIsAnimatingPoint = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        mIsAnimatingLine = false;
        mIsAnimatingPoint = false;
      }
    });
    liveAnimatorSet.start();

    // The previous dot shrinks from this item's start radius to 0 at the same time, outside the
    // set. When the set ends, the previous item is hidden and its radius restored, so a later tap
    // on it starts from the right size.
    if (mBeforeItem != null) {
      Animator beforeAnimator = ObjectAnimator.ofFloat(mBeforeItem, "PointRadius", mStartRadius, 0);
      beforeAnimator.setDuration(150);
      liveAnimatorSet.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mBeforeItem.mDrawPoint = false;
          mBeforeItem.setPointRadius(mStartRadius);
        }
      });
      beforeAnimator.start();
    }
  }

  public String toString(Context context) {
    // mValueX is taken as milliseconds, truncated to a long and divided to whole seconds before
    // formatting. The value is truncated to an int.
    String timeText = Utils.formatElapsedTime(new StringBuilder(12), (long) (mValueX) / 1000);
    return ((int) mValueY) + ", " + timeText;
  }

  public boolean isInViewPortX(GraphViewPort graphViewPort) {
    // True if this point or its predecessor lies horizontally inside the screen rect, so a segment
    // entering from the edge still counts. Positions are truncated to int before comparing.
    return (graphViewPort.mScreenViewRect.left <= (int) mScreenPosX &&
        graphViewPort.mScreenViewRect.right >= (int) mScreenPosX) ||
        (mBeforeItem != null && graphViewPort.mScreenViewRect.left <= (int) mBeforeItem.mScreenPosX &&
            graphViewPort.mScreenViewRect.right >= (int) mBeforeItem.mScreenPosX);
  }
}
