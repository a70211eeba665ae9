/*
 * Stores simple typed key/value pairs in a private SharedPreferences file of the app context held
 * by AppContextHolder, after a one-time copy of entries from an older preferences file. Every
 * public getter and setter goes through getPrefs, which on first use in a process reads a
 * migration flag from the new file and, when it is unset, copies the old entries across and sets
 * it. Writes use commit, so each setter has persisted before it returns.
 * AppContextHolder.appContext must be set before any call.
 */
package cn.alletia.nga.shell.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import cn.alletia.nga.shell.stat.config.AppContextHolder;

/**
 * 偏好存储，首次使用时将旧偏好文件中的数据迁移到新偏好文件
 */
public final class PrefsStore {

    private static final String LEGACY_PREF_NAME = "cn.uc.gamesdk.pref"; // 旧的偏好文件名称
    private static final String SDK_PREF_NAME = "cn.alletia.adpsdk.pref"; // 新的偏好文件名称
    /**
     * Process-wide cache of the persisted flag; volatile so a true written by one thread is seen
     * by others, letting getPrefs skip reading the file from then on.
     */
    private static volatile boolean migrated = false; // 是否进行过旧的偏好数据迁移到新的偏好文件
    private static final String KEY_MIGRATED = "is_v1_migrated_to_v2"; // 是否进行过旧的偏好数据迁移到新的偏好文件

    /**
     * 从老的偏好文件迁移到新的偏好文件
     */
    private static void migrate(SharedPreferences oldPrefs, SharedPreferences newPrefs) {
        SharedPreferences.Editor editor = newPrefs.edit();
        Map<String, ?> oldPrefsAll = oldPrefs.getAll();
        if (oldPrefsAll != null && !oldPrefsAll.isEmpty()) {
            for (Map.Entry<String, ?> entry : oldPrefsAll.entrySet()) {
                String key = entry.getKey();
                Object v = entry.getValue();
                // Keys already present in the new file keep their current value, so migration
                // never overwrites newer data; values of any type other than the six listed are
                // dropped.
                if (newPrefs.contains(key)) {
                    continue;
                }
                if (v instanceof String) {
                    editor.putString(key, (String) v);
                } else if (v instanceof Integer) {
                    editor.putInt(key, (Integer) v);
                } else if (v instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) v);
                } else if (v instanceof Float) {
                    editor.putFloat(key, (Float) v);
                } else if (v instanceof Long) {
                    editor.putLong(key, (Long) v);
                } else if (v instanceof Set<?>) {
                    // SharedPreferences stores only string sets, so a Set from getAll can be put
                    // back as one.
                    @SuppressWarnings("unchecked")
                    Set<String> set = (Set<String>) v;
                    editor.putStringSet(key, set);
                }
            }
        }
        // The flag goes into the same commit as the copied entries, so a later process sees both
        // or neither.
        editor.putBoolean(KEY_MIGRATED, true);
        editor.commit();
        migrated = true;
    }

    /**
     * 获取使用的偏好获取对象
     */
    private static SharedPreferences getPrefs() {
        // Two threads entering together may both run migrate; keys committed by the first are
        // skipped by the second, so the stored result is the same.
        if (!migrated) {
            // 总是优先从新的偏好文件中获取是否已经迁移过数据的标记
            SharedPreferences newPreferences = getSdkPrefs();
            migrated = newPreferences.getBoolean(KEY_MIGRATED, false);
            if (!migrated) {
                migrate(getLegacyPrefs(), newPreferences);
            }
        }
        return migrated ? getSdkPrefs() : getLegacyPrefs();
    }

    /**
     * 获取老的偏好对象
     */
    private static SharedPreferences getLegacyPrefs() {
        return AppContextHolder.appContext != null ? AppContextHolder.appContext.getSharedPreferences(
                LEGACY_PREF_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * 获取新的偏好对象
     */
    private static SharedPreferences getSdkPrefs() {
        return AppContextHolder.appContext != null ? AppContextHolder.appContext.getSharedPreferences(
                SDK_PREF_NAME, Context.MODE_PRIVATE) : null;
    }


    /**
     * 如果已有值，增加key相关的计数缓存
     */
    public static void incrementIfExists(String key) {
        // -1 marks absence, so a stored 3 becomes 4 while a missing key stays missing; a key that
        // truly holds -1 is also left alone.
        int value = getInt(key, -1);
        if (value != -1) {
            value++;
            setInt(key, value);
        }
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public static void setInt(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public static void setLong(String key, long value) {
        getPrefs().edit().putLong(key, value).commit();
    }

    public static void setBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public static void setString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }

    public static void setFloat(String key, float value) {
        getPrefs().edit().putFloat(key, value).commit();
    }

    /**
     * 累加key对应的数字
     */
    public static void increment(String key) {
        // A missing key counts as 0, so the first call stores 1.
        int value = getInt(key, 0);
        value++;
        setInt(key, value);
    }

    public static int getInt(String key, int defValue) {
        // SharedPreferences throws ClassCastException when the key holds another type, e.g. getInt
        // on a key written by setLong.
        return getPrefs().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return getPrefs().getFloat(key, defValue);
    }

    public static boolean contains(String key) {
        return getPrefs().contains(key);
    }

    public static void clear() {
        // The migration flag is put back in the same commit, so clearing does not cause the old
        // file's entries to be copied in again on a later start.
        getPrefs().edit().clear().putBoolean(KEY_MIGRATED, true).commit();
    }

}
