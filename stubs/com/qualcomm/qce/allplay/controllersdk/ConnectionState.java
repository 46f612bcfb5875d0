/*
 * Stand-in for the AllPlay controller SDK (the speakers' native library): this type only appears
 * in listener signatures that the controller leaves empty.
 */
package com.qualcomm.qce.allplay.controllersdk;

public enum ConnectionState {
}
