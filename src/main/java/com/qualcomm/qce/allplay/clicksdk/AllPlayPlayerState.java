package com.qualcomm.qce.allplay.clicksdk;

/**
 * The state of the current zone, as reported to the application.
 */
public enum AllPlayPlayerState {
    STOPPED,
    PLAYING,
    PAUSED,
    /**
     * Also stands for the zone's transitioning state.
     */
    BUFFERING
}
