/*
 * Video states for a connection from the media engine: frozen or resumed.
 */
package com.velmeren.media.entity;

public enum TK_VIDEO_STATE {
    TK_VIDEO_STATE_FROZEN,
    TK_VIDEO_STATE_RESUME
}
