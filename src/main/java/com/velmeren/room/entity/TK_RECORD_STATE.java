/*
 * Three record states declared as plain enum constants: started, paused and stopped.
 */
package com.velmeren.room.entity;

public enum TK_RECORD_STATE {
    TK_RECORD_STATE_STARTED,
    TK_RECORD_STATE_PAUSED,
    TK_RECORD_STATE_STOPPED
}
