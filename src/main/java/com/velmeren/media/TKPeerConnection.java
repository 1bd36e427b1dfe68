/*
 * Wraps one WebRTC PeerConnection, identified by connectionId, and turns its SDP, ICE, stream,
 * audio-sink and stats callbacks into calls on every registered Observer. setPc must be called
 * before negotiating, because the negotiation methods do nothing while pc is null. Negotiation
 * runs createOffer or createAnswer. onCreateSuccess then edits the generated SDP and sets it
 * locally, and onSetSuccess reports it and drains the remote ICE candidates that
 * addRemoteIceCandidate queued in the meantime. Stats snapshots delivered to onComplete are
 * buffered, and AVStatePackaged turns them into per-ssrc audio and video reports, totals and a
 * 1-to-5 network level, after skipping its first four calls. Audio frames from the sink refresh a
 * timestamp that checkAudioState compares against a timeout to report freezes, and the next frame
 * reverses each freeze.
 */
package com.velmeren.media;

import android.text.TextUtils;
import android.util.Log;

import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.room.TKBaseStatsReport;
import com.velmeren.room.TkAudioStatsReport;
import com.velmeren.room.TkVideoStatsReport;
import com.velmeren.utils.LooperExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tkwebrtc.AudioTrack;
import org.tkwebrtc.DataChannel;
import org.tkwebrtc.IceCandidate;
import org.tkwebrtc.MediaConstraints;
import org.tkwebrtc.MediaStream;
import org.tkwebrtc.PeerConnection;
import org.tkwebrtc.RtpReceiver;
import org.tkwebrtc.SdpObserver;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.StatsObserver;
import org.tkwebrtc.StatsReport;

import solvevia.elvishew.xlog.XLog;

/**
 * Peer connection use by TKMediaEngine internally.
 */
public class TKPeerConnection implements PeerConnection.Observer, SdpObserver, AudioTrack.AudioSink, StatsObserver {
    private static final String TAG = "TKPeerConnection";
    /**
     * Name of the fmtp parameter that setStartBitrate appends for the audio codec; its value is
     * written in bits per second, the configured kbps times 1000.
     */
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    /**
     * Name of the fmtp parameter that setStartBitrate appends for video codecs; its value is
     * written in kbps unchanged.
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";

    /**
     * Set by checkAudioState when it reports a freeze and cleared by onAudioData when it reports
     * the resume, so each freeze and each resume is announced once.
     */
    private boolean audioFrozen = false;

    /**
     * Wall-clock milliseconds of the latest audio frame handed to an observer; it is read and
     * written only inside synchronized (Lock). It starts at 0, so until a frame arrives
     * checkAudioState sees the whole epoch time as elapsed.
     */
    private long frameTs;

    /**
     * Monitor for frameTs. Because Java interns string literals, every instance locks the same
     * object rather than one of its own.
     */
    private final String Lock = "lock";

    /**
     * Implement this to get notified by TKPeerConnection
     */
    public interface Observer {
        /**
         * Fire when creation of local sdp was successfully done.
         */
        public void onLocalSdpOfferGenerated(String sdp, String connectionId);

        /**
         * Receives one AVStatePackaged round: the per-ssrc reports, this connection id, the shared
         * outData map holding the latest audioTimestamp and videoTimestamp, and the totals
         * gathered in rtcStats.
         */
        void onComplete(ArrayList<TKBaseStatsReport> tkBaseStatsReports, String connectionId, HashMap<String, Object> outData, RtcStats rtcStats);

        /**
         * Fire when answer creation was successfully done.
         */
        public void onLocalSdpAnswerGenerated(String sdp, String connectionId);

        /**
         * One of the ice status changed.
         */
        public void onIceStatusChanged(IceState state, String connectionId);

        /**
         * Fire when Ice Candidate was generated locally. Send these candidate to
         * the remote peer.
         */
        public void onIceCandidate(TKIceCandidate candidate, String connectionId);

        /**
         * Fire when remote stream was added to the TKPeerConnection.
         *
         * @param stream        Remote media stream.
         * @param peerConnection TKPeerConnection associated with the media stream.
         */
        public void onRemoteStreamAdded(MediaStream stream, TKPeerConnection peerConnection);

        /**
         * Fire when remote stream was removed from the TKPeerConnection.
         *
         * @param stream        Remote media stream.
         * @param peerConnection TKPeerConnection associated with the media stream.
         */
        public void onRemoteStreamRemoved(MediaStream stream, TKPeerConnection peerConnection);

        /**
         * Forwarded from the audio sink's onAudioVolume and tagged with this connection id.
         */
        void onAudioVolume(String peerConnectionId, int audioLevel);

        /**
         * Gets TK_AUDIO_STATE_FROZEN from checkAudioState and TK_AUDIO_STATE_RESUME from the next
         * frame in onAudioData.
         */
        void onAudioStateChange(String connectionId, TK_AUDIO_STATE stateType);

        /**
         * Notify upper layer that an error occured in the TKPeerConnection.
         */
        public void onPeerConnectionError(String error);

        void onStateChange(TKPeerConnection tkPeerConnection, DataChannel dataChannel);

        /**
         * Only the first registered observer gets frames, and its return value becomes the sink's
         * result.
         */
        boolean onAudioData(String peerConnectionId, byte[] audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames);

        /**
         * Called with the keys remoteUDPIp, remoteUDPPort, Direction ("up" or "down") and
         * ConnectionID when the remote address of the active candidate pair changes.
         */
        void onUDPConnectionChange(HashMap<String, Object> data);

        /**
         * Called once per instance, on the first audio frame the sink delivers while an observer
         * is registered.
         */
        public void onFirstAudioFrame(String peerConnectionId);

        public void onDataChannel(DataChannel dataChannel, TKPeerConnection tkPeerConnection);

        public void onBufferedAmountChange(long previousAmount, TKPeerConnection peerConn, DataChannel dataChannel);

        public void onMessage(DataChannel.Buffer data, TKPeerConnection peerConn, DataChannel dataChannel);

    }

    /**
     * Set to true by createOffer and to false by createAnswer; onSetSuccess uses it to tell which
     * description has just been applied.
     */
    private boolean isInitiator;
    /**
     * Holds the edited SDP from onCreateSuccess; onSetSuccess sends its description to observers.
     */
    private SessionDescription localSdp; // either offer or answer SDP
    private MediaStream mediaStream;
    /**
     * Remote candidates that arrive before the descriptions are in place. It stays non-null until
     * drainCandidates adds them to pc and nulls it. After that, addRemoteIceCandidate passes
     * candidates straight to pc, and the queue is never recreated.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    private boolean videoCallEnabled;
    private boolean preferIsac;
    private boolean preferH264;
    private LooperExecutor executor;
    private String connectionId;
    /**
     * Listeners in registration order; each callback walks this Vector with a for-each loop.
     */
    Vector<Observer> observers;

