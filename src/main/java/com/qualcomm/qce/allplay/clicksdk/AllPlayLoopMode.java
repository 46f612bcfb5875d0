package com.qualcomm.qce.allplay.clicksdk;

/**
 * The loop mode of a playlist.
 */
public enum AllPlayLoopMode {
    NONE,
    ONE,
    ALL
}
