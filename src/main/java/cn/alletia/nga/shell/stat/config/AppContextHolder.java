/*
 * One static slot shared by the whole process, where the last setAppContext call wins. getString
 * only forwards to PrefsStore, so reads through it need the context set first.
 */
package cn.alletia.nga.shell.stat.config;

import android.content.Context;

import cn.alletia.nga.shell.device.PrefsStore;

/**
 * Holds the application context that PrefsStore opens its preference files with.
 */
public final class AppContextHolder {

    public static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Reads the SDK's preference store.
     */
    public static String getString(String key, String defValue) {
        return PrefsStore.getString(key, defValue);
    }
}
