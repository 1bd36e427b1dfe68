package com.velmeren.room;

/** A second room client beside the app's own (tests in other packages). */
public final class SecondClient {
    private SecondClient() {
    }

    public static TKRoomManagerImpl create() {
        return new TKRoomManagerImpl();
    }
}
