/*
 * Starts the system picture picker or the camera for a fragment. Each request has its own code, so
 * the fragment's onActivityResult can tell the two results apart.
 */
package org.belrito.iris.crop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.belrito.android.logging.AppLog;

/**
 * Opens the system picture picker or camera for a fragment, which gets the picture in its
 * onActivityResult.
 */
public final class ImagePicker {

    private static final String TAG = "ImagePicker";
    private static final int REQUEST_GALLERY = 4101;
    private static final int REQUEST_CAMERA = 4102;

    private ImagePicker() {
    }

    public static void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type, and only content that can be opened as a stream.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(fragment, intent, REQUEST_GALLERY);
    }

    public static void openCamera(Fragment fragment) {
        start(fragment, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    private static void start(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "No application handles " + intent.getAction(), e);
        }
    }
}
