package com.velmeren.media.entity;

/**
 * A stream's timestamp, set at construction, and a broken flag that starts false.
 */
public class TKStreamState {
    public long ts;
    public boolean isBroken;

    public TKStreamState(long ts) {
        this.ts = ts;
    }
}