    TKMediaEngine.NBMPeerConnectionParameters peerConnectionParameters;

    private String localId;

    /**
     * Reused for every stats round and passed to observers as the same instance. AVStatePackaged
     * overwrites audioTimestamp and videoTimestamp in it, so the map keeps the latest value of
     * each.
     */
    HashMap<String, Object> outData = new HashMap<>();

    /**
     * Constructor for TKPeerConnection.
     */
    public TKPeerConnection(String connectionId, boolean preferIsac,
                            boolean videoCallEnabled, boolean preferH264,
                            LooperExecutor executor,
                            TKMediaEngine.NBMPeerConnectionParameters peerConnectionParameters, String localId) {
        // No PeerConnection exists yet, so setPc must follow before createOffer, createAnswer,
        // setRemoteDescription, data channels or candidates have any effect.
        super();
        this.connectionId = connectionId;
        this.observers = new Vector();
        this.preferIsac = preferIsac;
        this.videoCallEnabled = videoCallEnabled;
        this.preferH264 = preferH264;
        this.executor = executor;
        this.isInitiator = false;
        this.peerConnectionParameters = peerConnectionParameters;
        this.queuedRemoteCandidates = new LinkedList<IceCandidate>();
        observedDataChannels = new HashMap<String, ObservedDataChannel>();
        this.localId = localId;
    }

    /**
     * Restarts the warm-up of AVStatePackaged, so its next four calls are skipped again and
     * onComplete drops snapshots until then; onIceConnectionChange calls this on COMPLETED.
     */
    public void reSet() {
        count = 0;
    }


    /**
     * onAddStream also stores remote streams here, and close removes the stored stream from pc.
     */
    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    /**
     * Stats snapshots buffered since the last AVStatePackaged round that got past the warm-up;
     * that round consumes them and clears the list.
     */
    private ArrayList<StatsReport[]> statsReportsList = new ArrayList<>();

    private boolean isFirstGetStatus = true;

    /**
     * StatsObserver callback. Snapshots arriving while count is 3 or less are discarded, so the
     * first round works only on snapshots taken after the warm-up.
     */
    @Override
    public void onComplete(StatsReport[] statsReports) {
        if (count > 3) {
            statsReportsList.add(statsReports);
        }
    }

    /**
     * Warm-up counter for AVStatePackaged; reSet sets it back to 0.
     */
    private int count = 0;

    /**
     * Aggregates the buffered snapshots and reports them. The first four calls after construction
     * or reSet only raise count from 0 to 4 and return. From the fifth call on, every ssrc report
     * becomes a TKBaseStatsReport plus RtcStats totals, and an active candidate pair may trigger
     * onUDPConnectionChange. Each observer then gets onComplete even when no snapshot was
     * buffered, and the buffer is cleared. The byte and packet baselines are shared fields, so
     * each ssrc report is measured against the previous report of the same media kind.
     */
    public void AVStatePackaged() {
        if (count <= 3) {
            count += 1;
            return;
        }
        TkAudioStatsReport audioStats = new TkAudioStatsReport();
        TkVideoStatsReport videoStats = new TkVideoStatsReport();
        ArrayList<TKBaseStatsReport> tkStatsReports = new ArrayList<>();
        RtcStats rtcStats = new RtcStats();

        for (int a = 0; a < statsReportsList.size(); a++) {
            StatsReport[] statsReport = statsReportsList.get(a);
            // Null or empty snapshots are skipped.
            if (statsReport == null || statsReport.length == 0) {
                continue;
            }
            for (int i = 0; i < statsReport.length; i++) {
                // Each ssrc entry yields one media report and also feeds the round's RtcStats.
                if (statsReport[i].type.equals("ssrc")) {
                    // Flattens the report's name/value pairs into a map; when a name repeats, the
                    // last value wins.
                    HashMap<String, String> values = new HashMap<String, String>();
                    for (int j = 0; j < statsReport[i].values.length; j++) {
                        values.put(statsReport[i].values[j].name, statsReport[i].values[j].value);
                    }
                    // Both helpers read the same map, but each advances its own byte baselines, so
                    // their bitrates do not interfere.
                    TKBaseStatsReport tKBaseStatsReport = packageStatsReport(statsReport, getConnectionId(), i, values);
                    packageRtcStats(statsReport, getConnectionId(), i, values, rtcStats);
                    // Stores the report's timestamp under the media kind of the result: audio
                    // results go to audioTimestamp and everything else to videoTimestamp.
                    if (tKBaseStatsReport instanceof TkAudioStatsReport) {
                        outData.put("audioTimestamp", statsReport[i].timestamp);
                    } else {
                        outData.put("videoTimestamp", statsReport[i].timestamp);
                    }
                    tkStatsReports.add(tKBaseStatsReport);
                }
                // A candidate pair counts only when its googActiveConnection value is exactly
                // "true"; its googRemoteAddress then supplies the address.
                if (statsReport[i].type.equals("googCandidatePair")) {
                    String remoteIp = "";
                    String remotePort = "";
                    boolean connected = false;
                    for (int j = 0; j < statsReport[i].values.length; j++) {
                        if (statsReport[i].values[j].name.equals("googActiveConnection")) {
                            if (statsReport[i].values[j].value.equals("true")) {
                                connected = true;
                            }

                        }
                        if (statsReport[i].values[j].name.equals("googRemoteAddress")) {

                            // The value is split on ':' into address and port, so "host:5000"
                            // gives "host" and "5000"; trim removes surrounding spaces.
                            String remoteAddress[] = statsReport[i].values[j].value.split(":");
                            remoteIp = remoteAddress[0].trim();
                            remotePort = remoteAddress[1].trim();

                        }
                    }
                    if (connected) {
                        String direction;
                        // The direction is "up" when this connection's id equals localId. Any
                        // other id, including localId with a suffix, gives "down".
                        if (localId.equals(connectionId)) {
                            direction = "up";
                        } else {
                            direction = "down";
                        }
                        // Observers hear only about changes. The fields start as empty strings, so
                        // the first active pair with a non-empty address always triggers a
                        // notification.
                        if (!remoteUDPIp.equals(remoteIp) || !remoteUDPPort.equals(remotePort)) {
                            this.remoteUDPIp = remoteIp;
                            this.remoteUDPPort = remotePort;
                            // A fresh local map shadows the outData field, so this notification
                            // never touches the stats map passed to onComplete.
                            HashMap<String, Object> outData = new HashMap<>();
                            outData.put("remoteUDPIp", remoteUDPIp);
                            outData.put("remoteUDPPort", remoteUDPPort);
                            outData.put("Direction", direction);
                            outData.put("ConnectionID", connectionId);
                            for (Observer observer : observers) {
                                observer.onUDPConnectionChange(outData);
                            }
                        }

                    }

                }
            }
        }

        // Every observer gets the same list, map and RtcStats instances.
        for (Observer observer : observers) {
            observer.onComplete(tkStatsReports, getConnectionId(), outData, rtcStats);
        }
        // Cleared after notifying, so the next round sees only snapshots that arrive after this
        // one.
        statsReportsList.clear();
    }

