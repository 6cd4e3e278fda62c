package com.calneria.launcher.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {

    // Declared first so it is already set when the path constants below are initialized
    private static final Logger LOGGER = LoggerFactory.getLogger(Constants.class);

    public static final String CALNERIA_LAUNCHER_APPLICATION_TITLE = "CalneRia Launcher";

    public static final String CALNERIA_HOST = "https://www.launcher-host.example/";
    /**
     * The %s is filled with a jar name, as returned by extractNameFromLocalJarPath without
     * extension.
     */
    public static final String REMOTE_JAR_MD5_PATH = "api/jars/%s/md5";
    public static final String REMOTE_NEWS_PATH = "articles/launcher";
    public static final String REMOTE_JAR_FOLDER = "bin/";

    /**
     * These are computed once at class load, so moving the jar later does not change them.
     */
    public static final String LOCAL_BIN_FOLDER = getFullPath("bin");
    public static final String LOCAL_CLIENT_BIN_PATH = getFullPath("bin" + File.separator + "client.jar");
    public static final String LOCAL_LAUNCHER_BIN_PATH = getFullPath("bin" + File.separator + "launcher.jar");

    public static String getJrePath() {
        String javaCommand = "jre" + File.separator + "bin" + File.separator + "java";
        // Outside a jar this falls back to the bare "java" command rather than the bundled jre.
        return getFullPath(javaCommand, "java");
    }

    /**
     * Builds an absolute path from a path relative to the folder two levels above the running jar.
     * @param relativePath The relative path to work on, also returned if nothing could be done.
     * @return The full path or the relative path if nothing could be done.
     */
    public static String getFullPath(String relativePath) {
        return getFullPath(relativePath, relativePath);
    }

    public static String getFullPath(String relativePath, String defaultValue) {
        try {
            // toURI() decodes escapes such as %20, so paths with spaces come back usable.
            String localPath = Constants.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            // When run from class folders, every path stays relative to the working directory.
            if (!localPath.endsWith(".jar")) {
                // Not running from a jar
                return defaultValue;
            }
            // Goes up two levels from the jar, e.g. /x/calneria/bin/launcher.jar gives
            // /x/calneria.
            String calneriaFolder = new File(localPath).getParentFile().getParent();
            return calneriaFolder + File.separator + relativePath;
        } catch (Exception e) {
            LOGGER.error("Could not get the full path for {} returning the default value {}", relativePath, defaultValue, e);
            return defaultValue;
        }
    }

    /**
     * Extract the client or the launcher jar name.
     * @param localJarPath  The local path to the jar
     * @param keepExtension If false, the extension will be removed at the end.
     *                      If true, it will return the end piece of the file path as is.
     * @return              The name of the jar extracted. Ex: "launcher" if the given localJarPath is "calneria\bin\launcher.jar"
     *                      and keepExtension is false.
     *                      If the path is not correct, it will log an error and will return the full path instead.
     */
    public static String extractNameFromLocalJarPath(String localJarPath, boolean keepExtension) {
        try {
            // With no dot in the path, lastIndexOf gives -1, substring throws and the full path is
            // returned.
            int lastIndex = keepExtension ? localJarPath.length() : localJarPath.lastIndexOf(".");
            // E.g. "calneria/bin/launcher.jar" gives "launcher"; with no separator the name starts
            // at index 0.
            return localJarPath.substring(localJarPath.lastIndexOf(File.separator) + 1, lastIndex);
        } catch (Exception e) {
            LOGGER.error("Could not extract the {} name, full name returned instead", localJarPath, e);
            return localJarPath;
        }
    }
}
