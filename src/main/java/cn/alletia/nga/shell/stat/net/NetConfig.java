/*
 * Process-wide mutable defaults. StatReporterTest expects a debug init to replace both from the
 * config file.
 */
package cn.alletia.nga.shell.stat.net;

/**
 * Where requests go; both fields are read when a request is sent.
 */
public final class NetConfig {

    public static String serverUrl = "http://localhost:8080/";

    public static String sdkFlavor = "";
}
