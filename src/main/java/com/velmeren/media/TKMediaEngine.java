/*
 * Coordinates WebRTC media for a conferencing client: it owns the PeerConnectionFactory, a
 * PeerConnectionResourceManager that holds connections by id, and a MediaResourceManager for
 * camera, microphone and screen capture, and it relays their events to a single Observer. Most
 * work is posted to one LooperExecutor, so the connection, stream and renderer maps change on that
 * thread; initialize must run before offers, renderers or local media do anything, and close tears
 * it all down and resets the flags. Suffixes on connection ids such as ":tksmall", ":screen",
 * ":media" and ":file" choose which local stream is attached or which media type tag is reported.
 * Two timers poll stats every second and frozen video every six seconds, while local and mixed
 * remote audio feed a native mixer that an optional MP3 recorder reads from.
 */
package com.velmeren.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.velmeren.media.MediaResourceManager.NBMCameraPosition;
import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKAudioInfo;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.media.entity.TKStreamState;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.TKBaseStatsReport;
import com.velmeren.room.TKVideoMirrorMode;
import com.velmeren.utils.LooperExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.tkwebrtc.AudioTrack;
import org.tkwebrtc.DataChannel;
import org.tkwebrtc.EglBase;
import org.tkwebrtc.IceCandidate;
import org.tkwebrtc.Logging;
import org.tkwebrtc.MediaCodecVideoDecoder;
import org.tkwebrtc.MediaCodecVideoEncoder;
import org.tkwebrtc.MediaStream;
import org.tkwebrtc.PeerConnectionFactory;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.SurfaceViewRenderer;
import org.tkwebrtc.VideoRenderer;
import org.tkwebrtc.voiceengine.WebRtcAudioTrack;

import solvevia.elvishew.xlog.XLog;

import static android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED;
import static android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED;

/**
 * 媒体引擎的主类
 * 提供媒体服务功能
 * 媒体服务包括音视频媒体的采集,connection的创建,销毁,管理,媒体数据的交换
 */
public class TKMediaEngine implements TKPeerConnection.Observer, AudioTrack.AudioSink, FrameCallback {

    private static final String TAG = "TKMediaEngine";
    /**
     * Field-trial fragments that createPeerConnectionFactoryInternal concatenates; each one ends
     * with a slash, so several can be appended back to back into a single trial string.
     */
    private static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";
    private static final String FIELD_TRIAL_AUTOMATIC_RESIZE =
            "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";


    /**
     * Monitor for the native mixer handle: mixerReceiveData and mixerDestroy both hold it, so an
     * audio callback never passes a handle that teardown is freeing at the same moment.
     */
    private final String lock = "lock";


    /**
     * Built once in the constructor from the configuration and shared with factory setup and both
     * resource managers; its width and height are later overwritten in place by
     * setPeerConnectionParameters.
     */
    private NBMPeerConnectionParameters peerConnectionParameters;

    /**
     * Created in initialize with initiator true, an empty client id and no offer or candidates;
     * generateOffer and processOffer only create connections while it is non-null.
     */
    private SignalingParameters signalingParameters = null;

