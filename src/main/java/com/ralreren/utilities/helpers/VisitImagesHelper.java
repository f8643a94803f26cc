/*
 * Shows photo thumbnails in horizontal image rows, each registered under an image type and bind
 * id, and opens a full-screen preview when a loaded thumbnail is tapped. Callers register rows
 * with addLayout and fill them with createLayout from a list of VisitImage. To add a camera photo,
 * they call takeAShot, keep the file name it returns, then on the activity result call
 * isCameraResult followed by onShot. Each image view is added at once with a tinted placeholder
 * icon, while a ShowImageThumbnail job loads its bitmap off the UI thread from a cached thumbnail
 * file, the original image or the thumbnail URL. Each row's ViewHolder switches between showing
 * the row and its empty-state label as views are added or removed.
 */
package com.ralreren.utilities.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.content.ImagePreviewFragment;
import com.ralreren.models.VisitImage;
import com.ralreren.models.network.req.ReqFile;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.network.NetworkFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class VisitImagesHelper implements View.OnClickListener
{
    public static final String TYPE = "a";
    public static final String BIND_ID = "b";
    public static final String METHOD_TYPE = "c";

    /**
     * Bind id of the single visit row that the two-argument addLayout registers.
     */
    public static final int DEFAULT_BIND_VALUE = 0;
    /**
     * Passed to startActivityForResult by takeAShot and matched again in isCameraResult.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 1;
    public static final int REQUEST_CODE_IMAGE_SELECT_METHOD = 2;
    public static final int REQUEST_CODE_IMAGE_SELECTED = 3;
    public static final int REQUEST_CODE_VISIT_OPTION = 4;

    public ArrayList <String> list;

    private Controller controller;
    /**
     * Image names are appended to this prefix with no separator added, so it must already end with
     * one.
     */
    private String storage_dir;
    /**
     * Chooses the empty-row label text and is handed to the preview fragment.
     */
    private boolean editable;
    /**
     * One provider is shared by all image views because it reads each view's size when asked and
     * keeps no state.
     */
    private RoundOutlineProvider round_outline_provider;
    /// Type -> bind_id -> view_holder
    private SparseArray <SparseArray <ViewHolder>> view_holders;

    public VisitImagesHelper(final Controller controller, final String storage_dir, final boolean editable)
    {
        this.controller = controller;
        this.storage_dir = storage_dir;
        this.editable = editable;
        this.round_outline_provider = new RoundOutlineProvider();
        this.view_holders = new SparseArray <> ();
    }

    public final void addLayout(final LinearLayout images_v, final AppCompatTextView label_v)
    {
        addLayout(VisitImage.TYPE_VISIT, DEFAULT_BIND_VALUE, images_v, label_v);
    }

    /**
     * Building the ViewHolder hides the row at once if it has no children and sets the empty label
     * text. images_v's parent must be a HorizontalScrollView, or the cast in the ViewHolder
     * constructor throws. Registering the same type and bind id again replaces the holder without
     * touching the old views.
     */
    public final void addLayout(final int type, final int bind_id, final LinearLayout images_v, final AppCompatTextView label_v)
    {
        ViewHolder view_holder = new ViewHolder(type, images_v, label_v);
        SparseArray <ViewHolder> view_holder_array = view_holders.get(type, null);

        if(view_holder_array == null)
        {
            view_holder_array = new SparseArray <> ();
            view_holders.put(type, view_holder_array);
        }

        view_holder_array.put(bind_id, view_holder);
    }

    /**
     * Only the holder is dropped and its views stay on screen; later images for this pair are
     * skipped, because getViewHolder returns null.
     */
    public final void removeLayout(final int type, final int bind_id)
    {
        SparseArray <ViewHolder> view_holder_array = view_holders.get(type, null);

        if(view_holder_array != null)
            view_holder_array.remove(bind_id);
    }

    /**
     * Rows are not cleared first, so views for these images are appended to whatever the rows
     * already hold. Images whose type and bind id have no registered row are skipped.
     */
    public final void createLayout(final ArrayList <VisitImage> available_images)
    {
        /// Must invalidate images count !
        for(VisitImage image : available_images)
        {
            ViewHolder view_holder = getViewHolder(image.type, image.bind_id);

            if(view_holder == null)
                continue;

            AppCompatImageView image_view = addImageViewToLayout(view_holder);
            Pair <String, String> thumbnail_info, original_image_info;

            // Temp images have no cached thumbnail or URL, so the job falls through to building a
            // thumbnail from the file in the temp directory.
            if(image.temp)
            {
                thumbnail_info = new Pair <> ("", "");
                original_image_info = new Pair <> (SC.storage_dir_path_temp + image.name, "");
            }
            else
            {
                // In each pair, the first element is the local path and the second is the download
                // URL.
                thumbnail_info = new Pair <> (storage_dir + image.getThumbnailName(), image.thumbnail_url);
                original_image_info = new Pair <> (storage_dir + image.name, image.url);
            }

            AsyncJob.executeAsyncJobOnDefaultExecutor(new ShowImageThumbnail(view_holder.getImageSize(), image_view, thumbnail_info, original_image_info));
        }
    }

    /**
     * Unlike the list-wide overload, this empties the one row first and then adds only the images
     * matching both type and bind id.
     */
    public final void createLayout(final int type, final int bind_id, final ArrayList <VisitImage> available_images)
    {
        ViewHolder view_holder = getViewHolder(type, bind_id);

        if(view_holder == null)
            return;

        view_holder.clearImages();

        for(VisitImage image : available_images)
        {
            if(image.type != type || image.bind_id != bind_id)
                continue;

            AppCompatImageView image_view = addImageViewToLayout(view_holder);
            Pair <String, String> thumbnail_info, original_image_info;

            if(image.temp)
            {
                thumbnail_info = new Pair <> ("", "");
                original_image_info = new Pair <> (SC.storage_dir_path_temp + image.name, "");
            }
            else
            {
                thumbnail_info = new Pair <> (storage_dir + image.getThumbnailName(), image.thumbnail_url);
                original_image_info = new Pair <> (storage_dir + image.name, image.url);
            }

            AsyncJob.executeAsyncJobOnDefaultExecutor(new ShowImageThumbnail(view_holder.getImageSize(), image_view, thumbnail_info, original_image_info));
        }
    }

    /**
     * Returns only the file name, not the path, of the file the camera app will write; it returns
     * null when no app can take the picture. The caller must keep the name and pass it to onShot.
     */
    public final String takeAShot()
    {
        final Intent take_picture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if(take_picture_intent.resolveActivity(controller.getPackageManager()) == null)
        {
            Toast.makeText(controller, R.string.tst_no_camera_app, Toast.LENGTH_LONG).show();
            return null;
        }

        File image_file = new File(SC.storage_dir_path_temp + Long.toString(System.currentTimeMillis()) + ".jpg");
        /// Create the temp directory
        image_file.getParentFile().mkdirs();

        // The camera app writes through a content URI from FileProvider, whose authority is the
        // package name plus ".fileprovider".
        take_picture_intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(controller, controller.getPackageName() + ".fileprovider", image_file));
        controller.startActivityForResult(take_picture_intent, REQUEST_CODE_TAKE_PICTURE);
        return image_file.getName();
    }

    @Override
    public final void onClick(final View view)
    {
        // The tag and this listener are set together in setImageBitmap, so any view that reaches
        // here carries a path and URL pair.
        Pair <String, String> info = (Pair <String, String>) view.getTag();
        controller.getFragmentScreen().showContentFullWithTransparency(ImagePreviewFragment.newInstance(info.first, info.second, editable), Color.BLACK);
    }

    /**
     * Rejects the shot with a toast when the name is empty, the file is missing or empty, or
     * either id is Integer.MIN_VALUE. It also rejects files over 16 MiB (16,777,216 bytes). It
     * returns true even when no row is registered for the pair, in which case nothing is shown.
     */
    public final boolean onShot(final int type, final int bind_id, final String last_image_name)
    {
        File img_file = new File(SC.storage_dir_path_temp + last_image_name);

        if(last_image_name.length() == 0 || !img_file.exists() || img_file.length() == 0 || type == Integer.MIN_VALUE || bind_id == Integer.MIN_VALUE)
        {
            Toast.makeText(controller, R.string.tst_on_image_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if(img_file.length() > (1024 * 1024 * 16))
        {
            Toast.makeText(controller, R.string.tst_error_large_image, Toast.LENGTH_LONG).show();
            return false;
        }

        ViewHolder view_holder = getViewHolder(type, bind_id);

        if(view_holder != null)
        {
            AppCompatImageView image_view = addImageViewToLayout(view_holder);
            String original_image_path = SC.storage_dir_path_temp + last_image_name;
            // An empty thumbnail pair makes the job build the thumbnail from the temp file.
            AsyncJob.executeAsyncJobOnDefaultExecutor(new ShowImageThumbnail(view_holder.getImageSize(), image_view, new Pair <> ("", ""), new Pair <> (original_image_path, "")));
            /// Scrolls the images row once the new view is laid out
            new Handler().post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The target is a fixed 250dp offset, not the end of the row; the scroll view
                    // keeps it within its scroll range.
                    view_holder.images_scroll_v.smoothScrollTo(SC.DP.DP_250, 0);
                }
            });
        }

        return true;
    }

    /**
     * Any result other than RESULT_CANCELED counts as a shot, including RESULT_OK and custom
     * codes.
     */
    public final boolean isCameraResult(final int request_code, final int result_code)
    {
        return request_code == REQUEST_CODE_TAKE_PICTURE && result_code != Activity.RESULT_CANCELED;
    }

    public static boolean hasCamera(final Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Matches on the original path stored as each image view's tag and removes only the first
     * match. Views whose bitmap has not loaded, or failed to, have no tag yet and are passed over.
     */
    public final void deleteImage(final String filename)
    {
        // Types, rows and child views are all walked from the last index down, so the first match
        // found from the end is the one removed. Returning right after the removal keeps the
        // indexes from going stale.
        int type_index = view_holders.size();

        while((type_index--) > 0)
        {
            SparseArray <ViewHolder> sub_view_holders = view_holders.valueAt(type_index);
            int bind_index = sub_view_holders.size();

            while((bind_index--) > 0)
            {
                ViewHolder view_holder = sub_view_holders.valueAt(bind_index);
                int image_index = view_holder.images_v.getChildCount();

                while((image_index--) > 0)
                {
                    Pair <String, String> image = (Pair <String, String>) view_holder.images_v.getChildAt(image_index).getTag();

                    if(image != null && image.first.equals(filename))
                    {
                        view_holder.images_v.removeViewAt(image_index);
                        // Brings back the empty label and hides the row when this removed the last
                        // view.
                        view_holder.invalidateImagesCount();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each new view is a square of the row's image size, starts with the tinted placeholder, and
     * has a 1dp right margin separating it from the next one.
     */
    private AppCompatImageView addImageViewToLayout(final ViewHolder view_holder)
    {
        int square_size = view_holder.getImageSize();
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(square_size, square_size);
        AppCompatImageView image_view = new AppCompatImageView(controller);

        // Views in product rows also get an 8dp bottom margin.
        layout_params.setMargins(0, 0, SC.DP.DP_1, view_holder.type == VisitImage.TYPE_PRODUCT ? SC.DP.DP_8 : 0);
        image_view.setImageResource(R.drawable.vector_no_image);
        image_view.setImageTintList(ColorStateList.valueOf(SC.Color.PRIMARY));
        image_view.setLayoutParams(layout_params);
        image_view.setAdjustViewBounds(true);
        image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image_view.setOutlineProvider(round_outline_provider);
        image_view.setClipToOutline(true);
        view_holder.images_v.addView(image_view);
        // Counting after addView makes the first view reveal the row and hide the empty label.
        view_holder.invalidateImagesCount();

        return image_view;
    }

    /**
     * Decodes at half resolution, scales to the thumbnail width keeping the aspect ratio, then
     * applies the rotation matrix SC gives for the file. Intermediate bitmaps are recycled unless
     * createBitmap handed back the same object.
     */
    private static Bitmap makeImageThumbnail(final String original_image_path)
    {
        int thumbnail_width = SC.getThumbnailWidth();
        BitmapFactory.Options options = new BitmapFactory.Options();
        /// DecodeFile with int inSampleSize will use power of 2 resolution (2, 4, 8, 16 ...)
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(original_image_path, options);
        // Height is width divided by the aspect ratio. For example, a 4000x3000 photo decodes at
        // 2000x1500; with a thumbnail width of 256 the height is 256 / (2000 / 1500) = 192.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, thumbnail_width, (int) ((float) thumbnail_width / ((float) bitmap.getWidth() / (float) bitmap.getHeight())), false);
        Bitmap b = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), SC.getRotationMatrixForImage(original_image_path), false);

        if(bitmap != b)
            bitmap.recycle();

        if(scaled != b)
            scaled.recycle();

        return b;
    }

    /**
     * Same scaling without rotation. The input bitmap is recycled unless it is returned, so
     * callers must use only the returned bitmap afterwards.
     */
    private static Bitmap makeImageThumbnail(final Bitmap b)
    {
        int thumbnail_width = SC.getThumbnailWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(b, thumbnail_width, (int) ((float) thumbnail_width / ((float) b.getWidth() / (float) b.getHeight())), false);
        // With full bounds and no matrix, createBitmap may return scaled itself, which the
        // identity checks below allow for.
        Bitmap thumb = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight());

        if(b != thumb)
            b.recycle();

        if(scaled != thumb)
            scaled.recycle();

        return thumb;
    }

    /**
     * Clearing the tint keeps the placeholder colour off the photo, and the view fades in from
     * fully transparent. The click listener and tag are set only here, so placeholders are not
     * clickable and deleteImage never matches them.
     */
    private void setImageBitmap(final AppCompatImageView image_view, final Bitmap bitmap, final Pair<String, String> original_image_info)
    {
        image_view.setAlpha(0F);
        image_view.setImageTintList(null);
        image_view.setImageBitmap(bitmap);
        image_view.setOnClickListener(this);
        image_view.setTag(original_image_info);
        image_view.animate().alpha(1F);
    }

    /**
     * Returns null when either the type or the bind id has no registered row.
     */
    private ViewHolder getViewHolder(final int type, final int bind_id)
    {
        SparseArray <ViewHolder> sub_view_holders = view_holders.get(type, null);

        if(sub_view_holders != null)
            return sub_view_holders.get(bind_id, null);

        return null;
    }

    private static final class RoundOutlineProvider extends ViewOutlineProvider
    {
        @Override
        public final void getOutline(final View view, final Outline outline)
        {
            // Corner radius is one sixteenth of the height: a 64dp view gets 4dp corners and a
            // 32dp view gets 2dp.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() >> 4);
        }
    }

    /**
     * Not static, so it can read the helper's editable flag when it sets the label text.
     */
    private final class ViewHolder
    {
        private int type;
        private LinearLayout images_v;
        private AppCompatTextView label_v;
        private HorizontalScrollView images_scroll_v;

        private ViewHolder(final int type, final LinearLayout images_v, final AppCompatTextView label_v)
        {
            this.type = type;
            this.images_v = images_v;
            this.label_v = label_v;
            this.images_scroll_v = (HorizontalScrollView) images_v.getParent();
            invalidateImagesCount();

            if(this.label_v != null)
                this.label_v.setText(editable ? R.string.visit_no_images_editable : R.string.visit_no_images_preview);
        }

        private void invalidateImagesCount()
        {
            // Only counts of 0 and 1 change visibility; at two or more the row stays as it was
            // when the count passed through 1.
            switch(images_v.getChildCount())
            {
                case 0 :
                    images_scroll_v.setVisibility(View.GONE);

                    if(label_v != null)
                        label_v.setVisibility(View.VISIBLE);

                    break;
                case 1 :
                    images_scroll_v.setVisibility(View.VISIBLE);

                    if(label_v != null)
                        label_v.setVisibility(View.GONE);
            }
        }

        private int getImageSize()
        {
            // Visit image rows use 64dp squares; all others use 32dp.
            return type == VisitImage.TYPE_VISIT ? SC.DP.DP_64 : SC.DP.DP_32;
        }

        /**
         * Used by the single-row createLayout before refilling.
         */
        private void clearImages()
        {
            images_v.removeAllViews();
            invalidateImagesCount();
        }
    }

    /**
     * Loads the bitmap for one image view: runOnBackground picks a source and returns a bitmap or
     * null, and runOnUI applies a non-null result.
     */
    private final class ShowImageThumbnail extends AsyncJob <Object, Object, Bitmap>
    {
        private AppCompatImageView view;
        private Pair <String, String> thumbnail_info;
        private Pair <String/* path */, String/* url */> original_image_info;
        private int image_size;

        private ShowImageThumbnail(final int image_size, final AppCompatImageView view, final Pair <String, String> thumbnail_info, final Pair <String, String> original_image_info)
        {
            super(controller);
            this.image_size = image_size;
            this.thumbnail_info = thumbnail_info;
            this.original_image_info = original_image_info;
            this.view = view;
        }

        @Override
        protected final Bitmap runOnBackground(final Object... parameters)
        {
            // Twice the on-screen size, e.g. 64dp rows need at least 128dp in pixels. A cached or
            // downloaded bitmap at least this large in both dimensions is shrunk and written back
            // to the thumbnail file.
            int thumbnail_size = image_size << 1;
            /// If thumbnail exists (fetch it from files)
            if(!thumbnail_info.first.equals("") && new File(thumbnail_info.first).exists())
            {
                // Decoding can return null; processThumbnailBitmap passes null through and runOnUI
                // ignores it.
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnail_info.first);
                return processThumbnailBitmap(bitmap, thumbnail_size);
            }
            /// If original image exists (make thumbnail then return it)
            else if(!original_image_info.first.equals("") && new File(original_image_info.first).exists())
            {
                /// It will make thumbnail before delivering
                return makeImageThumbnail(original_image_info.first);
            }
            /// If thumbnail is online (download it to files then return it)
            else if(!thumbnail_info.second.equals(""))
            {
                // The request carries both the thumbnail URL and the local thumbnail path.
                Bitmap b = NetworkFileManager.getSync(controller.getApplication(), new ReqFile(thumbnail_info.second, thumbnail_info.first));
                return processThumbnailBitmap(b, thumbnail_size);
            }

            return null;
        }

        /// Shrinks a thumbnail that is at least the required size and saves it back to its file
        private Bitmap processThumbnailBitmap(Bitmap b, final int thumbnail_size)
        {
            /// Sometimes error in loading bitmap happens
            if(b != null)
            {
                // Smaller bitmaps are returned unchanged and not rewritten; for example, 120x90
                // with a thumbnail_size of 128 stays as is. makeImageThumbnail recycles the old
                // bitmap, so b is reassigned to its result.
                if(b.getWidth() >= thumbnail_size && b.getHeight() >= thumbnail_size)
                {
                    b = makeImageThumbnail(b);

                    try(FileOutputStream fos = new FileOutputStream(new File(thumbnail_info.first)))
                    {
                        // Quality 80 overwrites the cached file, so the next load reads the
                        // smaller copy.
                        b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    }
                    catch(Exception ex)
                    {
                        // A partly written file would decode to nothing on later loads
                        new File(thumbnail_info.first).delete();
                    }
                }
            }

            return b;
        }

        @Override
        protected final void runOnUI(final Bitmap result)
        {
            /// The view may have been removed while the thumbnail was loading
            if(result != null && view.getParent() != null)
                setImageBitmap(view, result, original_image_info);
        }
    }
}
