/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): the result of a request.
 * INVALID_ARGUMENT answers bad input (unknown player or zone, index out of range, volume out of
 * range); INVALID_STATE a request the zone cannot carry out now (no item to play or move to).
 */
package com.qualcomm.qce.allplay.controllersdk;

public enum Error {
    NONE, INVALID_ARGUMENT, INVALID_STATE
}
