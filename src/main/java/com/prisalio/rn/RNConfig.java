package com.prisalio.rn;

import android.content.Context;

/**
 * Where hot-update files are kept, and where the update manifest is asked for.
 */
public class RNConfig {
    /**
     * The update manifest's address; a run against another server sets it before the splash starts.
     */
    public static String update_url = "https://api.shop.example/SystemManage/api/1688/goods/appMsg?os=android";

    /**
     * The folder for hot-update files. It ends with "/", since item paths are appended to it.
     */
    public static String get_root_path(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/rn/";
    }
}
