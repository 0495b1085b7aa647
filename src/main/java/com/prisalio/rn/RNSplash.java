/*
 * Shows a startup splash: a full-screen grid of square logo tiles, then a Lottie loading
 * animation, and reports progress through LoadingNotifier. Once the view is attached, the posted
 * block sizes the grid from the display, adds one RNImageView per cell, prepares the animation,
 * and starts checkUpdate. The field step picks how onLayout places children: 1 is the tile grid
 * and 2 is the animation plus the loading view. onLoad counts calls until all tiles have reported,
 * then either fades the tiles out or swaps them for the animation.
 */
package com.prisalio.rn;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.prisalio.shopping.R;

import java.io.File;

public class RNSplash extends ViewGroup implements RNImageView.LoadNotify {
    private final RNBitmap bitmap;
    /**
     * The grid has 14 columns but itemSize is the width divided by 13. With the half-tile offset
     * in onLayout, the extra column overhangs both screen edges.
     */
    private final int columnCount = 14;
    /**
     * These defaults stay in use if the display reports a zero size. A totalCount of 1 makes the
     * first onLoad call complete the count.
     */
    private int itemSize = 1;
    private int rowCount = 1;
    private int loadCount = 0;
    private int totalCount = 1;
    private int step = 1;
    private final LoadingNotifier loadingNotifier;
    private LottieAnimationView animationView=null;

    public RNSplash(Context context, LoadingNotifier loadingNotifier) {
        super(context);
        this.loadingNotifier = loadingNotifier;
        this.setBackgroundColor(Color.WHITE);

        bitmap = new RNBitmap();
        // Loads the logo cut into a 16 by 6 grid of tiles. The wrap limits in the loop below must
        // match these two numbers.
        bitmap.fromResource(context.getResources(), R.mipmap.logo, 16, 6);
        // Posted so that it runs on the UI thread after construction, once the view can add
        // children.
        this.post(() -> {
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            if (width > 0 && height > 0) {
                // Worked example: on a 1080 by 1920 screen, itemSize is 1080 / 13 = 83. rowCount
                // is 1920 / 83 + 2 = 25, and totalCount is 14 * 25 = 350 tiles.
                itemSize = width / 13;
                rowCount = height / itemSize + 2;
                totalCount = columnCount * rowCount;

                // tile coordinates within the 16x6 logo grid, wrapping around
                int x = 0;
                int y = 0;
                // Tiles take logo cells in row-major order. x runs over 0 to 15, and y advances
                // each time x wraps. After all 96 cells the sequence starts again from (0, 0).
                for (int i = 0; i < columnCount; i++) {
                    for (int t = 0; t < rowCount; t++) {
                        addView(new RNImageView(getContext(), this, bitmap, x, y));
                        x++;
                        if (x >= 16) {
                            x = 0;
                            y++;
                            if (y >= 6) {
                                x = 0;
                                y = 0;
                            }
                        }
                    }
                }
                // Built only after the tiles exist, so the animation's listener is attached before
                // any load can finish.
                initAnimation();
            } else {
                // With no usable display size, no tiles are created and the notifier is told at
                // once.
                loadingNotifier.onLoad(100);
            }
            // The update check runs in both branches, so the notifier gets an update result even
            // when there are no tiles.
            checkUpdate();
        });
    }

    private void checkUpdate() {
        // The cache marker file is consumed on first sight. While it is present, the network check
        // is skipped and the notifier receives 3.
        File file = new File(getContext().getCacheDir().getAbsolutePath() + "/rn_loaded.txt");
        if (file.exists()) {
            file.delete();
            loadingNotifier.onLoad(3);
        } else {
            RNUpdater updater = new RNUpdater(RNConfig.get_root_path(getContext()), new RNUpdater.RNUpdaterNotifier() {
                @Override
                public void onStartUpdate(int totalSize) {

                }

                @Override
                public void onProgress(int downloadSize) {

                }

                @Override
                public void onFinishUpdate(int updateResult) {
                    // The updater's result code is ignored here. Any finish, whether success, no
                    // update or failure, is reported as 1.
                    loadingNotifier.onLoad(1);
                }
            });
            updater.checkUpdate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (step == 1) {
            int count = getChildCount();
            // The grid starts half a tile up and to the left, so the tiles overhang every edge.
            int x = -itemSize / 2;
            int y = -itemSize / 2;
            int child = 0;
            // Layout waits until every tile has been added. An earlier layout pass leaves the
            // children unplaced.
            if (count < totalCount)
                return;
            for (int i = 0; i < rowCount; i++) {
                x = -itemSize / 2;
                for (int c = 0; c < columnCount; c++) {
                    View view = getChildAt(child);
                    child++;
                    view.layout(x, y, x + itemSize, y + itemSize);
                    x += itemSize;
                }
                y += itemSize;
            }
        } else if (step == 2) {
            // The animation gets a square two thirds of the view's width. It is centred
            // horizontally and placed a third of the way down the leftover height. Example: on a
            // 1080 by 1920 view the square is 720 pixels wide at x 180 and y 400.
            int width = (int) (getWidth() / 1.5f);
            int x = (getWidth() - width) / 2;
            int y = (getHeight() - width) / 3;
            if (getChildCount() > 0) {
                View animation = getChildAt(0);
                animation.layout(x, y, x + width, y + width);
            }
            if (getChildCount() > 1) {
                View loading = getChildAt(1);
                // The loading view added when the animation ends covers the whole view.
                loading.layout(l, t, r, b);
            }
        }
    }


    @Override
    public void onLoad(int result) {
        // Only the call that completes totalCount acts, and the counter resets so the next full
        // round can act again. The result passed by that last call alone picks the branch.
        loadCount++;
        if (loadCount >= totalCount) {
            loadCount = 0;
            if (result == 1) {
                this.setBackgroundColor(Color.TRANSPARENT);
                int len = getChildCount();
                for (int i = 0; i < len; i++) {
                    ((RNImageView) getChildAt(i)).startHide();
                }
            } else {
                // Every tile is dropped and layout switches to step 2, so the animation becomes
                // child 0.
                removeAllViews();
                step = 2;
                if(animationView!=null){
                    addView(animationView);
                    animationView.playAnimation();
                }
            }
        }
    }

    private void initAnimation() {
        animationView = new LottieAnimationView(getContext());
        animationView.setImageAssetsFolder("loading/images");
        animationView.setAnimation("loading/data.json");
        animationView.setRepeatCount(0);
        // Plays only the second half of the animation. A repeat count of 0 plays it once, after
        // which onAnimationEnd fires.
        animationView.setMinAndMaxProgress(0.5f, 1f);
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This becomes child 1, which step 2 layout stretches over the full view.
                addView(new RNLoadingView(getContext()));
                loadingNotifier.onLoad(11);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                loadingNotifier.onLoad(12);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Handles an onLoad that has already switched to step 2 while animationView was still
        // null. In that case onLoad could not start the animation, so it is started here.
        if(step==2){
            addView(animationView);
            animationView.playAnimation();
        }
    }
}