    /**
     * Immutable bundle passed to PeerConnectionResourceManager.createPeerConnection; within this
     * class only the single default instance built by initialize is ever created.
     */
    public static class SignalingParameters {
        public final boolean initiator;
        public final String clientId;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(boolean initiator, String clientId,
                                   SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.initiator = initiator;
            this.clientId = clientId;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    //从MediaConfig获取到的参数
    public static class NBMPeerConnectionParameters {
        /**
         * Apart from width, height and frame rate every field is final; the constructor call in
         * this class fixes video calls on, loopback off, hardware acceleration on, audio
         * processing on and CPU overuse detection on.
         */
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public int videoWidth;   //采集的视频的宽度
        public int videoHeight;  //采集的视频的高度
        public int videoFps;     //视频采集的帧数
        public final int videoStartBitrate;
        /**
         * Compared with NBMVideoCodec.VP9.toString() when deciding whether the VP9 field trial is
         * added before the factory is created.
         */
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean cpuOveruseDetection;

        public NBMPeerConnectionParameters(boolean videoCallEnabled, boolean loopback,
                                           int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                                           String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate,
                                           String audioCodec, boolean noAudioProcessing, boolean cpuOveruseDetection) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    /**
     * 媒体引擎的回调
     */
    public interface Observer {
        /**
         * Called on the executor at the end of initialize, after the factory, both managers, the
         * timers and the USB receiver are in place.
         */
        void onInitialize();//类初始化完成

        void onClose();//类关闭

        void onLocalSdpOfferGenerated(String connectionID, String sdp); //本端sdp offer

        void onLocalSdpAnswerGenerated(String connectionID, String sdp);//本端 sdp answer

        void onIceCandidate(TKIceCandidate iceCandidate, String connectionId);  //iceCandidate

        void onIceStatusChanged(IceState state, String connectionId);           //ice state

        void onPeerConnectionError(String description);//错误

        void onAudioVolume(String connectionId, int audioLevel);//远端音量

        void onAudioStateChange(String connectionId, TK_AUDIO_STATE state);//远端音频状态
        void onVideoStateChange(String connectionId, TK_VIDEO_STATE state);//远端视频状态

        /**
         * Receives each stats report batch; unlike the internal callback it carries no RtcStats,
         * because the engine sums those itself and hands the total to onSendNetState.
         */
        void onComplete(ArrayList<TKBaseStatsReport> reports, String type, HashMap<String, Object> statsSSRC);

        void onUDPConnectionChange(HashMap<String, Object> result);

        void CameraLost(String connectionId);           //摄像头丢失

        void onVideoDeviceStateChanged(String deviceName,
                                       int deviceState);//摄像头数量改变 1为增加 0 为减少

        void onCapturerStarted();//摄像头 开始录制

        void onCapturerStopped();//摄像头 停止录制


        /**
         * Only the boolean from onCaptureAudioFrame and onCaptureVideoFrame flows back into the
         * media pipeline; the results of onRenderAudioFrame and onRenderVideoFrame are discarded
         * by the callers in this class.
         */
        boolean onCaptureAudioFrame(TKAudioFrame frame, String connectionId, int mediaType);//音频帧采集回调

        boolean onCaptureVideoFrame(VideoRenderer.I420Frame frame);//视频帧采集回调

        boolean onRenderAudioFrame(TKAudioFrame frame, String connectionId, int mediaType); //音频帧渲染的回调

        boolean onRenderVideoFrame(TKVideoFrame frame, String connectionId, int mediaType); //视频帧渲染的回调

        void onLocalAudioVolume(int audioLevel);

        void onFirstAudioFrame(String connectionId);

        void onFirstVideoFrame(String connectionId, int mediaType, int width, int height);


        /**
         * Called once per stats round from getStats with the engine's shared RtcStats object,
         * which is reset at the start of the next round, so its contents only hold until then.
         */
        void onSendNetState(RtcStats totalRtcStats);
    }

    /**
     * Never reassigned after construction; most forwards check it for null, but initialize, close,
     * processAnswer and addRemoteIceCandidate call it directly, so those paths need a non-null
     * observer.
     */
    private Observer observer;

    /**
     * 媒体引擎配置
     */
    private TKMediaConfiguration config;

    private PeerConnectionResourceManager PCRManager;         //connection 分配管理类
    private MediaResourceManager mediaResourceManager;      //媒体资源管理类
    /**
     * Created in initialize and disposed and nulled in close; generateOffer's stream creation and
     * setPlayOutMute depend on it existing.
     */
    private PeerConnectionFactory peerConnectionFactory;

    /**
     * Runs the engine's posted Runnables; requestStart in the constructor readies it before
     * initialize posts the first task.
     */
    private LooperExecutor executor;
    /**
     * Shared EGL context created in initialize; camera and screen capture are created against it,
     * and close releases it.
     */
    private EglBase rootEglBase;
    /**
     * View currently showing local video, remembered so selectCameraPosition can re-apply
     * mirroring when the camera flips.
     */
    private SurfaceViewRenderer mySuferView;
    /*
        远端视频流的渲染
     */
    private ConcurrentHashMap<String, TKVideoRenderer> peerVideoRenders = new ConcurrentHashMap<>();
    /**
     * Callback per peer id recorded by attachRendererToPeer; onRemoteStreamAdded uses its presence
     * to tell that a view is already waiting for a stream that had not arrived yet.
     */
    private ConcurrentHashMap<String, VideoRenderer.Callbacks> renderCallbacks = new ConcurrentHashMap<>();

    /*
        远端音频流的渲染
     */
    private ConcurrentHashMap<String, TKPeerConnection> audioRenders = new ConcurrentHashMap<>();

    /**
     * Last-frame time per peer, written by VideoDataCallback.renderFrame and read by the
     * stream-state timer to raise frozen and resume events.
     */
    private ConcurrentHashMap<String, TKStreamState> videoStates = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TKStreamState> audioStates = new ConcurrentHashMap<>();

    /**
     * Both timers are replaced rather than reused whenever events are enabled, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer statsTimer;
    private Timer streamStateTimer;
    /**
     * Id of the local user; connections whose id equals it, or equals it plus ":tksmall", are
     * treated as local publishing connections, and close resets it.
     */
    private String localId = "";
    private Context context;

    /**
     * Set inside the initialize task once the factory and both managers exist, and cleared at the
     * end of close.
     */
    private boolean initialized = false;

    /**
     * When true, a field trial turning off WebRTC automatic gain control is added before the
     * factory is created.
     */
    private boolean isDisableAGC = false;
    /**
     * Zero turns off VP8 hardware encoding and decoding at factory creation; any other value
     * leaves hardware VP8 available.
     */
    private int video_codec = 0;

    /**
     * Set true when local video is attached and false when it is detached or connections are
     * closed; it is only exposed through its getter, not read internally.
     */
    private boolean isFirstVideo = false;
    /**
     * Starts true and is restored to true by close and closeAllConnection; otherwise only its
     * setter changes it.
     */
    private boolean isFirstAudio = true;
    /**
     * Tracks which camera faces the user; in automatic mirror mode the local view is mirrored only
     * while this is true.
     */
    private boolean isFront = true;

    /**
     * Auto mirrors by camera facing, while Enable and Disabled force mirroring on or off; applied
     * when the local view is attached and when the camera is switched.
     */
    private TKVideoMirrorMode mirrorMode = TKVideoMirrorMode.TKVideoMirrorModeAuto;
    //摄像头数量  用来判断是增加了摄像头  还是 减少了摄像头
    String[] oldCameraNames = new String[0];

    /*
        USB摄像头插拔的广播监听
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The camera list is compared with oldCameraNames to decide whether a camera came or
            // went, and oldCameraNames is refreshed at the end for either action.
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra("device");
            device.getDeviceName();
            device.getDeviceId();
            Camera.getNumberOfCameras();
            // Only when the local publishing connection exists and the previous list was empty
            // does capture start on the first listed camera and its track get added to that
            // connection's stream.
            if (ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                String[] deviceNames = getDeviceNames();
                TKPeerConnection connection = getConnection(localId);
                //之前没有摄像头时 用新插入的摄像头开始采集
                if (connection != null && mediaResourceManager != null
                        && oldCameraNames.length == 0 && deviceNames.length > 0) {
                    startLocalMediaSync(deviceNames[0]);
                    connection.getMediaStream().addTrack(mediaResourceManager.getLocalVideoTrack());
                }
                // A longer list means a camera appeared; for example old [cam0] and new [cam0,
                // usb1] give changed [usb1], reported with state 1. Only the first changed name is
                // reported even if several differ.
                if (deviceNames.length > oldCameraNames.length) {
                    String[] changedDeviceNames = getChangedDeviceNames(deviceNames, oldCameraNames);
                    if (observer != null && changedDeviceNames.length > 0) {
                        observer.onVideoDeviceStateChanged(changedDeviceNames[0], 1);
                    }
                }
            } else if (ACTION_USB_DEVICE_DETACHED.equals(action)) {
                String[] deviceNames = getDeviceNames();
                // Mirrors the attach case with state 0 when the list got shorter, e.g. old [cam0,
                // usb1] and new [cam0] report usb1 as removed.
                if (oldCameraNames.length > deviceNames.length) {
                    String[] changedDeviceNames = getChangedDeviceNames(deviceNames, oldCameraNames);
                    if (observer != null && changedDeviceNames.length > 0) {
                        observer.onVideoDeviceStateChanged(changedDeviceNames[0], 0);
                    }
                }
            }
            // Refreshing here makes the next broadcast compare against the list as it stood after
            // this event.
            oldCameraNames = getDeviceNames();
        }
    };

    /**
     * Camera and microphone stream built by generateOffer for a publishing connection without the
     * ":tksmall" suffix; closeConnection and closeAllConnection strip its tracks and null it.
     */
    MediaStream localstream;
    /**
     * Stream for the ":tksmall" connection, carrying the secondary video track and the small audio
     * track.
     */
    MediaStream localsmallstream;
    /**
     * Stream holding the screen capture track, built by generateOffer for the local screen-sharing
     * connection.
     */
    MediaStream screenStream;

    /*
        启动的时候默认采集的是前置摄像头
     */
    NBMCameraPosition position = NBMCameraPosition.FRONT;


    /**
     * @param context     context
     * @param observer    observer
     * @param video_codec 硬编解码
     */
    public TKMediaEngine(TKMediaConfiguration config, Context context, Observer observer, int video_codec, boolean isDisableAGC) {
        // Only stores settings, creates the timers and starts the executor; the factory, managers,
        // schedules and receiver are created later by initialize.
        this.context = context;
        this.observer = observer;
        this.config = config;
        this.isDisableAGC = isDisableAGC;
        this.video_codec = video_codec;

        // Timer for stats gathering
        statsTimer = new Timer();
        // Both timers exist from here on so enableStatsEvents and enableVideoStateEvents can
        // cancel them without null checks; each enable call then replaces them.
        streamStateTimer = new Timer();

        //创建执行线程
        executor = new LooperExecutor();

        // 完成 可以处理任务
        executor.requestStart();
        //自定义的媒体引擎的参数
        peerConnectionParameters = new NBMPeerConnectionParameters(
                true, false, config.getReceiverVideoFormat().width,
                config.getReceiverVideoFormat().heigth,
                (int) config.getReceiverVideoFormat().frameRate,
                config.getVideoBandwidth(),
                config.getVideoCodec().toString(),
                true,
                config.getAudioBandwidth(),
                config.getAudioCodec().toString(),
                false,
                true
        );
    }


    /**
     * Fixed format handed to the MP3 recorder when recording starts: 44100 Hz, two channels and
     * signed 16-bit samples.
     */
    int GENERAL_AUDIO_SAMPLE = 44100; //采样频率
    int GENERAL_AUDIO_CHANNEL = 2; //通道数
    TK_SAMPLEFMT GENERAL_AUDIO_FORMAT = TK_SAMPLEFMT.TK_SAMPLE_FMT_S16; //采样格式

    static {
        // Loads the native mixer once per class load; a failure is only logged, and any later call
        // to the native methods below then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("audioMixer");
        } catch (UnsatisfiedLinkError e) {
            XLog.e("audioMixer not loaded, mixing and MP3 recording unavailable: " + e.getMessage(), TAG, 0);
        }
    }

    /**
     * Native objects are passed around as long handles; throughout this class a handle of zero
     * means no object.
     */
    private native long nativeMixerCreate();

    private native void nativeMixerDestroy(long mixer);

    private native int nativeMixerAddSource(long mixer, String sourceName);

    private native int nativeMixerRemoveSource(long mixer, String sourceName);

    /**
     * Pushes one PCM buffer for a named source; the name must be one registered earlier through
     * nativeMixerAddSource.
     */
    private native int nativeMixerReceiveData(long mixer, String sourceName, byte[] data, TKAudioInfo info);

    /**
     * Takes an existing mixer handle, so mixerCreate has to run before the recorder is created.
     */
    private native long nativeMP3RecorderCreate(long mixer);

    private native void nativeMP3RecorderSetAudioParam(long mp3recorder, int sample, int channel, int format);

    private native void nativeMP3RecorderDestroy(long mp3recorder);

    private native void nativeMP3RecorderStartRecord(long mp3recorder, String filename);

    private native void nativeMP3RecorderStopRecord(long mp3recorder);

    private native void nativeMP3RecorderPause(long mp3Recorder, boolean pause);


    /**
     * Source names registered with the native mixer and used as keys when feeding it: microphone
     * audio from onLocalAudioData and mixed remote playout from the sink overload of onAudioData.
     */
    public static String MIC_SOURCE = "MIC_SOURCE";
    public static String REMOTE_SOURCE = "REMOTE_SOURCE";

    /**
     * Native handles, zero when absent; mixer is read under lock by the audio callbacks, while
     * mp3recorder is only touched by the record controls and close.
     */
    long mixer;
    long mp3recorder;

    /**
     * Creates a mixer and registers both sources; it is only called from mp3RecorderStartRecord
     * when no recorder exists.
     */
    private void mixerCreate() {
        //处理数据
        mixer = nativeMixerCreate();
        nativeMixerAddSource(mixer, MIC_SOURCE);
        nativeMixerAddSource(mixer, REMOTE_SOURCE);
    }

    /**
     * Zeroing the handle under the lock makes a concurrent mixerReceiveData see zero and skip
     * instead of using the freed mixer.
     */
    private void mixerDestroy() {
        synchronized (lock) {
            if (mixer != 0) {
                nativeMixerDestroy(mixer);
                mixer = 0;
            }
        }
    }

    /*
        数据混音
     */
    public void mixerReceiveData(String sourceName, byte[] data, TKAudioInfo info) {
        // Called from audio threads for both sources; while no recording is active the handle is
        // zero and the data is simply dropped.
        synchronized (lock) {
            if (mixer != 0) {
                nativeMixerReceiveData(mixer, sourceName, data, info);
            }
        }
    }

    /**
     * Does nothing without a mixer, leaving mp3recorder at zero.
     */
    private void mp3RecorderCreate() {
        if (mixer != 0) {
            mp3recorder = nativeMP3RecorderCreate(mixer);
        }
    }

    private void mp3RecorderDestroy() {
        if (mp3recorder != 0) {
            nativeMP3RecorderDestroy(mp3recorder);
            mp3recorder = 0;
        }
    }

    private void mp3RecorderSetAudioParam(int sample, int channel, int format) {
        if (mp3recorder != 0) {
            nativeMP3RecorderSetAudioParam(mp3recorder, sample, channel, format);
        }
    }

    /**
     * 录音
     */
    public void mp3RecorderStartRecord(String filename) {
        // The zero check turns a second start during a recording into a no-op. Order matters:
        // mixer, then a recorder built on it, then the audio format, then start with the file
        // name.
        if (mp3recorder == 0) {
            mixerCreate();
            mp3RecorderCreate();
            mp3RecorderSetAudioParam(GENERAL_AUDIO_SAMPLE, GENERAL_AUDIO_CHANNEL, GENERAL_AUDIO_FORMAT.getValue());
            nativeMP3RecorderStartRecord(mp3recorder, filename);
        }
    }

    /**
     * 录音停止
     */
    public void mp3RecorderStopRecord() {
        // Stops writing first, then frees the mixer under its lock and the recorder; afterwards
        // both handles are zero, so the next start rebuilds everything.
        if (mp3recorder != 0) {
            nativeMP3RecorderStopRecord(mp3recorder);
            mixerDestroy();
            mp3RecorderDestroy();
        }
    }

    /**
     * 录音暂停
     *
     * @param pause 是否暂停
     */
    public void mp3RecorderPause(boolean pause) {
        // Ignored when no recording exists; pausing keeps the mixer and recorder alive, so the
        // audio callbacks keep feeding the mixer.
        if (mp3recorder != 0) {
            nativeMP3RecorderPause(mp3recorder, pause);
        }
    }

    /**
     * Sample format codes passed to native code as plain ints through getValue; this class only
     * ever uses TK_SAMPLE_FMT_S16, whose value is 1.
     */
    enum TK_SAMPLEFMT {
        TK_SAMPLE_FMT_NONE(-1),
        TK_SAMPLE_FMT_U8(0),
        TK_SAMPLE_FMT_S16(1),
        TK_SAMPLE_FMT_S32(2),
        TK_SAMPLE_FMT_FLT(3),
        TK_SAMPLE_FMT_DBL(4),
        TK_SAMPLE_FMT_U8P(5),
        TK_SAMPLE_FMT_S16P(6),
        TK_SAMPLE_FMT_S32P(7),
        TK_SAMPLE_FMT_FLTP(8),
        TK_SAMPLE_FMT_DBLP(9),
        TK_SAMPLE_FMT_S64(10),
        TK_SAMPLE_FMT_S64P(11),
        TK_AV_SAMPLE_FMT_NB(12),;

        private final int value;

        TK_SAMPLEFMT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 设置本地的 localId
     *
     * @param localId
     */
    public void setLocalId(String localId) {
        // Also pushes the id into an existing connection manager; before initialize it is only
        // stored, and initialize passes the stored value to the new manager.
        this.localId = localId;
        if (PCRManager != null) {
            PCRManager.setLocalId(localId);
        }

    }

    /**
     * 设置第一个视频
     *
     * @param isFirstVideo
     */
    public void setFirstVideo(boolean isFirstVideo) {
        this.isFirstVideo = isFirstVideo;
    }

    public void setFirstAudio(boolean isFirstAudio) {
        this.isFirstAudio = isFirstAudio;
    }

    public boolean isFirstVideo() {
        return isFirstVideo;
    }

    public boolean isFirstAudio() {
        return isFirstAudio;
    }

    /**
     * Static and independent of any engine instance: it forwards the Android audio source id to
     * WebRtcAudioTrack.
     */
    public static void setAudioSource(int audioSource) {
        WebRtcAudioTrack.setAudioSource((int) audioSource);
    }

    public void setFront(boolean front) {
        isFront = front;
    }

    /**
     * 设置本地视频的镜像
     *
     * @param mirrorMode
     */
    public void setLocalVideoMirrorMode(TKVideoMirrorMode mirrorMode) {
        // Takes effect on the next attachRendererToPeer or selectCameraPosition; a view that is
        // already attached keeps its current mirroring.
        this.mirrorMode = mirrorMode;
    }


    /**
     * The connection reports (sdp, id) while the observer takes (id, sdp), so the arguments are
     * swapped here; the answer callback below does the same.
     */
    @Override
    public void onLocalSdpOfferGenerated(String sdp, String connectionId) {
        if (observer != null) {
            observer.onLocalSdpOfferGenerated(connectionId, sdp);
        }

    }

    @Override
    public void onLocalSdpAnswerGenerated(String sdp, String connectionId) {
        if (observer != null) {
            observer.onLocalSdpAnswerGenerated(connectionId, sdp);
        }
    }

    @Override
    public void onIceCandidate(TKIceCandidate candidate, String connectionId) {
        if (observer != null) {
            observer.onIceCandidate(candidate, connectionId);
        }
    }

    @Override
    public void onIceStatusChanged(IceState iceState, String connectionId) {
        if (observer != null) {
            observer.onIceStatusChanged(iceState, connectionId);
        }
    }

    /**
     * Only wires a renderer when attachRendererToPeer already stored a callback for this
     * connection id, which covers a view attached before the remote stream arrived. It reads the
     * connection's own media stream rather than the stream argument and requires exactly one video
     * track.
     */
    @Override
    public void onRemoteStreamAdded(org.tkwebrtc.MediaStream stream, TKPeerConnection connection) {
        if (renderCallbacks.containsKey(connection.getConnectionId())) {
            if (connection.getMediaStream().videoTracks.size() != 1) {
                return;
            }
            // A released renderer left from an earlier stream is dropped so a fresh one is created
            // below; a live one is kept, so repeated stream events do not add a second renderer to
            // the track.
            if (peerVideoRenders.containsKey(connection.getConnectionId())) {
                if (peerVideoRenders.get(connection.getConnectionId()).isReleased()) {
                    peerVideoRenders.remove(connection.getConnectionId());
                }
            }
            if (!peerVideoRenders.containsKey(connection.getConnectionId())) {
                TKVideoRenderer render = new TKVideoRenderer(renderCallbacks.get(connection.getConnectionId()));
                peerVideoRenders.put(connection.getConnectionId(), render);
                connection.getMediaStream().videoTracks.get(0).addRenderer(render);
                XLog.i("onRemoteStreamAdded onAddStream connectionid=" + connection.getConnectionId(), "TKMediaEngine", 0);
            }
        }

    }

    @Override
    public void onRemoteStreamRemoved(org.tkwebrtc.MediaStream stream, TKPeerConnection connection) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        if (observer != null) {
            observer.onPeerConnectionError(description);
        }
    }

    @Override
    public void onAudioVolume(String connectionId, int audioLevel) {
        if (observer != null) {
            observer.onAudioVolume(connectionId, audioLevel);
        }
    }

    /**
     * Relays the batch and adds this connection's RtcStats into totalRtcStats, which getStats
     * resets before each polling round.
     */
    @Override
    public void onComplete(ArrayList<TKBaseStatsReport> reports, String type, HashMap<String, Object> statsSSRC, RtcStats rtcStats) {
        if (observer != null) {
            observer.onComplete(reports, type, statsSSRC);
        }
        totalRtcStats.add(rtcStats);
    }

    @Override
    public void onUDPConnectionChange(HashMap<String, Object> result) {
        if (observer != null) {
            observer.onUDPConnectionChange(result);
        }
    }

    @Override
    public void onFirstAudioFrame(String result) {
        if (observer != null) {
            observer.onFirstAudioFrame(result);
        }
    }

    /**
     * 取 connectionId 中 ":" 之前的用户id
     *
     * @param connectionid
     * @return
     */
    public String getId(String connectionid) {
        // Keeps the part before the first colon: "u1:screen" gives "u1" and "u1:a:b" gives "u1";
        // ids without a colon are returned unchanged.
        if (connectionid.contains(":")) {
            return connectionid.split(":")[0];
        } else {
            return connectionid;
        }
    }

    @Override
    public boolean onAudioData(String connID, byte[] audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                               int numberOfFrames) {
        // audioProcessed never changes, so this overload always returns false and the observer's
        // return value is ignored.
        boolean audioProcessed = false;
        // The media type tag is chosen by suffix: ":media" gives 103, ":screen" 102, ":file" 101
        // and anything else 12. For example "u1:file" is reported as user "u1" with type 101.
        int mediaType = 103;
        String connectionId = getId(connID);
        if (connID.endsWith(":media")) {
            mediaType = 103;
        } else if (connID.endsWith(":screen")) {
            mediaType = 102;
        } else if (connID.endsWith(":file")) {
            mediaType = 101;
        } else {
            mediaType = 12;
        }

        if (observer != null) {

            // Frames are always labelled as signed 16-bit, whatever bitsPerSample says.
            TKAudioFrame audioFrame = new TKAudioFrame(audioData, numberOfFrames, bitsPerSample,
                    numberOfChannels, sampleRate,
                    TK_SAMPLEFMT.TK_SAMPLE_FMT_S16.getValue());
            observer.onRenderAudioFrame(audioFrame, connectionId, mediaType);
        }
        return audioProcessed;
    }

    /*
        远端混音的数据回调
     */
    @Override
    public boolean onAudioData(byte[] audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                               int numberOfFrames) {
        // Receives the factory's mixed playout, registered through registerMixedAudioSink, and
        // feeds it to the mixer as the remote source; bitsPerSample is copied into the info as
        // received, and this overload always returns false.
        TKAudioInfo infoRemote = new TKAudioInfo();
        infoRemote.bytes_per_sample = bitsPerSample;
        infoRemote.fromat = TK_SAMPLEFMT.TK_SAMPLE_FMT_S16.getValue();
        infoRemote.number_of_channels = numberOfChannels;
        infoRemote.number_of_frames = numberOfFrames;
        infoRemote.sample_rate = sampleRate;
        if (audioData != null)
            mixerReceiveData(REMOTE_SOURCE, audioData, infoRemote);
        return false;
    }

    @Override
    public void CameraLost(String connectionId) {
        if (observer != null) {
            observer.CameraLost(connectionId);
        }
    }

    @Override
    public void onCapturerStarted() {
        if (observer != null) {
            observer.onCapturerStarted();
        }
    }

    @Override
    public void onCapturerStopped() {
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    /**
     * Returns the observer's verdict on the captured frame, or false when there is no observer.
     */
    @Override
    public boolean onCaptureVideoFrame(VideoRenderer.I420Frame frame) {
        if (observer != null) {
            return observer.onCaptureVideoFrame(frame);
        }
        return false;
    }

    @Override
    public void onLocalAudioVolume(int audioLevel) {
        if (observer != null) {
            observer.onLocalAudioVolume(audioLevel);
        }
    }

    /**
     * Static counter shared by every engine instance. It starts at 0, so the first callback logs;
     * after a log it is set to 0 and then incremented, so the next log comes 18000 calls later.
     */
    static int localAudioDataTestLog = 0;

    /*
        本地的音频数据回调
     */
    @Override
    public boolean onLocalAudioData(byte[] audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                                    int numberOfFrames) {
        // Each microphone buffer is used twice: pushed into the mixer as MIC_SOURCE, which only
        // keeps it while a recording exists, and offered to the observer tagged with localId and
        // media type 11, whose boolean result is returned.
        TKAudioFrame audioFrame = new TKAudioFrame(audioData, numberOfFrames, bitsPerSample,
                numberOfChannels, sampleRate,
                TK_SAMPLEFMT.TK_SAMPLE_FMT_S16.getValue());

        TKAudioInfo infoLocal = new TKAudioInfo();
        infoLocal.bytes_per_sample = bitsPerSample;
        infoLocal.fromat = TK_SAMPLEFMT.TK_SAMPLE_FMT_S16.getValue();
        infoLocal.number_of_channels = numberOfChannels;
        infoLocal.number_of_frames = numberOfFrames;
        infoLocal.sample_rate = sampleRate;
        if (audioData != null)
            mixerReceiveData(MIC_SOURCE, audioData, infoLocal);

        //每18000次回调打印一次日志
        if (localAudioDataTestLog % 18000 == 0) {
            XLog.i("onLocalAudioData " + " peerid= " + localId, "TKMediaEngine", 0);
            localAudioDataTestLog = 0;
        }
        localAudioDataTestLog = localAudioDataTestLog + 1;

        boolean audioProcessed = false;
        if (observer != null) {
            audioProcessed = observer.onCaptureAudioFrame(audioFrame, localId, 11);
        }
        return audioProcessed;
    }

    /**
     * 播放某路音频数据
     * @param connectionId
     */
    public void playAudio(String connectionId) {
        TKPeerConnection connection=null;
        // The local user's own audio is never registered here.
        if (TextUtils.equals(localId, connectionId)) {
            return;
        }
        // Remote audio is enabled in the manager even if the lookup then finds no connection; only
        // a found connection goes into audioRenders, whose members the stream-state timer polls
        // for stuttering audio.
        if (PCRManager != null) {
            connection = PCRManager.getConnection(connectionId);
            PCRManager.setEnableRemoteStreamAudio(connectionId,true);
        }
        if (connection == null) {
            XLog.e("mediaengine playaudio connection == null", "TKMediaEngine", Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }
        audioRenders.put(connectionId, connection);
    }

    public void unplayAudio(String connectionId) {
        TKPeerConnection connection=null;
        if (TextUtils.equals(localId, connectionId)) {
            XLog.w("mediaEngine unplayAudio failed,can not un-play your own audio ", "TKMediaEngine", Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }
        // Disables the remote audio and stops polling its state; when no connection matches,
        // audioRenders is left as it is.
        if (PCRManager != null) {
            connection = PCRManager.getConnection(connectionId);
            PCRManager.setEnableRemoteStreamAudio(connectionId,false);
        }
        if (connection == null) {
            return;
        }
        audioRenders.remove(connectionId);
    }

    /**
     * 初始化
     */
    @SuppressLint("NewApi")
    public void initialize() {
        // All setup runs on the executor. The factory must exist before either manager is built,
        // since both receive it; localId is passed as it is now, and a later setLocalId also
        // updates the manager.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                XLog.i("mediaEngin initialize", "TKMediaEngine", 0);
                signalingParameters = new SignalingParameters(true,
                        "", null, null);
                //创建 peerconnection factory
                createPeerConnectionFactoryInternal(context);

                PCRManager = new PeerConnectionResourceManager(peerConnectionFactory,
                        peerConnectionParameters, executor, localId);

                mediaResourceManager = new MediaResourceManager(peerConnectionParameters, executor,
                        peerConnectionFactory, context, TKMediaEngine.this);
                rootEglBase = EglBase.create();
                // initialized is set before the timers start and the USB receiver is registered;
                // onInitialize is the signal that all of it is done.
                initialized = true;

                //启动统计功能
                enableStatsEvents(true, 1000);

                //启动视频状态统计
                enableVideoStateEvents(true, 6000);


                // Camera hot-plug broadcasts drive mUsbReceiver; close unregisters it, so close is
                // meant to follow a completed initialize.
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(ACTION_USB_DEVICE_DETACHED);
                context.registerReceiver(mUsbReceiver, filter);

                //发送初始化完成回调
                observer.onInitialize();
            }
        });
    }

    /*
        取两组设备名中只在其中一组出现的设备名
     */
    private static String[] getChangedDeviceNames(String[] oldDeviceNames, String[] devcieNames) {
        // Returns the names found in exactly one array: a set is built from the longer array, then
        // each name of the shorter one is removed if present or added if absent. Example: [a,b]
        // and [a,b,c] give {c}; [a,b] and [a,c] give {b,c}. Result order follows HashSet
        // iteration, not input order.
        String[] sortedOldDNs = oldDeviceNames.clone();
        String[] sortedDNs = devcieNames.clone();
        Set<String> set = new HashSet<>(Arrays.asList(sortedOldDNs.length > sortedDNs.length ? sortedOldDNs : sortedDNs));
        String[] changedDeviceNames = new String[]{};

        String[] bigArrays = sortedOldDNs.length > sortedDNs.length ? sortedDNs : sortedOldDNs;
        for (String item : bigArrays) {
            if (set.contains(item)) set.remove(item);
            else set.add(item);
        }

        changedDeviceNames = set.toArray(new String[set.size()]);

        return changedDeviceNames;
    }


    public boolean isInitialized() {
        return initialized;
    }


    /**
     * 创建 connection 并生成 offer
     *
     * @param connectionId      订阅自己小流的话以":tksmall"结束，共享的话以"screen"结束
     * @param includeLocalMedia true代表加入本地采集的流
     */
    public void generateOffer(final String connectionId, final boolean includeLocalMedia,
                              final boolean broadcastEnabled, boolean isPublishMedia) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Constraints are rebuilt before the lookup, so getPcConstraints and
                // getSdpMediaConstraints below reflect current settings.
                if (mediaResourceManager != null)
                    mediaResourceManager.createMediaConstraints();
                TKPeerConnection connection = null;
                if (PCRManager != null) {
                    connection = PCRManager.getConnection(connectionId);
                }
                // An existing connection for the id makes the call a no-op, so repeated offers for
                // one id are ignored until closeConnection removes it.
                if (connection == null &&
                        signalingParameters != null && mediaResourceManager != null &&
                        connectionId != null) {
                    connection = PCRManager.createPeerConnection(signalingParameters,
                            mediaResourceManager.getPcConstraints(), connectionId, includeLocalMedia);
                    connection.addObserver(TKMediaEngine.this);//添加事件回调
                    // The suffix selects the local stream: with includeLocalMedia, any id not
                    // ending in ":tksmall" gets camera and microphone, while ":tksmall" gets the
                    // secondary video and small audio tracks.
                    if (includeLocalMedia && !connectionId.endsWith(":tksmall")) //本地大流
                    {
                        localstream =
                                peerConnectionFactory.createLocalMediaStream("ARDAMS"); //创建本地流
                        if (mediaResourceManager.getLocalAudioTrack() != null) {
                            localstream.addTrack(mediaResourceManager.getLocalAudioTrack());
                        }
                        if (mediaResourceManager.getLocalVideoTrack() != null) {
                            localstream.addTrack(mediaResourceManager.getLocalVideoTrack());
                        }
                        connection.setMediaStream(localstream);
                        connection.getPc().addStream(localstream);
                    }
                    //本地小流
                    if (includeLocalMedia && connectionId.endsWith(":tksmall")) {
                        localsmallstream = peerConnectionFactory.createLocalMediaStream("small");//创建本地流
                        if (mediaResourceManager.getLocalVideoTrackEx() != null) {
                            localsmallstream.addTrack(mediaResourceManager.getLocalVideoTrackEx());
                        }
                        if (mediaResourceManager.getLocalSmallAudioTrack() != null) {
                            localsmallstream.addTrack(mediaResourceManager.getLocalSmallAudioTrack());
                        }
                        connection.setMediaStream(localsmallstream);
                        connection.getPc().addStream(localsmallstream);

                    }

                    //共享桌面
                    if (connectionId.endsWith("screen") && connectionId.contains(localId)) {
                        // The screen stream is attached for ids ending in "screen" that contain
                        // localId, regardless of includeLocalMedia; a missing track is simply left
                        // out, so the stream may be empty.
                        screenStream = peerConnectionFactory.createLocalMediaStream("screen");
                        if (mediaResourceManager.getScreenVideoTrack() != null) {
                            screenStream.addTrack(mediaResourceManager.getScreenVideoTrack());
                        }
                        connection.setMediaStream(screenStream);
                        connection.getPc().addStream(screenStream);
                    }
                    XLog.i("generateOffer  createOffer " + " connectionId= " + connectionId + " includeLocalMedia=" + includeLocalMedia, TAG, 0);
                    // The generated offer comes back through onLocalSdpOfferGenerated, which
                    // relays it to the observer.
                    connection.createOffer(mediaResourceManager.getSdpMediaConstraints());
                }
            }

        });
    }


    /**
     * 处理别人的 offer
     *
     * @param sdp          sdp
     * @param connectionId connectionid
     */
    public void processOffer(final SessionDescription sdp, final String connectionId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TKPeerConnection connection = null;
                if (PCRManager != null) {
                    connection = PCRManager.getConnection(connectionId);
                }
                // Only a newly created connection answers; when one already exists for the id the
                // offer is ignored. The offer is applied synchronously before createAnswer because
                // an answer can only be built against a remote description, and it comes back
                // through onLocalSdpAnswerGenerated.
                if (connection == null && signalingParameters != null) {
                    connection = PCRManager.createPeerConnection(signalingParameters,
                            mediaResourceManager.getPcConstraints(), connectionId, false);
                    connection.addObserver(TKMediaEngine.this);
                    connection.setRemoteDescriptionSync(sdp);
                    connection.createAnswer(mediaResourceManager.getSdpMediaConstraints());
                }
            }
        });
    }

    /*
        处理别人开启 流的 answer
     */
    public void processAnswer(final SessionDescription sdp, final String connectionId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TKPeerConnection connection = null;
                if (PCRManager != null) {
                    connection = PCRManager.getConnection(connectionId);
                }
                // A missing connection is reported to the observer as an error instead of being
                // thrown.
                if (connection != null) {
                    connection.setRemoteDescription(sdp);
                } else {
                    observer.onPeerConnectionError(
                            "Connection for id " + connectionId + " cannot be found!");
                }
            }
        });
    }


    /**
     * 添加远端的 ICE Candidate
     *
     * @param candidate
     * @param connectionId
     */
    public void addRemoteIceCandidate(final TKIceCandidate candidate, String connectionId) {
        // Runs on the caller's thread, not the executor, so a candidate that arrives before the
        // executor has created the connection finds none and is reported as an error.
        IceCandidate peerCandidate =
                new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        TKPeerConnection connection=null;
        if (PCRManager != null) {
            connection = PCRManager.getConnection(connectionId);
        }
        if (connection != null) {
            connection.addRemoteIceCandidate(peerCandidate);
        } else {
            observer.onPeerConnectionError("Connection for id " + connectionId + " cannot be found!");
        }
    }

    /**
     * 关闭指定 connectionId 的connection
     *
     * @param connectionId
     */
    public void closeConnection(final String connectionId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                if (PCRManager.getConnection(connectionId) == null) {
                    return;
                }
                // For the local main or ":tksmall" connection, the manager-owned local tracks are
                // detached from the stream before the connection closes; generateOffer later
                // fetches the same tracks from the manager again.
                if (connectionId.equals(localId)) {
                    if (localstream != null) {
                        if (mediaResourceManager.getLocalVideoTrack() != null) {
                            localstream.removeTrack(mediaResourceManager.getLocalVideoTrack());
                        }
                        if (mediaResourceManager.getLocalAudioTrack() != null) {
                            localstream.removeTrack(mediaResourceManager.getLocalAudioTrack());
                        }
                        localstream = null;
                        XLog.d("bigSteamRemoved", "TKMediaEngine", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
                if (connectionId.equals(localId + ":tksmall")) {
                    if (localsmallstream != null) {
                        if (mediaResourceManager.getLocalVideoTrackEx() != null) {
                            localsmallstream.removeTrack(mediaResourceManager.getLocalVideoTrackEx());
                        }
                        if (mediaResourceManager.getLocalSmallAudioTrack() != null) {
                            localsmallstream.removeTrack(mediaResourceManager.getLocalSmallAudioTrack());
                        }
                        localsmallstream = null;
                        XLog.d("smallSteamRemoved", "TKMediaEngine", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                }
                PCRManager.closeConnection(connectionId);
                // Also stops audio-state polling for this id.
                audioRenders.remove(connectionId);
                XLog.d("closeConnection++++++", "TKMediaEngine", 0);
            }
        });
    }

    /**
     * 删除指定 connectionId 的connection
     *
     * @param connectionId
     */
    public void deleteConnection(final String connectionId) {
        // Same as closeConnection.
        closeConnection(connectionId);
    }

    /**
     * 获取connectionId 对应的 connection 如果没有返回null
     *
     * @param connectionId
     * @return
     */
    public TKPeerConnection getConnection(final String connectionId) {
        if (PCRManager == null) return null;
        return PCRManager.getConnection(connectionId);
    }

    /**
     * 获取 对应 connectionId    label 名的 datachannel
     *
     * @param connectionId
     * @param label
     * @return
     */
    public DataChannel getDataChannel(String connectionId, String label) {
        // Unlike createDataChannel, it has no check for a missing manager or connection.
        return PCRManager.getConnection(connectionId).getDataChannel(label);
    }

    /**
     * 创建 对应 connectionId 的 datachannel
     *
     * @param connectionId
     * @param dataChannelName
     * @param init
     * @return
     */
    public DataChannel createDataChannel(String connectionId, String dataChannelName,
                                         DataChannel.Init init) {
        TKPeerConnection connection=null;
        if (PCRManager != null) {
            connection = PCRManager.getConnection(connectionId);
        }

        // Returns null and logs when no connection matches the id.
        if (connection != null) {
            return connection.createDataChannel(dataChannelName, init);
        } else {
            Log.e(TAG, "Cannot find connection by id: " + connectionId);
        }
        return null;
    }

    /**
     * 关闭MediaEngine
     */
    public void close(boolean isNow) {
        XLog.i("MediaEngine close" + " force " + isNow, "TKMediaEngine", 0);
        // Teardown order: stop both timers, stop any recording, close all connections, unregister
        // the USB receiver, close media resources, then dispose the factory, release EGL and reset
        // per-session state. If the manager is already null the task returns right after stopping
        // the timers, so a second close does nothing more.
        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                XLog.i("MediaEngine close" + " thread", "TKMediaEngine", 0);
                //停止统计功能
                enableStatsEvents(false, 0);
                //停止视频状态统计
                enableVideoStateEvents(false, 0);
                if (PCRManager == null) {
                    return;
                }
                mp3RecorderStopRecord();
                //所有 connection 资源释放
                PCRManager.closeAllConnections();
                context.unregisterReceiver(mUsbReceiver);
                //媒体资源管理类  释放
                mediaResourceManager.close();
                // The factory is disposed only after connections and media resources are closed,
                // since both were created from it.
                peerConnectionFactory.dispose();
                //相关变量释放
                PCRManager = null;
                mediaResourceManager = null;
                peerConnectionFactory = null;
                rootEglBase.release();
                peerVideoRenders.clear();
                audioRenders.clear();
                renderCallbacks.clear();
                // Fields return to their initial values, so a later initialize starts a fresh
                // session with FRONT camera and automatic mirroring.
                localId = "";
                isFirstVideo = false;
                isFirstAudio = true;
                videoStates.clear();
                isFront = true;
                mirrorMode = TKVideoMirrorMode.TKVideoMirrorModeAuto;
                initialized = false;
                //恢复为前置摄像头
                position = NBMCameraPosition.FRONT;

                //关闭回调
                observer.onClose();
            }
        };

        // With isNow the task runs 100 ms later on a Handler bound to the calling thread's Looper
        // instead of on the executor, so the caller's thread needs a Looper.
        if (isNow) {
            //延迟100ms 执行
            new Handler().postDelayed(closeTask, 100);
        } else {//直接执行
            executor.execute(closeTask);
        }
    }

    /**
     * 关闭所有connection
     */
    public void closeAllConnection() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                XLog.i("closeAllConnection", TAG, 0);
                // 移除本地渲染
                TKVideoRenderer localRenderer = peerVideoRenders.get(localId);
                if (localRenderer != null) {
                    mediaResourceManager.getLocalVideoTrack().removeRenderer(localRenderer);
                    localRenderer.dispose();
                    peerVideoRenders.remove(localId);
                }


                //移除本地流
                if (localstream != null) {
                    if (mediaResourceManager.getLocalAudioTrack() != null) {
                        localstream.removeTrack(mediaResourceManager.getLocalAudioTrack());
                    }

                    if (mediaResourceManager.getLocalVideoTrack() != null) {
                        localstream.removeTrack(mediaResourceManager.getLocalVideoTrack());
                    }
                    localstream = null;
                }
                //移除本地小流
                if (localsmallstream != null) {
                    if (mediaResourceManager.getLocalVideoTrackEx() != null) {
                        localsmallstream.removeTrack(mediaResourceManager.getLocalVideoTrackEx());
                    }

                    if (mediaResourceManager.getLocalAudioTrack() != null) {
                        localsmallstream.removeTrack(mediaResourceManager.getLocalAudioTrack());
                    }
                    localsmallstream = null;
                }

                //移除远端渲染器
                for (TKPeerConnection connection : PCRManager.getConnections()) {

                    // Each remote renderer is removed from its connection's first video track
                    // before the connections close; the map entries are cleared afterwards in one
                    // step.
                    if (peerVideoRenders.get(connection.getConnectionId()) != null &&
                            connection.getMediaStream() != null &&
                            connection.getMediaStream().videoTracks.size() > 0) {
                        if (peerVideoRenders.containsKey(connection.getConnectionId())) {
                            connection.getMediaStream().videoTracks.get(0).removeRenderer(peerVideoRenders.get(connection.getConnectionId()));
                        }
                    }


                }
                //关闭所有的连接
                PCRManager.closeAllConnections();


                //移除渲染器
                peerVideoRenders.clear();
                renderCallbacks.clear();
                isFirstVideo = false;
                isFirstAudio = true;
                videoStates.clear();
            }
        });
    }


    /**
     * 开启本地默认的视频流
     *
     * @return
     */
    private boolean startLocalMediaSync() {
        // Default camera path on the executor: creates tracks with the shared EGL context, starts
        // capture, then selects position, which close resets to FRONT. Returns false only when no
        // manager exists.
        if (mediaResourceManager != null) {
            mediaResourceManager.createLocalMediaStream(rootEglBase.getEglBaseContext());
            mediaResourceManager.startVideoSource();
            mediaResourceManager.selectCameraPosition(position);
            return true;
        }
        return false;
    }

    /**
     * 开启指定的摄像头设备的视频
     * currentCamera
     *
     * @return
     */
    private boolean startLocalMediaSync(String currentCamera) {
        // Used by the USB receiver for a newly attached camera; unlike the default overload it
        // does not apply position.
        if (mediaResourceManager != null) {
            mediaResourceManager.createLocalMediaStream(currentCamera);
            mediaResourceManager.startVideoSource();
            return true;
        }
        return false;

    }

    /**
     * 桌面共享
     *
     * @param intent
     * @return
     */
    private boolean startScreenMediaSync(Intent intent) {
        // Creates the screen stream against the shared EGL context; generateOffer later puts its
        // track into the screen connection's stream.
        if (mediaResourceManager != null) {
            mediaResourceManager.createScreenStream(rootEglBase.getEglBaseContext(), intent);
            return true;
        }
        return false;
    }

    /*
        创建一个小流
     */
    private boolean startSmallMediaSync() {
        if (mediaResourceManager != null) {
            mediaResourceManager.createLocalSmallStream();
            return true;
        }
        return false;
    }

    /**
     * 开启本地媒体，默认是摄像头
     *
     * @return
     */
    public boolean startLocalMedia() {
        Log.d(TAG, "startLocalMedia");
        XLog.i("startLocalMedia + mediaResourceManager == null " + (mediaResourceManager == null), TAG, 0);
        // Returns true immediately whatever happens; the task does nothing if initialize has not
        // finished or local media is already running, and it records the camera list that
        // mUsbReceiver later compares against.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mediaResourceManager != null && !mediaResourceManager.isLocalMediaStart()) {
                    mediaResourceManager.createMediaConstraints();
                    startLocalMediaSync();
                    mediaResourceManager.setLocalMediaIsStart(true);
                    //记录当前的摄像头 用于判断摄像头的增减
                    oldCameraNames = mediaResourceManager.getDeviceNames();
                }
            }
        });
        return true;
    }


    public boolean startLocalSmallMedia() {
        Log.d(TAG, "startLocalMedia");
        // Returns false only when the manager is missing at call time; the task checks again
        // because close may null it before the task runs.
        if (mediaResourceManager != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mediaResourceManager == null) {
                        return;
                    }
                    startSmallMediaSync();
                }
            });
            return true;
        }
        return false;
    }


    public boolean startScreenMedia(final Intent intent) {
        Log.d(TAG, "startLocalMedia");
        if (mediaResourceManager != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mediaResourceManager == null) {
                        return;
                    }
                    mediaResourceManager.createMediaConstraints();
                    startScreenMediaSync(intent);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * 停止本地视频，默认是摄像头
     *
     * @return
     */
    public void stopLocalMedia() {
        Log.d(TAG, "stopLocalMedia");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Guarded by the started flag, so a second stop does nothing and a later
                // startLocalMedia can start capture again.
                if (mediaResourceManager != null && mediaResourceManager.isLocalMediaStart()) {
                    mediaResourceManager.stopVideoSource();
                    mediaResourceManager.setLocalMediaIsStart(false);
                }
            }
        });
    }

    public void stopLocalSmallMedia() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mediaResourceManager != null) {
                    mediaResourceManager.stopVideoSourceEx();
                }
            }
        });
    }

    /**
     * 停止本地桌面共享
     */
    public void stopScreenMedia() {
        Log.d(TAG, "stopLocalMedia");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mediaResourceManager != null) {
                    mediaResourceManager.stopScreenVideoSource();
                }
            }
        });

    }

    /*
        关闭本地音频采集
     */
    public void stopLocalAudioTrack() {
        // Runs on the calling thread, unlike the start and stop methods above.
        if (mediaResourceManager != null) {
            mediaResourceManager.stopLocalAudioTrack();
        }
    }

    /**
     * 将指定的peer的视频渲染到 rendererview 控件里面
     *
     * 本地视频: 本地采集的视频轨道 --> 渲染器 --> SurfaceViewRenderer
     * 远端视频: connection 中流的视频轨道 --> 渲染器 --> SurfaceViewRenderer
     *
     * @param rendererview 渲染视图
     * @param peer 视频流用户
     * @param  type 渲染方式
     * @param  mediaType 媒体类型
     */
    public void attachRendererToPeer(Object rendererview, String peer, RendererCommon.ScalingType type, int mediaType) {
        // rendererview must be a SurfaceViewRenderer or the cast throws ClassCastException; the
        // scaling type is set on the caller's thread and everything else runs on the executor.
        SurfaceViewRenderer rview = (SurfaceViewRenderer) rendererview;
        rview.setScalingType(type);//设置渲染方式
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                XLog.i("attachRendererToPeer" + " peerid= " + peer, TAG, 0);
                TKVideoRenderer videoRenderer = peerVideoRenders.get(peer);
                //移除没用的render

                for (String remoteRendererId : peerVideoRenders.keySet()) {
                    // This first pass only does work when peer already has a renderer: it removes
                    // that renderer from the first video track of each connection keyed in the
                    // map, and when the renderer targets a different view the visited entries and
                    // peer's stored callback are dropped. Removing from a ConcurrentHashMap while
                    // iterating its key set is allowed.
                    if(videoRenderer==null) {
                        continue;
                    }
                    if (peerVideoRenders.containsKey(peer)) {
                        if (PCRManager.getConnection(remoteRendererId)==null) {
                            continue;
                        }
                        if (PCRManager.getConnection(remoteRendererId).getMediaStream() == null) {
                            continue;
                        }
                        if (PCRManager.getConnection(remoteRendererId).getMediaStream().videoTracks.size() == 0) {
                            continue;
                        }
                        PCRManager.getConnection(remoteRendererId).getMediaStream().videoTracks.get(0)
                                .removeRenderer(videoRenderer);
                        if (peerVideoRenders.containsValue(videoRenderer)){
                            if (videoRenderer.getCallbacks() != null) {
                                if(((VideoDataCallback) videoRenderer
                                        .getCallbacks()).getsView() != rview){
                                    peerVideoRenders.remove(remoteRendererId);
                                }
                            }
                        }

                        if (renderCallbacks.containsKey(peer)) {
                            if (videoRenderer.getCallbacks() != null) {
                                if(((VideoDataCallback) videoRenderer
                                        .getCallbacks()).getsView() != rview){
                                    renderCallbacks.remove(peer);
                                }
                            }
                        }

                    }
                }
                /*
                    移除渲染到同一个视图上的其他视频
                 */

                for (String localRendererId : peerVideoRenders.keySet()) {
                    // The second pass runs only while a local renderer exists and removes
                    // connection-backed renderers that already draw into rview, so that view is
                    // left to the stream being attached.
                    if (peerVideoRenders.get(localId) != null) {
                        if (peerVideoRenders.get(localRendererId).getCallbacks() == null) {
                            continue;
                        }
                        if (!(((VideoDataCallback) peerVideoRenders.get(localRendererId).getCallbacks()).getsView() == rview)) {
                            continue;
                        }
                        if (PCRManager.getConnection(localRendererId)==null) {
                            continue;
                        }
                        if(PCRManager.getConnection(localRendererId).getMediaStream() ==null) {
                            continue;
                        }
                        if (PCRManager.getConnection(localRendererId).getMediaStream().videoTracks.size() <= 0) {
                            continue;
                        }
                        PCRManager.getConnection(localRendererId).getMediaStream().videoTracks.get(0)
                                .removeRenderer(peerVideoRenders.get(localRendererId));
                        peerVideoRenders.remove(localRendererId);
                    }
                }
                //移除本地视频渲染
                if (peerVideoRenders.get(localId) != null) {
                    if (peerVideoRenders.get(localId).getCallbacks() != null) {
                        if ((((VideoDataCallback) peerVideoRenders.get(localId)
                                .getCallbacks())).getsView() == rview) {
                            mediaResourceManager.getLocalVideoTrack()
                                    .removeRenderer(peerVideoRenders.get(localId));

                            if (peerVideoRenders.containsValue(peerVideoRenders.get(localId))){
                                peerVideoRenders.remove(localId);
                            }
                        }
                    }
                }
                // A new callback is built for every attach; mediaType is stored in it and reported
                // with remote frames.
                VideoDataCallback renderCallback = new VideoDataCallback(rview, peer, mediaType);

                //本地流
                if (peer.equals(localId) ||
                        TextUtils.isEmpty(peer)) {
                    // An empty peer id is treated as local. Mirroring follows mirrorMode, and in
                    // Auto mode the view mirrors only for the front camera.
                    if (mediaResourceManager.getLocalVideoTrack() != null) {
                        mySuferView = rview;
                        isFirstVideo = true;
                        if (mirrorMode == TKVideoMirrorMode.TKVideoMirrorModeAuto) {
                            rview.setMirror(isFront);
                        } else if (mirrorMode == TKVideoMirrorMode.TKVideoMirrorModeEnable) {
                            rview.setMirror(true);
                        } else if (mirrorMode == TKVideoMirrorMode.TKVideoMirrorModeDisabled) {
                            rview.setMirror(false);
                        }

                        renderCallback.setLocal(true);

                        renderCallbacks.put(peer, renderCallback);
                        TKVideoRenderer tempVideoRenderer = new TKVideoRenderer(renderCallback);
                        mediaResourceManager.getLocalVideoTrack().setEnabled(true);

                        // Any renderer still on the camera track under localId is removed and
                        // disposed before the new one is added, so the track feeds a single local
                        // renderer.
                        TKVideoRenderer renderer = peerVideoRenders.get(localId);
                        if (renderer != null) {
                            mediaResourceManager.getLocalVideoTrack()
                                    .removeRenderer(renderer);
                            peerVideoRenders.remove(localId);
                            renderer.dispose();
                            renderer = null;
                        }

                        mediaResourceManager.getLocalVideoTrack().addRenderer(tempVideoRenderer);
                        peerVideoRenders.put(peer, tempVideoRenderer);
                        XLog.i("local render" +
                                " Attached peerid= " + peer, TAG, 0);
                    }

                } else   //远端流
                {
                    // Remote video is attached only when the connection exists with exactly one
                    // video track; otherwise the callback is not stored, so onRemoteStreamAdded
                    // will not pick it up later.
                    if (!TextUtils.isEmpty(peer)) {

                        if (PCRManager.getConnection(peer) != null
                                && PCRManager.getConnection(peer).getMediaStream() != null
                                && PCRManager.getConnection(peer).getMediaStream().videoTracks.size() == 1) {

                            renderCallbacks.put(peer, renderCallback);
                            TKVideoRenderer tempVideoRenderer = new TKVideoRenderer(renderCallback);
                            PCRManager.getConnection(peer).getMediaStream().videoTracks.get(0)
                                    .setEnabled(true);
                            PCRManager.getConnection(peer).getMediaStream().videoTracks.get(0)
                                    .addRenderer(tempVideoRenderer);
                            peerVideoRenders.put(peer, tempVideoRenderer);
                            XLog.i("remote " +
                                    " render " +
                                    "Attached peerid= " + peer, TAG, 0);
                        }
                    }

                }
                if (PCRManager.getConnection(peer) != null) {
                    PCRManager.getConnection(peer).reSet();
                }

            }
        });


    }


    public void detachRendererFromPeer(String peer) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                // Dropping the frame timestamp first stops the stream-state timer from reporting
                // this peer as frozen.
                videoStates.remove(peer);
                XLog.i("detachRendererFromPeer" + " peerid= " + peer, TAG, 0);
                TKVideoRenderer videoRenderer = peerVideoRenders.get(peer);
                // Three cases: a remote peer without a connection only has its renderer disposed
                // and its entries dropped; a remote peer with one video track has the renderer
                // removed from that track; the local peer, localId or empty, has it removed from
                // the camera track and isFirstVideo cleared.
                if (PCRManager.getConnection(peer) == null
                        && !peer.equals(localId)
                        && !TextUtils.isEmpty(peer)) {
                    if (videoRenderer != null) {
                        videoRenderer.dispose();
                        videoRenderer = null;
                        peerVideoRenders.remove(peer);
                        renderCallbacks.remove(peer);
                    }
                    return;
                } else {
                    if (!peer.equals(localId) &&
                            !TextUtils.isEmpty(peer)) {
                        if (PCRManager.getConnection(peer) != null) {
                            if (PCRManager.getConnection(peer).getMediaStream() != null) {
                                if (PCRManager.getConnection(peer).getMediaStream().videoTracks.size() == 1
                                        && videoRenderer != null) {
                                    PCRManager.getConnection(peer).getMediaStream().videoTracks.get(
                                            0)
                                            .removeRenderer(videoRenderer);
                                    XLog.i("detachRendererFromPeer" +
                                            " remote ", TAG, 0);
                                }
                            }

                        }

                    } else  //本地流
                    {
                        if (mediaResourceManager.getLocalVideoTrack() != null) {
                            if (videoRenderer != null) {
                                (mediaResourceManager.getLocalVideoTrack()).removeRenderer(
                                        (videoRenderer));
                                peerVideoRenders.remove(localId);
                                XLog.i("detachRendererFromPeer" +
                                        " local", TAG, 0);
                            }
                        }
                        isFirstVideo = false;
                    }

                }
                // The renderer is disposed only after it is off any track, then both maps forget
                // the peer.
                if (videoRenderer != null) {
                    videoRenderer.dispose();
                    videoRenderer = null;
                }
                renderCallbacks.remove(peer);
                peerVideoRenders.remove(peer);
                if (PCRManager.getConnection(peer) != null) {
                    PCRManager.getConnection(peer).reSet();
                }
            }
        });
    }

    /**
     * 将 peerid 的渲染视图同时用于渲染 rePlacePeerId 的视频
     *
     * @param peerid
     * @param rePlacePeerId
     */
    public void switchRender(String peerid, String rePlacePeerId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                XLog.i("switchRender peerid= " + peerid + " ,replacePeerid" + rePlacePeerId, TAG,
                        Thread.currentThread().getStackTrace()[2].getLineNumber());
                if (peerVideoRenders.containsKey(peerid)) {
                    // Object.clone copies the callback shallowly, so the copy draws into the same
                    // view and keeps the current mediaType, isLocal and isFirst, with only peerId
                    // changed. The original renderer stays attached, so both peers' frames reach
                    // that view.
                    TKVideoRenderer videoRenderer = peerVideoRenders.get(peerid);
                    try {
                        //复制渲染回调 改为渲染替换用户的视频
                        VideoDataCallback renderCallback = (VideoDataCallback) ((VideoDataCallback) videoRenderer.getCallbacks())
                                .clone();
                        renderCallback.setPeerId(rePlacePeerId);
                        TKVideoRenderer tempVideoRenderer = new TKVideoRenderer(renderCallback);
                        // Nothing is attached when the replacement peer has no video track, and
                        // peerVideoRenders is then left unchanged.
                        if (PCRManager.getConnection(rePlacePeerId) != null
                                && PCRManager.getConnection(rePlacePeerId).getMediaStream() != null
                                && PCRManager.getConnection(rePlacePeerId).getMediaStream().videoTracks.size() > 0) {
                            PCRManager.getConnection(rePlacePeerId).getMediaStream().videoTracks.get(0)
                                    .addRenderer(tempVideoRenderer);
                            peerVideoRenders.put(rePlacePeerId, tempVideoRenderer);
                        }
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 移除 peerid 的视频渲染
     *
     * @param peerid
     */
    public void removeRender(String peerid) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                // Unlike detachRendererFromPeer, the renderer is not disposed, and the map entries
                // stay when the connection has no video track.
                if (peerVideoRenders.containsKey(peerid)) {
                    TKVideoRenderer videoRenderer = peerVideoRenders.get(peerid);
                    if (PCRManager.getConnection(peerid) != null
                            && PCRManager.getConnection(peerid).getMediaStream() != null
                            && PCRManager.getConnection(peerid).getMediaStream().videoTracks.size() > 0) {
                        PCRManager.getConnection(peerid).getMediaStream().videoTracks.get(0)
                                .removeRenderer(videoRenderer);
                        peerVideoRenders.remove(peerid);
                        renderCallbacks.remove(peerid);
                    }
                }
            }
        });
    }


    /*
        视频数据的回调
     */
    public class VideoDataCallback implements VideoRenderer.Callbacks, Cloneable {


        /**
         * View that finally draws each frame; attachRendererToPeer also compares it to find
         * renderers sharing one view.
         */
        private SurfaceViewRenderer sView; // 渲染器
        private String peerId; //用户id
        private int testLog = 1;
        /**
         * Media type tag passed to onFirstVideoFrame and onRenderVideoFrame.
         */
        private int type; // 媒体类型
        boolean isFirst = true; //是否是第一帧
        /**
         * Set for the local camera callback; local frames are drawn but never reported to the
         * observer.
         */
        boolean isLocal = false; //是否是本地

        public VideoDataCallback(SurfaceViewRenderer sView, String peerid, int type) {
            this.sView = sView;
            this.peerId = peerid;
            this.type = type;
        }

        public SurfaceViewRenderer getsView() {
            return sView;
        }

        public void setPeerId(String peerId) {
            this.peerId = peerId;
        }

        public void setLocal(boolean local) {
            isLocal = local;
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame i420Frame) {
            //如果包含peerId 刷新 视频流的时间戳，否则插入视频流的时间戳 如果超过600毫秒还没有刷新 说明视频卡顿，
            //否则 记录视频时间戳及相关数据
            if (videoStates.containsKey(peerId) && videoStates.get(peerId) != null) {
                videoStates.get(peerId).ts = System.currentTimeMillis();
            } else {
                videoStates.put(peerId, new TKStreamState(System.currentTimeMillis()));
            }
            // First-frame and per-frame reports are skipped for local callbacks and for any peerId
            // containing localId, which includes ids such as localId plus ":screen".
            if(isFirst && observer != null && !peerId.contains(localId) && !isLocal){
                observer.onFirstVideoFrame(peerId,type,i420Frame.width,i420Frame.height);
            }

            if (observer != null && !peerId.contains(localId) && !isLocal) {
                TKVideoFrame frame = new TKVideoFrame(i420Frame.width, i420Frame.height,
                        i420Frame.yuvStrides, i420Frame.yuvPlanes, i420Frame.rotationDegree);
                observer.onRenderVideoFrame(frame, peerId, type);
            }
            //清空第一帧标识
            isFirst = false;

            // The frame is drawn after the observer has been handed its data.
            sView.renderFrame(i420Frame);
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }


    /*
        统计功能
     */
    private RtcStats totalRtcStats = new RtcStats();

    /**
     * Runs on the executor once per stats period; with no connections nothing is reset or sent.
     * The total is reset, each local or remote connection with a stream is asked for stats, the
     * local screen one only when it has a video track and with that track, and onComplete adds
     * each result into the same object passed to onSendNetState.
     */
    private void getStats() {
        if (PCRManager != null && PCRManager.getConnections().size() != 0) {
            totalRtcStats.reSet();
            for (TKPeerConnection connection : PCRManager.getConnections()) {
                connection.AVStatePackaged();
                if (connection.getConnectionId().equals(localId)) {//本地媒体
                    if (connection.getMediaStream() != null) {
                        connection.getPc().getStats(connection, null);
                    }
                } else if (connection.getConnectionId().equals(localId + ":screen")) {//共享

                    if (connection.getMediaStream() != null && connection.getMediaStream().videoTracks != null && connection.getMediaStream().videoTracks.size() > 0) {
                        connection.getPc().getStats(connection, mediaResourceManager.getScreenVideoTrack());
                    }
                } else { //远端发送状态请求
                    if (PCRManager.getConnection(connection.getConnectionId()) != null &&
                            connection.getMediaStream() != null) {
                        connection.getPc().getStats(connection, null);
                    }
                }

            }
            if (observer != null) {
                observer.onSendNetState(totalRtcStats);
            }
        }
    }

    private void enableStatsEvents(boolean enable, int period) {
        if (enable) {
            try {
                // The old timer is cancelled and a new one created, because a cancelled
                // java.util.Timer rejects new tasks; the task only posts getStats to the executor,
                // so stats work runs on the same thread as the maps it reads. The first run is
                // immediate, then every period milliseconds.
                statsTimer.cancel();
                statsTimer = new Timer();
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        });
                    }
                }, 0, period); // 开启定时器,定期获取状态
            } catch (Exception e) {
                Log.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            statsTimer.cancel();
        }
    }


    @Override
    public void onBufferedAmountChange(long previousAmount, TKPeerConnection connection, DataChannel channel) {

    }

    @Override
    public void onStateChange(TKPeerConnection connection, DataChannel channel) {

    }

    @Override
    public void onMessage(DataChannel.Buffer buffer, TKPeerConnection connection,
                          DataChannel channel) {

    }

    @Override
    public void onDataChannel(DataChannel channel, TKPeerConnection connection) {

    }

    @Override
    public void onAudioVolume(int volume) {

    }

    @Override
    public void onAudioStateChange(String connectionId, TK_AUDIO_STATE state) {
        if (TextUtils.equals(connectionId, localId)) {//本地音频不判断
            return;
        }
        if (observer != null) {
            observer.onAudioStateChange(connectionId, state);
        }
    }

    private void enableVideoStateEvents(boolean enable, int period) {
        if (enable) {
            try {
                // Same replace-then-schedule pattern as the stats timer; each tick, on the
                // executor, asks every connection in audioRenders to check its audio with a 600 ms
                // threshold and compares each peer's last frame time with now.
                streamStateTimer.cancel();
                streamStateTimer = new Timer();
                streamStateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                //统计音频
                                for (String peerId : audioRenders.keySet()) {
                                    audioRenders.get(peerId).checkAudioState(600);// 检查音频是否卡顿
                                }

                                // Frozen is reported on every tick while the gap is 600 ms or
                                // more, not just on the change; resume is reported once when a
                                // frozen peer has drawn a frame within 600 ms. With the 6000 ms
                                // period, a last frame 700 ms before a tick means frozen, and one
                                // 100 ms before a later tick means resumed.
                                for (String peerId : videoStates.keySet()) {
                                    //超过600毫秒置 视频状态为 卡顿,通过回调传递出去
                                    if ((System.currentTimeMillis() - videoStates.get(peerId).ts) >= 600) {
                                        videoStates.get(peerId).isBroken = true;
                                        if (observer != null) {
                                            observer.onVideoStateChange(peerId, TK_VIDEO_STATE.TK_VIDEO_STATE_FROZEN);
                                        }
                                    } else if ((System.currentTimeMillis() - videoStates.get(peerId).ts) < 600
                                            && videoStates.get(peerId).isBroken) {//卡顿又恢复
                                        videoStates.get(peerId).isBroken = false;
                                        if (observer != null) {
                                            observer.onVideoStateChange(peerId, TK_VIDEO_STATE.TK_VIDEO_STATE_RESUME);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }, 0, period); // 开启定时器,定期获取状态
            } catch (Exception e) {
                Log.e(TAG, "Can not schedule videostate timer", e);
            }
        } else {
            streamStateTimer.cancel();
        }
    }

    /**
     * 获取 摄像头的名字
     *
     * @return
     */
    public String[] getDeviceNames() {
        // Empty array before initialize or after close, which the USB receiver treats as no
        // cameras.
        if (mediaResourceManager != null) {
            return mediaResourceManager.getDeviceNames();
        }
        return new String[]{};
    }

    /**
     * 设置本地视频流的编码宽高
     */
    public void setVideoProfile(int w, int h, int fps) {
        if (mediaResourceManager != null) {
            XLog.i("setVideoProfile" + " width " + w + " height " + h + " maxFps " + fps, TAG, 0);
            mediaResourceManager.setVideoProfile(w, h, fps);
        }
    }

    /*
        设置小流的编码宽高
     */
    public void setSmallVideoProfile(int w, int h, int fps) {
        if (mediaResourceManager != null) {
            mediaResourceManager.setSmallVideoProfile(w, h, fps);
        }
    }

    /*
        获取当前的摄像头名称
     */
    public String getCurrentCameraName() {
        String name = "";
        if (mediaResourceManager != null) {
            name = mediaResourceManager.getCurrentCameraName();
        }
        return name;
    }


    /**
     * 切换摄像头
     */
    public void selectCameraPosition(boolean isFront) {
        // isFront and position are updated before the manager is called, so a later
        // startLocalMediaSync uses this camera too; the mirroring rules match
        // attachRendererToPeer. Runs on the caller's thread and needs the manager, which exists
        // only between initialize and close.
        this.isFront = isFront;
        position = isFront ? NBMCameraPosition.FRONT : NBMCameraPosition.BACK;
        if (mySuferView != null) {
            if (mirrorMode == TKVideoMirrorMode.TKVideoMirrorModeAuto) {
                mySuferView.setMirror(isFront);
            } else if (mirrorMode == TKVideoMirrorMode.TKVideoMirrorModeEnable) {
                mySuferView.setMirror(true);
            } else if (mirrorMode == TKVideoMirrorMode.TKVideoMirrorModeDisabled) {
                mySuferView.setMirror(false);
            }
        }
        mediaResourceManager.selectCameraPosition(position);
    }

    /**
     * Runs on the caller's thread and needs an initialized engine, as do hasCameraPosition,
     * localVideoEnabled and localAudioEnabled.
     */
    public void switchCameraByName(String cameraName) {
        mediaResourceManager.switchCamera(cameraName);
    }

    /**
     * 是否有指定摄像头
     *
     * @param position
     * @return
     */
    public boolean hasCameraPosition(NBMCameraPosition position) {
        return mediaResourceManager.hasCameraPosition(position);
    }

    /**
     * Only counts cameras through the android.hardware.Camera API.
     */
    public boolean videoAuthorized() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Always returns true.
     */
    public boolean audioAuthorized() {
        boolean isAudio = true;
        return isAudio;
    }

    public boolean localVideoEnabled() {
        return mediaResourceManager.getLocalVideoEnabled();
    }

    public void enableLocalVideo(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                // Enabling adds the camera track to the local connection's stream and disabling
                // removes it; capture is not stopped here. Nothing happens without a camera track
                // or a local connection that has a stream.
                if (mediaResourceManager.getLocalVideoTrack() == null) {
                    return;
                }
                XLog.i("enableLocalVideo enable= " + enabled, TAG, Thread.currentThread().getStackTrace()[2].getLineNumber());
                if (PCRManager.getConnection(localId) == null) {
                    return;
                }
                if (PCRManager.getConnection(localId).getMediaStream() == null) {
                    return;
                }
                if (enabled) {
                    PCRManager.getConnection(localId).getMediaStream().addTrack(mediaResourceManager.getLocalVideoTrack());
                } else {
                    if (PCRManager.getConnection(localId).getMediaStream().videoTracks.size() > 0) {
                        PCRManager.getConnection(localId).getMediaStream().removeTrack(mediaResourceManager.getLocalVideoTrack());
                    }
                }
            }
        });

    }

    public void enableLocalSmallVideo(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PCRManager == null) {
                    return;
                }
                // Same add and remove for the secondary video track on the connection whose id is
                // localId plus ":tksmall".
                String localSmallId = localId + ":tksmall";
                if (mediaResourceManager.getLocalVideoTrackEx() == null) {
                    return;
                }
                if (PCRManager.getConnection(localSmallId) == null) {
                    return;
                }
                if (PCRManager.getConnection(localSmallId).getMediaStream() != null) {
                    if (enabled) {
                        PCRManager.getConnection(localSmallId).getMediaStream().addTrack(mediaResourceManager.getLocalVideoTrackEx());
                    } else {
                        if (PCRManager.getConnection(localSmallId).getMediaStream().videoTracks.size() > 0) {
                            PCRManager.getConnection(localSmallId).getMediaStream().removeTrack(mediaResourceManager.getLocalVideoTrackEx());
                        }
                    }
                }
            }
        });

    }


    public boolean localAudioEnabled() {
        return mediaResourceManager.getLocalAudioEnabled();
    }

    public void enableLocalAudio(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the video toggles, audio is switched only through the manager's enabled
                // state, and the track stays in its stream.
                if (mediaResourceManager != null &&
                        mediaResourceManager.getLocalAudioTrack() != null &&
                        PCRManager != null)
                {
                    mediaResourceManager.setLocalAudioEnabled(enabled);
                }
            }
        });
    }

    public void enableLocalSmallAudio(final boolean enabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String localSmallId = localId + ":tksmall";
                // Adds or removes the small audio track on the ":tksmall" stream when that
                // connection exists, and updates the manager's state even when it does not.
                if (mediaResourceManager != null && mediaResourceManager.getLocalSmallAudioTrack() != null && PCRManager != null) {
                    if (PCRManager.getConnection(localSmallId) != null) {
                        if (PCRManager.getConnection(localSmallId).getMediaStream() != null) {
                            if (enabled)
                                PCRManager.getConnection(localSmallId).getMediaStream().addTrack(mediaResourceManager.getLocalSmallAudioTrack());
                            else
                            {
                                if (PCRManager.getConnection(localSmallId).getMediaStream().audioTracks.size() > 0) {
                                    PCRManager.getConnection(localSmallId).getMediaStream().removeTrack(mediaResourceManager.getLocalSmallAudioTrack());
                                }
                            }
                        }
                    }
                    mediaResourceManager.setLocalSmallAudioTrack(enabled);
                }
            }
        });
    }

    /**
     * 设置远端音频的音量
     */
    public void setRemoteAudioVolume(String connectionId, double volume) {
        // Runs on the caller's thread and is ignored before initialize.
        if (PCRManager != null) {
            PCRManager.setRemoteStreamAudioVolume(connectionId, volume);
        }
    }

    /**
     * 开启或关闭远端音频
     */
    public void setEnableRemoteStreamAudio(String connectionId, boolean enable) {
        if (PCRManager != null) {
            PCRManager.setEnableRemoteStreamAudio(connectionId, enable);
        }
    }

    /**
     * 更新 videoTrack
     */
    public void updateVideoTrack(String connectionID) {

        // When no renderer is registered for the id, an id ending in ":tksmall" stops the main
        // camera capture and any other id stops the secondary capture.
        if (!peerVideoRenders.containsKey(connectionID)) {
            if (connectionID.endsWith(":tksmall")) {
                stopLocalMedia();
            } else {
                stopLocalSmallMedia();
            }
        }


    }


    /**
     * Always returns 0; the id is not examined.
     */
    public int getMediaType(String id) {
        return 0;
    }


    public NBMPeerConnectionParameters getPeerConnectionParameters() {
        return peerConnectionParameters;
    }

    /**
     * Changes the shared parameters object in place, so getPeerConnectionParameters callers see
     * the new size, and asks the manager to reset its source to it; frame rate is left alone.
     */
    public void setPeerConnectionParameters(int width, int height) {
        peerConnectionParameters.videoWidth = width;
        peerConnectionParameters.videoHeight = height;
        if (mediaResourceManager != null) {
            mediaResourceManager.resetVideoSource(width, height);
        }
    }

    public void refreshVideoSource(){
        if (mediaResourceManager != null) {
            mediaResourceManager.refreshVideoSource();
        }
    }

    @SuppressLint("NewApi")
    private void createPeerConnectionFactoryInternal(Context context) {
        XLog.d("Create peer connection peerConnectionFactory. Use video: " +
                peerConnectionParameters.videoCallEnabled, TAG, 0);

        // Builds one field-trial string; with VP9 selected and AGC disabled it is the
        // automatic-resize trial, then VP9, then the AGC trial, then the QP thresholds trial, all
        // concatenated. Field trials are initialised before the factory is created.
        String fieldTrials = FIELD_TRIAL_AUTOMATIC_RESIZE;
        // Check if VP9 is used by default.
        if (peerConnectionParameters.videoCallEnabled
                && peerConnectionParameters.videoCodec != null
                && peerConnectionParameters.videoCodec.equals(TKMediaConfiguration.NBMVideoCodec.VP9.toString())) {
            fieldTrials += FIELD_TRIAL_VP9;
        }

        if (this.isDisableAGC) {
            fieldTrials += "WebRTC-UseAGC/Disabled/";
        }

        // The condition is constant, so this trial is always appended.
        if (true) { // 使用自定义的码率控制
            fieldTrials += "WebRTC-CustomQPThresholds/Enabled-28,39,28,39/";
        }

        // Native WebRTC logging to the debug output is limited to warnings and above.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_WARNING);
        //初始化
        //个性化 视频传输配置会影响下面的视频硬编配置
        PeerConnectionFactory.initializeFieldTrials(fieldTrials);


        // 0 表示不使用VP8硬编解码
        if (video_codec == 0) {
            // Turned off before the factory is created, so the factory never gets VP8 hardware
            // codecs when video_codec is 0.
            MediaCodecVideoEncoder.disableVp8HwCodec();
            MediaCodecVideoDecoder.disableVp8HwCodec();
        }

        PeerConnectionFactory.initializeAndroidGlobals(
                context, true);
        // Null options make the factory use its defaults.
        PeerConnectionFactory.Options options = null;
        // Create peerConnectionFactory.
        peerConnectionFactory = new PeerConnectionFactory(options);
        // Registers this engine as the mixed playout sink, which delivers remote audio to the
        // five-argument onAudioData.
        peerConnectionFactory.registerMixedAudioSink(this);
        XLog.d("Peer connection peerConnectionFactory created.", TAG, 0);
    }

    /**
     * Needs the factory, so it only works between initialize and close; the int result comes
     * straight from the factory.
     */
    public int setPlayOutMute(boolean isMute) {
        return peerConnectionFactory.SetMixerMuteEnable(isMute);
    }

}
