/*
 * Three video mirror modes declared as plain enum constants, with no fields or behaviour.
 */
package com.velmeren.room;

public enum TKVideoMirrorMode {
    TKVideoMirrorModeAuto,
    TKVideoMirrorModeEnable,
    TKVideoMirrorModeDisabled
}
