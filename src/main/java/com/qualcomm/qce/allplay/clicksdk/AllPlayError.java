package com.qualcomm.qce.allplay.clicksdk;

/**
 * Errors reported to the application.
 */
public enum AllPlayError {
    NONE,
    /**
     * A request had an argument the zone does not accept.
     */
    INVALID_ARGUMENT,
    /**
     * The zone cannot carry out the request in its current state.
     */
    INVALID_STATE,
    /**
     * The selected player went offline.
     */
    PLAYER_OFFLINE
}
