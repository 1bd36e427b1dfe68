package com.velmeren.room;

/** A second room client for tests outside this package (the constructor is package-private). */
public class TestClients {
    public static TKRoomManagerImpl newClient() {
        return new TKRoomManagerImpl();
    }
}
