/*
 * Animates three dots that repeatedly grow and fade, staggered so a pulse appears to travel across
 * them in a chosen direction. setupAnimations builds one infinite animator per dot. It must run
 * before startAnimation, stopAnimation or detaching, because those use the animator fields it
 * assigns. startAnimation runs all three animators and shows the view, and stopAnimation ends them
 * and sets the view GONE.
 */
package com.woxthebox.zephyr.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.woxthebox.zephyrsensor.R;

public class ConnectingAnimationView extends FrameLayout {

    /**
     * Start delays in milliseconds for the first, second and third dot in travel order. Within the
     * 1500 ms cycle the third dot lags the first by 700 ms.
     */
    private static final int DELAY_1 = 0;
    private static final int DELAY_2 = 300;
    private static final int DELAY_3 = 700;

    /**
     * Peak scale per dot in travel order, so the pulse shrinks as it travels: the first dot
     * reaches full size and the last reaches 0.6.
     */
    private static final float SCALE_1 = 1f;
    private static final float SCALE_2 = 0.8f;
    private static final float SCALE_3 = 0.6f;

    public enum Direction {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    private View mLeftDot;
    private View mMiddleDot;
    private View mRightDot;
    private Animator mLeftAnimator;
    private Animator mMiddleAnimator;
    private Animator mRightAnimator;

    public ConnectingAnimationView(Context context) {
        super(context);
    }

    public ConnectingAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectingAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftDot = findViewById(R.id.left_dot);
        mMiddleDot = findViewById(R.id.middle_dot);
        mRightDot = findViewById(R.id.right_dot);
    }

    public void setupAnimations(Direction direction) {
        // Direction only decides which end gets the first delay and largest scale. The middle dot
        // takes the second delay and scale either way.
        if (direction == Direction.RIGHT_TO_LEFT) {
            mRightAnimator = getAnimator(mRightDot, DELAY_1, SCALE_1);
            mMiddleAnimator = getAnimator(mMiddleDot, DELAY_2, SCALE_2);
            mLeftAnimator = getAnimator(mLeftDot, DELAY_3, SCALE_3);
        } else {
            mLeftAnimator = getAnimator(mLeftDot, DELAY_1, SCALE_1);
            mMiddleAnimator = getAnimator(mMiddleDot, DELAY_2, SCALE_2);
            mRightAnimator = getAnimator(mRightDot, DELAY_3, SCALE_3);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    public void startAnimation() {
        // The three animators are always started together, so checking one is enough to avoid
        // restarting a running set, which would reset its progress.
        if (!mRightAnimator.isStarted()) {
            mRightAnimator.start();
            mMiddleAnimator.start();
            mLeftAnimator.start();
        }
        setVisibility(View.VISIBLE);
    }

    public void stopAnimation() {
        mRightAnimator.end();
        mMiddleAnimator.end();
        mLeftAnimator.end();
        setVisibility(View.GONE);
    }

    private Animator getAnimator(final View dot, long delay, float maxScale) {
        // Both values share one cycle: the dot grows from zero to maxScale while its alpha falls
        // from 1 to 0, so it has faded out by the time it reaches full size.
        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scale", 0f, maxScale),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(1500);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float alpha = (Float) animation.getAnimatedValue("alpha");
                Float scale = (Float) animation.getAnimatedValue("scale");
                dot.setAlpha(alpha);
                dot.setScaleX(scale);
                dot.setScaleY(scale);
            }
        });
        return animator;
    }

}
