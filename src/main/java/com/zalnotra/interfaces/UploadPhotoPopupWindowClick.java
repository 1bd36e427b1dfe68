/*
 * Callbacks for a photo upload popup: choose the camera, or photos with a type.
 */
package com.zalnotra.interfaces;

public interface UploadPhotoPopupWindowClick {
    void cameraClickListener();

    void photosClickListener(int currentType);
}
