/*
 * A singleton wraps a single-thread executor, so requests run strictly one after another, and a
 * callback may count on every earlier request having finished. Each run builds the JSON envelope,
 * posts it, wraps the reply in an HttpResponse and passes it to onResponse. Any exception on the
 * way goes to onFailure instead.
 */
package cn.alletia.nga.shell.stat.net;

import cn.alletia.nga.shell.net.ShellRequest;
import cn.alletia.nga.shell.net.callback.ResponseCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends requests one at a time, in the order added, on one background thread, each as an HTTP
 * POST of {"service": ..., "flavor": ..., "data": ...} to NetConfig.serverUrl.
 */
public final class RequestQueue {
    private static final int TIMEOUT_MS = 10000;

    private static final RequestQueue INSTANCE = new RequestQueue();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RequestQueue");
        // A daemon thread never keeps the process alive, so requests still queued when the JVM
        // exits are dropped.
        thread.setDaemon(true);
        return thread;
    });

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    private RequestQueue() {}

    public void add(final ShellRequest request) {
        // Returns at once; the request runs after every earlier one, including that one's
        // callback, has finished.
        executor.execute(() -> execute(request));
    }

    public void send(String service, JSONObject data, ResponseCallback callback) {
        add(new ShellRequest(service, data, callback));
    }

    private void execute(ShellRequest request) {
        ResponseCallback callback = request.getCallback();
        HttpResponse response;
        try {
            JSONObject body = new JSONObject();
            body.put("service", request.getService());
            // The flavor and URL are read now, at send time, so changes made after add but before
            // this point still apply.
            body.put("flavor", NetConfig.sdkFlavor);
            body.put("data", request.getData());
            HttpURLConnection conn = (HttpURLConnection) new URL(NetConfig.serverUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For a 4xx or 5xx status the text comes from getErrorStream, which can be null. The
            // reply text is then "", which HttpResponse marks as an error.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            response = new HttpResponse(status,
                    in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            conn.disconnect();
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            return;
        }
        // This runs on the queue thread, so a slow callback holds back every later request.
        if (callback != null) {
            callback.onResponse(request, response);
        }
    }
}
