/*
 * Lets the user choose between taking a picture and picking one from the library, and reports that
 * choice to the target fragment together with the caller's type and bind id. createLayout first
 * shows a loading view and runs a CreateLayout job that does no background work; its UI step
 * builds the real list unless the view has been destroyed by then. Each option row carries its
 * choice as an Integer tag, 0 for camera and 1 for library. onClick copies that tag into the
 * result, then closes the screen.
 */
package com.ralreren.fragments.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.helpers.VisitImagesHelper;

public class ImageSelectMethodFragment extends FragmentWrapper implements View.OnClickListener {

    /**
     * The result comes back under VisitImagesHelper.REQUEST_CODE_IMAGE_SELECT_METHOD; type and
     * bind_id are not used here and are only copied into the result intent.
     */
    public static ImageSelectMethodFragment newInstance(final Fragment targetFragment, final int type, final int bind_id) {
        final ImageSelectMethodFragment fragment = new ImageSelectMethodFragment();

        final Bundle args = new Bundle();
        args.putInt(ArgsNames.TYPE, type);
        args.putInt(ArgsNames.BIND_ID, bind_id);

        fragment.setArguments(args);

        fragment.setTargetFragment(targetFragment, VisitImagesHelper.REQUEST_CODE_IMAGE_SELECT_METHOD);

        return fragment;
    }

    private static final class ArgsNames {
        private static final String TYPE = "a";
        private static final String BIND_ID = "b";
        /**
         * Used only as an extra in the result intent, never in the arguments bundle.
         */
        private static final String METHOD_TYPE = "c";
    }

    @Override
    protected final void createLayout() {
        // The wrapper is not cleared here; the loading view is removed later by removeAllViews in
        // createLayoutInner.
        layout_wrapper.addView(SA.getLoadingView(controller));

        // The job's background step returns null; the job only serves to defer createLayoutInner
        // to its UI step.
        AsyncJob.executeAsyncJob(new CreateLayout());
    }

    protected final void createLayoutInner() {
        final View view = controller.getInflater().inflate(R.layout.fragment_content_poll_pick_on_visit, layout_wrapper, false);

        final LinearLayout list = view.findViewById(R.id.list);

        final AppCompatTextView name_text_view = view.findViewById(R.id.name);
        name_text_view.setText(getName());

        AppCompatTextView method_text_view = new AppCompatTextView(controller);
        method_text_view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        method_text_view.setPadding(0, SC.DP.DP_8, 0, SC.DP.DP_8);
        method_text_view.setText(SC.res.getString(R.string.image_method_camera));
        method_text_view.setBackgroundResource(R.drawable.highlight_transparent_gray200);
        // onClick reads this tag back as the method value; 0 stands for the camera row.
        method_text_view.setTag(0); //Camera
        method_text_view.setOnClickListener(this);
        list.addView(method_text_view);

        method_text_view = new AppCompatTextView(controller);
        method_text_view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        method_text_view.setPadding(0, SC.DP.DP_8, 0, SC.DP.DP_8);
        method_text_view.setText(SC.res.getString(R.string.image_method_library));
        method_text_view.setBackgroundResource(R.drawable.highlight_transparent_gray200);
        // 1 stands for the library row.
        method_text_view.setTag(1); //Library
        method_text_view.setOnClickListener(this);
        list.addView(method_text_view);

        layout_wrapper.removeAllViews();
        layout_wrapper.addView(view);
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = new Intent();
        final Fragment target_fragment = getTargetFragment();
        // Unboxed before the try, so this listener must only be set on views given an Integer tag
        // in createLayoutInner.
        int method = (Integer) v.getTag();

        try {
            final Bundle args = getArguments();

            intent.putExtra(ArgsNames.TYPE, args.getInt(ArgsNames.TYPE));
            intent.putExtra(ArgsNames.BIND_ID, args.getInt(ArgsNames.BIND_ID));
            intent.putExtra(ArgsNames.METHOD_TYPE, method);

            target_fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } catch (Exception e) {
            target_fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        } finally {
            // The chooser closes after every tap on an option, whether or not the result reached
            // the target.
            controller.onBackPressedForced();
        }
    }

    private String getName() {
        return SC.res.getString(R.string.image_select_method_name);
    }

    @Override
    public String tag() {
        return SC.FragmentTag.CHOOSE_IMAGE_METHOD;
    }

    private final class CreateLayout extends AsyncJob<Object, Object, Object> {

        private CreateLayout() {
            // The job is constructed with the controller rather than a per-fragment job manager,
            // so runOnUI relies on its destroyed_view check to skip building into a view that is
            // gone.
            super(controller);
        }

        @Override
        protected Object runOnBackground(final Object... params) {
            return null;
        }

        @Override
        protected void runOnUI(final Object result) {
            if (destroyed_view) {
                return;
            }

            createLayoutInner();
        }
    }
}
