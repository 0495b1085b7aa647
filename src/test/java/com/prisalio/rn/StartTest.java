/*
 * Checks the start sequence: the splash animation, the update check, loading the JS app under the
 * splash, and removing the splash when JS calls hideLogo. A marker file in the cache directory
 * left by an earlier load lets a start skip the update check and load at once.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static boolean appLoaded(JsHost host) {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The app counts as loaded only when the content view holds exactly one child, a
        // ReactRootView.
        return content.getChildCount() == 1 && content.getChildAt(0) instanceof ReactRootView;
    }

    @Test
    public void splashRunsToTheLoadingViewAndJsRemovesIt() {
        List<String> seen = new ArrayList<>();
        // The listener goes on from the constructor's callback, before the splash starts, so every
        // child change is recorded; port 1 makes the update check fail.
        JsHost host = new JsHost("http://127.0.0.1:1/", started -> started.splash().setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        seen.add("+" + child.getClass().getSimpleName());
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        // a tile goes only after every tile was shown, then faded out
                        seen.add("-" + child.getClass().getSimpleName() + child.getAlpha());
                    }
                }));
        assertSame(host.activity, RNActivity.Instance);
        RNSplash splash = host.splash();
        host.showWindow();
        JsHost.await(() -> splash.getChildCount() == 2 && splash.getChildAt(1) instanceof RNLoadingView);
        int tiles = Collections.frequency(seen, "+RNImageView");
        assertTrue(tiles > 0);
        // With 3 tiles, seen starts +RNImageView three times then -RNImageView0.0 three times:
        // each tile is removed only after fading to alpha 0.
        assertEquals(Collections.nCopies(tiles, "-RNImageView0.0"), seen.subList(tiles, 2 * tiles));
        // After the tiles come the animation and then the loading view, with nothing in between.
        assertEquals(List.of("+LottieAnimationView", "+RNLoadingView"), seen.subList(2 * tiles, seen.size()));
        // the update check reported, so the JS app was loaded under the splash
        assertTrue(appLoaded(host));
        assertSame(splash, host.splash());

        ((NativeHelper) host.module("NativeHelper")).hideLogo();
        // hideLogo's removal is posted to the main looper, so the looper must run before the
        // splash is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.splash());
    }

    @Test
    public void anEarlierLoadSkipsTheUpdateCheck() throws Exception {
        File loaded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rn_loaded.txt");
        assertTrue(loaded.createNewFile());
        // The .invalid host can never resolve, so the app loads here only because the marker skips
        // the check; the marker is used up on the way.
        JsHost host = new JsHost("http://unreachable.invalid/");
        assertFalse(loaded.exists());
        assertTrue(appLoaded(host));
        assertEquals(View.VISIBLE, host.splash().getVisibility());
    }
}
