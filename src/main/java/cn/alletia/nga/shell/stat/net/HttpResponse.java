/*
 * Parses the reply text once, in the constructor, and fixes there whether it counts as an error. A
 * reply is good only when the status is 2xx and result.code is present as an int; body is optional
 * and stays null when absent.
 */
package cn.alletia.nga.shell.stat.net;

import cn.alletia.nga.shell.net.ShellResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stat server's reply {"result": {"code": N, "msg": "..."}, "body": {...}}.
 */
public class HttpResponse extends ShellResponse {
    private final boolean error;
    private Result result;
    private JSONObject body;

    /**
     * An error for a non-2xx status or a reply that is not such JSON.
     */
    public HttpResponse(int status, String text) {
        try {
            JSONObject json = new JSONObject(text);
            // getJSONObject and getInt throw when result or code is missing or of the wrong type,
            // which leaves result null; for example, status 200 with "<html>" fails here.
            result = new Result(json.getJSONObject("result").getInt("code"));
            body = json.optJSONObject("body");
        } catch (JSONException e) {
            // not such JSON: no result, so an error below
        }
        // Integer division: 204 / 100 == 2 passes, while 199 and 300 do not. Status 400 with a
        // valid result is still an error, and a nonzero code under 2xx is not one.
        error = status / 100 != 2 || result == null;
    }

    public boolean isError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    public JSONObject getBody() {
        return body;
    }

    public static class Result {
        private final int code;

        Result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
