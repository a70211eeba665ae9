/*
 * Works in two steps. exists probes a path and, on success, remembers it in a static field;
 * newConfig then loads that remembered file into a fresh HashMap. Call exists before newConfig: a
 * failed probe keeps any earlier found path.
 */
package cn.alletia.nga.shell.stat.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Finds the NGLog.conf file and reads its key=value lines.
 */
public final class LogConfigFiles {

    private static String foundPath;

    /**
     * true when the file exists; it is then the one newConfig reads.
     */
    public static boolean exists(String path) {
        if (new File(path).isFile()) {
            foundPath = path;
            return true;
        }
        return false;
    }

    /**
     * A new mutable map of the found file's settings, empty when none was found or it can't be
     * read.
     */
    public static Map<String, String> newConfig() {
        Map<String, String> config = new HashMap<>();
        if (foundPath == null) {
            return config;
        }
        Properties properties = new Properties();
        // Load errors are printed and swallowed, and whatever Properties read before the error is
        // still copied below, so a partly readable file gives a partial map.
        try (InputStream in = new FileInputStream(foundPath)) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (String name : properties.stringPropertyNames()) {
            config.put(name, properties.getProperty(name));
        }
        return config;
    }
}
