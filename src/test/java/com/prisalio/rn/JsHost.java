package com.prisalio.rn;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Does the host's part for tests, as the device and JS would: starts MainApplication's RNActivity,
 * wraps the application in a ReactApplicationContext whose JS queues run inline, and takes the
 * modules from PluginManager by their JS names.
 */
public class JsHost {
    /** Arguments' maps are native; JS-only ones stand in for them. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<RNActivity> controller;
    public final RNActivity activity;
    public final ReactApplicationContext context = new ReactApplicationContext(app);
    public final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = mock(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    public final Map<String, NativeModule> modules = new HashMap<>();

    /**
     * Starts the app with its update check pointed at updateUrl; beforeShown sees the activity
     * before its window is shown and the splash starts.
     */
    public JsHost(String updateUrl, Consumer<JsHost> beforeShown) {
        RNConfig.update_url = updateUrl;
        // Robolectric leaves it null, and RN's SoLoader needs it.
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getAbsolutePath();
        controller = Robolectric.buildActivity(RNActivity.class).create().start().postCreate(null).resume();
        activity = controller.get();
        beforeShown.accept(this);
        controller.visible().topActivityResumed(true);

        MessageQueueThread inline = mock(MessageQueueThread.class);
        doAnswer(call -> {
            ((Runnable) call.getArgument(0)).run();
            return true;
        }).when(inline).runOnQueue(any());
        when(inline.isOnThread()).thenReturn(true);
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        when(queues.getJSQueueThread()).thenReturn(inline);
        when(queues.getNativeModulesQueueThread()).thenReturn(inline);
        when(queues.getUIQueueThread()).thenReturn(inline);
        CatalystInstance catalyst = mock(CatalystInstance.class);
        when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
        when(catalyst.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn(emitter);
        context.initializeWithInstance(catalyst);
        context.onHostResume(activity);
        for (NativeModule module : new PluginManager().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    public JsHost(String updateUrl) {
        this(updateUrl, host -> { });
    }

    /** Starts the app with no update server to reach. */
    public JsHost() {
        this("http://127.0.0.1:1/");
    }

    /** The splash in the window's decor view, or null once it is gone. */
    public RNSplash splash() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof RNSplash) {
                return (RNSplash) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Shows the window, as the device does; Lottie plays nothing in a hidden one. */
    public void showWindow() {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    /** Serves what answer gives for each request's URI, cacheable, on 127.0.0.1 until stopped. */
    public static HttpServer serve(Function<URI, byte[]> answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(exchange.getRequestURI());
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A PNG of one colour. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Installs WeChat, with the certificate its SDK checks. */
    public void installWeChat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's answer, as it reaches the app's wxapi.WXEntryActivity. */
    public void answerFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + WXHelper.APP_ID;
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdk, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType())
                .setClassName(app, "com.prisalio.shopping.wxapi.WXEntryActivity");
        Robolectric.buildActivity(WXHelper.class, intent).create();
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    /** Lets the main looper and its clock run until done holds, or fails after ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
