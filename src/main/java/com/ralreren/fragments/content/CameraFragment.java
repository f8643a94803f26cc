/*
 * Hosts a CameraKitView preview inside the app's fragment wrapper and returns a captured JPEG to
 * the fragment that opened it. newInstance stores the camera type and bind id in the arguments and
 * registers the caller as target fragment. createLayout inflates the view and wires the done and
 * cancel buttons. While the camera view exists, the lifecycle callbacks forward start, resume,
 * pause and stop to it. Tapping done asks the view for an image; onImage writes the bytes to a
 * timestamped file in the temporary storage directory, reports the file name, type and bind id
 * through the target's onActivityResult, and then closes the screen.
 */
package com.ralreren.fragments.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.camerakit.CameraKitView;
import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.VisitImagesHelper;
import com.ralreren.views.LayoutAnimationWrapper;

import java.io.File;
import java.io.FileOutputStream;

public class CameraFragment extends FragmentWrapper implements View.OnClickListener, CameraKitView.ImageCallback {

    /**
     * The caller gets the result through onActivityResult with
     * VisitImagesHelper.REQUEST_CODE_TAKE_PICTURE as request code. camera_type and bind_id are not
     * used by this screen; they are only copied back into the result intent.
     */
    public static CameraFragment newInstance(final Fragment targetFragment, final int camera_type, final int bind_id) {
        CameraFragment fragment = new CameraFragment();

        final Bundle args = new Bundle();
        args.putInt(ArgsNames.TYPE, camera_type);
        args.putInt(ArgsNames.BIND_ID, bind_id);

        fragment.setArguments(args);

        fragment.setTargetFragment(targetFragment, VisitImagesHelper.REQUEST_CODE_TAKE_PICTURE);
        return fragment;
    }

    /**
     * Set in createLayout and cleared in onDestroyView; each lifecycle forward skips its call
     * while it is null.
     */
    private CameraKitView cameraKitView = null;

    @Override
    public void onCreateView(final Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState, new LayoutAnimationWrapper(controller, LayoutAnimationWrapper.Type.REVERSE));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != cameraKitView) {
            cameraKitView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != cameraKitView) {
            cameraKitView.onResume();
        }
    }

    /**
     * The camera view is paused before the superclass call. This mirrors onStart and onResume,
     * where it is started after the superclass call.
     */
    @Override
    public void onPause() {
        if (null != cameraKitView) {
            cameraKitView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (null != cameraKitView) {
            cameraKitView.onStop();
        }
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        // Dropping the reference releases the inflated camera view along with the destroyed
        // hierarchy, and turns later lifecycle forwards into no-ops.
        cameraKitView = null;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        cameraKitView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onClick(final View v) {
        Log.e("ralreren", "Enters in on click with id: " + v.getId());
        Log.e("ralreren", "Dote Tag: 2131296444");
        // Cancel closes the screen without sending anything to the target. Done only requests a
        // capture; the picture arrives later through onImage.
        switch (v.getId()) {
            case R.id.cancel:
                controller.onBackPressedForced();
                break;
            case R.id.done:
                Log.e("ralreren", "Enter in done.");
                try {
                    cameraKitView.captureImage(this);
                } catch (Exception e) {
                    Log.e("ralreren", e.getLocalizedMessage());
                }
                break;
        }
    }

    @Override
    public final void onImage(final CameraKitView camera_view, final byte[] data) {
        final Intent intent = new Intent();
        final Fragment target_fragment = getTargetFragment();
        try {
            final Bundle args = getArguments();

            // The name is the millisecond timestamp, e.g. 1234567890123.jpg. Only this bare name,
            // not the full path, goes into the "output" extra, so the receiver has to resolve it
            // against the same temporary directory.
            String file_name = System.currentTimeMillis() + ".jpg";
            File file = new File(SC.storage_dir_path_temp + file_name);
            // mkdirs creates the temporary directory on first use. Its result is not checked: it
            // is false when the directory already exists, and an unwritable location makes
            // FileOutputStream below throw instead.
            file.getParentFile().mkdirs();

            // try-with-resources closes the stream even if write throws; the exception then
            // reaches the outer catch and becomes RESULT_CANCELED.
            try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
                fos.write(data);
            }

            intent.putExtra("output", file_name);

            intent.putExtra(ArgsNames.TYPE, args.getInt(ArgsNames.TYPE));
            intent.putExtra(ArgsNames.BIND_ID, args.getInt(ArgsNames.BIND_ID));

            // The target fragment's onActivityResult is called directly, so the result is
            // delivered synchronously before finally closes this screen.
            target_fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } catch (Exception ex) {
            Log.e("ralreren", ex.getLocalizedMessage());
            target_fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        } finally {
            // Runs on success and on failure alike, so the camera screen is closed after every
            // delivered image.
            controller.onBackPressedForced();
        }
    }

    @Override
    protected final void createLayout() {
        // The wrapper is passed only to supply layout params (attach is false); the view is added
        // below after the wrapper is emptied.
        final View view = controller.getInflater().inflate(R.layout.fragment_content_camera, layout_wrapper, false);

        cameraKitView = view.findViewById(R.id.camera);

        view.findViewById(R.id.done).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        layout_wrapper.removeAllViews();
        layout_wrapper.addView(view);
    }

    @Override
    public String tag() {
        return SC.FragmentTag.CAMERA;
    }

    /**
     * The same keys are used for the arguments bundle and for the extras of the result intent.
     */
    private static final class ArgsNames {
        private static final String TYPE = "a";
        private static final String BIND_ID = "b";
    }

}
