package com.prisalio.rn;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsHost.ShadowArguments.class)
public class ImageColorTest {
    private final JsHost host = new JsHost();

    private String colorSent(String url) {
        ((ImageColorModule) host.module("ImageColorModule")).getMostColor(url);
        JsHost.await(() -> !mockingDetails(host.emitter).getInvocations().isEmpty());
        ArgumentCaptor<ReadableMap> event = ArgumentCaptor.forClass(ReadableMap.class);
        verify(host.emitter).emit(eq("ImageColorReminder"), event.capture());
        return event.getValue().getString("color");
    }

    @Test
    public void sendsTheImagesVibrantColour() throws Exception {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(232, 16, 24));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            assertEquals("rgb(232, 16, 24)", colorSent("http://127.0.0.1:" + server.getAddress().getPort() + "/image.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sendsTheLastColourWhenTheDownloadFails() {
        assertEquals("#fff", colorSent("http://127.0.0.1:1/image.png"));
    }
}
