/*
 * Drives StatReporter through RequestQueue against a local StatServer, reading each posted JSON
 * body off server.bodies in send order. Helpers build ordered records, drain the queue with a
 * final "flush" request, take the next body and strip the init traffic. The tests then check
 * record strings, batching, crash escaping, forbidden actions, send failures and reply parsing.
 * Because the queue is one shared thread, tearDown flushes before stopping the server so nothing
 * from one test reaches the next.
 */
package cn.alletia.nga.shell.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.alletia.nga.shell.device.PrefsStore;
import cn.alletia.nga.shell.log.ShellLog;
import cn.alletia.nga.shell.net.ShellRequest;
import cn.alletia.nga.shell.net.ShellResponse;
import cn.alletia.nga.shell.net.callback.ResponseCallback;
import cn.alletia.nga.shell.stat.config.AppContextHolder;
import cn.alletia.nga.shell.stat.net.HttpResponse;
import cn.alletia.nga.shell.stat.net.NetConfig;
import cn.alletia.nga.shell.stat.net.RequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StatServer;

@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {
    private Application app;
    private StatServer server;
    private String url;
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh reporter.
     */
    private final StatReporter reporter = new StatReporter();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setAppContext(app);
        // The URL is built from server.port(), so requests reach this server. "blocked" is the
        // action that forbiddenActionsAreNotSent expects never to be sent.
        server = new StatServer(0, "blocked");
        url = "http://localhost:" + server.port() + "/";
        // Both globals are reset because debug inits and failedSendGoesToOnFailure change them.
        NetConfig.serverUrl = url;
        NetConfig.sdkFlavor = "";
    }

    @After
    public void tearDown() throws Exception {
        // Drains the queue before stopping, so requests still waiting from this test neither land
        // on the next test's server nor fail against a stopped one.
        flush();
        server.stop();
    }

    private static Map<String, String> record(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments pair up as key, value, key, value; an odd count throws on the last key, and no
        // arguments give an empty map.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Waits until all queued requests are done; returns the failure of a last request, if any. */
    private Exception flush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        // The flush request goes last on the single queue thread, so its callback runs only after
        // every earlier request has been sent and answered. The array lets the anonymous callback
        // hand its exception back.
        RequestQueue.getInstance().send("flush", new JSONObject(), new ResponseCallback() {
            @Override
            public void onResponse(ShellRequest request, ShellResponse response) {
                done.countDown();
            }

            @Override
            public void onFailure(Exception exp) {
                failure[0] = exp;
                done.countDown();
            }
        });
        // Fails if the queue does not drain within 20 seconds. The flush request itself also
        // reaches the server as a body.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return failure[0];
    }

    private JSONObject next() throws Exception {
        // A null after 20 seconds means nothing arrived, which fails the test.
        String body = server.bodies.poll(20, TimeUnit.SECONDS);
        assertNotNull(body);
        return new JSONObject(body);
    }

    /** Inits the reporter and takes its init log and session request off the server. */
    private void init(String appId) throws Exception {
        reporter.init(app, appId, false);
        // Discards the log request and then the session request that init queues, so the next body
        // is whatever the test sends.
        next();
        next();
    }

    private JSONArray nextLogs(String appId) throws Exception {
        JSONObject body = next();
        assertEquals("sdk.shell.log", body.getString("service"));
        assertEquals(appId, body.getJSONObject("data").getString("appId"));
        return body.getJSONObject("data").getJSONArray("logs");
    }

    private void assertNothingMoreSent() throws Exception {
        flush();
        // Flush was sent after everything else, so finding it as the very next body proves nothing
        // else was sent.
        assertEquals("flush", next().getString("service"));
    }

    @Test
    public void initQueuesLogAndSessionOnceAndAppliesDebugConfig() throws Exception {
        // The file carries a debug URL (the server URL plus "debug") and a flavor. appContext is
        // cleared first to show that init sets it.
        try (FileWriter conf = new FileWriter(new File(app.getFilesDir(), "NGLog.conf"))) {
            conf.write("ServerHttpUrl=" + url + "debug\nsdkFlavor=beta\n");
        }
        AppContextHolder.setAppContext(null);
        reporter.init(app, "app-1", false);
        assertSame(app, AppContextHolder.appContext);
        // A non-debug init loads the file into ShellLog but leaves NetConfig untouched.
        assertEquals("beta", ShellLog.getConfig("sdkFlavor"));
        assertEquals(url, NetConfig.serverUrl);
        assertEquals("", NetConfig.sdkFlavor);

        // A second reporter with app-2 sends its own init traffic. The debug re-init of the first
        // reporter sends nothing but applies the file's URL and flavor and a "c" setting of
        // "TRACE".
        new StatReporter().init(app, "app-2", true);
        reporter.init(app, "app-1", true);
        assertEquals(url + "debug", NetConfig.serverUrl);
        assertEquals("beta", NetConfig.sdkFlavor);
        assertEquals("TRACE", ShellLog.getConfig("c"));

        // Bodies arrive in queue order: app-1's log and session, then app-2's log and session, and
        // nothing for the repeated init.
        String log = nextLogs("app-1").getString(0);
        assertTrue(log, log.startsWith("`action=init`pkg=" + app.getPackageName() + "`ts="));
        assertEquals(app.getPackageName(), next().getJSONObject("data").getString("pkg"));
        assertEquals("app-2", next().getJSONObject("data").getString("appId"));
        assertEquals("sdk.shell.session", next().getString("service"));
        assertNothingMoreSent();
    }

    @Test
    public void reportSendsOneRecordUnderTheAppId() throws Exception {
        init("app-1");
        // The empty value is dropped and the rest keep map order between backticks, giving
        // `action=open`ts=5`.
        reporter.report(record("action", "open", "empty", "", "ts", "5"));
        assertEquals("`action=open`ts=5`", nextLogs("app-1").getString(0));
    }

    @Test
    public void reportBatchSendsTheRecordsLeftInOneSend() throws Exception {
        init("app-1");
        // The stored shellLogConfig lists actions to suppress, here "off".
        PrefsStore.setString("shellLogConfig", "off");
        // Of these five entries, the empty map, the null and the "off" record are dropped, so one
        // send carries two logs, a and then b.
        reporter.reportBatch(Arrays.asList(record("action", "a"), record(), null,
                record("action", "off"), record("action", "b", "n", "1")));
        JSONArray logs = nextLogs("app-1");
        assertEquals(2, logs.length());
        assertEquals("`action=b`n=1`", logs.getString(1));

        // A batch with nothing left after filtering sends no request at all.
        reporter.reportBatch(Arrays.asList(record(), record("action", "off")));
        assertNothingMoreSent();
    }

    @Test
    public void reportCrashReplacesLineBreaksAndCommas() throws Exception {
        init("app-1");
        // The expected content turns the comma into an apostrophe and CRLF into one <br>, keeps
        // the tab, and is followed by ts.
        reporter.reportCrash("Error: a,b\r\n\tat c");
        String log = nextLogs("app-1").getString(0);
        assertTrue(log, log.startsWith("`ct=techStat`action=catchCrash`content=Error: a'b<br>\tat c`ts="));
    }

    @Test
    public void forbiddenActionsAreNotSent() throws Exception {
        init("app-1");
        reporter.report(record("action", "open"));
        nextLogs("app-1");
        assertNothingMoreSent();
        // Neither "blocked", passed to StatServer, nor "stored", from the comma-separated
        // shellLogConfig, produces a send.
        reporter.report(record("action", "blocked"));
        PrefsStore.setString("shellLogConfig", "x,stored");
        reporter.report(record("action", "stored"));
        assertNothingMoreSent();
    }

    @Test
    public void failedSendGoesToOnFailure() throws Exception {
        // Binding and then closing a ServerSocket gives a local port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            NetConfig.serverUrl = "http://localhost:" + socket.getLocalPort() + "/";
        }
        // The flush request also goes to the dead port, so flush returns that connection failure.
        reporter.report(record("action", "open"));
        assertNotNull(flush());
        // Restored so tearDown's flush reaches the live server.
        NetConfig.serverUrl = url;
    }

    @Test
    public void replyThatIsNotStatJsonIsAnError() {
        // Status 200 with non-JSON text is an error with no result. Status 400 is an error despite
        // a valid result, and a 2xx reply keeps its code as given.
        assertTrue(new HttpResponse(200, "<html>").isError());
        assertNull(new HttpResponse(200, "<html>").getResult());
        assertTrue(new HttpResponse(400, "{\"result\":{\"code\":1}}").isError());
        assertEquals(50000012, new HttpResponse(200, "{\"result\":{\"code\":50000012}}").getResult().getCode());
    }
}
