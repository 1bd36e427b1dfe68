/*
 * Owns the local capture side of a call built on a WebRTC peer connection factory: a camera video
 * track, a secondary small video track fed from the camera's frames, main and small audio tracks,
 * and a screen-share track. The constructor picks a camera enumerator and starts an orientation
 * listener that resizes screen capture. createMediaConstraints needs to run before
 * createLocalMediaStream, because it builds the audio constraints those methods pass to the
 * factory and may turn video off; createLocalSmallStream adds small video only once the camera
 * source exists. Camera frames go from the camera source's data sink to the FrameCallback and into
 * the small source. Start, stop, switch and enable requests are posted to the LooperExecutor,
 * while creation, profile changes and close run on the calling thread, so the fields are shared by
 * both.
 */
package com.velmeren.media;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;

import com.velmeren.utils.LooperExecutor;

import java.util.Arrays;
import java.util.HashMap;

import org.tkwebrtc.AudioSource;
import org.tkwebrtc.AudioTrack;
import org.tkwebrtc.Camera1Enumerator;
import org.tkwebrtc.Camera2Enumerator;
import org.tkwebrtc.CameraEnumerator;
import org.tkwebrtc.CameraVideoCapturer;
import org.tkwebrtc.EglBase;
import org.tkwebrtc.MediaConstraints;
import org.tkwebrtc.PeerConnectionFactory;
import org.tkwebrtc.ScreenCapturerAndroid;
import org.tkwebrtc.SurfaceTextureHelper;
import org.tkwebrtc.VideoCapturer;
import org.tkwebrtc.VideoRenderer;
import org.tkwebrtc.VideoSource;
import org.tkwebrtc.VideoSourceEx;
import org.tkwebrtc.VideoTrack;

import solvevia.elvishew.xlog.XLog;

public final class MediaResourceManager {

    private static final String TAG = "MediaResourceManager";
    /**
     * Track IDs handed to the factory; the small variants keep the secondary tracks distinct from
     * the main ones.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_SMALL_TRACK_ID = "ARDAMSv0small";
    private static final String AUDIO_SMALL_TRACK_ID = "ARDAMSa0small";
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_VIDEO_HEIGHT = 1280;
    private static final int MAX_VIDEO_FPS = 30;
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    /**
     * Frame rate for screen capture, used both when capture starts and whenever the orientation
     * listener changes the capture format.
     */
    private int screenShareFps = 20;
    /**
     * Default output format of the small track's source, applied when createCapturerVideoTrackEx
     * builds it; setSmallVideoProfile changes a live source but not these fields, so a rebuilt
     * small source returns to them.
     */
    private int smallWidth = 320;
    private int smallHeight = 240;
    private int smallFps = 10;

    /**
     * Worker to which start, stop, switch and enable requests are posted.
     */
    private LooperExecutor executor;
    private Context context;
    private PeerConnectionFactory factory;
    private VideoTrack localVideoTrack;
    private VideoTrack localVideoTrackEx;
    private AudioTrack localAudioTrack;
    private AudioTrack localSmallAudioTrack;
    private CameraEnumerator enumerator;
    /**
     * Set to true in the constructor and decides the enabled state of a newly created camera
     * track, before callers override it with enableLocalVideo.
     */
    private boolean renderVideo;
    private boolean enableLocalAudio;
    /**
     * Applied to each new camera track right after creation; this class never assigns it, so it
     * holds its default of false.
     */
    private boolean enableLocalVideo;
    /**
     * Read once in the constructor to choose the camera enumerator; changing it later does not
     * replace the existing enumerator.
     */
    public boolean mobilenameOnList = true;
    private boolean videoCallEnabled;
    private TKMediaEngine.NBMPeerConnectionParameters peerConnectionParameters;
    private VideoCapturer videoCapturer;
    private VideoSourceEx videoSourceEx;
    private VideoTrack screenVideoTrack;
    private VideoSource screenVideoSource;
    private ScreenCapturerAndroid screenCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private int currentCameraId;
    private String currentCameraName;
    /**
     * Only stored and returned here; callers set it through setLocalMediaIsStart.
     */
    public boolean isLocalMediaStarted = false;
    /**
     * Guards startVideoSource and stopVideoSource so each acts only from the opposite state,
     * making repeated starts or stops no-ops; createCapturerVideoTrack resets it to false.
     */
    private boolean videoSourceStopped;
    /**
     * Reset to zero whenever a camera starts opening.
     */
    int counter = 0;

