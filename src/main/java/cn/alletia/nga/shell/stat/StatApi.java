/*
 * The entry points for a host app: init with a context, app id and debug flag, then report one
 * record, a batch of records, or crash text.
 */
package cn.alletia.nga.shell.stat;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

/**
 * The stat calls that a host app makes.
 */
public interface StatApi {

    void init(Context context, String appId, boolean isDebug);

    void report(Map<String, String> logs);

    void reportBatch(Collection<Map<String, String>> data);

    void reportCrash(String crash);
}
