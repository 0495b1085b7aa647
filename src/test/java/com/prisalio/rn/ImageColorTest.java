/*
 * Tests ImageColorModule.getMostColor through a JsHost. Each test waits for the mocked emitter to
 * be called, then reads the "color" field of the ImageColorReminder event. One serves a
 * single-colour PNG from a local server; the other points at a port with nothing served.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;

import android.graphics.Color;

import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsHost.ShadowArguments.class)
public class ImageColorTest {
    private final JsHost host = new JsHost();

    private String colorSent(String url) {
        ((ImageColorModule) host.module("ImageColorModule")).getMostColor(url);
        // The colour arrives asynchronously, so this polls until the emitter records any call at
        // all.
        JsHost.await(() -> !mockingDetails(host.emitter).getInvocations().isEmpty());
        ArgumentCaptor<ReadableMap> event = ArgumentCaptor.forClass(ReadableMap.class);
        verify(host.emitter).emit(eq("ImageColorReminder"), event.capture());
        return event.getValue().getString("color");
    }

    @Test
    public void sendsTheImagesVibrantColour() throws Exception {
        HttpServer server = JsHost.serve(uri -> JsHost.png(Color.rgb(232, 16, 24)));
        try {
            assertEquals("rgb(232, 16, 24)", colorSent("http://127.0.0.1:" + server.getAddress().getPort() + "/image.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sendsTheLastColourWhenTheDownloadFails() {
        // Nothing is served on port 1, so the download fails; the test expects "#fff".
        assertEquals("#fff", colorSent("http://127.0.0.1:1/image.png"));
    }
}
