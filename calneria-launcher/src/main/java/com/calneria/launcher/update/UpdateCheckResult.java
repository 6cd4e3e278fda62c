package com.calneria.launcher.update;

/**
 * Represents the different outcomes of update checks for components of the game.
 * This enumeration is used by update check methods to communicate their results.
 */
public enum UpdateCheckResult {

    /**
     * Indicates that the component is up to date and no updates are needed.
     */
    UP_TO_DATE,

    /**
     * Indicates that the component requires an update.
     */
    NEED_UPDATE,

    /**
     * Indicates that a server error occurred during the update check.
     * This suggests an issue on the server side preventing the update check from completing successfully.
     */
    SERVER_ERROR,

    /**
     * Indicates that a permission error occurred during the update check.
     * This may occur if the needing permission to complete the check wasn't granted.
     */
    PERMISSION_ERROR
}
