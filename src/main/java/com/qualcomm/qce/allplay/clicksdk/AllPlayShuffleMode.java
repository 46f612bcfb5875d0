package com.qualcomm.qce.allplay.clicksdk;

/**
 * The shuffle mode of a playlist.
 */
public enum AllPlayShuffleMode {
    LINEAR,
    SHUFFLE
}
