package com.velmeren.room;

import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.TKPeerConnection;

import java.lang.reflect.Field;
import java.util.Map;

/** A second room client for tests outside this package (the constructor is package-private). */
public final class SecondClient {
    /**
     * No instances; only static helpers.
     */
    private SecondClient() {
    }

    public static TKRoomManagerImpl create() {
        return new TKRoomManagerImpl();
    }

    /** Whether the app's room plays that connection's sound (is in its engine's played-audio list). */
    public static boolean playsAudio(String id) throws ReflectiveOperationException {
        // The field is read by name through reflection, so renaming it fails only at run time.
        Field played = TKMediaEngine.class.getDeclaredField("audioRenders");
        played.setAccessible(true);
        // The singleton has no engine before joining, which counts as not playing.
        TKMediaEngine engine = TKRoomManagerImpl.getInstance().engine;
        return engine != null && ((Map<?, ?>) played.get(engine)).containsKey(id);
    }

    /** Whether the app's room renders that connection's video into a view. */
    public static boolean playsVideo(String id) {
        TKMediaEngine engine = TKRoomManagerImpl.getInstance().engine;
        TKPeerConnection connection = engine == null ? null : engine.getConnection(id);
        // Video counts as played only when the first video track has at least one renderer.
        return connection != null && connection.getMediaStream() != null && !connection.getMediaStream().videoTracks.isEmpty()
                && !connection.getMediaStream().videoTracks.get(0).getRenderers().isEmpty();
    }
}
