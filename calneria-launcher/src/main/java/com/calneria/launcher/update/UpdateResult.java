package com.calneria.launcher.update;

/**
 * Represents the potential outcomes of an update process for components of the game.
 * This enum is used to communicate the status of the update process back to listeners or other components within the system.
 */
public enum UpdateResult {

    /**
     * Indicates that the component is up to date and no update was necessary.
     * This suggests that the current version of the component is the latest available.
     */
    UP_TO_DATE,

    /**
     * Indicates that the update was performed successfully.
     * This signifies that the component was outdated but has now been successfully updated to the latest version.
     */
    UPDATED,

    /**
     * Indicates that the update process failed.
     * This outcome signifies that the process did not complete successfully
     * due to errors such as network problems, file system issues, or insufficient permissions.
     */
    FAILED
}
