package com.velmeren.media.entity;

/**
 * ICE connection states, from new through checking and connected to completed, failed,
 * disconnected or closed.
 */
public enum IceState {
    NEW,
    CHECKING,
    CONNECTED,
    COMPLETED,
    FAILED,
    DISCONNECTED,
    CLOSED
}
