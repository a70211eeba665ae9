/*
 * Builds a callback-less sdk.shell.session request. It fills the final data object after super
 * with the app's package name and the current time in milliseconds.
 */
package cn.alletia.nga.shell.stat.request;

import android.content.Context;

import cn.alletia.nga.shell.net.ShellRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a stat session for the app.
 */
public class SessionRequest extends ShellRequest {

    public SessionRequest(Context context) {
        super("sdk.shell.session", new JSONObject(), null);
        try {
            getData().put("pkg", context.getPackageName());
            getData().put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
