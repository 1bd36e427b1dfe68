/*
 * Two video stream kinds, big and small, declared as plain enum constants.
 */
package com.velmeren.room.entity;

public enum TK_VIDEO_STREAM_TYPE {
    TK_VIDEO_STREAM_BIG,
    TK_VIDEO_STREAM_SMALL
}
