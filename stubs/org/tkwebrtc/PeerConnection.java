/*
 * Stand-in for the WebRTC fork's PeerConnection (org.tkwebrtc). createOffer/createAnswer build SDP
 * text from the added streams' tracks and the offer constraints (m=audio/m=video sections with codec
 * rtpmap lines, direction and a=msid for each sent track); descriptions that are set are kept; after
 * the local description is set one host candidate per section is reported to the observer; a remote
 * description's sent tracks become remote streams (onAddStream); remote candidates are taken only
 * once a remote description is set, and the first one connects ICE. getStats reports ssrc and
 * candidate-pair values from the tracks held and the time connected. No real media or network.
 */
package org.tkwebrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String[] AUDIO_CODECS = {"111 opus/48000/2", "103 ISAC/16000", "104 ISAC/32000",
            "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000", "126 telephone-event/8000"};
    private static final String[] VIDEO_CODECS = {"96 VP8/90000", "98 VP9/90000", "100 H264/90000"};
    private static final String[] FMTP = {"111 minptime=10;useinbandfec=1",
            "100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"};
    private static final int RTT_MS = 40;
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    private final MediaConstraints constraints;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Map<String, DataChannel> dataChannels = new LinkedHashMap<>();
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final int port = PORTS.incrementAndGet();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean gathered;
    private boolean closed;
    private long connectedAt;

    PeerConnection(MediaConstraints constraints, Observer observer) {
        this.constraints = constraints;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints offerConstraints) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        List<String[]> sections = new ArrayList<>();
        for (String kind : new String[]{"audio", "video"}) {
            boolean send = firstTrack(kind) != null;
            String wanted = offerConstraints == null ? null
                    : offerConstraints.find("OfferToReceive" + (kind.equals("audio") ? "Audio" : "Video"));
            boolean receive = "true".equals(wanted);
            if (send || receive) {
                sections.add(new String[]{kind, kind, direction(send, receive), null});
            }
        }
        // The offer is built from fixed codec lists and handed to the observer synchronously on
        // the calling thread, while in WebRTC the native stack builds it and calls the observer
        // later on its signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(sections, "actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints answerConstraints) {
        if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("createAnswer needs a remote offer");
            return;
        }
        List<String[]> sections = new ArrayList<>();
        for (Section remote : parse(remoteDescription.description)) {
            boolean receive = remote.direction.equals("sendrecv") || remote.direction.equals("sendonly");
            boolean send = firstTrack(remote.kind) != null
                    && (remote.direction.equals("sendrecv") || remote.direction.equals("recvonly"));
            sections.add(new String[]{remote.kind, remote.mid, direction(send, receive), remote.payloads});
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(sections, "active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = check(sdp, remoteDescription);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        localDescription = sdp;
        // A provisional answer moves to STABLE here, whereas WebRTC goes to HAVE_LOCAL_PRANSWER.
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        if (!gathered) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            List<Section> sections = parse(sdp.description);
            for (int i = 0; i < sections.size(); i++) {
                observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        updateIce();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = check(sdp, localDescription);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        remoteDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        Map<String, MediaStream> added = new LinkedHashMap<>();
        for (Section section : parse(sdp.description)) {
            if (section.msidLabel == null || remoteStreams.containsKey(section.msidLabel)
                    || !(section.direction.equals("sendrecv") || section.direction.equals("sendonly"))) {
                continue;
            }
            MediaStream stream = added.get(section.msidLabel);
            if (stream == null) {
                stream = new MediaStream(section.msidLabel);
                added.put(section.msidLabel, stream);
            }
            if (section.kind.equals("audio")) {
                stream.addTrack(new AudioTrack(section.msidTrack, null));
            } else {
                stream.addTrack(new VideoTrack(section.msidTrack, null));
            }
        }
        remoteStreams.putAll(added);
        for (MediaStream stream : added.values()) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
        updateIce();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        updateIce();
        return true;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        DataChannel channel = new DataChannel(label, init);
        dataChannels.put(label, channel);
        return channel;
    }

    /**
     * Values are made up from the time since ICE connected: audio counts 4 bytes per ms and 1
     * packet per 20 ms, video 60 bytes per ms and 4 packets per frame. After 1000 ms an audio
     * track shows 4000 bytes and 50 packets, and a 15 fps video track 60000 bytes and 60 packets.
     * WebRTC reports measured values asynchronously.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        long ms = connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
        List<StatsReport> reports = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack t : tracks(stream)) {
                if (track == null || track == t) {
                    reports.add(ssrcReport(t, true, ms, reports.size()));
                }
            }
        }
        if (track == null) {
            for (MediaStream stream : remoteStreams.values()) {
                for (MediaStreamTrack t : tracks(stream)) {
                    reports.add(ssrcReport(t, false, ms, reports.size()));
                }
            }
        }
        // a candidate pair exists only once a remote candidate is known
        if (!remoteCandidates.isEmpty()) {
            String[] parts = remoteCandidates.get(0).sdp.split(" ");
            reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", System.currentTimeMillis(), new StatsReport.Value[]{
                    new StatsReport.Value("googActiveConnection", String.valueOf(connectedAt != 0)),
                    new StatsReport.Value("googLocalAddress", "127.0.0.1:" + port),
                    new StatsReport.Value("googRemoteAddress", parts[4] + ":" + parts[5]),
                    new StatsReport.Value("googRtt", String.valueOf(RTT_MS))}));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /**
     * This only marks the connection closed and clears its lists, while WebRTC's dispose also
     * closes the connection, disposes the local streams with their tracks and frees native memory.
     */
    public void dispose() {
        closed = true;
        iceState = IceConnectionState.CLOSED;
        localStreams.clear();
        remoteStreams.clear();
        dataChannels.clear();
    }

    /**
     * ICE reports CONNECTED and then COMPLETED as soon as both descriptions and one remote
     * candidate are present, with no connectivity checks, while WebRTC reaches these states only
     * after checks on candidate pairs succeed.
     */
    private void updateIce() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        if (iceState == IceConnectionState.NEW) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
        }
        if (iceState == IceConnectionState.CHECKING && !remoteCandidates.isEmpty()) {
            connectedAt = System.currentTimeMillis();
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.COMPLETED;
            observer.onIceConnectionChange(iceState);
        }
    }

    /**
     * This accepts any text starting with v=0 that is an offer or answers an offer on the other
     * side, while WebRTC parses the whole description and enforces the signaling state machine, so
     * it rejects, for example, a local offer while a remote offer is pending.
     */
    private static String check(SessionDescription sdp, SessionDescription other) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            return "Failed to parse SessionDescription";
        }
        if (sdp.type != SessionDescription.Type.OFFER
                && (other == null || other.type != SessionDescription.Type.OFFER)) {
            return "Called in wrong state: no offer to answer";
        }
        return null;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private static List<MediaStreamTrack> tracks(MediaStream stream) {
        List<MediaStreamTrack> list = new ArrayList<MediaStreamTrack>(stream.audioTracks);
        list.addAll(stream.videoTracks);
        return list;
    }

    private Object[] firstTrack(String kind) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> list = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!list.isEmpty()) {
                return new Object[]{stream, list.get(0)};
            }
        }
        return null;
    }

    // sections: {kind, mid, direction, payload list or null for all}
    private String buildSdp(List<String[]> sections, String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(ufrag.hashCode()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] section : sections) {
            sdp.append(' ').append(section[1]);
        }
        sdp.append("\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.label());
        }
        sdp.append("\r\n");
        for (String[] section : sections) {
            String[] codecs = section[0].equals("audio") ? AUDIO_CODECS : VIDEO_CODECS;
            StringBuilder payloads = new StringBuilder();
            StringBuilder lines = new StringBuilder();
            for (String codec : codecs) {
                String pt = codec.substring(0, codec.indexOf(' '));
                if (section[3] != null && !(" " + section[3] + " ").contains(" " + pt + " ")) {
                    continue;
                }
                payloads.append(' ').append(pt);
                lines.append("a=rtpmap:").append(codec).append("\r\n");
                for (String fmtp : FMTP) {
                    if (fmtp.startsWith(pt + " ")) {
                        lines.append("a=fmtp:").append(fmtp).append("\r\n");
                    }
                }
            }
            sdp.append("m=").append(section[0]).append(" 9 UDP/TLS/RTP/SAVPF").append(payloads).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(ufrag).append(ufrag).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\na=mid:").append(section[1]).append("\r\n")
                    .append("a=").append(section[2]).append("\r\na=rtcp-mux\r\n").append(lines);
            Object[] sent = firstTrack(section[0]);
            if (sent != null && section[2].startsWith("send")) {
                sdp.append("a=msid:").append(((MediaStream) sent[0]).label()).append(' ')
                        .append(((MediaStreamTrack) sent[1]).id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String payloads = "";
        String msidLabel;
        String msidTrack;
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                String[] parts = line.substring(2).split(" ");
                current.kind = parts[0];
                current.mid = String.valueOf(sections.size());
                StringBuilder payloads = new StringBuilder();
                for (int i = 3; i < parts.length; i++) {
                    payloads.append(i > 3 ? " " : "").append(parts[i]);
                }
                current.payloads = payloads.toString();
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                current.msidLabel = parts[0];
                current.msidTrack = parts.length > 1 ? parts[1] : parts[0];
            }
        }
        return sections;
    }

    private static StatsReport ssrcReport(MediaStreamTrack track, boolean sent, long ms, int index) {
        boolean audio = track instanceof AudioTrack;
        VideoSource source = audio ? null : ((VideoTrack) track).source;
        int width = source == null ? 640 : source.width;
        int height = source == null ? 480 : source.height;
        int fps = source == null ? 15 : source.fps;
        long bytes = audio ? ms * 4 : ms * 60;
        long packets = audio ? ms / 20 : ms * fps / 1000 * 4;
        String dir = sent ? "Sent" : "Received";
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("mediaType", audio ? "audio" : "video"));
        values.add(new StatsReport.Value("googTrackId", track.id()));
        values.add(new StatsReport.Value("bytes" + dir, String.valueOf(bytes)));
        values.add(new StatsReport.Value("packets" + dir, String.valueOf(packets)));
        values.add(new StatsReport.Value("packetsLost", "0"));
        values.add(new StatsReport.Value(sent ? "googRtt" : "googCurrentDelayMs", String.valueOf(sent ? RTT_MS : RTT_MS / 2 + 20)));
        if (audio) {
            values.add(new StatsReport.Value("googJitterReceived", "0"));
        } else {
            values.add(new StatsReport.Value("googFrameRate" + dir, String.valueOf(fps)));
            values.add(new StatsReport.Value("googFrameWidth" + dir, String.valueOf(width)));
            values.add(new StatsReport.Value("googFrameHeight" + dir, String.valueOf(height)));
            values.add(new StatsReport.Value(sent ? "googFirsReceived" : "googFirsSent", "0"));
            values.add(new StatsReport.Value(sent ? "googPlisReceived" : "googPlisSent", "0"));
        }
        return new StatsReport("ssrc_" + (1000 + index) + (sent ? "_send" : "_recv"), "ssrc",
                System.currentTimeMillis(), values.toArray(new StatsReport.Value[0]));
    }
}