    /**
     * The last reported remote address and port of the active candidate pair, compared before
     * onUDPConnectionChange is called.
     */
    private String remoteUDPIp = "";
    private String remoteUDPPort = "";

    /**
     * Builds one audio or video report for the ssrc entry described by values, and returns null
     * when mediaType is missing or is neither audio nor video. Ids equal to localId or localId +
     * ":screen" are treated as sending, so sent counters and half of googRtt are used. All other
     * ids use received counters and googCurrentDelayMs.
     */
    private TKBaseStatsReport packageStatsReport(StatsReport[] statsReport, String connectionId, int index, HashMap<String, String> values) {
        TKBaseStatsReport tKBaseStatsReport = null;
        if (connectionId.equals(localId) || connectionId.equals(localId + ":screen")) {//local

            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("audio")) {
                // Missing or empty values read as 0; Long.valueOf parses the rest.
                long bytesSent = TextUtils.isEmpty(values.get("bytesSent")) ? 0 : Long.valueOf(values.get("bytesSent"));
                // Bitrate is the growth of the cumulative byte counter since the previous report,
                // times 8: 150000 bytes after 100000 gives (150000 - 100000) * 8 = 400000. The
                // first report after construction compares against 0, and a counter of 0 yields 0
                // and resets the baseline.
                long audioBitrate = bytesSent == 0 ? 0 : (bytesSent - audioLastSent) * 8;
                audioLastSent = bytesSent;

                // Half of the round-trip time is reported as the delay, so googRtt 120 gives 60.
                long googRtt = TextUtils.isEmpty(values.get("googRtt")) ? 0 : Long.valueOf(values.get("googRtt")) / 2;
                long packetsLost = TextUtils.isEmpty(values.get("packetsLost")) ? 0 : Long.valueOf(values.get("packetsLost"));
                long packetsSent = TextUtils.isEmpty(values.get("packetsSent")) ? 0 : Long.valueOf(values.get("packetsSent"));
                long googJitterReceived = TextUtils.isEmpty(values.get("googJitterReceived")) ? 0 : Long.valueOf(values.get("googJitterReceived"));
                TkAudioStatsReport tkAudioStatsReport = new TkAudioStatsReport();
                tkAudioStatsReport.bitsPerSecond = audioBitrate;
                tkAudioStatsReport.currentDelay = googRtt;
                tkAudioStatsReport.packetsLost = packetsLost;
                tkAudioStatsReport.totalPackets = packetsSent;
                tkAudioStatsReport.jitter = googJitterReceived;
                // audioLastPackets keeps the lost and sent counters of the previous audio report,
                // so the level reflects only the loss since then.
                int audioNetLevel = getNetLevel(packetsLost, packetsSent, googRtt, audioLastPackets);
                tkAudioStatsReport.audio_net_level = audioNetLevel;
                tKBaseStatsReport = tkAudioStatsReport;
            }

            // The video branch follows the audio one with its own byte baseline and
            // videoLastPackets, and adds frame rate, frame size and the FIR and PLI counts
            // received from the far end.
            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("video")) {
                long bytesSent = TextUtils.isEmpty(values.get("bytesSent")) ? 0 : Long.valueOf(values.get("bytesSent"));
                long videoBitrate = bytesSent == 0 ? 0 : (bytesSent - videoLastSent) * 8;
                videoLastSent = bytesSent;

                long googRtt = TextUtils.isEmpty(values.get("googRtt")) ? 0 : Long.valueOf(values.get("googRtt")) / 2;
                long packetsLost = TextUtils.isEmpty(values.get("packetsLost")) ? 0 : Long.valueOf(values.get("packetsLost"));
                long packetsSent = TextUtils.isEmpty(values.get("packetsSent")) ? 0 : Long.valueOf(values.get("packetsSent"));
                long googFrameRateSent = TextUtils.isEmpty(values.get("googFrameRateSent")) ? 0 : Long.valueOf(values.get("googFrameRateSent"));
                long googFrameWidthSent = TextUtils.isEmpty(values.get("googFrameWidthSent")) ? 0 : Long.valueOf(values.get("googFrameWidthSent"));
                long googFrameHeightSent = TextUtils.isEmpty(values.get("googFrameHeightSent")) ? 0 : Long.valueOf(values.get("googFrameHeightSent"));
                long googFirsReceived = TextUtils.isEmpty(values.get("googFirsReceived")) ? 0 : Long.valueOf(values.get("googFirsReceived"));
                long googPlisReceived = TextUtils.isEmpty(values.get("googPlisReceived")) ? 0 : Long.valueOf(values.get("googPlisReceived"));
                TkVideoStatsReport tkVideoStatsReport = new TkVideoStatsReport();
                tkVideoStatsReport.bitsPerSecond = videoBitrate;
                tkVideoStatsReport.currentDelay = googRtt;
                tkVideoStatsReport.packetsLost = packetsLost;
                tkVideoStatsReport.totalPackets = packetsSent;
                tkVideoStatsReport.frameRate = googFrameRateSent;
                tkVideoStatsReport.farmeWidth = googFrameWidthSent;
                tkVideoStatsReport.farmeHeight = googFrameHeightSent;

                tkVideoStatsReport.googFirsCount = googFirsReceived;
                tkVideoStatsReport.googPlisCount = googPlisReceived;
                int videoNetLevel = getNetLevel(packetsLost, packetsSent, googRtt, videoLastPackets);
                tkVideoStatsReport.video_net_level = videoNetLevel;
                tKBaseStatsReport = tkVideoStatsReport;
            }

        } else {//remote
            // For received streams the delay is googCurrentDelayMs taken as is, and packets
            // received replace packets sent as the total.
            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("audio")) {
                long bytesReceived = TextUtils.isEmpty(values.get("bytesReceived")) ? 0 : Long.valueOf(values.get("bytesReceived"));
                long audioBitrate = bytesReceived == 0 ? 0 : (bytesReceived - audioLastRece) * 8;
                audioLastRece = bytesReceived;

                long googCurrentDelayMs = TextUtils.isEmpty(values.get("googCurrentDelayMs")) ? 0 : Long.valueOf(values.get("googCurrentDelayMs"));
                long packetsLost = TextUtils.isEmpty(values.get("packetsLost")) ? 0 : Long.valueOf(values.get("packetsLost"));
                long packetsReceived = TextUtils.isEmpty(values.get("packetsReceived")) ? 0 : Long.valueOf(values.get("packetsReceived"));
                long googJitterReceived = TextUtils.isEmpty(values.get("googJitterReceived")) ? 0 : Long.valueOf(values.get("googJitterReceived"));
                TkAudioStatsReport tkAudioStatsReport = new TkAudioStatsReport();
                tkAudioStatsReport.bitsPerSecond = audioBitrate;
                tkAudioStatsReport.currentDelay = googCurrentDelayMs;
                tkAudioStatsReport.packetsLost = packetsLost;
                tkAudioStatsReport.totalPackets = packetsReceived;
                tkAudioStatsReport.jitter = googJitterReceived;
                int audioNetLevel = getNetLevel(packetsLost, packetsReceived, googCurrentDelayMs, audioLastPackets);
                tkAudioStatsReport.audio_net_level = audioNetLevel;
                tKBaseStatsReport = tkAudioStatsReport;
            }

            // Received video uses the received frame figures and the FIR and PLI counts that this
            // side sent.
            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("video")) {
                long bytesReceived = TextUtils.isEmpty(values.get("bytesReceived")) ? 0 : Long.valueOf(values.get("bytesReceived"));
                long videoBitrate = bytesReceived == 0 ? 0 : (bytesReceived - videoLastRece) * 8;
                videoLastRece = bytesReceived;

                long googCurrentDelayMs = TextUtils.isEmpty(values.get("googCurrentDelayMs")) ? 0 : Long.valueOf(values.get("googCurrentDelayMs"));
                long packetsLost = TextUtils.isEmpty(values.get("packetsLost")) ? 0 : Long.valueOf(values.get("packetsLost"));
                long packetsReceived = TextUtils.isEmpty(values.get("packetsReceived")) ? 0 : Long.valueOf(values.get("packetsReceived"));
                long googFrameRateReceived = TextUtils.isEmpty(values.get("googFrameRateReceived")) ? 0 : Long.valueOf(values.get("googFrameRateReceived"));
                long googFrameWidthReceived = TextUtils.isEmpty(values.get("googFrameWidthReceived")) ? 0 : Long.valueOf(values.get("googFrameWidthReceived"));
                long googFrameHeightReceived = TextUtils.isEmpty(values.get("googFrameHeightReceived")) ? 0 : Long.valueOf(values.get("googFrameHeightReceived"));

                long googFirsSent = TextUtils.isEmpty(values.get("googFirsSent")) ? 0 : Long.valueOf(values.get("googFirsSent"));
                long googPlisSent = TextUtils.isEmpty(values.get("googPlisSent")) ? 0 : Long.valueOf(values.get("googPlisSent"));
                TkVideoStatsReport tkVideoStatsReport = new TkVideoStatsReport();
                tkVideoStatsReport.bitsPerSecond = videoBitrate;
                tkVideoStatsReport.currentDelay = googCurrentDelayMs;
                tkVideoStatsReport.packetsLost = packetsLost;
                tkVideoStatsReport.totalPackets = packetsReceived;
                tkVideoStatsReport.frameRate = googFrameRateReceived;
                tkVideoStatsReport.farmeWidth = googFrameWidthReceived;
                tkVideoStatsReport.farmeHeight = googFrameHeightReceived;

                tkVideoStatsReport.googFirsCount = googFirsSent;
                tkVideoStatsReport.googPlisCount = googPlisSent;
                int videoNetLevel = getNetLevel(packetsLost, packetsReceived, googCurrentDelayMs, videoLastPackets);
                tkVideoStatsReport.video_net_level = videoNetLevel;

                tKBaseStatsReport = tkVideoStatsReport;
            }
        }

        return tKBaseStatsReport;
    }

    /**
     * Byte baselines of packageStatsReport, one per direction and media kind, each holding the
     * counter seen in the previous report.
     */
    long audioLastSent;
    long audioLastRece;
    long videoLastSent;
    long videoLastRece;
    /**
     * Matching baselines for packageRtcStats, kept apart so that both helpers can run on the same
     * report without one zeroing the other's difference.
     */
    long rtcAudioLastSent;
    long rtcAudioLastRece;
    long rtcVideoLastSent;
    long rtcVideoLastRece;

    /**
     * Keeps its own byte baselines, separate from the audioLastSent, audioLastRece, videoLastSent
     * and videoLastRece fields of packageStatsReport, which AVStatePackaged calls first for each
     * ssrc report. Only
     * localId counts as local here; the ":screen" connection is handled as remote, unlike in
     * packageStatsReport.
     */
    private void packageRtcStats(StatsReport[] statsReport, String connectionId, int index, HashMap<String, String> values, RtcStats rtcStats) {
        // Byte and packet counts are added to rtcStats, so they sum over every ssrc report of
        // every snapshot in one round. Bitrates and delays are overwritten and keep the value of
        // the last report.
        if (connectionId.equals(localId)) {//local

            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("audio")) {
                long bytesSent = TextUtils.isEmpty(values.get("bytesSent")) ? 0 : Long.valueOf(values.get("bytesSent"));

                // Follows the same difference rule as packageStatsReport: 60000 bytes after 40000
                // gives 160000, and a zero counter gives 0 and resets the baseline.
                long audioOutBitRate = bytesSent == 0 ? 0 : (bytesSent - rtcAudioLastSent) * 8;
                rtcAudioLastSent = bytesSent;

                long googRtt = TextUtils.isEmpty(values.get("googRtt")) ? 0 : Long.valueOf(values.get("googRtt")) / 2;

                long packetsSent = TextUtils.isEmpty(values.get("packetsSent")) ? 0 : Long.valueOf(values.get("packetsSent"));

                rtcStats.outBytes += bytesSent;
                rtcStats.outAudioBitRate = audioOutBitRate;
                rtcStats.outPackets += packetsSent;
                rtcStats.audioDelay = googRtt;
            }

            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("video")) {
                long bytesSent = TextUtils.isEmpty(values.get("bytesSent")) ? 0 : Long.valueOf(values.get("bytesSent"));

                long videoOutBitRate = bytesSent == 0 ? 0 : (bytesSent - rtcVideoLastSent) * 8;
                rtcVideoLastSent = bytesSent;

                long googRtt = TextUtils.isEmpty(values.get("googRtt")) ? 0 : Long.valueOf(values.get("googRtt")) / 2;

                long packetsSent = TextUtils.isEmpty(values.get("packetsSent")) ? 0 : Long.valueOf(values.get("packetsSent"));

                rtcStats.outBytes += bytesSent;
                rtcStats.outVideoBitRate = videoOutBitRate;
                rtcStats.outPackets += packetsSent;
                rtcStats.videoDelay = googRtt;
            }

        } else {//remote

            // Remote streams use received bytes, received packets and googCurrentDelayMs; the
            // delay lands in the same audioDelay field that the local branch writes.
            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("audio")) {
                long bytesReceived = TextUtils.isEmpty(values.get("bytesReceived")) ? 0 : Long.valueOf(values.get("bytesReceived"));
                long audioInBitRate = bytesReceived == 0 ? 0 : (bytesReceived - rtcAudioLastRece) * 8;
                rtcAudioLastRece = bytesReceived;

                long googCurrentDelayMs = TextUtils.isEmpty(values.get("googCurrentDelayMs")) ? 0 : Long.valueOf(values.get("googCurrentDelayMs"));

                long packetsReceived = TextUtils.isEmpty(values.get("packetsReceived")) ? 0 : Long.valueOf(values.get("packetsReceived"));

                rtcStats.inBytes += bytesReceived;
                rtcStats.inAudioBitRate = audioInBitRate;
                rtcStats.inPackets += packetsReceived;
                rtcStats.audioDelay = googCurrentDelayMs;
            }

            if (!TextUtils.isEmpty(values.get("mediaType")) && values.get("mediaType").equals("video")) {

                long bytesReceived = TextUtils.isEmpty(values.get("bytesReceived")) ? 0 : Long.valueOf(values.get("bytesReceived"));
                long videoInBitRate = bytesReceived == 0 ? 0 : (bytesReceived - rtcVideoLastRece) * 8;
                rtcVideoLastRece = bytesReceived;

                long googCurrentDelayMs = TextUtils.isEmpty(values.get("googCurrentDelayMs")) ? 0 : Long.valueOf(values.get("googCurrentDelayMs"));

                long packetsReceived = TextUtils.isEmpty(values.get("packetsReceived")) ? 0 : Long.valueOf(values.get("packetsReceived"));

                rtcStats.inBytes += bytesReceived;
                rtcStats.inVideoBitRate = videoInBitRate;
                rtcStats.inPackets += packetsReceived;
                rtcStats.videoDelay = googCurrentDelayMs;
            }
        }
    }

    /**
     * Scratch copies of one baseline. The four-argument getNetLevel fills them just before calling
     * the three-argument one, which reads them.
     */
    long lastPacketsTotal;
    long lastPacketsLost;
    /**
     * Each array holds {lost, total} from the previous report of its media kind and is shared by
     * the sending and receiving branches.
     */
    private final long[] audioLastPackets = new long[2];
    private final long[] videoLastPackets = new long[2];

    /**
     * Measures loss since the previous sample held in last, which stores lost then total.
     */
    private int getNetLevel(long packetsLost, long packetsTotal, long delay, long[] last) {
        // The baseline is copied into the fields first because the three-argument overload reads
        // its previous counts from them; the new counts are stored only after the level is
        // computed.
        lastPacketsLost = last[0];
        lastPacketsTotal = last[1];
        int netLevel = getNetLevel(packetsLost, packetsTotal, delay);
        last[0] = packetsLost;
        last[1] = packetsTotal;
        return netLevel;
    }

    /**
     * Rates the link from 1 (best) to 5 as the worse of two grades. The loss rate is the
     * percentage of packets lost since the baseline, truncated to an int: lost 103 after 100 and
     * total 1100 after 1000 give 3 * 100 / 100 = 3%, which is grade 2. A delay of 600 ms is grade
     * 3, so the result is 3. A loss of 0.9% truncates to 0 and is grade 1.
     */
    int getNetLevel(long packetsLost, long packetsSent, long googRtt) {
        long countLost = packetsLost - lastPacketsLost;
        long countSent = packetsSent - lastPacketsTotal;
        int lossRate;
        // No new packets since the baseline counts as no loss, which also avoids dividing by zero.
        if (countSent == 0) {
            lossRate = 0;
        } else {
            lossRate = (int) (countLost * 100 / countSent);
        }

        int netLevel;
        if (lossRate < 1) {
            netLevel = 1;
        } else if (lossRate < 5) {
            netLevel = 2;
        } else if (lossRate < 10) {
            netLevel = 3;
        } else if (lossRate < 20) {
            netLevel = 4;
        } else {
            netLevel = 5;
        }


        // Delay grades: below 80 is 1, below 500 is 2, below 800 is 3, below 1000 is 4, and
        // anything else is 5.
        int lossRTT;
        if (googRtt < 80) {
            lossRTT = 1;
        } else if (googRtt < 500) {
            lossRTT = 2;
        } else if (googRtt < 800) {
            lossRTT = 3;
        } else if (googRtt < 1000) {
            lossRTT = 4;

        } else {
            lossRTT = 5;

        }
        return Math.max(netLevel, lossRTT);
    }

    /**
     * Wrappers for the channels made through createDataChannel, keyed by the given id; creating
     * another channel with the same id replaces the map entry.
     */
    private HashMap<String, ObservedDataChannel> observedDataChannels;


    /**
     * Creates the channel on the enclosing pc in its constructor, so pc must already be set. Its
     * callbacks only log and forward nothing to the outer observers.
     */
    private class ObservedDataChannel implements DataChannel.Observer {
        private DataChannel channel;

        public ObservedDataChannel(String id, DataChannel.Init init) {
            channel = TKPeerConnection.this.pc.createDataChannel(id,
                    init);
            // createDataChannel can return null; the wrapper then stays in the map with a null
            // channel.
            if (channel != null) {
                channel.registerObserver(this);
                Log.i(TAG, "Created data channel with Id: " + id);
            } else {
                Log.e(TAG, "Failed to create data channel with Id: " + id);
            }
        }

        public DataChannel getChannel() {
            return channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
            Log.i(TAG, "[ObservedDataChannel] TKPeerConnection onBufferedAmountChange");
        }

        @Override
        public void onStateChange() {

        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            Log.i(TAG, "[ObservedDataChannel] TKPeerConnection onMessage");
        }
    }

    /**
     * Returns the new channel, or null when pc could not create it; in both cases the wrapper is
     * kept under id.
     */
    public DataChannel createDataChannel(String id, DataChannel.Init init) {
        ObservedDataChannel givenDataChannel = new ObservedDataChannel(id, init);
        observedDataChannels.put(id, givenDataChannel);
        return givenDataChannel.getChannel();
    }

    /**
     * Builds a new map on every call, so changes to the result do not affect the stored wrappers;
     * values can be null for failed creations.
     */
    public HashMap<String, DataChannel> getDataChannels() {
        HashMap<String, DataChannel> channels = new HashMap<String, DataChannel>();
        Iterator<Map.Entry<String, ObservedDataChannel>> dataChannelIter = observedDataChannels.entrySet().iterator();
        while (dataChannelIter.hasNext()) {
            Map.Entry<String, ObservedDataChannel> entry = dataChannelIter.next();
            channels.put(entry.getKey(), entry.getValue().getChannel());
        }
        return channels;
    }

    public String getConnectionId() {
        return this.connectionId;
    }

    /**
     * Returns null both for an unknown id and for an id whose creation failed.
     */
    public DataChannel getDataChannel(String id) {
        ObservedDataChannel channel = observedDataChannels.get(id);
        if (channel == null) {
            return null;
        }
        return channel.getChannel();
    }

    /**
     * The last constraints passed to createOffer, stored even when pc is null.
     */
    MediaConstraints sdpMediaConstraints = null;

    private PeerConnection pc;

    /**
     * Must be called before negotiation; close disposes this pc and sets the field back to null.
     */
    public void setPc(PeerConnection pc) {
        this.pc = pc;
    }

    public PeerConnection getPc() {
        return pc;
    }

    /**
     * Add observers to be notified.
     */
    public void addObserver(Observer o) {
        // There is no duplicate check, so an observer added twice gets each callback twice.
        this.observers.add(o);
    }

    /**
     * AudioTrack.AudioSink callback, attached to remote streams in onAddStream; it relays the
     * level to every observer.
     */
    @Override
    public void onAudioVolume(int volume) {
        for (Observer observer : observers) {
            observer.onAudioVolume(getConnectionId(), volume);
        }

    }

    /**
     * Cleared on the first frame that reaches an observer, which makes onFirstAudioFrame a
     * one-time notice.
     */
    private boolean isFirstAudioFrame = true;

    @Override
    public boolean onAudioData(byte[] audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames) {

        // Only the first observer receives the audio data.
        for (Observer observer : observers) {
            if (isFirstAudioFrame) {
                observer.onFirstAudioFrame(getConnectionId());
                isFirstAudioFrame = false;
            }
            // Pairs with the freeze notice from checkAudioState: the first frame after a freeze
            // reports the resume and clears the flag.
            if (audioFrozen) {
                observer.onAudioStateChange(getConnectionId(), TK_AUDIO_STATE.TK_AUDIO_STATE_RESUME);
                audioFrozen = false;
            }
            // Records the frame time under Lock, the same monitor checkAudioState holds while
            // reading it.
            synchronized (Lock) {
                frameTs = System.currentTimeMillis();
            }
            return observer.onAudioData(getConnectionId(), audioData, bitsPerSample, sampleRate, numberOfChannels, numberOfFrames);
        }

        // With no observers the loop body never runs, so the frame is not timestamped and false is
        // returned.
        return false;

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Only logs; channels opened by the peer are neither added to observedDataChannels nor
        // reported to observers.
        Log.i(TAG, "[datachannel] Peer opened data channel");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        XLog.i("peerConnection onSignalingChange", TAG, 0);
    }

    /**
     * The library state is mapped to IceState by constant name through Enum.valueOf, which throws
     * IllegalArgumentException when IceState has no constant of that name. On COMPLETED the stats
     * warm-up restarts. That call sits inside the observer loop, so it runs once per observer and
     * not at all when no observer is registered.
     */
    @Override
    public void onIceConnectionChange(
            PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(TAG, "onIceConnectionChange IceConnectionState: " + iceConnectionState);
        XLog.i("peerConnection onIceConnectionChange start", TAG, 0);
        for (Observer observer : observers) {
            if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                reSet();
            }
            observer.onIceStatusChanged(
                    IceState.valueOf(iceConnectionState.toString()),
                    connectionId);
        }
        XLog.i("peerConnection onIceConnectionChange end", TAG, 0);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.d(TAG, "IceConnectionReceiving changed to " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "IceGatheringState: " + iceGatheringState);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        XLog.i("peerConnection onIceCandidate start", TAG, 0);
        // One TKIceCandidate is built, and the same instance goes to every observer.
        TKIceCandidate tkIceCandidate = new TKIceCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex);
        for (Observer observer : observers) {
            observer.onIceCandidate(tkIceCandidate, connectionId);
        }
        XLog.i("peerConnection onIceCandidate end", TAG, 0);
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        // Streams arriving after close, when pc is null, are ignored.
        if (this.pc == null) {
            return;
        }
        XLog.i("peerConnection onAddStream start", TAG, 0);

        // Only remote connections keep the stream and receive audio; ids equal to localId or
        // localId + ":tksmall" are skipped.
        if (!getConnectionId().equals(localId) && !getConnectionId().equals(localId + ":tksmall")) {
            mediaStream = stream;
            // Registers this instance as the sink of the first audio track, which drives
            // onAudioVolume and onAudioData; get(0) requires the stream to carry at least one
            // audio track.
            stream.audioTracks.get(0).addSink(this);
        }

        // A stream with more than one audio or video track is reported as an error and not
        // announced, although the sink may already be attached above.
        if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
            for (Observer observer : observers) {
                observer.onPeerConnectionError("Weird-looking stream: " + stream);
            }
            XLog.i("peerConnection onAddStream end1", TAG, 0);
            return;
        }
        for (Observer observer : observers) {
            observer.onRemoteStreamAdded(stream, TKPeerConnection.this);
        }
        XLog.i("peerConnection onAddStream end", TAG, 0);
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
        if (this.pc == null) {
            return;
        }
        XLog.i("peerConnection onRemoveStream start", TAG, 0);
        // mediaStream is cleared before the track check, so it is null even when the removal is
        // reported as an error.
        mediaStream = null;
        if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
            for (Observer observer : observers) {
                observer.onPeerConnectionError("Weird-looking stream: " + stream);
            }
            XLog.i("peerConnection onRemoveStream end1", TAG, 0);
            return;
        }
        for (Observer observer : observers) {
            observer.onRemoteStreamRemoved(stream, TKPeerConnection.this);
        }
        XLog.i("peerConnection onRemoveStream end", TAG, 0);
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "[datachannel] OnRenegotiationNeeded called.");
        // Called whenever negotiation is required, either when a local description
        // has been generated or when two endpoints are exchanging media or data stream descriptions.
        // Applies to initial negotiation and later changes to the session.
    }


    // -----Implementation of SdpObserver interfaces-------------------------------------

    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
        // Rewrites the generated description before applying it. The optional iSAC and H264
        // preferences reorder the m-lines, and the exact rtpmap attribute lines for payloads 0 and
        // 8 are removed while their payload numbers stay in the m-lines. The result is kept in
        // localSdp even when pc is null. setLocalDescription receives this object as SdpObserver,
        // so onSetSuccess or onSetFailure follows.
        XLog.i("peerConnection onCreateSuccess start", TAG, 0);
        String sdpDescription = origSdp.description;
        if (preferIsac) {
            sdpDescription = preferCodec(sdpDescription, TKMediaConfiguration.NBMAudioCodec.ISAC.toString(), true);
        }
        if (videoCallEnabled && preferH264) {
            sdpDescription = preferCodec(sdpDescription, TKMediaConfiguration.NBMVideoCodec.H264.toString(), false);
        }
        // The match includes the trailing CRLF, so a line written any other way is left in place.
        sdpDescription = sdpDescription.replace("a=rtpmap:0 PCMU/8000\r\n", "");

        sdpDescription = sdpDescription.replace("a=rtpmap:8 PCMA/8000\r\n", "");
        final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
        localSdp = sdp;
        if (pc != null) {
            XLog.i("onCreateSuccess SetLocalDescription type= " + sdp.type + " connectionId " + connectionId, TAG, 0);
            pc.setLocalDescription(TKPeerConnection.this, sdp);
        }
        XLog.i("peerConnection onCreateSuccess end", TAG, 0);
    }

    /**
     * Works out which step just finished from the descriptions pc already holds, and reports the
     * local SDP only once it has been applied. For the offerer, a missing remote description means
     * the offer was set, so it is sent; a present one means the answer was set, so queued
     * candidates are added. For the answerer, a present local description means the answer was
     * set, so it is sent and candidates are drained; otherwise only the remote offer was set and
     * createAnswer must follow.
     */
    @Override
    public void onSetSuccess() {
        if (this.pc == null) {
            return;
        }

        if (isInitiator) {
            // For offering peer connection we first create offer and set
            // local SDP, then after receiving answer set remote SDP.
            if (this.pc.getRemoteDescription() == null) {
                // We've just set our local SDP so time to send it.
                Log.d(TAG, "Local SDP set succesfully");
                for (Observer observer : observers) {
                    observer.onLocalSdpOfferGenerated(localSdp.description, connectionId);
                }
            } else {
                // We've just set remote SDP, so drain remote ICE candidates.
                Log.d(TAG, "Remote SDP set succesfully");
                drainCandidates();
            }
        } else {
            // For answering peer connection we set remote SDP and then
            // create answer and set local SDP.
            if (this.pc.getLocalDescription() != null) {
                // We've just set our local SDP so time to send it and
                // drain remote ICE candidates.
                Log.d(TAG, "Local SDP set succesfully");
                for (Observer observer : observers) {
                    observer.onLocalSdpAnswerGenerated(localSdp.description, connectionId);
                }
                drainCandidates();
            } else {
                // We've just set remote description - nothing to do until
                // the answer is created.
                Log.d(TAG, "Remote SDP set succesfully");
            }
        }
    }

    @Override
    public void onCreateFailure(final String error) {
        // A failure to create a description is passed on unchanged, and nothing is retried.
        for (Observer observer : observers) {
            observer.onPeerConnectionError(error);
        }

    }

    @Override
    public void onSetFailure(final String error) {
        for (Observer observer : observers) {
            observer.onPeerConnectionError(error);
        }
    }

    /**
     * Adds the queued candidates in arrival order, then nulls the queue so addRemoteIceCandidate
     * sends later ones directly; a second call finds null and does nothing.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            Log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                this.pc.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    // -----Public functions

    /**
     * Create offer
     *
     * @param mediaConstraints Media Constraints
     */
    public void createOffer(MediaConstraints mediaConstraints) {
        // The constraints are stored first. Without pc nothing else happens and isInitiator keeps
        // its value; with pc, the offer comes back through onCreateSuccess.
        this.sdpMediaConstraints = mediaConstraints;
        if (this.pc != null) {
            this.isInitiator = true;
            this.pc.createOffer(this, mediaConstraints);
        }
    }

    public void createAnswer(MediaConstraints constraints) {
        // The answer returns through onCreateSuccess, and onSetSuccess reports it only once pc
        // holds a local description.
        if (this.pc != null) {
            XLog.i("createAnswer", TAG, 0);
            this.isInitiator = false;
            this.pc.createAnswer(this, constraints);
        }
    }

    /**
     * Set remote description
     *
     * @param sdp Session description
     */
    protected void setRemoteDescriptionSync(final SessionDescription sdp) {
        // sdp must be non-null, because its type is logged before the pc check. The remote
        // description is edited before it is applied: codec preference as in onCreateSuccess,
        // then, when configured above zero, a start bitrate in kbps for VP8, VP9 and H264 and a
        // maximum average bitrate for Opus. Completion is reported through onSetSuccess or
        // onSetFailure.
        XLog.i("setRemoteDescriptionSync type " + sdp.type, TAG, 0);
        if (this.pc == null) {
            return;
        }
        XLog.i("peerConnection setRemoteDescriptionSync start", TAG, 0);
        String sdpDescription = sdp.description;
        if (preferIsac) {
            sdpDescription = preferCodec(sdpDescription,
                    TKMediaConfiguration.NBMAudioCodec.ISAC.toString(), true);
        }
        if (videoCallEnabled && preferH264) {
            sdpDescription = preferCodec(sdpDescription,
                    TKMediaConfiguration.NBMVideoCodec.H264.toString(), false);
        }
        // setStartBitrate returns the SDP unchanged for a codec with no rtpmap line, so only the
        // video codecs present in the description are affected.
        if (videoCallEnabled && peerConnectionParameters.videoStartBitrate > 0) {
            sdpDescription = setStartBitrate(TKMediaConfiguration.NBMVideoCodec.VP8.toString(), true,
                    sdpDescription, peerConnectionParameters.videoStartBitrate);
            sdpDescription = setStartBitrate(TKMediaConfiguration.NBMVideoCodec.VP9.toString(), true,
                    sdpDescription, peerConnectionParameters.videoStartBitrate);
            sdpDescription = setStartBitrate(TKMediaConfiguration.NBMVideoCodec.H264.toString(), true,
                    sdpDescription, peerConnectionParameters.videoStartBitrate);
        }
        // Set audio maxrate bitrate.
        if (peerConnectionParameters.audioStartBitrate > 0) {
            sdpDescription = setStartBitrate(TKMediaConfiguration.NBMAudioCodec.OPUS.toString(), false,
                    sdpDescription, peerConnectionParameters.audioStartBitrate);
        }
        final SessionDescription newSdp = new SessionDescription(sdp.type, sdpDescription);
        this.pc.setRemoteDescription(TKPeerConnection.this, newSdp);
        XLog.i("peerConnection setRemoteDescriptionSync end", TAG, 0);
    }

    protected void setRemoteDescription(SessionDescription sdp) {
        // Delegates directly to setRemoteDescriptionSync on the caller's thread.
        setRemoteDescriptionSync(sdp);
    }


    /**
     * Add remote candidate
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        XLog.i("addRemoteIceCandidate ", TAG, 0);
        // Candidates for a connection that is closed or has no pc yet are dropped silently.
        if (this.pc != null) {
            // Queue candidates until the queued ones have been drained
            // so that they are processed in the proper order.
            if (this.queuedRemoteCandidates != null) {
                this.queuedRemoteCandidates.add(candidate);
            } else {
                this.pc.addIceCandidate(candidate);
            }
        }
    }

    /**
     * Close connection.
     */
    public void close() {
        // Detaches the kept stream before disposing, then nulls pc so that the stream callbacks
        // and onSetSuccess return early from then on. Observers and data-channel wrappers are
        // kept.
        Log.d(TAG, "Closing peer connection.");
        if (this.pc != null) {
            if (mediaStream != null) {
                this.pc.removeStream(mediaStream);
                mediaStream = null;
            }
            this.pc.dispose();
            this.pc = null;
        }

        Log.d(TAG, "Closing peer connection done.");
    }

    /**
     * SDP Helper Functions
     */
    // Mangle SDP to set the start bitrate for the given codec.
    private static String setStartBitrate(String codec, boolean isVideoCodec,
                                          String sdp, int bitrateKbps) {
        // Inserts or extends an a=fmtp line for the first rtpmap of codec, and returns the SDP
        // unchanged when there is none. For codec "VP8" with "a=rtpmap:96 VP8/90000" and no fmtp
        // line for 96, "a=fmtp:96 x-google-start-bitrate=800" is added right after the rtpmap line
        // for 800 kbps. The output is rebuilt line by line, each line ending in CRLF.
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) \\bcodec\\b(/\\d+)+[\r]?$".replace("\\bcodec\\b", codec);
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {

                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdp;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);
        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Log.d(TAG, "Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " "
                            + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    /**
     * Returns new modified SDP with preffering given audio/video codec.
     *
     * @param sdpDescription SDP description as string.
     * @param codec          Preffered codec name.
     * @param isAudio        Flag for audio/video perfferance.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        // Moves the payload type of codec to the front of the format list of the first matching
        // m=audio or m=video line, since SDP lists formats in order of preference. For example,
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with H264 on payload 98 becomes "m=video 9
        // UDP/TLS/RTP/SAVPF 98 96 97". Without a matching m-line or rtpmap the input is returned
        // as is; otherwise the lines are rejoined with CRLF.
        final String[] lines = sdpDescription.split("\r\n");
        int mLineIndex;
        String codecRtpMap = null;
        final String rtpMapRegex = "^a=rtpmap:(\\d+) \\bcodec\\b(/\\d+)+[\r]?$";
        String regex = rtpMapRegex.replace("\\bcodec\\b", codec);
        final Pattern codecPattern = Pattern.compile(regex);
        final String mediaDescription;
        if (isAudio) {
            mediaDescription = "m=audio ";
        } else {
            mediaDescription = "m=video ";
        }
        mLineIndex = -1;
        // Scanning stops as soon as both the m-line and the rtpmap have been found.
        for (int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }
        if (mLineIndex == -1) {
            Log.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap
                + ", prefer at " + lines[mLineIndex]);
        final String[] origLineParts = lines[mLineIndex].split(" ");

        // An m-line is rewritten only if it has more than three space-separated parts (media,
        // port, protocol and at least one format); otherwise it is just logged.
        int payload = 3;
        if (origLineParts.length > payload) {
            final StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                // The preferred payload is skipped where it first stood, so it appears only once.
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Reports a freeze when no audio frame has been timestamped for at least delay milliseconds.
     * With the last frame at 10000, now at 12500 and delay 2000, the gap of 2500 is not below
     * 2000, so if audio is not already frozen every observer gets TK_AUDIO_STATE_FROZEN.
     * audioFrozen then suppresses repeats until onAudioData clears it.
     */
    public void checkAudioState(long delay) {
        long frameDelay;
        synchronized (Lock) {
            frameDelay = frameTs;
        }
        if ((System.currentTimeMillis() - frameDelay) < delay) {
            return;
        }
        // While the flag is set, the freeze has already been reported, and nothing more is sent
        // until a frame resumes audio.
        if (audioFrozen) {
            return;
        }
        for (Observer observer : observers) {
            observer.onAudioStateChange(getConnectionId(), TK_AUDIO_STATE.TK_AUDIO_STATE_FROZEN);
            // The flag is set inside the loop, so with no observers it stays false.
            audioFrozen = true;
        }
        return;

    }
}
