/*
 * Base for screens that attach images to a visit, taken with a camera or picked from the gallery,
 * and that record them in visit.images. addImage either offers a choice fragment or goes straight
 * to takeAShot. takeAShot opens the in-app camera fragment or hands off to the helper, saving the
 * pending type, bind id and name in the arguments bundle until the result returns.
 * onActivityResult dispatches on the request code. If visit_images_helper is not set yet, the
 * result is stored and replayed later by simulateOnActivityResult. Neither visit nor the helper is
 * assigned here except for being nulled, so subclasses must set both first.
 */
package com.ralreren.fragments.screen.abstracts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.ralreren.R;
import com.ralreren.fragments.content.CameraXFragment;
import com.ralreren.fragments.content.ImageSelectMethodFragment;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitImage;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.VisitImagesHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.persistent.AppState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbsImagesFragment extends AbsLocationFragment {

    protected Visit visit;
    protected VisitImagesHelper visit_images_helper;

    /**
     * These keys share the arguments bundle with any subclass keys, and the prefix keeps them
     * apart from short keys such as "a".
     */
    protected static final class ArgsNames {
        protected static final String LAST_IMAGE_NAME = "aif_a";
        protected static final String LAST_IMAGE_TYPE = "aif_b";
        protected static final String LAST_IMAGE_BIND_ID = "aif_c";
    }

    /**
     * A result held back until the helper exists; simulate_on_activity_result says whether one is
     * pending.
     */
    private Intent activity_result_intent;
    private int activity_result_request_code, activity_result_result_code;
    private boolean simulate_on_activity_result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment instance starts with no pending result.
        this.simulate_on_activity_result = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.visit_images_helper = null;
        // Releases a held result intent along with the helper.
        this.activity_result_intent = null;
    }

    public final void addImage(View view) {
        // Image for the visit itself, with the helper's default bind value.
        this.addImage(view, VisitImage.TYPE_VISIT, VisitImagesHelper.DEFAULT_BIND_VALUE);
    }

    public final void addImage(View view, int type_, int bind_id_) {
        // Without library permission there is nothing to choose, so the camera is used directly.
        if (AppState.getPermissionAddImageFromLibrary(controller)) {
            this.showContentFullWithTransparency(ImageSelectMethodFragment.newInstance(this, type_, bind_id_));
        } else {
            this.takeAShot(type_, bind_id_);
        }

        HideKeyboardListener.hideKeyboard(view);
    }

    public final void takeAShot(int type_, int bind_id_) {
        if (AppState.hasPermissionToUseInAppCamera(controller)) {
            this.showContentFull(CameraXFragment.newInstance(this, type_, bind_id_));
        } else {
            // The helper returns a file name or null; on success type, bind id and name are kept
            // so onActivityResultCamera can read them in its non in-app branch.
            String name = this.visit_images_helper.takeAShot();
            if (name != null) {
                Bundle args = this.getArguments();
                args.putString(ArgsNames.LAST_IMAGE_NAME, name);
                args.putInt(ArgsNames.LAST_IMAGE_TYPE, type_);
                args.putInt(ArgsNames.LAST_IMAGE_BIND_ID, bind_id_);
            }
        }
    }

    public final void openLibrary(int type_, int bind_id_) {
        // Only type and bind id are stored; the file name is created when the picked image is
        // copied.
        Bundle args = this.getArguments();
        args.putInt(ArgsNames.LAST_IMAGE_TYPE, type_);
        args.putInt(ArgsNames.LAST_IMAGE_BIND_ID, bind_id_);

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        this.controller.startActivityForResult(photoPickerIntent, VisitImagesHelper.REQUEST_CODE_IMAGE_SELECTED);
    }


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.visit_images_helper == null) {
            // the helper isn't ready yet, so keep the result to be replayed by simulateOnActivityResult
            this.activity_result_request_code = requestCode;
            this.activity_result_result_code = resultCode;
            this.activity_result_intent = data;
            this.simulate_on_activity_result = true;
            return;
        }

        // Clearing the flag here stops a replay from running the same result twice.
        this.simulate_on_activity_result = false;

        // Unknown request codes are ignored.
        switch (requestCode) { // get request or calling fragment
            case VisitImagesHelper.REQUEST_CODE_TAKE_PICTURE: {
                // camera
                this.onActivityResultCamera(requestCode, resultCode, data);
                break;
            }
            case VisitImagesHelper.REQUEST_CODE_IMAGE_SELECT_METHOD: {
                // ImageSelectMethodFragment
                this.onActivityResultImageSelectMethod(requestCode, resultCode, data);
                break;
            }
            case VisitImagesHelper.REQUEST_CODE_IMAGE_SELECTED: {
                // ImageSelectMethodFragment -> LIBRARY
                this.onActivityResultSelectedImage(requestCode, resultCode, data);
                break;
            }
        }
    }

    protected final void onActivityResultSelectedImage(int requestCode, int resultCode, Intent data) {
        if (resultCode == this.controller.RESULT_OK) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                Uri uri = data.getData();
                inputStream = controller.getContentResolver().openInputStream(uri);
                // The copy is named after the current time in milliseconds, for example
                // 1234567890123.jpg, inside the temp storage directory.
                String name = System.currentTimeMillis() + ".jpg";
                File file = new File(SC.storage_dir_path_temp + name);
                // Creates the temp directory if it does not exist yet.
                file.getParentFile().mkdirs();
                fileOutputStream = new FileOutputStream(file.getAbsolutePath());

                byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }

                Bundle args = this.getArguments();
                int type = args.getInt(ArgsNames.LAST_IMAGE_TYPE);
                int bind_id = args.getInt(ArgsNames.LAST_IMAGE_BIND_ID);
                // Removed so that a later result cannot reuse stale values.
                args.remove(ArgsNames.LAST_IMAGE_TYPE);
                args.remove(ArgsNames.LAST_IMAGE_BIND_ID);

                // The image is added to the visit only when the helper accepts it.
                if (this.visit_images_helper.onShot(type, bind_id, name)) {
                    this.visit.images.add(new VisitImage(type, bind_id, name, true));
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this.controller, "Something went wrong. Fili not found.", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this.controller, "Something went wrong", Toast.LENGTH_LONG).show();
            } finally {
                // Closing the streams
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            // Any result other than RESULT_OK, including a cancelled picker, ends up here.
            Toast.makeText(this.controller, "You haven't picked Image", Toast.LENGTH_LONG).show();
        }
    }

    protected final void onActivityResultImageSelectMethod(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result returns silently.
        if (resultCode == this.controller.RESULT_CANCELED) {
            return;
        }

        if (data == null) {
            return;
        }

        // Missing "a" and "b" extras become Integer.MIN_VALUE; extra "c" selects the method, with
        // 0 or a missing value meaning camera, 1 meaning library, and any other value ignored.
        int type_ = data.getIntExtra("a", Integer.MIN_VALUE);
        int bind_id_ = data.getIntExtra("b", Integer.MIN_VALUE);
        switch (data.getIntExtra("c", 0)) {
            case 0: {
                this.takeAShot(type_, bind_id_);
                break;
            }
            case 1: {
                this.openLibrary(type_, bind_id_);
                break;
            }
        }
    }

    protected final void onActivityResultCamera(int requestCode, int resultCode, Intent data) {
        // The helper decides whether the request and result codes describe a usable shot.
        if (!this.visit_images_helper.isCameraResult(requestCode, resultCode)) {
            Toast.makeText(this.controller, R.string.tst_on_image_error, Toast.LENGTH_LONG).show();
            return;
        }

        int type_;
        int bind_id_;
        String name;
        // The permission is checked again here: the in-app camera returns type, bind id and file
        // name as extras, while the other path reads what takeAShot saved in the arguments.
        if (AppState.hasPermissionToUseInAppCamera(controller)) {
            type_ = data.getIntExtra("a", Integer.MIN_VALUE);
            bind_id_ = data.getIntExtra("b", Integer.MIN_VALUE);
            name = data.getStringExtra("output");
        } else {
            Bundle args = this.getArguments();
            type_ = args.getInt(ArgsNames.LAST_IMAGE_TYPE);
            bind_id_ = args.getInt(ArgsNames.LAST_IMAGE_BIND_ID);
            // The name defaults to an empty string if takeAShot stored none.
            name = args.getString(ArgsNames.LAST_IMAGE_NAME, "");
            // Cleared so the next shot does not pick up these values.
            args.remove(ArgsNames.LAST_IMAGE_NAME);
            args.remove(ArgsNames.LAST_IMAGE_TYPE);
            args.remove(ArgsNames.LAST_IMAGE_BIND_ID);
        }

        if (this.visit_images_helper.onShot(type_, bind_id_, name)) {
            this.visit.images.add(new VisitImage(type_, bind_id_, name, true));
        }
    }

    /**
     * Meant to be called once the helper is set; it does nothing when no result is pending.
     */
    protected final void simulateOnActivityResult() {
        if (!this.simulate_on_activity_result) {
            return;
        }

        // If the helper is set by now, this dispatches and clears the flag; if it is still null,
        // the result is stored again.
        this.onActivityResult(this.activity_result_request_code, this.activity_result_result_code, this.activity_result_intent);
        this.activity_result_intent = null;
    }

    // ------------------------- IMAGES ----------------------------
    public final void deleteImage(String path) {
        // Visit images are matched by file name only, not by full path.
        String name = new File(path).getName();

        this.visit_images_helper.deleteImage(path);

        // remove the image from visit->images
        for (int i = this.visit.images.size() - 1; i >= 0; i--) {
            VisitImage image = this.visit.images.get(i);
            if (image.name.equals(name)) {
                this.visit.images.remove(i);
                break;
            }
        }
    }
    // ------------------------ END IMAGES -------------------------

}
