/*
 * Logging stays off while the config map is null: warn and logException drop everything until
 * configure stores a map, and then write under the tag ShellLog. getConfig reads single settings
 * from that same map.
 */
package cn.alletia.nga.shell.log;

import android.util.Log;

import java.util.Map;

/**
 * The SDK's log: silent until configure is called, then written to android.util.Log.
 */
public final class ShellLog {
    private static final String TAG = "ShellLog";

    private static Map<String, String> config;

    public static void configure(Map<String, String> settings) {
        // The caller's map is kept, not copied, so getConfig sees later changes to it; passing
        // null silences logging again.
        config = settings;
    }

    /**
     * null when the key is absent or nothing is configured.
     */
    public static String getConfig(String key) {
        return config != null ? config.get(key) : null;
    }

    public static void warn(String msg) {
        if (config != null) {
            Log.w(TAG, msg);
        }
    }

    public static void logException(Exception e) {
        if (config != null) {
            Log.e(TAG, "exception", e);
        }
    }
}
