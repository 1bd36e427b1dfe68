/*
 * Stand-in for the WebRTC fork's CameraVideoCapturer (org.tkwebrtc), with the fork's switch to a
 * camera by name, and its camera event and switch handlers.
 */
package org.tkwebrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraDisconnected();

        void onCameraFreezed(String error);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    void switchCamera(String cameraName, CameraSwitchHandler handler);
}
