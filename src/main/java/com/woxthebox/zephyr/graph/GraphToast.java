/*
 * A layout that briefly shows a heart rate and a time. show fades it in, holds for 1.5 s, fades it
 * out and then hides it. If a show is already running, the running show is ended, the view fades
 * from its current alpha to zero over 250 ms, and show restarts with the new texts. Calls that
 * arrive during that fade are dropped. The two animator fields are the only state, and each is
 * non-null while its animation runs. The text views are looked up in onFinishInflate, so they
 * exist only after inflation from a layout that contains those ids.
 */
package com.woxthebox.zephyr.graph;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.woxthebox.zephyrsensor.R;

public class GraphToast extends LinearLayout {
  private TextView mHeartRate;
  private TextView mTime;
  private AnimatorSet mShowAnimatorSet;
  /**
   * Non-null only during the cancel fade; while set, show and cancelAndShow return immediately.
   */
  private Animator mCancelAndShowAnimator;

  public GraphToast(Context context) {
    super(context);
  }

  public GraphToast(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GraphToast(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    mHeartRate = (TextView) findViewById(R.id.graph_toast_heart_rate);
    mTime = (TextView) findViewById(R.id.graph_toast_time);
  }

  public boolean isShowing() {
    return getVisibility() == View.VISIBLE;
  }

  private void cancelAndShow(final GraphView graphView, final String heartRate, final String time) {
    if (mCancelAndShowAnimator != null) {
      return;
    }

    // Alpha is read before end(), because ending the show set jumps to alpha 0 and its listener
    // makes the view invisible.
    float alpha = getAlpha();
    if (mShowAnimatorSet != null) {
      mShowAnimatorSet.end();
    }
    mCancelAndShowAnimator = createFadeAnimator(graphView, alpha, 0);
    mCancelAndShowAnimator.setDuration(250);
    mCancelAndShowAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        // Made visible again because ending the show set has just hidden the view.
        setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Cleared before calling show, which would otherwise return at its first check.
        // mShowAnimatorSet is already null here because end() ran its listener, so show starts a
        // fresh sequence.
        mCancelAndShowAnimator = null;
        show(graphView, heartRate, time);
      }
    });
    mCancelAndShowAnimator.start();
  }

  public void show(final GraphView graphView, final String heartRate, final String time) {
    if (mCancelAndShowAnimator != null) {
      return;
    }

    if (mShowAnimatorSet != null) {
      cancelAndShow(graphView, heartRate, time);
      return;
    }

    Animator fadeInAnimator = createFadeAnimator(graphView, 0, 1);
    // Acts only as a 1500 ms hold between fading in and fading out; its values are never read.
    ValueAnimator delayAnimator = ValueAnimator.ofInt(1, 2/*fake value*/);
    delayAnimator.setDuration(1500);
    Animator fadeOutAnimator = createFadeAnimator(graphView, 1, 0);

    mShowAnimatorSet = new AnimatorSet();
    mShowAnimatorSet.playSequentially(fadeInAnimator, delayAnimator, fadeOutAnimator);
    mShowAnimatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        // The texts are set when the set starts, not when show is called.
        mHeartRate.setText(heartRate);
        mTime.setText(time);
        setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        mShowAnimatorSet = null;
        // INVISIBLE keeps the layout space, and isShowing reports false from here on.
        setVisibility(View.INVISIBLE);
      }
    });
    mShowAnimatorSet.start();
  }

  private Animator createFadeAnimator(final GraphView graphView, float from, float to) {
    Animator animator = ObjectAnimator.ofFloat(this, "alpha", from, to);
    animator.setInterpolator(new DecelerateInterpolator());
    // Each fade lasts 1000 ms unless overridden, as cancelAndShow does with 250 ms. graphView is
    // invalidated only when each fade ends, not on every frame.
    animator.setDuration(1000);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        graphView.invalidate();
      }
    });
    return animator;
  }
}
