/*
 * Does the same job as the CameraKit screen, built on CameraX: it shows a back-camera preview,
 * saves a JPEG to the temporary storage directory and reports its name to the target fragment.
 * createLayout inflates the view and creates the WindowManager used for screen metrics. It then
 * either starts the camera or asks for camera and storage permissions; the permission result
 * starts the camera or closes the screen. startCamera waits for the process camera provider, and
 * bindPreview binds a preview and an ImageCapture use case to this fragment's lifecycle. Tapping
 * done saves a picture through ImageCapture, and onImageSaved sends its name, type and bind id
 * back before closing.
 */
package com.ralreren.fragments.content;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.window.WindowManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.VisitImagesHelper;
import com.ralreren.views.LayoutAnimationWrapper;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class CameraXFragment extends FragmentWrapper implements View.OnClickListener, ImageCapture.OnImageSavedCallback {
    /**
     * This request code is passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; results carrying other codes are ignored there.
     */
    private int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * Both permissions must be granted. allPermissionsGranted returns false at the first one
     * missing.
     */
    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Reference ratios that aspectRatio compares the window shape against to pick the nearer
     * CameraX preset.
     */
    private static final double RATIO_4_3_VALUE = 4.0 / 3.0;
    private static final double RATIO_16_9_VALUE = 16.0 / 9.0;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Null until bindPreview has run; takePhoto returns early while it is null, so a tap on done
     * before binding does nothing.
     */
    private ImageCapture imageCapture;
    PreviewView mPreviewView;
    WindowManager windowManager;
    String filename;
    Camera camera = null;

    public static CameraXFragment newInstance(final Fragment targetFragment, final int camera_type, final int bind_id) {
        CameraXFragment fragment = new CameraXFragment();

        final Bundle args = new Bundle();
        args.putInt(ArgsNames.TYPE, camera_type);
        args.putInt(ArgsNames.BIND_ID, bind_id);

        fragment.setArguments(args);

        fragment.setTargetFragment(targetFragment, VisitImagesHelper.REQUEST_CODE_TAKE_PICTURE);
        return fragment;
    }

    /**
     * Returns true only when every entry of REQUIRED_PERMISSIONS is granted; the context comes
     * from getActivity(), so it is called only while the fragment is attached.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permissions are checked again rather than read from grantResults. If they are
        // refused, a toast is shown and the screen is closed, which leaves nothing to return to
        // the target.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                Toast.makeText(controller, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                controller.onBackPressedForced();
            }
        }
    }

    private void startCamera() {
        // getInstance returns a future. The listener runs on the main executor once the provider
        // is ready, which bindPreview needs because it reads the preview view's display and binds
        // to the lifecycle.
        cameraProviderFuture = ProcessCameraProvider.getInstance(controller);

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                // A failed future is only logged; the screen stays open without a preview.
                Log.e("ralreren", "Use case binding failed", e);
            }
        }, ContextCompat.getMainExecutor(controller));
    }

    void bindPreview(ProcessCameraProvider cameraProvider) {
        //get screen metrics
        Rect bounds = this.windowManager.getCurrentWindowMetrics().getBounds();

        // The preset is chosen from the whole window's bounds, not from the preview view's own
        // size; aspectRatio shows a worked case.
        int aspectRatio = aspectRatio(bounds.width(), bounds.height());

        // The same display rotation is given to both use cases, so the saved image and the preview
        // share one orientation.
        int rotation = mPreviewView.getDisplay().getRotation();

        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(rotation)
                .build();

        // Minimize-latency mode favours a faster capture over image quality.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(rotation)
                .build();

        // Only the back camera is used; there is no camera switching.
        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        //Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll();

        // Binding to this fragment's lifecycle lets CameraX open and close the camera as the
        // fragment starts and stops. That is why this class has no lifecycle forwards like the
        // CameraKit screen.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
    }

    private void takePhoto() {
        if (imageCapture == null) {
            return;
        }

        // The name is kept in a field. A second tap before the save finishes replaces it, so
        // onImageSaved takes the bare name from the saved file's own Uri.
        filename = System.currentTimeMillis() + ".jpg";
        // The file goes into SC.storage_dir_path_temp, as on the CameraKit screen, so the receiver
        // resolves the returned name the same way for both screens.
        File file = new File(SC.storage_dir_path_temp + filename);
        file.getParentFile().mkdirs();

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();

        // Callbacks run on the main executor, so onImageSaved and onError can use the target
        // fragment and the controller directly.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(controller), this);
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        final Intent intent = new Intent();
        final Fragment target_fragment = getTargetFragment();
        try {
            final Bundle args = getArguments();

            // For file output the saved Uri points at the File built in takePhoto, so its last
            // path segment is the bare name, e.g. 1234567890123.jpg. If it were null, the
            // exception would land in the catch and RESULT_CANCELED would be sent.
            intent.putExtra("output", outputFileResults.getSavedUri().getLastPathSegment());

            intent.putExtra(ArgsNames.TYPE, args.getInt(ArgsNames.TYPE));
            intent.putExtra(ArgsNames.BIND_ID, args.getInt(ArgsNames.BIND_ID));

            target_fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } catch (Exception ex) {
            Log.e("ralreren", ex.getLocalizedMessage());
            target_fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        } finally {
            // The screen closes whether delivery succeeded or not.
            controller.onBackPressedForced();
        }
    }

    /**
     * Only logged: nothing is sent to the target and the screen stays open, so done can be tapped
     * again.
     */
    @Override
    public void onError(@NonNull ImageCaptureException exception) {
        Log.e("ralreren", "Photo capture failed: ${exc.message}", exception);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                controller.onBackPressedForced();
                break;
            // Only exceptions thrown synchronously by takePhoto are caught here; asynchronous
            // capture failures arrive in onError.
            case R.id.done:
                try {
                    takePhoto();
                } catch (Exception e) {
                    Log.e("ralreren", e.getLocalizedMessage());
                }
                break;
        }
    }

    @Override
    public void onCreateView(final Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState, new LayoutAnimationWrapper(controller, LayoutAnimationWrapper.Type.REVERSE));
    }

    @Override
    protected final void createLayout() {
        final View view = controller.getInflater().inflate(R.layout.fragment_content_camerax, layout_wrapper, false);

        mPreviewView = view.findViewById(R.id.camera);

        // bindPreview reads window bounds from this object, so it has to exist before startCamera
        // can run below.
        windowManager = new WindowManager(view.getContext());

        view.findViewById(R.id.done).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        layout_wrapper.removeAllViews();
        layout_wrapper.addView(view);

        // The camera is started only after the preview view and the window manager exist. Without
        // permissions, the callback in onRequestPermissionsResult starts it later.
        if (allPermissionsGranted()) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(controller, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Divides the long side by the short side, so portrait and landscape give the same result,
     * then picks the nearer preset, with ties going to 4:3. Example: 1080x2340 gives 2.167, which
     * is 0.833 from 1.333 and 0.389 from 1.778, so 16:9 is chosen; 1536x2048 gives exactly 1.333,
     * so 4:3 is chosen.
     */
    private int aspectRatio(int width, int height) {
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    @Override
    public String tag() {
        return SC.FragmentTag.CAMERA;
    }

    /**
     * These keys match those of the CameraKit screen, so results from both screens carry the same
     * extras.
     */
    private static final class ArgsNames {
        private static final String TYPE = "a";
        private static final String BIND_ID = "b";
    }

}
