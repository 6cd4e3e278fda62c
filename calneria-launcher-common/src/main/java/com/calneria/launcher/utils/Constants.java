/*
 * Shared string constants for the launcher: its window title, the remote host with relative paths
 * for the client jar, its hash and news, and local jar locations.
 */
package com.calneria.launcher.utils;

public final class Constants {
    public static final String CALNERIA_LAUNCHER_APPLICATION_TITLE = "CalneRia Launcher";
    /**
     * Ends with a slash, and the remote paths below have no leading slash.
     */
    public static final String CALNERIA_HOST = "https://www.game-portal.example/";
    public static final String REMOTE_BIN_HASH_URI = "json/client-jar-md5-signature";
    public static final String REMOTE_NEWS_URI = "articles/launcher";
    public static final String REMOTE_BIN_URI = "bin/client.jar";
    public static final String LOCAL_BIN_FOLDER = "bin";
    /**
     * Same text as REMOTE_BIN_URI, inside LOCAL_BIN_FOLDER.
     */
    public static final String LOCAL_CLIENT_BIN_PATH = "bin/client.jar";
}
