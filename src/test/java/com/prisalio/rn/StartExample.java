/*
 * Runs the app's start end to end against a local update server and prints what happens instead of
 * asserting it. It serves a folder holding one bundle, starts a host pointed at that manifest, and
 * waits for the splash to gain its second child. It then prints whether the bundle was stored,
 * calls two NativeHelper methods, and prints the splash after hideLogo.
 */
package com.prisalio.rn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisalio.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The app's start, as README.md says: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsHost.ShadowArguments.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Path folder = Files.createTempDirectory("update");
        Files.createDirectories(folder.resolve("bundles"));
        Files.writeString(folder.resolve("bundles/" + MainApplication.BUNDLE_NAME), "// the JS app\n");
        String manifest = UpdateServer.start(folder, 0);
        System.out.println("update server: " + manifest);

        JsHost host = new JsHost(manifest);
        host.showWindow();
        // The splash reaching two children marks the end of its animation; the printed class name
        // shows which view came second.
        JsHost.await(() -> host.splash().getChildCount() == 2);
        System.out.println("splash ended with " + host.splash().getChildAt(1).getClass().getSimpleName());
        System.out.println("bundle stored: " + Files.exists(Path.of(RNConfig.get_root_path(host.app) + MainApplication.BUNDLE_NAME)));

        NativeHelper helper = host.module("NativeHelper");
        // The callback only prints, so whatever arguments getDeviceInfo passes show up in the
        // output.
        helper.getDeviceInfo(args -> System.out.println("getDeviceInfo: " + Arrays.toString(args)));
        helper.hideLogo();
        // hideLogo's work is posted to the main looper, so it runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash after hideLogo: " + host.splash());
    }
}
