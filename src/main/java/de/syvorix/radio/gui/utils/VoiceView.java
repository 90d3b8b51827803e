/*
 * Draws a voice level circle. animateRadius moves the radius with a short ValueAnimator that
 * redraws on each frame, and setPaused only swaps the paint colour and redraws. The radius starts
 * at 0, so nothing is visible before the first animateRadius call.
 */
package de.syvorix.radio.gui.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in the centre of the view whose radius follows the recording level; grey while
 * the recording is paused.
 */
public class VoiceView extends View {
    private static final int COLOR_RECORDING = Color.parseColor("#bb261a");
    private static final int COLOR_PAUSED = Color.GRAY;
    /**
     * Milliseconds, so each level change takes 80 ms to reach its new radius.
     */
    private static final long ANIMATION_DURATION = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ValueAnimator animator;

    public VoiceView(Context context) {
        super(context);
        init();
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_RECORDING);
    }

    /**
     * Animates the circle from its current radius to the given radius in pixels.
     */
    public void animateRadius(float newRadius) {
        // Stops the running animation so two animators never write radius in turn.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the radius drawn now, which may be a value in the middle of an animation.
        // For example, a jump from 10 to 40 that is cut off at 25 continues from 25.
        animator = ValueAnimator.ofFloat(radius, newRadius);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setPaused(boolean paused) {
        paint.setColor(paused ? COLOR_PAUSED : COLOR_RECORDING);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is used as given; no clamping to the view size happens here.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
