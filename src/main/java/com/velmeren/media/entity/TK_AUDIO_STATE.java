/*
 * Audio states for a connection from the media engine: frozen or resumed.
 */
package com.velmeren.media.entity;

public enum TK_AUDIO_STATE {
    TK_AUDIO_STATE_FROZEN,
    TK_AUDIO_STATE_RESUME
}
