/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): a playlist's shuffle mode.
 */
package com.qualcomm.qce.allplay.controllersdk;

public enum ShuffleMode {
    LINEAR, SHUFFLE
}
