/*
 * Exercises CodeUpdater against a local UpdateServer that serves a temporary folder. JUnit builds
 * a new instance per test, so each test gets a fresh folder holding a new bundle and one image.
 * Each update is awaited through its callback, where 1 means files were stored, 0 nothing to do
 * and 2 failure. The tests then check what landed under RNConfig.get_root_path, the bundle the
 * next start would run, and what NativeHelper hands to JS.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.prisalio.server.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Path folder;
    private JsHost host;
    private CodeUpdater updater;
    private String root;

    public UpdateTest() throws Exception {
        folder = Files.createTempDirectory("update");
        Files.createDirectories(folder.resolve("bundles"));
        Files.createDirectories(folder.resolve("images"));
        Files.writeString(folder.resolve("bundles/" + MainApplication.BUNDLE_NAME), "// new JS app\n");
        Files.write(folder.resolve("images/banner.png"), new byte[]{1, 2, 3, 4});
    }

    @Before
    public void startApp() throws Exception {
        host = new JsHost();
        updater = host.module("CodeUpdater");
        root = RNConfig.get_root_path(host.app);
        // the same bytes as the app's own asset: nothing to fetch
        try (InputStream asset = host.app.getAssets().open("wx.jpg")) {
            Files.write(folder.resolve("wx.jpg"), asset.readAllBytes());
        }
    }

    private Object[] update(String manifest) {
        // The manifest is set in RNConfig as well as passed to update, so both places point at the
        // same server.
        RNConfig.update_url = manifest;
        List<Object[]> answers = new ArrayList<>();
        updater.update(manifest, answers::add);
        JsHost.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    private String bundleFile() throws Exception {
        ReactNativeHost rnHost = ((ReactApplication) host.app).getReactNativeHost();
        // getJSBundleFile is protected, so it is called by reflection to see which bundle the next
        // start would load.
        Method method = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
        method.setAccessible(true);
        return (String) method.invoke(rnHost);
    }

    @Test
    public void fetchesOnlyChangedFilesThenHasNothingToDo() throws Exception {
        String manifest = UpdateServer.start(folder, 0);
        // Before any update there is no stored bundle file.
        assertNull(bundleFile());
        assertArrayEquals(new Object[]{1}, update(manifest));
        assertEquals("// new JS app\n", Files.readString(Path.of(root + MainApplication.BUNDLE_NAME)));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(Path.of(root + "images/banner.png")));
        assertFalse(Files.exists(Path.of(root + "wx.jpg")));
        // A second update against the same manifest finds every md5 already matching and answers
        // 0.
        assertArrayEquals(new Object[]{0}, update(manifest));
        // the next start runs the stored bundle
        assertEquals(root + MainApplication.BUNDLE_NAME, bundleFile());
    }

    @Test
    public void updatedFilesReachJs() throws Exception {
        update(UpdateServer.start(folder, 0));
        NativeHelper helper = host.module("NativeHelper");
        assertEquals("file:///" + root + "images/banner.png", helper.fullFilePath("images/banner.png"));
        assertEquals("asset:wx.jpg", helper.fullFilePath("wx.jpg"));
        assertEquals("// new JS app\n", helper.readTextFromFile(MainApplication.BUNDLE_NAME));
        Files.writeString(Path.of(root).getParent().resolve("secret.txt"), "outside");
        // Paths that climb out of the root are refused with null even when the file exists.
        assertNull(helper.readTextFromFile("../secret.txt"));
    }

    @Test
    public void aFileThatFailsItsMd5IsNotKept() throws Exception {
        String manifest = UpdateServer.start(folder, 0);
        // The manifest's md5 was computed when the server started, so the changed bytes fail the
        // check and the update answers 2.
        Files.writeString(folder.resolve("bundles/" + MainApplication.BUNDLE_NAME), "// corrupted\n");
        assertArrayEquals(new Object[]{2}, update(manifest));
        assertFalse(Files.exists(Path.of(root + MainApplication.BUNDLE_NAME)));
        Files.writeString(Path.of(root + MainApplication.BUNDLE_NAME), "// old\n");
        // An existing bundle is kept as it was when its replacement fails the check.
        assertArrayEquals(new Object[]{2}, update(manifest));
        assertEquals("// old\n", Files.readString(Path.of(root + MainApplication.BUNDLE_NAME)));
    }

    @Test
    public void anUnreachableServerFails() {
        assertArrayEquals(new Object[]{2}, update("http://127.0.0.1:1/"));
    }

    @Test
    public void aCancelledUpdateAnswersNothing() throws Exception {
        List<Object[]> answers = new ArrayList<>();
        updater.update("http://127.0.0.1:1/", answers::add);
        updater.cancelUpdate();
        // The sleep gives the failed background attempt time to finish, and idling then runs
        // anything it posted; a cancelled update must still answer nothing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
    }
}
