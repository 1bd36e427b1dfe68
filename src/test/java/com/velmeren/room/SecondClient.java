package com.velmeren.room;

/** A second room client for tests outside this package (the constructor is package-private). */
public final class SecondClient {
    private SecondClient() {
    }

    public static TKRoomManagerImpl create() {
        return new TKRoomManagerImpl();
    }
}
