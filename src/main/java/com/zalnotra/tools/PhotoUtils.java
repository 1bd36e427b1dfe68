/*
 * Checks the camera and storage permissions and starts the system camera or image picker for a
 * result, tagging each launch with its own request code so the result handler can tell them apart.
 */
package com.zalnotra.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

public class PhotoUtils {
    public static final int REQUEST_CODE_CAMERA = 1;
    public static final int REQUEST_CODE_ALBUM = 2;

    /** 0: no camera permission, 1: no storage permission, 2: the camera can be opened. */
    public static int cameraIsCanUse(Activity activity) {
        // The camera is checked first, so with both permissions missing the result is 0.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        return 2;
    }

    public static void openCamera(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Any image MIME type is accepted; the picked item comes back to onActivityResult under
        // REQUEST_CODE_ALBUM.
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }
}
