/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): a playlist's loop mode.
 */
package com.qualcomm.qce.allplay.controllersdk;

public enum LoopMode {
    NONE, ONE, ALL
}