    private VideoSource videoSource;
    private AudioSource audioSource, smallAudioSource;
    private MediaConstraints pcConstraints;
    private MediaConstraints sdpMediaConstraints;
    private MediaConstraints videoConstraints;
    private MediaConstraints audioConstraints;
    /**
     * Count of device names at construction; zero makes createMediaConstraints switch to audio
     * only and keeps createLocalMediaStream from opening a camera.
     */
    private int numberOfCameras = 0;
    /**
     * Facing wanted when a camera is first picked; every switchCameraInternal call flips it.
     */
    private NBMCameraPosition currentCameraPosition = NBMCameraPosition.FRONT;
    /**
     * Receives camera frames, local audio data and volume, and camera lifecycle events; every call
     * site checks it for null.
     */
    private FrameCallback frameCallback;

    /**
     * ANY matches no device in the facing checks, so hasCameraPosition returns false for it and
     * the first device is used when it is the wanted position.
     */
    public enum NBMCameraPosition {
        ANY,
        BACK,
        FRONT
    }

    private HashMap<String, VideoSource> mtVideoSource = new HashMap<>();
    private HashMap<String, VideoCapturer> mtVideoCapturer = new HashMap<>();
    private HashMap<String, VideoTrack> mtVideoTrack = new HashMap<>();

    OrientationEventListener mOrientationListener;
    /**
     * Cap on the short side of the screen-capture format, in pixels.
     */
    private final int screenHLocker = 720;

    /**
     * Null until a camera has been picked by createLocalMediaStream or a camera switch.
     */
    public String getCurrentCameraName() {
        return currentCameraName;
    }

