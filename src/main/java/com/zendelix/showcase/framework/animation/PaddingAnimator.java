/*
 * Tweens all four paddings together. The start values are read once, when animate is called, and
 * each frame sets every side to its start plus the animated fraction of the way to its target,
 * rounded.
 */
package com.zendelix.showcase.framework.animation;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Animates a view's padding from its current values to new ones.
 */
public final class PaddingAnimator {

    private PaddingAnimator() {
    }

    public static void animate(View view, int left, int top, int right, int bottom) {
        final int startLeft = view.getPaddingLeft();
        final int startTop = view.getPaddingTop();
        final int startRight = view.getPaddingRight();
        final int startBottom = view.getPaddingBottom();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            // A side going from 0 to 24 gets 12 at fraction 0.5, and round(7.2) = 7 at fraction
            // 0.3.
            view.setPadding(
                    Math.round(startLeft + (left - startLeft) * f),
                    Math.round(startTop + (top - startTop) * f),
                    Math.round(startRight + (right - startRight) * f),
                    Math.round(startBottom + (bottom - startBottom) * f));
        });
        // Runs with the animator's default duration and interpolator, because neither is set here.
        animator.start();
    }
}
