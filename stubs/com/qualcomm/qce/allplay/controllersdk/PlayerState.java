/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): a zone's player state.
 */
package com.qualcomm.qce.allplay.controllersdk;

public enum PlayerState {
    STOPPED, PLAYING, PAUSED, BUFFERING, TRANSITIONING
}
