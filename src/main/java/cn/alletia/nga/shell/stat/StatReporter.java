/*
 * Sends analytics log records to a server through RequestQueue, flattening each record map into
 * one backtick-delimited string. init records the app id once per distinct id, queues startup log
 * and session requests and sets up ShellLog. report, reportBatch and reportCrash build a JSONArray
 * of strings and hand it to sendLogs, which posts it with the app id under "sdk.shell.log".
 * Records whose "action" is blocklisted are dropped; the blocklist joins a static set filled from
 * successful server responses with a comma-separated list stored under "shellLogConfig".
 */
package cn.alletia.nga.shell.stat;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.log.ShellLog;
import cn.alletia.nga.shell.net.ShellRequest;
import cn.alletia.nga.shell.net.ShellResponse;
import cn.alletia.nga.shell.net.callback.ResponseCallback;
import cn.alletia.nga.shell.stat.config.AppContextHolder;
import cn.alletia.nga.shell.stat.config.LogConfigFiles;
import cn.alletia.nga.shell.stat.net.HttpResponse;
import cn.alletia.nga.shell.stat.net.NetConfig;
import cn.alletia.nga.shell.stat.net.RequestQueue;
import cn.alletia.nga.shell.stat.request.LogRequest;
import cn.alletia.nga.shell.stat.request.SessionRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatReporter implements StatApi {

    private static final String SHELL_LOG_CONFIG_KEY = "shellLogConfig";

    private String appId;

    /**
     * Filled only by handleResponse; being static, it is shared by every instance and only grows
     * for the life of the process.
     */
    private static Set<String> forbiddenActions = new HashSet<>();

    private static final String FORBIDDEN_ACTIONS_KEY = "forbiddenActions";

    /**
     * A response must carry this result code before its forbiddenActions list is applied.
     */
    private static final int SUCCESS_CODE = 50000012;

    /*
     * disable specific actions when the server or the stored shell log config lists them.
     */
    private boolean isForbidden(final Map<String, String> data) {
        // Null or empty maps are never blocked. A record without "action" has a null action, which
        // matches nothing because both sources yield non-null strings.
        if (data == null || data.isEmpty()) {
            return false;
        }
        String action = data.get("action");
        for (String forbidden : forbiddenActions) {
            if (TextUtils.equals(action, forbidden)) {
                return true;
            }
        }
        // Read on every call. For example, "login,pay" blocks "login" and "pay". Matching is exact
        // with no trimming, so "login, pay" blocks " pay" but not "pay".
        String actions = AppContextHolder.getString(SHELL_LOG_CONFIG_KEY, "");
        if (TextUtils.isEmpty(actions)) {
            return false;
        }
        String[] actionList = actions.split(",");
        for (String forbidden : actionList) {
            if (TextUtils.equals(action, forbidden)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(Context context, final String actId, final boolean isDebug) {
        // A repeat call with the same id does nothing, while a different id replaces appId and
        // reruns the whole setup, queuing new startup requests.
        if (TextUtils.isEmpty(appId) || !TextUtils.equals(appId, actId)) {
            this.appId = actId;
        } else {
            return;
        }
        RequestQueue.getInstance().add(new LogRequest(actId, context));
        RequestQueue.getInstance().add(new SessionRequest(context));

        initLogging(context, isDebug);
        AppContextHolder.setAppContext(context.getApplicationContext());
    }

    private void initLogging(Context context, final boolean isDebug) {
        boolean initialized = false;
        // A config file in the app's files directory is checked first, then the one on shared
        // storage.
        String logConfigName = context.getFilesDir() + "/NGLog.conf";
        if (LogConfigFiles.exists(logConfigName)) {
            initialized = true;
        } else {
            if (LogConfigFiles.exists("/sdcard/NGLog.conf")) {
                initialized = true;
            }
        }


        // Debug mode alone configures ShellLog with only "c"=TRACE; a found file adds TRACE to
        // LogConfigFiles.newConfig(). With neither, ShellLog is not configured here.
        if (!initialized && isDebug) {
            Map<String, String> config = new HashMap<>();
            config.put("c", "TRACE");
            ShellLog.configure(config);
        } else if (initialized){
            Map<String, String> config = LogConfigFiles.newConfig();
            config.put("c", "TRACE");
            ShellLog.configure(config);
        }

        if (isDebug) {
            String httpUrl = ShellLog.getConfig("ServerHttpUrl");
            // Any value starting with "http" is accepted, which covers "https" too.
            if (!TextUtils.isEmpty(httpUrl) && httpUrl.startsWith("http")) {
                NetConfig.serverUrl = httpUrl;
            }
            String flavor = ShellLog.getConfig("sdkFlavor");
            if (!TextUtils.isEmpty(flavor)) {
                NetConfig.sdkFlavor = flavor;
            }
        }
    }

    @Override
    public void report(final Map<String, String> logs) {
        // Errors from building or sending are logged through ShellLog and not thrown to the
        // caller.
        try {
            if (logs == null || logs.isEmpty()) {
                return;
            }
            if (isForbidden(logs)) {
                return;
            }
            // Each entry with a non-empty value becomes "`key=value" and a final backtick closes
            // the record. For example, {action=click, ct=ui} gives "`action=click`ct=ui`" in the
            // map's iteration order; all-empty values give just "`".
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : logs.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    builder.append("`").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
            builder.append("`");
            JSONArray data = new JSONArray();
            data.put(builder.toString());

            sendLogs(data);
        } catch (Exception e) {
            ShellLog.logException(e);
        }
    }

    @Override
    public void reportBatch(final Collection<Map<String, String>> data) {
        // Uses the same encoding as report, one array element per surviving map. Null, empty and
        // forbidden maps are skipped, and nothing is sent if none survive.
        if (data == null) {
            return;
        }

        try {
            JSONArray arr = new JSONArray();

            for (Map<String, String> logs : data) {
                if (logs == null || logs.isEmpty()) {
                    continue;
                }

                if (isForbidden(logs)) {
                    continue;
                }

                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : logs.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        builder.append("`").append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }
                builder.append("`");

                arr.put(builder.toString());
            }

            if (arr.length() > 0) {
                sendLogs(arr);
            }
        } catch (Exception e) {
            ShellLog.logException(e);
        }
    }

    @Override
    public void reportCrash(String crash) {
        try {

            String crashPro = crash;
            // Newlines become "<br>", carriage returns are dropped and commas become apostrophes
            // before the text is embedded. A null crash skips this, and concatenation then writes
            // "null" as the content.
            if (!TextUtils.isEmpty(crashPro)) {
                crashPro = crashPro.replace("\n", "<br>");
                crashPro = crashPro.replace("\r", "");
                crashPro = crashPro.replace(",", "\'");
            }

            long ts = System.currentTimeMillis();

            JSONArray data = new JSONArray();
            // Crash records bypass isForbidden and always use action catchCrash with a millisecond
            // ts.
            data.put("`ct=techS" + "tat" + "`action=catchCrash" + "`content=" + crashPro + "`ts=" + ts + "`");

            sendLogs(data);

        } catch (Exception exp) {
            ShellLog.logException(exp);
        }
    }

    /**
     * Wraps the strings as {"logs": [...], "appId": appId}, using whatever appId init last set.
     */
    public void sendLogs(JSONArray data) throws Exception {
        if (data == null) {
            ShellLog.warn("Stat# send no data");
            return;
        }

        JSONObject object = new JSONObject();
        object.put("logs", data);
        object.put("appId", appId);
        // onFailure is empty, so a failed send is dropped here, and only an HttpResponse is
        // examined.
        RequestQueue.getInstance().send("sdk.shell.log", object, new ResponseCallback() {

            @Override
            public void onResponse(ShellRequest request, ShellResponse response) {
                if (response instanceof HttpResponse) {
                    handleResponse((HttpResponse) response);
                }
            }

            @Override
            public void onFailure(Exception exp) {
            }
        });
    }

    /**
     * Blocklist entries come only from a non-error response with code 50000012 and a body. Each
     * element of the body's forbiddenActions array is added via optString, and duplicates collapse
     * in the set.
     */
    private void handleResponse(HttpResponse response) {
        if (response.isError()) {
            return;
        }
        // code
        if (response.getResult() == null) {
            return;
        }
        if (response.getResult().getCode() != SUCCESS_CODE) {
            return;
        }
        // body
        if (response.getBody() == null) {
            return;
        }

        JSONArray forbiddenArr = response.getBody().optJSONArray(FORBIDDEN_ACTIONS_KEY);
        if (forbiddenArr != null) {
            for (int i = 0; i < forbiddenArr.length(); i++) {
                forbiddenActions.add(forbiddenArr.optString(i));
            }
        }
    }

}
