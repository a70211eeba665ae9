/*
 * Takes the outcome of one queued request: RequestQueue calls one of the two methods on its
 * background thread.
 */
package cn.alletia.nga.shell.net.callback;

import cn.alletia.nga.shell.net.ShellRequest;
import cn.alletia.nga.shell.net.ShellResponse;

/**
 * Called on the request thread once a request is answered or could not be sent.
 */
public interface ResponseCallback {

    void onResponse(ShellRequest request, ShellResponse response);

    void onFailure(Exception exp);
}
