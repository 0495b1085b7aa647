/*
 * Checks that MiPushHelper, taken from a JsHost, keeps its state in the push client's shared
 * preferences. registerPush stores the app id and key. Each set call adds one entry to its own
 * string set, and the matching unset call empties that set.
 */
package com.prisalio.rn;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MiPushTest {
    @Test
    public void registersThenKeepsAliasesTopicsAndAccounts() {
        JsHost host = new JsHost();
        MiPushHelper push = host.module("MiPushHelper");
        SharedPreferences kept = host.app.getSharedPreferences(MiPushClient.PREFS, Context.MODE_PRIVATE);

        push.registerPush("app-id", "app-key");
        assertEquals("app-id", kept.getString(MiPushClient.APP_ID, null));
        assertEquals("app-key", kept.getString(MiPushClient.APP_KEY, null));
        push.setAlias("alias");
        push.subscribe("topic");
        push.setAccount("account");
        assertEquals(Set.of("alias"), kept.getStringSet(MiPushClient.ALIASES, null));
        assertEquals(Set.of("topic"), kept.getStringSet(MiPushClient.TOPICS, null));
        assertEquals(Set.of("account"), kept.getStringSet(MiPushClient.ACCOUNTS, null));

        push.unsetAlias("alias");
        push.unsubscribe("topic");
        push.unSetAccount("account");
        // The default here is null, so an empty set shows the key is kept after the last entry
        // goes, not deleted.
        assertEquals(Set.of(), kept.getStringSet(MiPushClient.ALIASES, null));
        assertEquals(Set.of(), kept.getStringSet(MiPushClient.TOPICS, null));
        assertEquals(Set.of(), kept.getStringSet(MiPushClient.ACCOUNTS, null));
    }
}
