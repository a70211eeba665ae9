/*
 * Runs the library end to end against a separately started stat server and prints what it sent and
 * every DeviceCache id value. It writes NGLog.conf, inits a debug StatReporter, and reports two
 * records, a batch and a crash. It then queues one last request and waits for its callback before
 * returning.
 */
package cn.alletia.nga.shell.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import cn.alletia.nga.shell.device.DeviceCache;
import cn.alletia.nga.shell.net.ShellRequest;
import cn.alletia.nga.shell.net.ShellResponse;
import cn.alletia.nga.shell.net.callback.ResponseCallback;
import cn.alletia.nga.shell.stat.StatReporter;
import cn.alletia.nga.shell.stat.net.NetConfig;
import cn.alletia.nga.shell.stat.net.RequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as a host app uses it, with Robolectric standing in for the device and the app.
 * Start the stand-in stat server first; -Dport gives its port (8080 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StatExample {

    /**
     * LinkedHashMap keeps insertion order, which StatReporterTest shows is the order fields appear
     * in a sent record. ts is the current time in milliseconds.
     */
    private static Map<String, String> record(String action, String detail) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("action", action);
        map.put("detail", detail);
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        return map;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions the id types and location use, so the printout below shows the
        // shadow values rather than empty strings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String url = "http://localhost:" + System.getProperty("port", "8080") + "/";
        // Only ServerHttpUrl is written. Its port comes from the port system property (default
        // 8080), the same one used for NetConfig.serverUrl below.
        try (FileWriter conf = new FileWriter(new File(app.getFilesDir(), "NGLog.conf"))) {
            conf.write("ServerHttpUrl=" + url + "\n");
        }
        // init queues its first two requests before it reads NGLog.conf, so they use this one.
        NetConfig.serverUrl = url;

        StatReporter reporter = new StatReporter();
        // The debug flag is true, which StatReporterTest shows is what makes init copy the file's
        // ServerHttpUrl into NetConfig.
        reporter.init(app, "example-app", true);
        Map<String, String> open = record("open", "home");
        Map<String, String> click = record("click", "start");
        reporter.report(open);
        reporter.report(click);
        List<Map<String, String>> batch = Arrays.asList(record("view", "list"), record("close", ""));
        reporter.reportBatch(batch);
        // The crash text holds a comma and a newline, both of which reportCrash rewrites before
        // sending.
        String crash = "java.lang.IllegalStateException: example, on purpose\n\tat StatExample.run";
        reporter.reportCrash(crash);
        System.out.println("sent: " + open + " " + click + " batch " + batch + " crash " + crash);

        for (DeviceCache.IdType type : DeviceCache.IdType.values()) {
            // Prints every id type's value; a type with no grant or shadow value prints as empty.
            System.out.println(type + ": " + DeviceCache.getInstance().getValue(app, type));
        }

        // The queue sends in order, so once this last request is answered all before it are too.
        CountDownLatch done = new CountDownLatch(1);
        RequestQueue.getInstance().send("example.done", new JSONObject(), new ResponseCallback() {
            @Override
            public void onResponse(ShellRequest request, ShellResponse response) {
                done.countDown();
            }

            @Override
            public void onFailure(Exception exp) {
                System.out.println("the stat server did not answer: " + exp);
                done.countDown();
            }
        });
        // The result of await is not checked, so the run ends after at most 30 seconds whether or
        // not the reply came.
        done.await(30, TimeUnit.SECONDS);
    }
}
