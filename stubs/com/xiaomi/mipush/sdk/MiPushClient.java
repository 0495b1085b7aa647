/*
 * Stand-in for the Xiaomi push client, which no package registry serves. It keeps what the real
 * client would tell the push service for this device: the registration (app id and key), aliases,
 * topics and user accounts, in SharedPreferences. Nothing takes effect before registerPush.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Records calls only in local preferences and contacts no push server, unlike the Xiaomi client,
 * whose registerPush registers with its service and reports the result through a
 * PushMessageReceiver callback.
 */
public class MiPushClient {
    public static final String PREFS = "mipush";
    public static final String APP_ID = "app_id";
    public static final String APP_KEY = "app_key";
    public static final String ALIASES = "aliases";
    public static final String TOPICS = "topics";
    public static final String ACCOUNTS = "accounts";

    public static void registerPush(Context context, String appId, String appKey) {
        prefs(context).edit().putString(APP_ID, appId).putString(APP_KEY, appKey).apply();
    }

    public static void setAlias(Context context, String alias, String category) {
        change(context, ALIASES, alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        change(context, ALIASES, alias, false);
    }

    public static void subscribe(Context context, String topic, String category) {
        change(context, TOPICS, topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        change(context, TOPICS, topic, false);
    }

    public static void setUserAccount(Context context, String account, String category) {
        change(context, ACCOUNTS, account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        change(context, ACCOUNTS, account, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void change(Context context, String key, String value, boolean add) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(APP_ID)) {
            return;
        }
        Set<String> values = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs.edit().putStringSet(key, values).apply();
    }
}
