// Stand-in for the Tencent Weibo SDK's helpers: its app settings and the values it keeps.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.util.Properties;

public class Util {
    private static final String PREFERENCES = "tencent_weibo_sdk";

    /** The SDK's app registration; the stand-in's own placeholder values. */
    public static Properties getConfig() {
        Properties config = new Properties();
        config.setProperty("APP_KEY", "100000001");
        config.setProperty("APP_KEY_SEC", "stand-in-secret");
        return config;
    }

    public static String getSharePersistent(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
