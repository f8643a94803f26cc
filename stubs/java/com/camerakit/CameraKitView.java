/*
 * Stand-in for the unserved library CameraKit: CameraKitView, for a device without a camera. It is
 * a plain View that a layout can inflate and that takes the fragment's lifecycle and permission
 * calls. With no camera there is nothing to open, preview, close or capture, so those calls do
 * nothing, and captureImage never produces a picture: its ImageCallback is never called.
 */
package com.camerakit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CameraKitView extends View {

    /** Receives the JPEG bytes of a captured picture. */
    public interface ImageCallback {
        void onImage(CameraKitView view, byte[] jpeg);
    }

    public CameraKitView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** No camera to open. */
    public void onStart() {
    }

    /** No preview to start. */
    public void onResume() {
    }

    /** No preview to stop. */
    public void onPause() {
    }

    /** No camera to close. */
    public void onStop() {
    }

    /** No camera waits for the permission, so the result changes nothing. */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    }

    /** No frame can be captured without a camera, so the callback is never called. */
    public void captureImage(final ImageCallback callback) {
    }
}
