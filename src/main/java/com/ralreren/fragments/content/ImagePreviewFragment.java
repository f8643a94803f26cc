/*
 * Shows one image at full screen width, loading it off the main thread from a local path or, when
 * that file is missing, downloading it from its URL to that path. createLayout inflates the
 * layout, removes the delete button unless the preview is editable, and starts a DecompressImage
 * job registered with the fragment's job manager; onDestroyView cancels those jobs. The background
 * step decodes the file, rotates it by the matrix SC gives for that path, and scales it to the
 * screen width. The UI step then hides the progress view and shows the bitmap. Deleting asks the
 * current screen, if it is an AbsImagesFragment, to remove the image by its path, then closes the
 * preview.
 */
package com.ralreren.fragments.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.fragments.screen.abstracts.AbsImagesFragment;
import com.ralreren.models.network.req.ReqFile;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.async.AsyncJobManager;
import com.ralreren.utilities.network.NetworkFileManager;

import java.io.File;

public final class ImagePreviewFragment extends FragmentWrapper implements View.OnClickListener {

    private static final class ArgsNames {

        private static final String IMAGE_PATH = "a";

        private static final String IMAGE_URL = "b";

        private static final String EDITABLE = "c";

    }

    /**
     * image_path is both where the image is read from and where a download is stored. image_url is
     * used only when that file is missing or cannot be decoded, and editable decides whether the
     * delete button stays.
     */
    public static ImagePreviewFragment newInstance(final String image_path, final String image_url, final boolean editable) {
        final ImagePreviewFragment fragment = new ImagePreviewFragment();

        final Bundle args = new Bundle();
        args.putString(ArgsNames.IMAGE_PATH, image_path);
        args.putString(ArgsNames.IMAGE_URL, image_url);
        args.putBoolean(ArgsNames.EDITABLE, editable);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Created in onCreate, before any view exists, so createLayout can always hand it to a job.
     */
    private AsyncJobManager job_manager;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        job_manager = new AsyncJobManager();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Pending jobs are cancelled once the view is gone; runOnUI also checks destroyed_view
        // before touching the layout.
        job_manager.cancelJobs();
    }

    @Override
    protected final void createLayout() {
        final View view = controller.getInflater().inflate(R.layout.fragment_content_image_preview, layout_wrapper, false);

        final View delete_button = view.findViewById(R.id.delete);

        view.findViewById(R.id.back).setOnClickListener(this);

        final boolean is_editable = getArguments().getBoolean(ArgsNames.EDITABLE);
        // A read-only preview removes the delete button from the inflated root, and the cast
        // relies on that root being a ViewGroup.
        if (is_editable) {
            delete_button.setOnClickListener(this);
        } else {
            ((ViewGroup) view).removeView(delete_button);
        }

        layout_wrapper.removeAllViews();
        layout_wrapper.addView(view);

        // Decoding and downloading run in the background job; the layout's progress view stays
        // visible until runOnUI hides it.
        AsyncJob.executeAsyncJob(new DecompressImage());
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.delete:
                final FragmentScreen fragment_screen = controller.getFragmentScreen();
                // Only a screen of type AbsImagesFragment can delete the image; on any other
                // screen the tap just falls through and closes the preview.
                if ((null != fragment_screen) && (fragment_screen instanceof AbsImagesFragment)) {
                    ((AbsImagesFragment) fragment_screen).deleteImage(getArguments().getString(ArgsNames.IMAGE_PATH));
                }
                // falls through: after deleting, the preview is closed as well
            case R.id.back:
                controller.onBackPressedForced();
                break;
        }
    }

    private final class DecompressImage extends AsyncJob<Object, Object, Bitmap> {

        private DecompressImage() {
            // Registering with job_manager is what lets cancelJobs in onDestroyView reach this
            // job.
            super(job_manager);
        }

        @Override
        protected final Bitmap runOnBackground(final Object... params) {
            final Bundle args = getArguments();
            final String image_path = args.getString(ArgsNames.IMAGE_PATH);
            final File file = new File(image_path);

            final Bitmap bitmap;
            if (file.exists()) {
                final DisplayMetrics display_metrics = SC.res.getDisplayMetrics();

                // BitmapFactory.decodeFile returns null when the file's contents cannot be decoded
                // as an image.
                Bitmap original_bitmap = BitmapFactory.decodeFile(image_path);
                if (original_bitmap == null) {
                    // A file that can't be decoded, e.g. what an interrupted download left, is
                    // fetched again.
                    final ReqFile req = new ReqFile(args.getString(ArgsNames.IMAGE_URL), image_path);
                    req.force = true;
                    // A re-downloaded bitmap is returned as it comes, without the rotation and
                    // scaling applied to a decoded local file.
                    return NetworkFileManager.getSync(controller.getApplication(), req);
                }
                // The rotation matrix is applied over the whole image. createBitmap can hand back
                // the same object when nothing changes, so the original is recycled only if a new
                // bitmap was made.
                Bitmap rotated_bitmap = Bitmap.createBitmap(original_bitmap, 0, 0, original_bitmap.getWidth(), original_bitmap.getHeight(), SC.getRotationMatrixForImage(image_path), false);
                if (original_bitmap != rotated_bitmap) {
                    original_bitmap.recycle();
                }

                final float image_ratio = ((float) rotated_bitmap.getWidth()) / ((float) rotated_bitmap.getHeight());
                // The height follows from the width to keep the proportions: a 3000x4000 image has
                // a ratio of 0.75, so on a 1080px-wide screen it becomes 1080x1440. The identity
                // check before recycle guards the case where the size is already right and the
                // same bitmap is returned.
                bitmap = Bitmap.createScaledBitmap(rotated_bitmap, display_metrics.widthPixels, (int) (((float) display_metrics.widthPixels) / image_ratio), false);
                if (bitmap != rotated_bitmap) {
                    rotated_bitmap.recycle();
                }
            } else {
                final String image_url = args.getString(ArgsNames.IMAGE_URL);

                // For a missing file, the ReqFile is built with the same URL and path as in the
                // undecodable case, but force is not set.
                bitmap = NetworkFileManager.getSync(controller.getApplication(), new ReqFile(image_url, image_path));
            }

            return bitmap;
        }

        @Override
        protected final void runOnUI(final Bitmap result) {
            // Once the view is destroyed, layout_wrapper no longer holds the progress and image
            // views this step would look up.
            if (destroyed_view) {
                return;
            }

            layout_wrapper.findViewById(R.id.progress).setVisibility(View.GONE);
            final AppCompatImageView image = layout_wrapper.findViewById(R.id.image);
            image.setImageBitmap(result);
        }

    }

    @Override
    public String tag() {
        return SC.FragmentTag.IMAGE_PREVIEW;
    }

}
