/*
 * Pairs a service name with its JSON payload and an optional callback, and RequestQueue reads all
 * three when it sends. The fields never change, but the JSONObject itself can still be filled:
 * LogRequest and SessionRequest do this in their constructors after super.
 */
package cn.alletia.nga.shell.net;

import cn.alletia.nga.shell.net.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * One call to a stat service: its name, its data and who gets the answer (may be null).
 */
public class ShellRequest {
    private final String service;
    private final JSONObject data;
    private final ResponseCallback callback;

    public ShellRequest(String service, JSONObject data, ResponseCallback callback) {
        this.service = service;
        this.data = data;
        this.callback = callback;
    }

    public String getService() {
        return service;
    }

    public JSONObject getData() {
        return data;
    }

    public ResponseCallback getCallback() {
        return callback;
    }
}