    /**
     * Stores the collaborators, takes videoCallEnabled from the parameters and enables local audio
     * by default; no media is created here.
     */
    MediaResourceManager(TKMediaEngine.NBMPeerConnectionParameters nbmParameters, LooperExecutor executor,
                         PeerConnectionFactory factory, Context context, FrameCallback frameCallback) {
        peerConnectionParameters = nbmParameters;
        this.executor = executor;
        this.factory = factory;
        this.context = context;
        renderVideo = true;
        videoCallEnabled = nbmParameters.videoCallEnabled;
        enableLocalAudio = true;
        this.frameCallback = frameCallback;
        // Field initializers run before this body, so mobilenameOnList is true here and the
        // Camera1 enumerator is chosen.
        if (mobilenameOnList)
            enumerator = new Camera1Enumerator(false);
        else
            enumerator = Camera2Enumerator.isSupported(this.context) ? new Camera2Enumerator(this.context) : new Camera1Enumerator(false);

        numberOfCameras = 0;
        // A null device list counts as zero cameras rather than failing.
        numberOfCameras = enumerator.getDeviceNames() != null ? enumerator.getDeviceNames().length : 0;
        // Keeps the screen capture format in step with the device orientation, capping the short side
        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int i) {

                // Acts only while a screen capture exists; the size is computed from the current
                // display metrics on the listener's thread, and the format change is posted to the
                // executor, whose task checks screenCapturer again because close may have cleared
                // it in between.
                if (screenCapturer != null) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    float screenWidth = dm.widthPixels;
                    float screenHeight = dm.heightPixels;
                    float tscreenWidth = screenWidth;
                    float tscreenHeight = screenHeight;

                    // Scales so the shorter side is at most 720 while keeping the aspect ratio: a
                    // 1920x1080 landscape display becomes 1280x720 and a 1080x2340 portrait
                    // display becomes 720x1560; a display whose short side is already 720 or less
                    // keeps its size.
                    if (screenWidth > screenHeight) {
                        if (screenHeight > screenHLocker) {
                            tscreenHeight = screenHLocker;
                            tscreenWidth = (int) (dm.widthPixels * ((double) screenHLocker / dm.heightPixels));
                        }
                    } else {
                        if (screenWidth > screenHLocker) {
                            tscreenWidth = screenHLocker;
                            tscreenHeight = (int) (dm.heightPixels * ((double) screenHLocker / dm.widthPixels));
                        }

                    }
                    final int tsw = (int) tscreenWidth;
                    final int tsh = (int) tscreenHeight;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (screenCapturer != null) {
                                screenCapturer.changeCaptureFormat(tsw, tsh, screenShareFps);
                            }
                        }
                    });
                }
            }
        };

        // When the device cannot report orientation the listener stays off and screen capture
        // keeps its starting format.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    public boolean isLocalMediaStart() {
        return this.isLocalMediaStarted;
    }

    /**
     * Stores the flag and returns the value just stored.
     */
    public boolean setLocalMediaIsStart(boolean isStart) {
        return this.isLocalMediaStarted = isStart;
    }

    public VideoTrack getLocalVideoTrack() {
        return localVideoTrack;
    }

    public VideoTrack getLocalVideoTrackEx() {
        return localVideoTrackEx;
    }

    public VideoTrack getScreenVideoTrack() {
        return screenVideoTrack;
    }

    public AudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }

    public AudioTrack getLocalSmallAudioTrack() {
        return localSmallAudioTrack;
    }

    public String[] getDeviceNames() {
        // Returns a copy, so callers cannot alter the enumerator's array; with no enumerator it
        // returns an empty array.
        return enumerator != null ? enumerator.getDeviceNames().clone() : new String[0];
    }


    /**
     * Builds the peer-connection, audio, video and SDP constraints and may switch the call to
     * audio only; createLocalMediaStream reads both audioConstraints and videoCallEnabled, so this
     * runs first.
     */
    void createMediaConstraints() {
        pcConstraints = new MediaConstraints();
        // Loopback calls turn off DTLS-SRTP key agreement; all other calls ask for it.
        if (peerConnectionParameters.loopback) {
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "false"));
        } else {
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
        }

        // Without a camera, videoCallEnabled is cleared, so createLocalMediaStream skips video and
        // selectCameraPosition and switchCamera refuse to act.
        if (numberOfCameras == 0) {
            XLog.w("No camera on device. Switch to audio only call.", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            videoCallEnabled = false;
        }

        audioConstraints = new MediaConstraints();
        videoConstraints = new MediaConstraints();
        // With noAudioProcessing set, echo cancellation, automatic gain control, the high-pass
        // filter and noise suppression are all made mandatory-off; otherwise the audio constraints
        // stay empty.
        if (peerConnectionParameters.noAudioProcessing) {
            XLog.d("Disabling audio processing", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        }

        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, "80"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, "60"));

        // Offers always request both incoming audio and incoming video, even on audio-only calls.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
    }

    MediaConstraints getPcConstraints() {
        return pcConstraints;
    }

    MediaConstraints getSdpMediaConstraints() {
        return sdpMediaConstraints;
    }

    /**
     * Posted to the executor: the track is disabled and the reference dropped, so
     * getLocalAudioTrack returns null afterwards; neither the track nor its source is disposed
     * here.
     */
    void stopLocalAudioTrack() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(false);
                    localAudioTrack = null;
                }
            }
        });
    }

    /**
     * Same as stopLocalAudioTrack, for the small audio track.
     */
    void stopLocalSmallAudioTrack() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localSmallAudioTrack != null) {
                    localSmallAudioTrack.setEnabled(false);
                    localSmallAudioTrack = null;
                }
            }
        });
    }


    /**
     * Writes the new size into the shared parameters before posting the stop and start tasks, so
     * the restarted capture reads it; stop is posted before start.
     */
    void resetVideoSource(int width, int height) {
        peerConnectionParameters.videoWidth = width;
        peerConnectionParameters.videoHeight = height;

        stopVideoSource();
        startVideoSource();

    }

    void refreshVideoSource() {
        stopVideoSource();
        startVideoSource();
    }

    void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Acts only after a stopVideoSource; with no capturer or a running source the task
                // does nothing.
                if (videoCapturer != null && videoSourceStopped) {
                    XLog.d("Restart video source.", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    try {
                        videoCapturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
                    } catch (Exception e) {
                        createCapturerVideoTrack(videoCapturer);
                        localVideoTrack.setEnabled(enableLocalVideo);

                    }
                    // Marks the source as running even when the restart went through the rebuild
                    // path.
                    videoSourceStopped = false;
                }
            }
        });
    }

    void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops only a running capture; the flag is set even if stopCapture was
                // interrupted, so a later startVideoSource will try to restart.
                if (videoCapturer != null && !videoSourceStopped) {
                    XLog.d("Stop video source.", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        XLog.d("Stop video source exception", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }
                    videoSourceStopped = true;
                }
            }
        });
    }

    /**
     * Posted to the executor: disposes the small source and then its track and clears both, which
     * also ends the camera sink's pushes to it; nothing happens unless both exist.
     */
    void stopVideoSourceEx() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoSourceEx != null && localVideoTrackEx != null) {
                    XLog.d("Stop video sourceEx.", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    try {
                        videoSourceEx.dispose();
                        videoSourceEx=null;
                        localVideoTrackEx.dispose();
                        localVideoTrackEx = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void stopScreenVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (screenCapturer != null) {
                    XLog.d("Stop screen video source.", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }
        });
    }

    /**
     * Builds the main camera source and track for the capturer, replacing videoSource and
     * localVideoTrack. The source output is adapted to the configured width, height and frame rate
     * and capture starts at the same profile; a failed start is only logged, so the track is still
     * created. Returns the new track, enabled per renderVideo, and callers then apply
     * enableLocalVideo.
     */
    private VideoTrack createCapturerVideoTrack(VideoCapturer capturer) {
        videoSource = factory.createVideoSource(capturer);

        videoSource.adaptOutputFormat(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
        XLog.i("createCapturerVideoTrack. videoWidth" + peerConnectionParameters.videoWidth + "videoHeight " + peerConnectionParameters.videoHeight + "videoFps" + peerConnectionParameters.videoFps,
                "MediaResourceManager", 0);
        try {
            capturer.startCapture(peerConnectionParameters.videoWidth, peerConnectionParameters.videoHeight, peerConnectionParameters.videoFps);
        } catch (Exception e) {
            XLog.e("createCapturerVideoTrack capturer.startCapture exception,可能导致黑屏 ", "MediaResourceManager", 0);
            e.printStackTrace();
        }
        // Each camera frame goes first to the FrameCallback, whose answer becomes the sink's
        // return value, then to the small source when one exists and the frame carries YUV planes,
        // and is released with renderFrameDone after both have used it.
        videoSource.registerDataSink(new VideoSource.VideoDataSink() {
            @Override
            public boolean onVideoData(VideoRenderer.I420Frame i420Frame) {
                boolean result = false;
                if (frameCallback != null)
                    result = frameCallback.onCaptureVideoFrame(i420Frame);
                if (videoSourceEx != null && i420Frame.yuvPlanes != null) {
                    videoSourceEx.pushFrame(i420Frame);
                }
                VideoRenderer.renderFrameDone(i420Frame);
                return result;
            }
        });
        // A newly built source counts as running, so the next stopVideoSource will stop it.
        videoSourceStopped = false;
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(renderVideo);
        return localVideoTrack;
    }

    /**
     * Creates the small source without a capturer: its frames come only from pushFrame in the
     * camera sink, scaled to smallWidth x smallHeight at smallFps, 320x240 at 10 fps by default.
     * The track is always enabled.
     */
    private VideoTrack createCapturerVideoTrackEx() {

        videoSourceEx = factory.createVideoSourceEx();
        videoSourceEx.adaptOutputFormat(smallWidth, smallHeight, smallFps);
        localVideoTrackEx = factory.createVideoTrack(VIDEO_SMALL_TRACK_ID, videoSourceEx);
        localVideoTrackEx.setEnabled(true);
        return localVideoTrackEx;
    }

    /**
     * Creates the screen source, starts capture at the display size capped by the same rule as the
     * orientation listener and at screenShareFps, and wraps it in an enabled screen-share track
     * stored in screenVideoTrack.
     */
    private VideoTrack createCapturerScreenTrack(VideoCapturer capturer) {

        screenVideoSource = factory.createVideoSource(capturer);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        float tscreenWidth = screenWidth;
        float tscreenHeight = screenHeight;

        // A 2340x1080 landscape display is captured at 1560x720 by this cap.
        if (screenWidth > screenHeight) {
            if (screenHeight > screenHLocker) {
                tscreenHeight = screenHLocker;
                tscreenWidth = (int) (dm.widthPixels * ((double) screenHLocker / dm.heightPixels));
            }
        } else {
            if (screenWidth > screenHLocker) {
                tscreenWidth = screenHLocker;
                tscreenHeight = (int) (dm.heightPixels * ((double) screenHLocker / dm.widthPixels));
            }

        }

        capturer.startCapture((int) tscreenWidth, (int) tscreenHeight, screenShareFps);
        // The screen sink does not use the frames and returns false.
        screenVideoSource.registerDataSink(new VideoSource.VideoDataSink() {
            @Override
            public boolean onVideoData(VideoRenderer.I420Frame i420Frame) {
                return false;
            }
        });

        screenVideoTrack = factory.createVideoTrack("screenshare", screenVideoSource);

        screenVideoTrack.setEnabled(true);
        return screenVideoTrack;
    }

    /**
     * Runs on the caller's thread: records the profile so later startCapture calls use it and,
     * when a camera source exists, adapts its output at once; the capturer itself is not
     * restarted.
     */
    public void setVideoProfile(int width, int height, int fps) {
        peerConnectionParameters.videoWidth = width;
        peerConnectionParameters.videoHeight = height;
        peerConnectionParameters.videoFps = fps;
        if (videoSource != null) {
            videoSource.adaptOutputFormat(width, height, fps);
        }
    }

    /**
     * Adapts only an existing small source; the values are not stored, so without one the call is
     * ignored and a later small source uses the default fields.
     */
    public void setSmallVideoProfile(int width, int height, int fps) {
        if (videoSourceEx != null) {
            videoSourceEx.adaptOutputFormat(width, height, fps);
        }
    }


     void createLocalMediaStream(EglBase.Context renderEGLContext) {

        if (factory == null) {
            XLog.e("Peerconnection factory is not created", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }

        if (videoCallEnabled && numberOfCameras > 0 && localVideoTrack == null) {
            String cameraName = null;
            String[] deviceNames = enumerator.getDeviceNames();
            if (deviceNames != null && deviceNames.length > 0) {

                for (String deviceName : deviceNames) {
                    // Picks the first device whose facing matches currentCameraPosition, which is
                    // FRONT by default.
                    if (currentCameraPosition == NBMCameraPosition.FRONT && enumerator.isFrontFacing(deviceName)) {
                        cameraName = deviceName;
                        currentCameraName = deviceName;
                        break;
                    } else if (currentCameraPosition == NBMCameraPosition.BACK && enumerator.isBackFacing(deviceName)) {
                        cameraName = deviceName;
                        currentCameraName = deviceName;
                        break;
                    }
                }
                // With no match, including when the wanted position is ANY, the first device is
                // used and the position is reset to its actual facing.
                if (cameraName == null) {
                    cameraName = deviceNames[0];
                    currentCameraName = deviceNames[0];
                    currentCameraPosition = enumerator.isFrontFacing(cameraName) ? NBMCameraPosition.FRONT : NBMCameraPosition.BACK;
                }

            }
            XLog.d("Opening camera: " + cameraName, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            // A capturer kept from an earlier call is reused instead of opening a camera again.
            if (cameraName != null && videoCapturer == null) {
                canOpenCamera(cameraName);
            }

            // If the camera could not be opened the method returns before the audio track is
            // created, so the call yields neither track.
            if (videoCapturer == null) {
                XLog.d("Error while opening camera", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }

            createCapturerVideoTrack(videoCapturer);
            localVideoTrack.setEnabled(enableLocalVideo);
        }
         // The audio track is created even when video is off; its sink forwards the volume and the
         // audio bytes with their format to the FrameCallback and returns false.
         audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack =
                factory.createAudioTrack(AUDIO_TRACK_ID, audioSource, new AudioTrack.AudioSink() {
                    @Override
                    public void onAudioVolume(int voicemax) {
                        if (frameCallback != null)
                            frameCallback.onLocalAudioVolume(voicemax);
                    }

                    @Override
                    public boolean onAudioData(byte[] buffer, final int len, int channels, int sampleHz, int bitPerSample) {
                        if (frameCallback != null)
                            frameCallback.onLocalAudioData(buffer, len, channels, sampleHz, bitPerSample);
                        return false;
                    }
                });
        localAudioTrack.setEnabled(enableLocalAudio);
        XLog.d("createLocalMediaStream Local media stream created", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
    }

    /**
     * Opens the named camera instead of choosing by facing. It refuses when the factory is missing
     * or a camera track already exists, logging the same message in both cases. The name is not
     * checked against the device list; its facing decides currentCameraPosition, with anything not
     * front-facing counted as BACK.
     */
    void createLocalMediaStream(String cameraName) {

        if (factory == null || localVideoTrack != null) {
            XLog.e("Peerconnection factory is not created", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }

        if (videoCallEnabled && numberOfCameras > 0) {
            String deviceName = null;
            String[] deviceNames = enumerator.getDeviceNames();
            if (deviceNames != null && deviceNames.length > 0) {
                deviceName = cameraName;
                currentCameraName = cameraName;
                currentCameraPosition = enumerator.isFrontFacing(cameraName) ? NBMCameraPosition.FRONT : NBMCameraPosition.BACK;
            }
            // With an empty device list deviceName stays null, so currentCameraName is cleared and
            // no camera is opened.
            currentCameraName = deviceName;
            XLog.d("Opening camera: " + deviceName, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            // Any earlier capturer, source and track are disposed before the new camera is opened,
            // so only one camera is held at a time.
            if (videoCapturer != null) {
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null)
                videoSource.dispose();
            if (localVideoTrack != null)
                localVideoTrack.dispose();

            if (deviceName != null && videoCapturer == null) {
                canOpenCamera(deviceName);
            }

            // As in the other overload, a failed open returns before the audio track is created.
            if (videoCapturer == null) {
                XLog.d("Error while opening camera", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }

            createCapturerVideoTrack(videoCapturer);
            localVideoTrack.setEnabled(enableLocalVideo);
        }
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack =
                factory.createAudioTrack(AUDIO_TRACK_ID, audioSource, new AudioTrack.AudioSink() {
                    @Override
                    public void onAudioVolume(int voicemax) {
                        if (frameCallback != null)
                            frameCallback.onLocalAudioVolume(voicemax);
                    }

                    @Override
                    public boolean onAudioData(byte[] buffer, final int len, int channels, int sampleHz, int bitPerSample) {
                        if (frameCallback != null)
                            frameCallback.onLocalAudioData(buffer, len, channels, sampleHz, bitPerSample);
                        return false;
                    }
                });
        localAudioTrack.setEnabled(enableLocalAudio);
        XLog.d("createLocalMediaStream Local media stream created cameraName=" + cameraName, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

    }

    /**
     * Stores the enumerator's capturer for deviceName in videoCapturer; callers check that field
     * for null to detect a failed open.
     */
    private void canOpenCamera(String deviceName) {
        XLog.i("canOpenCamera deviceName=" + deviceName, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
        videoCapturer = enumerator.createCapturer(deviceName, new CameraVideoCapturer.CameraEventsHandler() {

            @Override
            public void onCameraError(String s) {
                XLog.e("onCameraError " + s, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

                // A camera error reaches the FrameCallback as a lost camera, with the error text.
                if (frameCallback != null) {
                    frameCallback.CameraLost(s);
                }
            }

            @Override
            public void onCameraDisconnected() {
                XLog.e("onCameraDisconnected ", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

            }

            @Override
            public void onCameraFreezed(String s) {
                XLog.e("onCameraFreezed " + s, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

            }

            @Override
            public void onCameraOpening(String s) {
                XLog.e("onCameraOpening " + s, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

                // Opening resets counter and tells the FrameCallback capture has started; closing
                // tells it capture stopped, and the other events only log.
                counter = 0;
                if (frameCallback != null)
                    frameCallback.onCapturerStarted();
            }

            @Override
            public void onFirstFrameAvailable() {
                XLog.e("onFirstFrameAvailable ", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

            }

            @Override
            public void onCameraClosed() {
                if (frameCallback != null)
                    frameCallback.onCapturerStopped();
            }
        });
    }

     /**
      * Adds a small video track only once the main camera source exists, and always a small audio
      * track from its own audio source built with the same audioConstraints. The small audio track
      * has no sink, so its data does not reach the FrameCallback, and it is enabled at once.
      */
     void createLocalSmallStream() {
        if (videoSource != null) {
            createCapturerVideoTrackEx();
        }
         smallAudioSource = factory.createAudioSource(audioConstraints);
        localSmallAudioTrack = factory.createAudioTrack(AUDIO_SMALL_TRACK_ID, smallAudioSource, null);
        localSmallAudioTrack.setEnabled(true);
        XLog.d("createLocalSmallStream Local media stream created", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());

    }

     /**
      * Starts screen sharing from the projection result in data: the capturer is initialized with
      * a surface texture helper on the render EGL context, then createCapturerScreenTrack starts
      * capture and builds the track. The projection callback and capturer observer only log; close
      * releases the helper, capturer and screen source.
      */
     void createScreenStream(EglBase.Context renderEGLContext, Intent data) {
        screenCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }
        });

        surfaceTextureHelper = SurfaceTextureHelper.create("testthread", renderEGLContext);
        screenCapturer.initialize(surfaceTextureHelper, context, new VideoCapturer.CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean b) {
                Log.d("media", b+"onCapturerStarted" );
            }

            @Override
            public void onCapturerStopped() {
                Log.d("media", "onCapturerStopped" );
            }

            @Override
            public void onByteBufferFrameCaptured(byte[] bytes, int i, int i1, int i2, long l) {
                Log.d("media", "onByteBufferFrameCaptured" );
            }

            @Override
            public void onTextureFrameCaptured(int i, int i1, int i2, float[] floats, int i3, long l) {
                Log.d("media", "onTextureFrameCaptured" );
            }
        });
        createCapturerScreenTrack(screenCapturer);
    }


    /**
     * The checks run on the caller's thread; a switch is posted only when the wanted position
     * differs from the current one, and the task checks again because switches queued earlier may
     * have changed it.
     */
    void selectCameraPosition(final NBMCameraPosition position) {
        if (!videoCallEnabled || videoCapturer == null || !hasCameraPosition(position)) {
            XLog.e("Failed to switch camera. Video: " + videoCallEnabled + " videoCapturer ==null" + (videoCapturer == null) + " !hasCameraPosition(position)" + (!hasCameraPosition(position)) + numberOfCameras, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }
        if (position != currentCameraPosition) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    XLog.d("Switch camera", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                    if (position != currentCameraPosition) {
                        String[] deviceNames = getDeviceNames();
                        // Rotates to the device after the current one, wrapping around: with two
                        // cameras at index 0 it takes index 1. If the current name is not in the
                        // list, indexOf gives -1 and (-1 + 1) % n picks the first device. A single
                        // camera is left as is, and with three or more the next device is not
                        // checked for facing.
                        if (deviceNames.length >= 2) {
                            int index = Arrays.asList(deviceNames).indexOf(currentCameraName);
                            currentCameraName = deviceNames[(index + 1) % deviceNames.length];
                            switchCameraInternal(currentCameraName);
                        }

                    }
                }
            });

        }
    }

    /**
     * Switches to the named camera on the executor without checking its facing or that it is in
     * the device list.
     */
    void switchCamera(final String name) {
        if (!videoCallEnabled || videoCapturer == null) {
            XLog.e("Failed to switch camera. Video: " + videoCallEnabled + ". . Number of cameras: " + numberOfCameras, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                XLog.d("Switch camera", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                switchCameraInternal(name);
            }
        });
    }


    boolean getLocalVideoEnabled() {
        return enableLocalVideo;
    }

    /**
     * Returns the stored flag; setLocalAudioEnabled updates it only when its posted task runs, so
     * a read right after may still see the old value.
     */
    boolean getLocalAudioEnabled() {
        return enableLocalAudio;
    }

    /**
     * Posted to the executor: stores the flag, which audio tracks created later also use, and
     * applies it to the current main audio track if there is one.
     */
    void setLocalAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enableLocalAudio = enable;
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enableLocalAudio);
                }
            }
        });
    }

    /**
     * Applies to the small audio track only if it exists; the value is not stored.
     */
    void setLocalSmallAudioTrack(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localSmallAudioTrack != null) {
                    localSmallAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Always true, as only the constructor assigns renderVideo.
     */
    boolean getVideoEnabled() {
        return renderVideo;
    }


    /**
     * True when any device faces the wanted position; ANY never matches, and an empty or null
     * device list gives false.
     */
    boolean hasCameraPosition(NBMCameraPosition cameraPosition) {
        boolean result = false;
        String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames == null || deviceNames.length == 0) {
            return false;
        }
        for (String deviceName : deviceNames) {
            if (cameraPosition == NBMCameraPosition.FRONT
                    && enumerator.isFrontFacing(deviceName)) {
                result = true;
                break;
            } else if (cameraPosition == NBMCameraPosition.BACK
                    && enumerator.isBackFacing(deviceName)) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Runs on the caller's thread and releases everything: the camera capturer first, then the
     * audio sources, the small source and track, the camera source and track, the audio tracks,
     * the orientation listener, the screen capturer, the screen source and the texture helper. All
     * references are then cleared, so the getters return null and pending executor tasks find no
     * screen capturer.
     */
    void close() {
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
        }
        if (smallAudioSource != null) {
            smallAudioSource.dispose();
        }

        if (videoSourceEx != null) {
            videoSourceEx.dispose();
        }
        if (localVideoTrackEx != null) {
            localVideoTrackEx.dispose();
        }

        if (videoSource != null) {
            videoSource.dispose();
        }

        if (localVideoTrack != null) {
            localVideoTrack.dispose();
        }
        if (localSmallAudioTrack != null) {
            localSmallAudioTrack.dispose();
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
        }
        // Disabling the listener stops further screen format changes from being posted.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (screenCapturer != null) {
            // Capture is stopped before the capturer is disposed.
            screenCapturer.stopCapture();
            screenCapturer.dispose();
        }
        if (screenVideoSource != null) {
            screenVideoSource.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }

        videoCapturer = null;
        localVideoTrackEx = null;
        videoSourceEx = null;
        localVideoTrack = null;
        localAudioTrack = null;
        localSmallAudioTrack = null;
        videoSource = null;
        audioSource = null;
        smallAudioSource = null;
        mOrientationListener = null;
        screenCapturer = null;
        screenVideoSource = null;
        screenVideoTrack = null;
        surfaceTextureHelper = null;
    }

    /**
     * Runs on the executor. Only camera capturers can switch; any other capturer is logged and
     * left alone.
     */
    private void switchCameraInternal(String name) {
        if (videoCapturer instanceof CameraVideoCapturer) {
            if (!videoCallEnabled || videoCapturer == null) {
                XLog.e("Failed to switch camera. Video: " + videoCallEnabled, "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
                return;
            }
            XLog.d("Switch camera", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
            ((CameraVideoCapturer) videoCapturer).switchCamera(name, null);
            // The switch runs without a completion handler, and the position flips between FRONT
            // and BACK without checking the new camera's facing; ANY becomes BACK.
            if (currentCameraPosition == NBMCameraPosition.BACK) {
                currentCameraPosition = NBMCameraPosition.FRONT;
            } else {
                currentCameraPosition = NBMCameraPosition.BACK;
            }
        } else {
            XLog.d("Will not switch camera, video caputurer is not a camera", "MediaResourceManager", Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }


}
