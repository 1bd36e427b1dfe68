package com.velmeren.room;

/** Raw capture/render frames of the media engine; fed once the engine is driven (issue 5). */
public interface TKMediaFrameObserver {
}
