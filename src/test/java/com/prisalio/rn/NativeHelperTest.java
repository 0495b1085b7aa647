/*
 * Drives NativeHelper, taken from a JsHost by its JS name, the way JavaScript would. It checks the
 * intents started for links, the process kill and restart alarm, and the HTTP and image cache
 * sizes before and after clearing. It also checks the device-info array and the in-app-purchase
 * refusal. Promise methods are read back through resolved; callback methods through lists that
 * collect each argument array.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
    private final JsHost host = new JsHost();
    /**
     * JUnit builds a new test object per test, so each test gets its own host and its own record
     * of started activities.
     */
    private final NativeHelper helper = host.module("NativeHelper");

    /** Runs call as JS would and gives what its promise resolved with. */
    private static Object resolved(java.util.function.Consumer<PromiseImpl> call) {
        List<Object> answers = new ArrayList<>();
        // The resolve callback keeps args[0], while a rejection keeps the whole array. Only a call
        // that settles before accept returns gives an answer; otherwise get(0) throws
        // IndexOutOfBoundsException.
        call.accept(new PromiseImpl(args -> answers.add(args[0]), args -> answers.add(args)));
        return answers.get(0);
    }

    @Test
    public void opensLinks() {
        helper.openUrl("https://shop.example/item/1");
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://shop.example/item/1"), view.getData());

        // not installed: a plain link
        helper.openUrlUsePackage("market://item/1", "com.other.market", "com.other.market.Main");
        view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(null, view.getComponent());

        PackageInfo market = new PackageInfo();
        market.packageName = "com.other.market";
        shadowOf(host.app.getPackageManager()).installPackage(market);
        // The package is installed with a launcher activity; the test then expects an explicit
        // intent for the class name passed in, "Main", not for "Launcher".
        ComponentName launcher = new ComponentName("com.other.market", "com.other.market.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        helper.openUrlUsePackage("market://item/1", "com.other.market", "com.other.market.Main");
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(new ComponentName("com.other.market", "com.other.market.Main"), open.getComponent());
        assertEquals(Uri.parse("market://item/1"), open.getData());
    }

    @Test
    public void leavesAndRestarts() {
        helper.exit();
        // exit is expected to kill the app's own process id, which Robolectric records rather than
        // performing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed, but System.exit becomes a SecurityException carrying the
        // status, so exitApp and restartApp can run without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, helper::exitApp).getMessage());
            // Taken before restartApp, so the alarm must fall one to two seconds later: with now
            // at 10000 ms, a trigger between 11000 and 11999 passes.
            long now = System.currentTimeMillis();
            assertEquals("exit 0", assertThrows(SecurityException.class, helper::restartApp).getMessage());
            ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertTrue(alarm.getTriggerAtMs() >= now + 1000 && alarm.getTriggerAtMs() < now + 2000);
            // The alarm's pending intent must reopen RNActivity.
            Intent restart = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(RNActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            // The earlier manager is restored even if an assertion fails, so later tests can exit
            // normally.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void measuresAndClearsTheHttpCache() throws Exception {
        HttpServer server = JsHost.serve(uri -> "hello".getBytes());
        // The body is read in full and the response closed, which lets the client finish writing
        // it to its cache; the server's max-age header makes it cacheable.
        try (Response response = OkHttpClientProvider.getOkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/item").build()).execute()) {
            response.body().string();
        } finally {
            server.stop(0);
        }
        // The size comes back as a double, and it is only positive once the response above is
        // cached.
        assertTrue((double) resolved(helper::getHttpCacheSize) > 0);
        assertEquals(null, resolved(helper::clearCache));
        assertEquals(0.0, resolved(helper::getHttpCacheSize));
    }

    @Test
    public void measuresAndClearsTheImageCache() throws Exception {
        // The pipeline must be initialized before its main file cache can be read or filled.
        ImagePipelineFactory.initialize(host.app);
        assertEquals(0.0, resolved(helper::getImageCacheSize));
        ImagePipelineFactory.getInstance().getMainFileCache().insert(new SimpleCacheKey("image"),
                out -> out.write(new byte[100]));
        // Expects at least the 100 bytes written, since the cache may count more than the payload.
        assertTrue((double) resolved(helper::getImageCacheSize) >= 100);
        assertEquals(null, resolved(helper::clearImageCache));
        assertEquals(0.0, resolved(helper::getImageCacheSize));
    }

    @Test
    public void describesTheDevice() {
        List<Object[]> answers = new ArrayList<>();
        helper.getDeviceInfo(answers::add);
        Object[] info = answers.get(0);
        assertArrayEquals(new Object[]{2, info[1], "1.0", "1", Build.MODEL, Build.VERSION.RELEASE}, info);
        // The second field is not fixed by the test; it must be non-empty and, as checked below,
        // the same on a second call.
        assertNotEquals("", info[1]);
        helper.getDeviceInfo(answers::add);
        assertEquals(info[1], answers.get(1)[1]);
    }

    @Test
    public void inAppPurchaseIsNotSupported() {
        List<Object[]> answers = new ArrayList<>();
        helper.startIAPPay("product", answers::add);
        assertArrayEquals(new Object[]{"-1", "not supported"}, answers.get(0));
    }
}
