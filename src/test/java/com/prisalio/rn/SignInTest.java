/*
 * Drives Google, Facebook and WeChat sign-in and checks the answers each gives through the
 * callback. Sign-in screens are started for a result, and the tests answer them by calling
 * host.context.onActivityResult with the request code each screen was started with. Facebook's
 * Graph calls and WeChat's token and user calls go to local HTTP servers, the first through a
 * process-wide https redirect and the second through WXHelper.API_ROOT. Facebook and WeChat
 * answers are {code, user map, message}, where 200 means success.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsHost.ShadowArguments.class)
public class SignInTest {
    /** Where https goes: the device is offline, and a local server stands in for Graph. */
    private static volatile int graphPort = 1;

    static {
        // URL takes a stream handler factory only once per JVM and a second call throws Error.
        // Returning null keeps the default handler for every protocol but https.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // getFile keeps both path and query, so the local server sees the same request
                // Graph would; graphPort is volatile because SDK threads read it.
                URLConnection connection = new URL("http", "127.0.0.1", graphPort, url.getFile()).openConnection();
                // Graph's requests write a body, which Android's connections allow without this
                connection.setDoOutput(true);
                return connection;
            }
        });
    }

    private final JsHost host = new JsHost();
    private final List<Object[]> answers = new CopyOnWriteArrayList<>();

    @Test
    public void googleGivesTheAccountOnce() {
        ((NativeHelper) host.module("NativeHelper")).login(1, answers::add);
        ShadowActivity.IntentForResult signIn = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(501, signIn.requestCode);

        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", null, "ann@example.com", "Ann", null, null,
                Uri.parse("https://photos.example/ann.jpg"), 0L, "obfuscated", new HashSet<>());
        host.context.onActivityResult(host.activity, 501, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The second delivery must not answer again: only the first result for the login is passed
        // on.
        host.context.onActivityResult(host.activity, 501, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals(1, answers.size());
        // The answer lists 1, the account id, display name, photo URL, email and 0.
        assertArrayEquals(new Object[]{1, "42", "Ann", "https://photos.example/ann.jpg", "ann@example.com", 0}, answers.get(0));
    }

    @Test
    public void googleFailureGivesItsMessage() {
        ((NativeHelper) host.module("NativeHelper")).login(1, answers::add);
        host.context.onActivityResult(host.activity, 501, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501, "cancelled")));
        // A failure gives -1 with the status code and message joined as "code: message" and the
        // account fields null.
        assertArrayEquals(new Object[]{-1, "12501: cancelled", null, null, null, 0}, answers.get(0));
    }

    @Test
    public void facebookCancelGivesCancelled() {
        FacebookSdk.sdkInitialize(host.app);
        ((ShareModule) host.module("UMShareModule")).auth(7, answers::add);
        // Facebook's login screen uses request code 64206; a cancelled result answers -1, an empty
        // map and "Cancelled".
        assertEquals(64206, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        host.context.onActivityResult(host.activity, 64206, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(-1, new JavaOnlyMap(), "Cancelled"), List.of(answers.get(0)));
    }

    /**
     * Signs in to Facebook and has Graph's /me answer FacebookAuth's request with profile; the
     * SDK's own profile fetch, which needs an id, gets a valid one.
     */
    private Object[] facebookLogin(String profile) throws IOException {
        FacebookSdk.sdkInitialize(host.app);
        ((ShareModule) host.module("UMShareModule")).auth(7, answers::add);
        Intent login = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The token result must be built from the request that was actually started, otherwise the
        // SDK rejects it.
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable("request");
        AccessToken token = new AccessToken("TOKEN", FacebookSdk.getApplicationId(), "42", List.of("public_profile"), null, null, null, null, null, null);
        // Only FacebookAuth's request asks for these fields; every other Graph call gets a minimal
        // id and name.
        HttpServer graph = JsHost.serve(uri -> (uri.getQuery().contains("fields=id,name,email,gender,picture") ? profile
                : "{\"id\":\"42\",\"name\":\"Ann\"}").getBytes());
        graphPort = graph.getAddress().getPort();
        try {
            host.context.onActivityResult(host.activity, 64206, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
                    LoginClient.Result.Companion.createTokenResult(request, token)));
            // The Graph request runs off the test thread, so the answer is awaited before the
            // server stops.
            JsHost.await(() -> !answers.isEmpty());
        } finally {
            graph.stop(0);
        }
        return answers.get(0);
    }

    @Test
    public void facebookGivesTheProfile() throws Exception {
        // The Graph id 42 fills unionid, openid and id, picture.data.url fills both avator and
        // iconurl, and no gender key appears because the profile has none.
        JavaOnlyMap user = JavaOnlyMap.of("unionid", "42", "openid", "42", "id", "42", "avator", "https://p.example/a.jpg",
                "iconurl", "https://p.example/a.jpg", "name", "Ann", "email", "ann@example.com");
        assertEquals(List.of(200, user, "success"), List.of(facebookLogin("{\"id\":\"42\",\"name\":\"Ann\","
                + "\"email\":\"ann@example.com\",\"picture\":{\"data\":{\"url\":\"https://p.example/a.jpg\"}}}")));
    }

    @Test
    public void facebookProfileWithoutIdFails() throws Exception {
        // A profile with no id fails with the JSON parser's own message, and the user map is
        // empty.
        assertEquals(List.of(-1, new JavaOnlyMap(), "No value for id"), List.of(facebookLogin("{\"name\":\"Ann\"}")));
    }

    @Test
    public void weChatNeedsItsApp() {
        ((ShareModule) host.module("UMShareModule")).auth(2, answers::add);
        assertArrayEquals(new Object[]{-99, "WeChat app is not install"}, answers.get(0));
    }

    /** Starts WeChat's sign-in; gives the state the request carried. */
    private String startWeChatLogin() throws Exception {
        host.installWeChat();
        ((ShareModule) host.module("UMShareModule")).auth(2, answers::add);
        return new SendAuth.Req(shadowOf(host.activity).getNextStartedActivity().getExtras()).state;
    }

    @Test
    public void weChatFetchesTokenThenUser() throws Exception {
        // The token call must carry code=CODE, the user call the token and openid it returned; any
        // other request gets "{}".
        HttpServer api = JsHost.serve(uri -> (uri.getPath().equals("/sns/oauth2/access_token") && uri.getQuery().contains("code=CODE")
                ? "{\"access_token\":\"TOKEN\",\"openid\":\"OPEN\"}"
                : uri.getQuery().contains("access_token=TOKEN&openid=OPEN")
                ? "{\"openid\":\"OPEN\",\"unionid\":\"UNION\",\"nickname\":\"Ann\",\"headimgurl\":\"https://img.example/a\",\"sex\":\"2\"}"
                : "{}").getBytes());
        WXHelper.API_ROOT = "http://127.0.0.1:" + api.getAddress().getPort();
        try {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "CODE";
            resp.state = startWeChatLogin();
            host.answerFromWeChat(resp);
            JsHost.await(() -> !answers.isEmpty());
        } finally {
            api.stop(0);
        }
        // openid fills both openid and id, headimgurl fills avator and iconurl, nickname becomes
        // name and sex becomes gender.
        JavaOnlyMap user = JavaOnlyMap.of("unionid", "UNION", "openid", "OPEN", "id", "OPEN",
                "avator", "https://img.example/a", "iconurl", "https://img.example/a", "name", "Ann", "gender", "2");
        assertEquals(List.of(200, user, "success"), List.of(answers.get(0)));
    }

    @Test
    public void weChatRefusesAWrongStateAndPassesOnACancel() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE";
        // A state that differs from the one the request carried is refused with -1 and "error
        // param".
        resp.state = startWeChatLogin() + "-forged";
        host.answerFromWeChat(resp);
        assertEquals(List.of(-1, new JavaOnlyMap(), "error param"), List.of(answers.get(0)));

        resp.state = startWeChatLogin();
        // With the right state, WeChat's cancel code and text pass through unchanged even though a
        // code is still set.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "user cancelled";
        host.answerFromWeChat(resp);
        assertEquals(List.of(-2, new JavaOnlyMap(), "user cancelled"), List.of(answers.get(1)));
        // Exactly two answers: the refused reply answered once, and nothing else arrived.
        assertTrue(answers.size() == 2);
    }
}
