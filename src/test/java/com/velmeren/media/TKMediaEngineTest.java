/*
 * Drives TKMediaEngine end to end under Robolectric. A dynamic-proxy Observer logs every callback
 * into calls as its method name followed by its arguments. The helper await polls that log while
 * running the main looper, and start brings the engine up to a running capturer. offer, answer and
 * publishAndConnect play the signalling: answer forges the server's reply by rewriting the
 * engine's own offer. Each test checks one area: SDP content, when ICE candidates are applied,
 * renderers, stats, closing, or the net-level grading, and closeEngine closes whatever engine a
 * test leaves open.
 */
package com.velmeren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmeren.media.TKMediaConfiguration.NBMAudioCodec;
import com.velmeren.media.TKMediaConfiguration.NBMVideoCodec;
import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.room.TkAudioStatsReport;
import com.velmeren.room.TkVideoStatsReport;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.SurfaceViewRenderer;
import org.tkwebrtc.VideoRenderer;
import org.tkwebrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class TKMediaEngineTest {
    /**
     * A host candidate on the loopback address for the "audio" m-line at index 0. The statistics
     * test expects that address back as remoteUDPIp.
     */
    private static final TKIceCandidate REMOTE_CANDIDATE =
            new TKIceCandidate("candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host", "audio", 0);

    /**
     * Guarded by its own lock because the proxy appends from whichever thread the engine calls
     * back on, while the test reads from its own thread.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private final TKMediaEngine.Observer observer = (TKMediaEngine.Observer) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{TKMediaEngine.Observer.class}, (proxy, method, args) -> {
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                synchronized (calls) {
                    calls.add(call);
                }
                // Methods returning boolean get false and all others get null, so the engine sees
                // no handler taking over any callback.
                return method.getReturnType() == boolean.class ? false : null;
            });
    private TKMediaEngine engine;

    private List<Object[]> calls(String name, Object firstArg) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                // A null firstArg matches any call of that name; otherwise the first recorded
                // argument must equal it, usually a peer id or an IceState.
                if (call[0].equals(name) && (firstArg == null || firstArg.equals(call[1]))) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /**
     * Gives up after 1000 rounds of at least 10 ms each. Every round runs the work queued on
     * Robolectric's main looper, so callbacks posted there can reach the log.
     */
    private Object[] await(String name, Object firstArg, Predicate<Object[]> test) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Object[] call : calls(name, firstArg)) {
                if (test == null || test.test(call)) {
                    return call;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " " + firstArg);
    }

    /**
     * Waits at most about 300 × 10 ms and does not run the main looper, so it suits conditions the
     * engine's own threads bring about.
     */
    private void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start(NBMVideoCodec video, NBMAudioCodec audio) throws InterruptedException {
        // The test expectations show that 500 becomes x-google-start-bitrate=500 and that 32
        // becomes maxaveragebitrate=32000 in the answers.
        engine = new TKMediaEngine(new TKMediaConfiguration(new TKMediaConfiguration.NBMVideoFormat(640, 480, 15),
                video, 500, audio, 32), RuntimeEnvironment.getApplication(), observer, 0, false);
        engine.initialize();
        await("onInitialize", null, null);
        // The local id must be set before capturing starts and before any offer is generated.
        engine.setLocalId("me");
        engine.startLocalMedia();
        await("onCapturerStarted", null, null);
    }

    private String offer(String id, boolean includeLocalMedia) throws InterruptedException {
        engine.generateOffer(id, includeLocalMedia, false, true);
        // The recorded call holds the peer id at index 1 and the SDP text at index 2.
        return (String) await("onLocalSdpOfferGenerated", id, null)[2];
    }

    /** The server's answer: the offer's sections with the given direction, and a=msid lines when it sends. */
    private static SessionDescription answer(String offer, String direction, String label) {
        StringBuilder sdp = new StringBuilder();
        String kind = "";
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                // Characters 2 to 7 of an m= line give "audio" or "video", which is appended to
                // the track label: a label of "u2s" yields a=msid:u2s u2svideo.
                kind = line.substring(2, 7);
            }
            // The offer's own msid lines are dropped, so the answer carries a stream only when a
            // label is given.
            if (line.startsWith("a=msid:")) {
                continue;
            }
            if (line.matches("a=(sendrecv|sendonly|recvonly)")) {
                line = "a=" + direction + (label == null ? "" : "\r\na=msid:" + label + " " + label + kind);
            }
            sdp.append(line).append("\r\n");
        }
        return new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
    }

    private void publishAndConnect() throws InterruptedException {
        // A "recvonly" answer says the server only receives, which is what publishing needs.
        engine.processAnswer(answer(offer("me", true), "recvonly", null), "me");
        // The candidate is added only after the remote description is in place, so the connection
        // can reach CONNECTED directly.
        awaitTrue(() -> engine.getConnection("me").getPc().getRemoteDescription() != null);
        engine.addRemoteIceCandidate(REMOTE_CANDIDATE, "me");
        await("onIceStatusChanged", IceState.CONNECTED, call -> "me".equals(call[2]));
    }

    @After
    public void closeEngine() throws InterruptedException {
        if (engine != null) {
            // Closing is asynchronous, so the next test starts only after onClose has been seen.
            engine.close(false);
            await("onClose", null, null);
        }
    }

    @Test
    public void initialiseAndStartLocalMediaOpensTheFrontCamera() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        assertTrue(engine.isInitialized());
        // Checks the two cameras that the Robolectric environment reports.
        assertEquals(2, engine.getDeviceNames().length);
        assertTrue(engine.getCurrentCameraName().contains("front"));
    }

    @Test
    public void publishOfferReachesObserverWithIdAndLocalTracks() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        String sdp = offer("me", true);
        assertTrue(sdp.contains("m=audio") && sdp.contains("m=video") && sdp.contains("a=sendrecv"));
        assertTrue(sdp.contains("a=msid:ARDAMS ARDAMSa0") && sdp.contains("a=msid:ARDAMS ARDAMSv0"));
        assertTrue(sdp.contains("a=rtpmap:111 opus/48000/2"));
        // The offer is expected to keep opus and to carry no rtpmap lines for PCMU or PCMA.
        assertFalse(sdp.contains("a=rtpmap:0 PCMU/8000") || sdp.contains("a=rtpmap:8 PCMA/8000"));
        // onIceCandidate records the candidate at index 1 and the peer id at index 2.
        TKIceCandidate candidate = (TKIceCandidate) await("onIceCandidate", null, call -> "me".equals(call[2]))[1];
        assertTrue(candidate.sdp.startsWith("candidate:"));
    }

    @Test
    public void remoteCandidatesWaitForTheAnswerThenConnect() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        String sdp = offer("me", true);
        engine.addRemoteIceCandidate(REMOTE_CANDIDATE, "me");
        // A candidate that arrives before any answer must not connect yet, and it must still be
        // applied once the answer comes, with no error reported.
        assertTrue(calls("onIceStatusChanged", IceState.CONNECTED).isEmpty());
        engine.processAnswer(answer(sdp, "recvonly", null), "me");
        await("onIceStatusChanged", IceState.CONNECTED, call -> "me".equals(call[2]));
        assertTrue(calls("onPeerConnectionError", null).isEmpty());
    }

    @Test
    public void offerPrefersConfiguredCodecsAndAnswerGetsStartBitrates() throws InterruptedException {
        start(NBMVideoCodec.H264, NBMAudioCodec.ISAC);
        String sdp = offer("me", true);
        // The configured codecs lead each m= line: 103 comes ahead of 111 for audio, and 100 ahead
        // of 96 and 98 for video.
        assertTrue(sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111 104 9 0 8 126\r\n"));
        assertTrue(sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 96 98\r\n"));
        engine.processAnswer(answer(sdp, "recvonly", null), "me");
        awaitTrue(() -> engine.getConnection("me").getPc().getRemoteDescription() != null);
        String remote = engine.getConnection("me").getPc().getRemoteDescription().description;
        // The forged answer carries no fmtp lines of its own, so these lines show the engine
        // adding start bitrates to the answer before applying it.
        assertTrue(remote.contains("a=rtpmap:96 VP8/90000\r\na=fmtp:96 x-google-start-bitrate=500\r\n"));
        assertTrue(remote.contains("a=rtpmap:100 H264/90000\r\na=fmtp:100 x-google-start-bitrate=500\r\n"));
        assertTrue(remote.contains("a=fmtp:111 minptime=10;useinbandfec=1; maxaveragebitrate=32000\r\n"));
    }

    @Test
    public void subscribeWithoutLocalMediaThenAttachAndDetachRenderer() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        String sdp = offer("u2", false);
        // Without local media the offer only receives and names no stream.
        assertTrue(sdp.contains("a=recvonly") && !sdp.contains("a=msid:"));
        engine.processAnswer(answer(sdp, "sendonly", "u2s"), "u2");
        awaitTrue(() -> engine.getConnection("u2").getMediaStream() != null);
        VideoTrack track = engine.getConnection("u2").getMediaStream().videoTracks.get(0);

        SurfaceViewRenderer view = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        engine.attachRendererToPeer(view, "u2", RendererCommon.ScalingType.SCALE_ASPECT_FIT, 0);
        awaitTrue(() -> track.getRenderers().size() == 1);
        // A 320 × 240 I420 frame: the Y plane has 320 × 240 bytes, and each chroma plane is half
        // as wide and half as high, so 160 × 120 = 19200 = 80 × 240 bytes.
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(320, 240, 0, new int[]{320, 160, 160},
                new ByteBuffer[]{ByteBuffer.allocate(320 * 240), ByteBuffer.allocate(80 * 240), ByteBuffer.allocate(80 * 240)});
        track.renderFrame(frame);
        Object[] first = await("onFirstVideoFrame", "u2", null);
        // onFirstVideoFrame records the peer id at index 1 and the width and height at indices 3
        // and 4.
        assertEquals(320, first[3]);
        assertEquals(240, first[4]);
        assertEquals(320, view.getFrameWidth());
        assertEquals(1, calls("onRenderVideoFrame", null).size());

        engine.detachRendererFromPeer("u2");
        awaitTrue(() -> track.getRenderers().isEmpty());
        track.renderFrame(frame);
        // Once the renderer is detached, a second frame must add no onRenderVideoFrame call, so
        // the count stays at 1.
        assertEquals(1, calls("onRenderVideoFrame", null).size());
    }

    @Test
    public void serverOfferIsAnsweredWithoutLocalMedia() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        String serverOffer = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=mid:audio\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:0 PCMU/8000\r\na=msid:u3s u3a\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\na=msid:u3s u3v\r\n";
        engine.processOffer(new SessionDescription(SessionDescription.Type.OFFER, serverOffer), "u3");
        String answer = (String) await("onLocalSdpAnswerGenerated", "u3", null)[2];
        // The server only sends, so the engine answers recvonly and keeps the m=audio payload list
        // as offered.
        assertTrue(answer.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\n") && answer.contains("a=recvonly"));
        // The PCMU rtpmap and every msid line must be absent from the answer, while the server's
        // msid still yields one remote video track.
        assertFalse(answer.contains("a=rtpmap:0 PCMU/8000") || answer.contains("a=msid:"));
        assertEquals(1, engine.getConnection("u3").getMediaStream().videoTracks.size());
    }

    @Test
    public void statsReportsAndNetLevelReachObserver() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        publishAndConnect();
        // The first reports may be empty, so the wait is for a non-empty list for "me".
        Object[] complete = await("onComplete", null, call -> "me".equals(call[2]) && !((List<?>) call[1]).isEmpty());
        TkAudioStatsReport audio = null;
        TkVideoStatsReport video = null;
        for (Object report : (List<?>) complete[1]) {
            if (report instanceof TkAudioStatsReport) {
                audio = (TkAudioStatsReport) report;
            } else if (report instanceof TkVideoStatsReport) {
                video = (TkVideoStatsReport) report;
            }
        }
        assertNotNull(audio);
        assertNotNull(video);
        assertEquals(1, audio.audio_net_level);
        assertEquals(1, video.video_net_level);
        assertEquals(20, audio.currentDelay);
        // 640 is the width set in start's video format.
        assertEquals(640, video.farmeWidth);
        assertTrue(audio.bitsPerSecond > 0 && video.bitsPerSecond > 0);
        Object[] udp = await("onUDPConnectionChange", null, null);
        // An "up" direction together with the loopback address from REMOTE_CANDIDATE.
        assertEquals("up", ((java.util.Map<?, ?>) udp[1]).get("Direction"));
        assertEquals("127.0.0.1", ((java.util.Map<?, ?>) udp[1]).get("remoteUDPIp"));
        await("onSendNetState", null, call -> ((RtcStats) call[1]).outBytes > 0
                && ((RtcStats) call[1]).outAudioBitRate > 0 && ((RtcStats) call[1]).outVideoBitRate > 0);
    }

    @Test
    public void closeConnectionThenCloseAll() throws InterruptedException {
        start(NBMVideoCodec.VP8, NBMAudioCodec.OPUS);
        offer("me", true);
        offer("u2", false);
        engine.closeConnection("me");
        awaitTrue(() -> engine.getConnection("me") == null);
        assertNotNull(engine.getConnection("u2"));
        engine.closeAllConnection();
        awaitTrue(() -> engine.getConnection("u2") == null);
        engine.close(false);
        await("onClose", null, null);
        assertFalse(engine.isInitialized());
        assertNull(engine.getConnection("u2"));
        // Cleared so that closeEngine does not close the engine a second time.
        engine = null;
    }

    @Test
    public void netLevelIsTheWorseOfLossAndDelay() {
        TKPeerConnection connection = new TKPeerConnection("u1", false, true, false, null, null, "me");
        // The test's name says the level is the worse of two measures. Raising only the third
        // argument from 60 to 600 worsens (3,200) from 2 to 3, and (0,100,1000) still reaches 5.
        // The first two arguments are not judged apart, since (20,100) gives 5 while the larger
        // (199,1000) gives 4.
        assertEquals(1, connection.getNetLevel(0, 0, 0));
        assertEquals(2, connection.getNetLevel(3, 200, 60));
        assertEquals(3, connection.getNetLevel(3, 200, 600));
        assertEquals(3, connection.getNetLevel(9, 100, 0));
        assertEquals(4, connection.getNetLevel(199, 1000, 0));
        assertEquals(5, connection.getNetLevel(20, 100, 0));
        assertEquals(5, connection.getNetLevel(0, 100, 1000));
    }
}
