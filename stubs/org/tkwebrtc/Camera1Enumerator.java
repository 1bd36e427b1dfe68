/*
 * Stand-in for the WebRTC fork's Camera1Enumerator (org.tkwebrtc): the device has one back and one
 * front camera; a capturer opens, switches and closes by name and reports it to its events handler,
 * but takes no pictures.
 */
package org.tkwebrtc;

/**
 * Two fixed device names are listed whatever the hardware, unlike WebRTC, which asks Android's
 * camera API, and the captureToTexture flag is ignored. Capturers only report opening, switching
 * and closing to their handlers. They never deliver frames and never call onFirstFrameAvailable.
 */
public class Camera1Enumerator implements CameraEnumerator {
    static final String[] DEVICE_NAMES = {"Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        for (String name : DEVICE_NAMES) {
            if (name.equals(deviceName)) {
                return new Capturer(deviceName, eventsHandler);
            }
        }
        return null;
    }

    static class Capturer implements CameraVideoCapturer {
        private String cameraName;
        private final CameraEventsHandler events;
        private boolean capturing;

        Capturer(String cameraName, CameraEventsHandler events) {
            this.cameraName = cameraName;
            this.events = events;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (capturing) {
                return;
            }
            capturing = true;
            if (events != null) {
                events.onCameraOpening(cameraName);
            }
        }

        @Override
        public void stopCapture() {
            if (!capturing) {
                return;
            }
            capturing = false;
            if (events != null) {
                events.onCameraClosed();
            }
        }

        @Override
        public void switchCamera(String name, CameraSwitchHandler handler) {
            cameraName = name;
            if (capturing && events != null) {
                events.onCameraOpening(name);
            }
            if (handler != null) {
                handler.onCameraSwitchDone(name.contains("Facing front"));
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }
    }
}
