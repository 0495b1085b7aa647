/*
 * Drives ShareModule and WXHelper inside a Robolectric activity and checks what each share asks
 * Android to start and what the callback answers. Facebook and Messenger dialogs are started for a
 * result, and finishDialog plays FacebookActivity's part by feeding back a protocol result. WeChat
 * requests are read back from the started intent's extras, and WeChat's reply is injected through
 * the host. The system share sheet is checked through the chooser intent and the send intent it
 * wraps. Every callback answer is an Object array appended to answers, and the tests read those
 * entries back.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsHost.ShadowArguments.class)
public class ShareTest {
    /**
     * Each test gets its own host, so started activities and registered modules never carry over
     * between tests.
     */
    private final JsHost host = new JsHost();
    private final ShareModule share = host.module("UMShareModule");
    /**
     * A thread-safe list, because answers that follow a web fetch arrive on another thread while
     * the test polls with JsHost.await.
     */
    private final List<Object[]> answers = new CopyOnWriteArrayList<>();

    /**
     * Writes a blue PNG to the same cache file on every call, so later calls overwrite it and
     * always return the same path.
     */
    private File image() throws Exception {
        File file = new File(host.app.getCacheDir(), "item.png");
        Files.write(file.toPath(), JsHost.png(Color.BLUE));
        return file;
    }

    /** Ends the Facebook dialog that was started, as FacebookActivity would; gives the answer. */
    private Object[] finishDialog(Bundle results, FacebookException error) {
        // Takes the dialog the last share started; the assertion fails if the share went anywhere
        // but FacebookActivity.
        Intent dialog = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        shadowOf(host.activity).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, results, error));
        // Relies on the module answering while receiveResult runs, so the newest entry is this
        // dialog's answer.
        return answers.get(answers.size() - 1);
    }

    @Test
    public void facebookAndMessengerShareLinksThenText() throws Exception {
        FacebookSdk.sdkInitialize(host.app);
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        Bundle cancelled = new Bundle();
        cancelled.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "cancel");
        // Platform 7 is the Facebook dialog and 14 the Messenger one; a completion gesture of
        // "cancel" yields {-1, "Cancelled"}.
        share.share("text", null, "https://shop.example/item/1", "title", 7, answers::add);
        assertArrayEquals(new Object[]{-1, "Cancelled"}, finishDialog(cancelled, null));
        share.share("text", null, "https://shop.example/item/1", "title", 14, answers::add);
        assertArrayEquals(new Object[]{1, null}, finishDialog(new Bundle(), null));
        // no link: the image is shared as a photo
        share.share("text", image().getPath(), null, "title", 7, answers::add);
        assertArrayEquals(new Object[]{0, "no app"}, finishDialog(null, new FacebookException("no app")));
        share.share("text", Uri.fromFile(image()).toString(), null, "title", 14, answers::add);
        assertArrayEquals(new Object[]{1, null}, finishDialog(new Bundle(), null));

        // With neither image nor link, Messenger is not a dialog but a plain send intent aimed at
        // its package.
        share.share("just text", null, null, "title", 14, answers::add);
        Intent send = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.facebook.orca", send.getPackage());
        assertEquals("just text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private SendMessageToWX.Req sentToWeChat() {
        // Rebuilds the WeChat request from the extras of the next started activity, which also
        // takes that activity off the queue.
        return new SendMessageToWX.Req(shadowOf(host.activity).getNextStartedActivity().getExtras());
    }

    @Test
    public void weChatSharesTextLinksAndImages() throws Exception {
        host.installWeChat();
        // Platform 2 sends to a chat (WXSceneSession) and platform 3 to the timeline; text alone
        // becomes a text message.
        share.share("hello", null, null, "title", 2, answers::add);
        SendMessageToWX.Req text = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene);
        assertEquals(WXMediaMessage.IMediaObject.TYPE_TEXT, text.message.getType());

        // A link turns the message into a web page, and the local image supplies its thumbnail
        // bytes.
        share.share("hello", Uri.fromFile(image()).toString(), "https://shop.example/item/1", "title", 3, answers::add);
        SendMessageToWX.Req link = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, link.scene);
        assertEquals("https://shop.example/item/1", ((WXWebpageObject) link.message.mediaObject).webpageUrl);
        assertNotNull(link.message.thumbData);

        share.share("hello", image().getPath(), null, "title", 2, answers::add);
        SendMessageToWX.Req picture = sentToWeChat();
        assertEquals(WXMediaMessage.IMediaObject.TYPE_IMAGE, picture.message.getType());
        assertNotNull(picture.message.thumbData);
        // ISO-8859-1 maps each byte to one char, so the red PNG's bytes survive the String
        // argument unchanged, as the next assertion checks.
        WXHelper.share(host.activity, 4, 0, "title", "hello", new String(JsHost.png(Color.RED), "ISO-8859-1"), null, answers::add);
        assertArrayEquals(JsHost.png(Color.RED), ((WXImageObject) sentToWeChat().message.mediaObject).imageData);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = -2;
        resp.errStr = "user cancelled";
        // WeChat's error code and text pass straight through as the answer; answers.get(0) holds
        // it because none of the shares above answered.
        host.answerFromWeChat(resp);
        assertArrayEquals(new Object[]{-2, "user cancelled"}, answers.get(0));
    }

    @Test
    public void weChatLinkThumbnailComesFromTheWeb() throws Exception {
        host.installWeChat();
        // The thumbnail comes from this local server, so the share finishes off the test thread
        // and has to be awaited.
        HttpServer server = JsHost.serve(uri -> JsHost.png(Color.RED));
        try {
            share.share("hello", "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png",
                    "https://shop.example/item/1", "title", 2, answers::add);
            JsHost.await(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
        } finally {
            // Stopped in finally so a timed-out await doesn't leave the port bound.
            server.stop(0);
        }
        SendMessageToWX.Req link = sentToWeChat();
        assertEquals(WXMediaMessage.IMediaObject.TYPE_URL, link.message.getType());
        assertNotNull(link.message.thumbData);
    }

    @Test
    public void weChatNeedsItsApp() {
        // WeChat is not installed here, so the share answers -99 at once.
        share.share("hello", null, null, "title", 2, answers::add);
        assertArrayEquals(new Object[]{-99, "WeChat app is not install"}, answers.get(0));
        share.share("hello", "http://127.0.0.1:1/", "https://shop.example/", "title", 2, answers::add);
        // The web-thumbnail path answers later, hence the await, but with the same -99 answer.
        JsHost.await(() -> answers.size() > 1);
        assertArrayEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void shareSheetCarriesLinkIconTitleAndText() throws Exception {
        File icon = image();
        // With a title and a link but no text, the text becomes "title | link"; the icon file
        // becomes a content Uri under the app's file provider and sets the type to image/jpg.
        share.shareMore("Share", JavaOnlyMap.of("link", "https://shop.example/1", "title", "Deal", "icon", icon.getPath()), answers::add);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Deal | https://shop.example/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Deal", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/jpg", send.getType());
        assertEquals(Uri.parse("content://com.prisalio.shopping.fileProvider/cache/item.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Given text replaces the title-and-link text, and with no icon the type is text/plain.
        share.shareMore("Share", JavaOnlyMap.of("link", "https://shop.example/1", "text", "Look"), answers::add);
        send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
        share.shareMore("Share", JavaOnlyMap.of("text", "Look"), answers::add);
        send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
    }
}
