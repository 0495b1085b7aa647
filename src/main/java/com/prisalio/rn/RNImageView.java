/*
 * Draws one grid cell of a shared RNBitmap, stretched to the view's size, and animates its alpha.
 * It reports each finished fade to the LoadNotify it was built with.
 */
package com.prisalio.rn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * One tile of the splash logo. It appears, then reports onLoad(1); startHide fades it out, then it
 * reports onLoad(2).
 */
public class RNImageView extends View {
    public interface LoadNotify {
        void onLoad(int result);
    }

    private static final long DURATION = 300;

    private final LoadNotify notify;
    private final RNBitmap bitmap;
    private final int x;
    private final int y;
    private final Rect dst = new Rect();

    public RNImageView(Context context, LoadNotify notify, RNBitmap bitmap, int x, int y) {
        super(context);
        this.notify = notify;
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        // Starting fully transparent gives the constructor's fade a range from 0 to 1; otherwise
        // the tile would show at once.
        setAlpha(0f);
        fade(1f, 1);
    }

    public void startHide() {
        fade(0f, 2);
    }

    private void fade(float to, final int result) {
        // With a single target value the animator starts from the current alpha, so a startHide
        // during the fade-in fades from wherever it stands.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.ALPHA, to);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel, so a cancelled fade still reports its
                // result.
                notify.onLoad(result);
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dst.set(0, 0, getWidth(), getHeight());
        bitmap.drawTile(canvas, x, y, dst);
    }
}
