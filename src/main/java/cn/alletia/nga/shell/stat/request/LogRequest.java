/*
 * Builds a callback-less sdk.shell.log request, so its reply is ignored. Its data is {"appId":
 * ..., "logs": [one record]}, and the record reads `action=init`pkg=<package>`ts=<millis>`, the
 * shape StatReporterTest checks.
 */
package cn.alletia.nga.shell.stat.request;

import android.content.Context;

import cn.alletia.nga.shell.net.ShellRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The init log: one record in StatReporter's backtick format under the app id.
 */
public class LogRequest extends ShellRequest {

    public LogRequest(String appId, Context context) {
        super("sdk.shell.log", new JSONObject(), null);
        try {
            JSONArray logs = new JSONArray();
            logs.put("`action=init`pkg=" + context.getPackageName() + "`ts=" + System.currentTimeMillis() + "`");
            getData().put("appId", appId);
            getData().put("logs", logs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
