package com.velmeren.media;

import com.velmeren.utils.LooperExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.tkwebrtc.AudioTrack;
import org.tkwebrtc.MediaConstraints;
import org.tkwebrtc.PeerConnection;
import org.tkwebrtc.PeerConnectionFactory;

/**
 * Keeps the peer connections of one media session in a ConcurrentHashMap keyed by connection id.
 * All of them are built from one factory, executor and parameter set. Codec preferences are worked
 * out once in the constructor and passed to each new TKPeerConnection: ISAC audio, and H264 only
 * when video calls are on. Creating a connection under an id already in use replaces the old one
 * and closes it. The audio helpers enable, disable or set the volume of every audio track in a
 * connection's media stream.
 */
public class PeerConnectionResourceManager {
    private final PeerConnectionFactory factory;
    private final TKMediaEngine.NBMPeerConnectionParameters parameters;
    private final LooperExecutor executor;
    private final boolean preferIsac;
    private final boolean preferH264;
    private String localId;
    private final ConcurrentHashMap<String, TKPeerConnection> connections = new ConcurrentHashMap<>();

    public PeerConnectionResourceManager(PeerConnectionFactory factory, TKMediaEngine.NBMPeerConnectionParameters parameters,
                                         LooperExecutor executor, String localId) {
        this.factory = factory;
        this.parameters = parameters;
        this.executor = executor;
        this.localId = localId;
        // The match is exact and case-sensitive against the codec's string form "ISAC".
        preferIsac = TKMediaConfiguration.NBMAudioCodec.ISAC.toString().equals(parameters.audioCodec);
        preferH264 = parameters.videoCallEnabled
                && TKMediaConfiguration.NBMVideoCodec.H264.toString().equals(parameters.videoCodec);
    }

    public void setLocalId(String localId) {
        // Only connections created afterwards get the new id; existing ones received the old
        // string in their constructor.
        this.localId = localId;
    }

    public TKPeerConnection createPeerConnection(TKMediaEngine.SignalingParameters signalingParameters,
                                                 MediaConstraints pcConstraints, String connectionId,
                                                 boolean includeLocalMedia) {
        TKPeerConnection connection = new TKPeerConnection(connectionId, preferIsac, parameters.videoCallEnabled,
                preferH264, executor, parameters, localId);
        // The connection is created with an empty ICE server list, and the new TKPeerConnection is
        // passed to the factory with it.
        PeerConnection pc = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), pcConstraints, connection);
        // The TKPeerConnection exists before its PeerConnection, so it receives it here, before it
        // goes into the map.
        connection.setPc(pc);
        // put returns the connection it replaced, which is closed only after the new one is in
        // place.
        TKPeerConnection old = connections.put(connectionId, connection);
        if (old != null) {
            old.close();
        }
        return connection;
    }

    public TKPeerConnection getConnection(String connectionId) {
        // A null id gives null, because ConcurrentHashMap.get throws on a null key.
        return connectionId == null ? null : connections.get(connectionId);
    }

    public Collection<TKPeerConnection> getConnections() {
        // This returns the map's live view, so later creates and closes show through it.
        return connections.values();
    }

    public void closeConnection(String connectionId) {
        // Removal comes before close, so a second close for the same id finds nothing to close.
        TKPeerConnection connection = connections.remove(connectionId);
        if (connection != null) {
            connection.close();
        }
    }

    public void closeAllConnections() {
        // The loop runs over a copy of the keys while closeConnection removes entries.
        for (String connectionId : new ArrayList<>(connections.keySet())) {
            closeConnection(connectionId);
        }
    }

    public void setEnableRemoteStreamAudio(String connectionId, boolean enable) {
        TKPeerConnection connection = getConnection(connectionId);
        // Nothing happens when the connection or its stream does not exist yet.
        if (connection != null && connection.getMediaStream() != null) {
            for (AudioTrack track : connection.getMediaStream().audioTracks) {
                track.setEnabled(enable);
            }
        }
    }

    public void setRemoteStreamAudioVolume(String connectionId, double volume) {
        TKPeerConnection connection = getConnection(connectionId);
        if (connection != null && connection.getMediaStream() != null) {
            for (AudioTrack track : connection.getMediaStream().audioTracks) {
                track.setVolume(volume);
            }
        }
    }
}
