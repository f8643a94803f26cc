/*
 * Drives the screen for one store visit, built from a store id, a visit id and an editable flag
 * kept in the fragment arguments. createLayout shows a loading view and runs CreateLayout in the
 * background, which loads the store and the visit (from the database, or the visit the controller
 * already holds), then onCreateLayoutJobFinish copies the results in and builds the comment field,
 * tasks button, manufacturer rows and image grids. Clicks and menu items open poll, product and
 * job-list fragments and pass them the same Visit object, which is also shared through
 * controller.visit until onDestroy. Finishing runs validateFields, then a confirmation, then the
 * Save job, which turns temporary images into stored images and thumbnails, deletes stale files,
 * and reports the outcome through onSave.
 */
package com.ralreren.fragments.screen;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.ControllerNetworking;
import com.ralreren.R;
import com.ralreren.fragments.content.PollSelectFragment;
import com.ralreren.fragments.content.VisitJobListFragment;
import com.ralreren.fragments.screen.abstracts.AbsImagesFragment;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.Manufacturer;
import com.ralreren.models.Poll;
import com.ralreren.models.Store;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitImage;
import com.ralreren.models.VisitManufacturerData;
import com.ralreren.models.VisitProductCategoryData;
import com.ralreren.models.VisitProductData;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.DiskUsageOptimizer;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.VisitImagesHelper;
import com.ralreren.utilities.helpers.abstracts.PollHelper;
import com.ralreren.utilities.listeners.DialogNavigateBack;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.listeners.InterruptNestedScrollTouchListener;
import com.ralreren.utilities.listeners.PreviewMoveTouchListener;
import com.ralreren.utilities.persistent.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Acts as the click listener for the tasks button, the manufacturer rows, and their poll and
 * camera icons. It also implements IInvalidatable, and as TextWatcher it copies every comment edit
 * straight into visit.comment.
 */
public final class  VisitFragment extends AbsImagesFragment
        implements
        View.OnClickListener,
        IInvalidatable,
        TextWatcher {
    /**
     * Results of validateFields. For VALIDATE_FIELDS_ERROR_MISSING_DATA the alert has already been
     * shown inside validateFields.
     */
    private static final int
            VALIDATE_FIELDS_DONE          = 0,
            VALIDATE_FIELDS_ERROR_DEFAULT = 1,
            VALIDATE_FIELDS_ERROR_MISSING_DATA = 2;

    /**
     * Bundle keys for the arguments. They are read back from getArguments on each use rather than
     * cached, so makeEditable can flip EDITABLE later and every isEditable call sees the new
     * value.
     */
    private static final class ArgsNames {
        private static final String
                // int: store id to which the visit is associated
                STORE_ID       = "a",
                // int: visit id, Integer.MIN_VALUE for a new visit
                VISIT_ID        = "b",
                // boolean
                EDITABLE        = "c";
    }

    /**
     * first_exit is true until the user confirms leaving or a save finishes, and gates the
     * back-navigation prompt. poll_in_db holds the result of Poll.isAvailable from the background
     * load and feeds the action bar menu. has_camera is computed once per view creation.
     */
    private boolean
            first_exit,
            poll_in_db,
            has_camera;

    /**
     * Set together with visit in onData and cleared together with it in onDestroyView, so store is
     * non-null whenever visit is; rows and listeners read its name, id and active flag.
     */
    private Store store;


    /**
     * A visit id of Integer.MIN_VALUE marks a new visit, so new visits start editable and existing
     * ones read-only: newInstance(5, Integer.MIN_VALUE) is editable, newInstance(5, 42) is not.
     */
    public static VisitFragment newInstance(int store_id, int visit_id) {
        return newInstance(store_id, visit_id, visit_id == Integer.MIN_VALUE);
    }

    public static VisitFragment newInstance(int store_id, int visit_id, boolean is_editable) {
        VisitFragment fragment = new VisitFragment();
        Bundle args = new Bundle();
        args.putInt(ArgsNames.STORE_ID, store_id);
        args.putInt(ArgsNames.VISIT_ID, visit_id);
        args.putBoolean(ArgsNames.EDITABLE, is_editable);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public String backStackName() {
        // Every instance returns the same class string, so all visit screens share one back-stack
        // name.
        return VisitFragment.class.toString();
    }


    // CONTROLLER CALLBACKS
    @Override
    public void onCreateView(Bundle saved_state) {
        // first_exit is reset here, so a re-created view asks for confirmation again before
        // leaving.
        super.onCreateView(saved_state);
        has_camera = VisitImagesHelper.hasCamera(controller);
        first_exit = true;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super.onDestroyView runs. Nulling store and visit
        // afterwards makes onClick, onOptionsItemSelected and refreshActionBarIcons fall into
        // their visit == null paths until a new load completes.
        HideKeyboardListener.hideKeyboard(layout_wrapper);
        super.onDestroyView();
        // unregister last saved visit data
        store = null;
        visit = null;
    }

    @Override
    public void onDestroy() {
        // free memory
        controller.back_nav_transfer_visit = null;
        // The shared visit is released here rather than in onDestroyView. While it is still held,
        // CreateLayout reuses it when the view is re-created and does not reload the visit from
        // the database.
        controller.visit = null;

        // images optimization
        new DiskUsageOptimizer().optimizeVisits();
        super.onDestroy();
    }

    @Override
    public final boolean onBackPressed() {
        // Only an editable visit gets the prompt, and only while first_exit is true. The listener
        // acts only on BUTTON_POSITIVE: it clears first_exit and calls controller.onBackPressed
        // again. That nested call comes back here with first_exit false, skips the prompt, reaches
        // the code below and returns false. While the prompt is pending this call returns true.
        if (isEditable() && first_exit) {
            // only allowed once then can exit
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // This must happen before controller.onBackPressed, or the nested call
                            // would show the prompt again instead of leaving.
                            first_exit = !first_exit; // false
                            controller.onBackPressed();
                            break;
                    }
                }
            };
            SA.alert(controller,SC.res.getString(R.string.visit_navigate_back),listener,listener,this);
            return first_exit;
        }
        SC.clearTempDirectory();
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem option) {
        // visit is null until CreateLayout finishes and again after onDestroyView, so menu items
        // are ignored then.
        if (visit == null) return false;

        HideKeyboardListener.hideKeyboard(layout_wrapper);

        switch (option.getItemId()) {
            case ActionBarMenu.Id.POLL:
                // Integer.MIN_VALUE means no visit poll has been chosen yet. The active visit
                // polls then decide: none gives an alert, exactly one opens VisitPollFragment
                // directly, and several open PollSelectFragment as an overlay. A poll that was
                // already chosen is reopened by its id without checking whether it is still
                // active.
                if (visit.server_poll_id == Integer.MIN_VALUE) {
                    int poll_ids[];
                    poll_ids = Poll.getActivePollsIdsByType(controller, Poll.TYPE_VISIT, Integer.MIN_VALUE);
                    switch (poll_ids.length) {
                        case 0: // no polls
                            SA.alert(controller, SC.res.getString(R.string.ad_no_active_polls));
                            break;
                        case 1:
                            controller.redirect(
                                    //visit_poll_fragment
                                    VisitPollFragment.newInstance(
                                    visit,
                                    poll_ids[0],
                                    isEditable()
                            ));
                            break;
                        default:
                            showContentFullWithTransparency(//poll_select_fragment
                                    PollSelectFragment.newInstance(visit)
                            );
                            break;
                    }
                }
                else
                    controller.redirect(
                            //visit_poll_fragment
                            VisitPollFragment.newInstance(
                            visit,
                            visit.server_poll_id,
                            isEditable()
                    ));
                return true;
            case ActionBarMenu.Id.CAMERA:
                addImage(layout_wrapper);
                return true;
            case ActionBarMenu.Id.EDIT:
                makeEditable();
                return true;
            case ActionBarMenu.Id.DONE:
                // Only VALIDATE_FIELDS_DONE goes on. With location disabled, the dialog's listener
                // just opens location settings and nothing is saved. With location enabled,
                // OnSaveDialogListener calls save on BUTTON_POSITIVE. The MISSING_DATA result
                // needs nothing more here because validateFields has already attached its own
                // listener.
                final int valid = validateFields();
                switch (valid) {
                    case VALIDATE_FIELDS_DONE:
                        if (!LocationHelper.isLocationEnabled(controller)) {
                            final OnLocationMissingListener listener = new OnLocationMissingListener();
                            SA.alert(controller,
                                    SC.res.getString(R.string.visit_confirm_finish_no_location),
                                    listener);
                        } else {
                            final OnSaveDialogListener listener = new OnSaveDialogListener();
                            SA.alert(controller, SC.res.getString(R.string.visit_confirm_finish), listener, listener, this);
                        }
                        break;
                    case VALIDATE_FIELDS_ERROR_DEFAULT:
                        SA.alert(controller, SC.res.getString(R.string.visit_please_check_manufacturers));
                        break;
                    case VALIDATE_FIELDS_ERROR_MISSING_DATA:
                        // alert is shown
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onClick(View v) {
        if (visit == null) return;

        // Tags carry different keys. Row and poll icon tags hold the manufacturer's index in
        // visit.manufacturers_data, while the camera tag holds manufacturer_server_id. All three
        // are set in makeManufacturerRow.
        switch (v.getId()) {
            case R.id.tasks:
                // An editable visit lists jobs for the current day, and a read-only one for the
                // day of visit.end_timestamp, matching the interval initTasksButton uses to decide
                // whether the button is shown.
                long day_timestamp = isEditable() ?
                        SC.clearTime(System.currentTimeMillis()) // today
                        : SC.clearTime(visit.end_timestamp);
                showContentFullWithTransparency(
                        // visit_job_list_fragment
                        VisitJobListFragment.newInstance(
                        getArguments().getInt(ArgsNames.STORE_ID),
                        day_timestamp,
                        isEditable()
                ));
                break;
            case R.id.poll:
                // This follows the same 0 / 1 / many pattern as the visit poll, but only counts
                // polls active for this manufacturer's server id. manufacturer_index is passed on
                // so the poll screen writes into that manufacturers_data entry.
                int manufacturer_index = (int) v.getTag();
                if (visit.manufacturers_data[manufacturer_index].server_poll_id == Integer.MIN_VALUE) {//select server_poll_id
                    int poll_ids[] = Poll.getActivePollsIdsByType(controller, Poll.TYPE_MANUFACTURER, visit.manufacturers_data[manufacturer_index].manufacturer_server_id);
                    switch (poll_ids.length) {
                        case 0:
                            SA.alert(controller, SC.res.getString(R.string.ad_no_active_polls));
                            break;
                        case 1:
                            controller.redirect(
                                    //visit_poll_fragment
                                    VisitPollFragment.newInstance(
                                    visit,
                                    Poll.TYPE_MANUFACTURER,
                                    manufacturer_index,
                                    poll_ids[0],
                                    isEditable()
                            ));
                            break;
                        default:
                            showContentFullWithTransparency(//poll_select_fragment
                                    PollSelectFragment.newInstance(
                                    visit,
                                    Poll.TYPE_MANUFACTURER,
                                    manufacturer_index,
                                    visit.manufacturers_data[manufacturer_index].manufacturer_server_id
                            ));
                            break;
                    }
                }
                else
                    controller.redirect(
                            //visit_poll_fragment
                            VisitPollFragment.newInstance(
                            visit,
                            Poll.TYPE_MANUFACTURER,
                            manufacturer_index,
                            visit.manufacturers_data[manufacturer_index].server_poll_id,
                            isEditable()
                    ));
                break;
            case R.id.manufacturer_row:
                // Unlike the poll icons, a row with no active product poll still opens
                // VisitProductsFragment, passing Integer.MIN_VALUE as the poll id so products can
                // be filled in without a poll. product_poll_id comes from the visit's existing
                // product data for this manufacturer.
                int row_manufacturer_index = (int) v.getTag();
                // check if the manufacturer have product_poll assigned to it
                int product_poll_id = visit.getProductsServerPollIdByManufacturerIndex(row_manufacturer_index);
                if (product_poll_id == Integer.MIN_VALUE) {//select poll
                    // retrieve active poll ids from db
                    int poll_ids[] = Poll.getActivePollsIdsByType(controller, Poll.TYPE_PRODUCT, visit.manufacturers_data[row_manufacturer_index].manufacturer_server_id);
                    // add poll to manufacturer or show selection dialog
                    switch (poll_ids.length) {
                        // no polls for this manufacturer
                        case 0:
                            // make new empty products poll fragment
                            controller.redirect(
                                    //visit_products_fragment
                                    VisitProductsFragment.newInstance(
                                    store.name,
                                    visit,
                                    row_manufacturer_index,
                                    Integer.MIN_VALUE,
                                    isEditable()
                            ));
                            break;
                        case 1:
                            // make new products poll fragment with associated poll
                            controller.redirect(
                                    //visit_products_fragment
                                    VisitProductsFragment.newInstance(
                                    store.name,
                                    visit,
                                    row_manufacturer_index,
                                    poll_ids[0],
                                    isEditable()
                            ));
                            break;
                        default:
                            // show poll selection
                            showContentFullWithTransparency(
                                    //poll_select_fragment
                                    PollSelectFragment.newInstance(
                                    visit,
                                    Poll.TYPE_PRODUCT,
                                    row_manufacturer_index,
                                    visit.manufacturers_data[row_manufacturer_index].manufacturer_server_id
                            ));
                            break;
                    }
                } else { // redirect to existing
                    controller.redirect(
                            //visit_products_fragment
                            VisitProductsFragment.newInstance(
                            store.name,
                            visit,
                            row_manufacturer_index,
                            product_poll_id,
                            isEditable()
                    ));
                }
                break;
            case R.id.camera:
                // The tag is the manufacturer server id. That is the same key manufacturersLayout
                // registers the row's image grid under with visit_images_helper.
                addImage(v, VisitImage.TYPE_MANUFACTURER, (int) v.getTag());
                break;
        }
    }


    // HELPERS
    @Override
    protected final void createLayout() {
        // The loading view keeps the wrapper occupied until layout() swaps in the real content on
        // the UI thread after the background job.
        layout_wrapper.removeAllViews();
        layout_wrapper.addView(SA.getLoadingView(controller));
        AsyncJob.executeAsyncJob(new CreateLayout());
    }

    private void onCreateLayoutJobFinish(CreateLayout js) {
        // The order is required. layout() reads the store, visit and visit_images_helper that
        // onData sets. The action bar is refreshed last, so the menu sees the loaded visit and
        // poll_in_db.
        onData(js);
        layout();
        simulateOnActivityResult(); // for layout members that are referencing another fragment
        controller.invalidateActionBar();
    }

    private void onData(CreateLayout js) {
        store = js.store;
        // The fragment and the controller point at the same Visit object, so changes made by the
        // poll and product screens it is passed to appear here when the screen is rebuilt.
        controller.visit = visit = js.visit;
        poll_in_db = js.poll_in_db;
        visit_images_helper = js.visit_images_helper;
    }

    private void layout() {
        final NestedScrollView scroll_view = (NestedScrollView)
                controller.getInflater()
                        .inflate(R.layout.fragment_screen_visit, layout_wrapper, false);
        final EditText comment;
        comment = ((TextInputLayout) scroll_view.findViewById(R.id.comment)).getEditText();
        comment.setText(visit.comment);
        // When editable, the comment is limited to five lines, its touch listener is tied to the
        // surrounding NestedScrollView, and edits feed afterTextChanged. When read-only, the field
        // is disabled, no watcher is added, and the scroll content gets PreviewMoveTouchListener
        // instead.
        if (isEditable()) {
            comment.setMaxLines(5);
            comment.setOnTouchListener(
                    new InterruptNestedScrollTouchListener(scroll_view)
            );
            comment.addTextChangedListener(this);
        }
        else {
            comment.setEnabled(false);
            scroll_view.getChildAt(0).setOnTouchListener(
                    new PreviewMoveTouchListener(controller)
            );
        }

        // The tasks button is only switched to visible and given a click listener when calendars
        // exist. Otherwise it keeps whatever visibility the inflated layout gives it.
        initTasksButton(scroll_view.findViewById(R.id.tasks));
        manufacturersLayout(scroll_view.findViewById(R.id.manufacturers_cnt));

        // images
        visit_images_helper.addLayout(
                scroll_view.findViewById(R.id.images_grid),
                scroll_view.findViewById(R.id.images_label)
        );
        // Every grid, including the per-manufacturer grids registered in manufacturersLayout, is
        // added to the helper before createLayout(visit.images) runs on the full image list.
        visit_images_helper.createLayout(visit.images);
        // Removing all views drops the loading view added by createLayout before the inflated
        // screen goes in.
        layout_wrapper.removeAllViews();
        layout_wrapper.addView(scroll_view);
    }

    private void manufacturersLayout(LinearLayout cnt) {
        // With no manufacturers, a placeholder layout is inflated into the container instead of
        // rows, and no manufacturer image grids are registered.
        if (visit.manufacturers_data.length > 0) {
            // save indexes in hash for faster access
            int product_poll_ids[] = Poll.getPollsIds(controller);
            // Each poll id is mapped to itself, so the SparseIntArray acts as a set looked up by
            // key. For ids {3, 7} the entries are 3→3 and 7→7. It is built once per layout and
            // shared by every row. The loop counts down, reading index i - 1.
            SparseIntArray poll_ids = new SparseIntArray();
            for (int i = product_poll_ids.length; i > 0; i--) {
                poll_ids.put(
                        product_poll_ids[i - 1],
                        product_poll_ids[i - 1]
                );
            }
            // add manufacturers
            for (int i = 0; i < visit.manufacturers_data.length; i++) {
                View row = makeManufacturerRow(cnt, i, poll_ids);
                cnt.addView(row);
                // images
                visit_images_helper.addLayout(
                        VisitImage.TYPE_MANUFACTURER,
                        visit.manufacturers_data[i].manufacturer_server_id,
                        row.findViewById(R.id.row_images_grid),
                        null
                );
            }
        }
        else {
            controller.getInflater().inflate(R.layout.utils_visit_no_manufacturers, cnt);
        }
    }

    private View makeManufacturerRow(final LinearLayout cnt, final int index, final SparseIntArray poll_ids) {
        final boolean editable = isEditable();

        VisitManufacturerData data = visit.manufacturers_data[index];
        View row = controller.getInflater().inflate(R.layout.utils_visit_manufacturer_row, cnt, false);

        // icons
        final AppCompatImageView camera = row.findViewById(R.id.camera);
        // The camera icon is only usable on an editable visit on a device with a camera; otherwise
        // it is removed from the row's layout with GONE.
        if (has_camera && editable) {
            camera.setTag(visit.manufacturers_data[index].manufacturer_server_id);
            camera.setOnClickListener(this);
        } else
            camera.setVisibility(View.GONE);

        final AppCompatImageView poll_indicator = row.findViewById(R.id.poll);
        // Poll.isAvailable combines the editable flag, the poll already chosen for this
        // manufacturer, whether active manufacturer polls exist for it, and the set of known poll
        // ids. When it passes, the icon is tinted green if a poll is already chosen and the
        // primary color if not.
        if (Poll.isAvailable(
                editable,
                data.server_poll_id,
                Poll.hasActivePollIdsWithTypeByManufacturer(cnt.getContext(), Poll.TYPE_MANUFACTURER, data.manufacturer_server_id),
                poll_ids))
        {
            poll_indicator.setTag(index);
            poll_indicator.setOnClickListener(this);
            poll_indicator.setColorFilter(
                    data.server_poll_id != Integer.MIN_VALUE ?
                            SC.Color.GREEN : SC.Color.PRIMARY
            );
        } else
            poll_indicator.setVisibility(View.GONE);

        // labels
        final AppCompatTextView name = row.findViewById(R.id.name);
        final AppCompatTextView status = row.findViewById(R.id.status);
        name.setText(data.manufacturer_name);
        // The status label comes straight from data.complete; validateFields also counts complete
        // manufacturers.
        if (data.complete) {
            status.setText(R.string.visit_manufacturer_ready);
            status.setTextColor(SC.Color.GREEN);
        }
        else {
            status.setText(R.string.visit_manufacturer_not_ready);
            status.setTextColor(SC.Color.RED);
        }
        // click
        row.setOnClickListener(this);
        // The row's tag is the index, which the manufacturer_row branch of onClick reads back.
        row.setTag(index);
        return row;
    }

    private void initTasksButton(View tasks) {
        // The four values returned for the day are passed through in order to
        // hasJobScheduleCalendarsByStore. An editable visit uses today, and a read-only one uses
        // the day of visit.end_timestamp.
        final long day_interval_int[] =
                isEditable() ?
                        SC.todayInterval() // today
                        : SC.dayIntervalByLocalStartTimestamp(SC.clearTime(visit.end_timestamp));
        if (
                // show jobs button only if there are job schedule calendars for the day
                JobTemplate.hasJobScheduleCalendarsByStore(
                        controller,
                        store.store_id,
                        day_interval_int[0],
                        day_interval_int[1],
                        day_interval_int[2],
                        day_interval_int[3]
                )
        ) {
            tasks.setVisibility(View.VISIBLE);
            tasks.setOnClickListener(this);
        }
    }


    // SETTERS AND GETTERS
    @Override
    public final void refreshActionBarIcons() {
        // While nothing is loaded the menu gets none(). store is used below without a null check
        // because onData and onDestroyView always set it together with visit.
        if (visit == null)  {
            controller.menu.none();
        } else  {
            boolean by_same_sales_rep = visit.sales_rep_id == AppState.getLoggedUserId(controller);
            boolean have_poll = visit.server_poll_id != Integer.MIN_VALUE;
            // The edit window is measured back from now. With a permission period of 86,400,000
            // ms, a visit that ended two hours ago is inside it and one that ended two days ago is
            // not. Editing also needs the edit permission itself.
            boolean is_sync_period = visit.end_timestamp > System.currentTimeMillis() - AppState.getPermissionVisitEditPeriod(controller);
            boolean is_in_visit_creation_period = AppState.hasPermissionVisitEdit(controller) && is_sync_period;
            boolean show_visit_images = AppState.hasPermissionVisitImages(controller);

            controller.menu.visit(
                    isEditable(),
                    by_same_sales_rep,
                    has_camera,
                    have_poll,
                    poll_in_db,
                    store.active == 1, // enabled for store
                    is_in_visit_creation_period,
                    show_visit_images
            );
        }
    }

    @Override
    public final String getActionBarTitle() {
        return SC.res.getString(R.string.abt_visit);
    }

    @Override
    public final String getActionBarSubtitle() {
        return store != null ? store.name : null;
    }

    @Override
    public final void invalidate() {
        // Only a visit that already existed gets the restart prompt, whose listener rebuilds the
        // layout. A new, unsaved visit just has its action bar icons refreshed, and its layout and
        // in-memory edits are left alone.
        if (getArguments().getInt(ArgsNames.VISIT_ID) != Integer.MIN_VALUE) {
            SA.alert(controller,
                    SC.res.getString(R.string.ad_visit_restart),
                    new RestartVisitListener());
        }
        else refreshActionBarIcons();
    }

    @Override
    public final int getActionBarType() {
        return BACK;
    }


    // TEXT WATCHER
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public final void afterTextChanged(Editable s) {
        // The watcher is only attached when editable, so visit.comment follows every keystroke in
        // that mode.
        visit.comment = s.toString();
    }


    // HELPERS
    private void save() {
        // The store id from the arguments and the logged-in user are written onto the visit on the
        // UI thread before the visit is handed to the background job. invalidateProhibitFragment
        // is called here with a message and again with null in onSave.
        Bundle args = getArguments();
        visit.store_id = args.getInt(ArgsNames.STORE_ID);
        visit.sales_rep_id = AppState.getLoggedUserId(controller);
        copyDataToVisit();
        AsyncJob.executeAsyncJob(new Save(), visit);
        ControllerNetworking.invalidateProhibitFragment(controller, SC.res.getString(R.string.visit_please_wait_saving));
    }

    /**
     * Each stage sets status before it starts, so whichever stage throws leaves its own code
     * behind. runOnUI, runOnUICancelled and runOnUIError all report that value.
     */
    private final class Save extends AsyncJob<Object, Object, Object> {
        private static final int
                SUCCESS = 0,
                DB_ERROR = 1,
                IMAGES_ERROR = 2;

        private int status;

        private Save() {
            super(VisitFragment.this.controller);
        }

        @Override
        protected final Object runOnBackground(Object... args) {
            // If creditFromFragment throws, the job returns at once with DB_ERROR and no image
            // files have been touched.
            status = DB_ERROR; // set initially to be error

            final Visit target = (Visit) args[0];
            // Captured before creditFromFragment runs, so it reflects the id the visit had on
            // entry; it decides whether the stale-file cleanup below runs.
            final boolean is_new = target.visit_id == Integer.MIN_VALUE;

            try {
                target.creditFromFragment(controller);
            } catch (Exception ignored) {
                return null;
            }

            // images
            status = IMAGES_ERROR;
            try {
                final int thumbnail_width = SC.getThumbnailWidth();
                final ArrayList<VisitImage> old_images = target.images;
                final LinkedList<VisitImage> new_images = new LinkedList<>();

                VisitImage visit_image;
                for (int i = old_images.size(); i > 0; i--) {
                    visit_image = old_images.get(i - 1);
                    // A temporary image whose file no longer exists in the temp directory is
                    // silently dropped, because neither branch adds it to new_images. A
                    // non-temporary image is kept unchanged.
                    if (visit_image.temp) {
                        final File temp_file = new File(SC.storage_dir_path_temp + visit_image.name);
                        if (temp_file.exists()) {
                            // scale it down to the maximum image size
                            final Bitmap temp_image = BitmapFactory.decodeFile(temp_file.getAbsolutePath());
                            // Both sides are multiplied by the same factor and truncated to int,
                            // which keeps the aspect ratio apart from rounding.
                            final float ratio = SC.getScaledFactor(
                                    temp_image.getWidth(),
                                    temp_image.getHeight(),
                                    1440
                            );
                            final Bitmap scaled = Bitmap.createScaledBitmap(
                                    temp_image,
                                    (int) (temp_image.getWidth() * ratio),
                                    (int) (temp_image.getHeight() * ratio),
                                    false
                            );
                            // The full-size decoded bitmap is recycled as soon as the scaled copy
                            // exists, so only one large bitmap is held while rotating. A ratio of
                            // one gives back the same bitmap, which is still used below.
                            if (scaled != temp_image) {
                                temp_image.recycle();
                            }
                            // apply rotation to the scaled bitmap
                            final Bitmap rotated = Bitmap.createBitmap(
                                    scaled,
                                    0,
                                    0,
                                    scaled.getWidth(),
                                    scaled.getHeight(),
                                    SC.getRotationMatrixForImage(temp_file.getAbsolutePath()),
                                    false
                            );
                            // createBitmap can return its source unchanged when no new bitmap is
                            // needed, so the source is only recycled when a distinct rotated copy
                            // exists.
                            if (scaled != rotated) {
                                scaled.recycle();
                            }
                            // make real image
                            final File real_file = new File(target.getStorageDir() + visit_image.name);
                            // The visit's storage directory is created on demand. An image is only
                            // added to new_images once its JPEG (quality 80) has been written
                            // without an exception; any failure goes to the outer catch as
                            // IMAGES_ERROR.
                            real_file.getParentFile().mkdirs();
                            try (FileOutputStream real_image = new FileOutputStream(real_file)) {
                                rotated.compress(Bitmap.CompressFormat.JPEG, 80, real_image);
                                new_images.add(visit_image);
                            }

                            // make thumbnail
                            final Bitmap thumb = Bitmap.createScaledBitmap(
                                    rotated,
                                    thumbnail_width,
                                    (int) (thumbnail_width / ((float) rotated.getWidth() / rotated.getHeight())),
                                    false
                            );
                            // The thumbnail keeps the rotated image's aspect ratio: with a
                            // 1440×1080 image and a thumbnail width of 240, the width/height ratio
                            // is 1.333 and the height becomes 180.
                            if (rotated != thumb) {
                                rotated.recycle();
                            }
                            try {
                                try (FileOutputStream fileOutputStream = new FileOutputStream(
                                        new File(target.getStorageDir() + visit_image.getThumbnailName()))) {
                                    thumb.compress(Bitmap.CompressFormat.JPEG,80,fileOutputStream);
                                }
                            } finally {
                                // The thumbnail is recycled in finally, so a failed write does not
                                // keep it alive; the exception still reaches the outer catch.
                                thumb.recycle();
                            }

                            // image is no longer temporary
                            visit_image.temp = false;
                            // The temp flag is cleared and the temp file deleted only after both
                            // the full image and the thumbnail have been written.
                            temp_file.delete();
                        }
                    }
                    else {
                        new_images.add(visit_image);
                    }
                }

                // clean up files of an existing visit that are no longer referenced
                final File dir = new File(target.getStorageDir());
                // For an existing visit, every file in its storage directory that is neither a
                // kept image nor a kept image's thumbnail is deleted. A new visit skips this step.
                if (!is_new && dir.exists()) {
                    final HashSet<String> new_images_names = new HashSet<>();
                    for (VisitImage image : new_images) {
                        new_images_names.add(image.name);
                        new_images_names.add(image.getThumbnailName());
                    }
                    for (File file : dir.listFiles()) {
                        if (!new_images_names.contains(file.getName())) {
                            file.delete();
                        }
                    }
                }

                // The list is replaced with a fresh ArrayList holding exactly the kept images.
                // status becomes SUCCESS only after updateImagesFromFragmentSave returns without
                // throwing.
                target.images = new ArrayList<>(new_images.size());
                target.images.addAll(new_images);
                // increment the timestamp
                target.end_timestamp+= 1;
                target.updateImagesFromFragmentSave(controller);

                status = SUCCESS;
            } catch (Exception e) {
                // status is set as images_error
            }
            finally {
                // cleanup
                SC.clearTempDirectory();
            }

            return null;
        }

        @Override
        protected final void runOnUI(Object result) {
            // All three UI callbacks end the same way, so a cancelled or failed job still reaches
            // onSave with the last stage it recorded.
            onSave(status);
        }

        @Override
        public final void runOnUICancelled() {
            onSave(status);
        }

        @Override
        public final void runOnUIError(Object result) {
            onSave(status);
        }
    }

    private void onSave(int status) {
        DialogNavigateBack back = new DialogNavigateBack(controller);
        // first_exit is cleared whatever the outcome, so a later back press leaves without the
        // prompt. The upload signal is sent on failures too. Each message gets a
        // DialogNavigateBack listener.
        first_exit = false;
        ControllerNetworking.invalidateProhibitFragment(controller, null);
        UploadService.signal(controller, true);
        switch (status) {
            case Save.SUCCESS:
                SA.alert(controller, SC.res.getString(R.string.tst_visit_success), back);
                break;
            case Save.DB_ERROR:
                SA.alert(controller, SC.res.getString(R.string.visit_db_error), back);
                break;
            case Save.IMAGES_ERROR:
                SA.alert(controller, SC.res.getString(R.string.visit_img_error), back);
                break;
        }
    }


    @Override
    protected boolean isEditable() {
        // This reads the argument on every call instead of caching it, so makeEditable takes
        // effect at once.
        return getArguments().getBoolean(ArgsNames.EDITABLE);
    }

    private void makeEditable() {
        // The flag must be set first, because the new VisitImagesHelper is built with
        // isEditable(). The timestamp is reset before the layout is rebuilt and the action bar
        // icons are refreshed.
        getArguments().putBoolean(ArgsNames.EDITABLE, true);
        visit_images_helper = new VisitImagesHelper(controller, visit.getStorageDir(), isEditable());
        visit.resetTimestamp();
        createLayoutSignal();
        refreshActionBarIcons();
    }

    private int validateFields() {
        boolean valid;
        // Without the permission to finish without data, the visit passes if it has any image,
        // otherwise if any manufacturer is complete, otherwise if the trimmed comment is
        // non-empty. Example: 0 images, no complete manufacturer and a comment of "  " gives
        // VALIDATE_FIELDS_ERROR_DEFAULT.
        if (!AppState.hasPermissionToFinishPollWithoutData(controller)) {
            // visit minimum requirements: at least one image, a complete manufacturer or a non empty comment
            valid = visit.images.size() > 0;
            // if there are any images then validation is done
            if (!valid) {
                for (int i = visit.manufacturers_data.length; i > 0; i--) {
                    // done if there is at least one complete manufacturer
                    if (visit.manufacturers_data[i - 1].complete) {
                        return VALIDATE_FIELDS_DONE;
                    }
                }
                // valid if not empty
                return visit.comment.trim().length() > 0 ? VALIDATE_FIELDS_DONE : VALIDATE_FIELDS_ERROR_DEFAULT;
            }// else valid by default
            return VALIDATE_FIELDS_DONE;

        } else {
            // every assigned poll must have all of its fields valid

            // visit_poll_data
            if (visit.server_poll_id != Integer.MIN_VALUE) {
                // With the permission, each poll actually assigned is checked in turn: first the
                // visit poll, then each manufacturer from last to first, with that manufacturer's
                // own poll checked before its products. The first invalid poll gets a listener
                // that opens it and ends validation, so later polls are not checked.
                valid = PollHelper.areAllFieldsValid(
                        PollHelper.LAYOUT_TYPE_COMPLETE,
                        Poll.instanceById(controller, visit.server_poll_id),
                        visit.poll_data
                );
                if (!valid) {
                    final OnMissingPollDataListener listener = new OnMissingPollDataListener(
                            Poll.TYPE_VISIT,
                            Integer.MIN_VALUE,
                            visit.server_poll_id
                    );
                    SA.alert(
                            controller,
                            SC.res.getString(R.string.visit_confirm_finish_missing_data),
                            listener,
                            listener
                    );
                    return VALIDATE_FIELDS_ERROR_MISSING_DATA;
                }
            }
            // manufacturers_poll_data
            for (int i = visit.manufacturers_data.length; i > 0; i--) {
                // Product polls are checked with LAYOUT_TYPE_LIGHT, visit and manufacturer polls
                // with LAYOUT_TYPE_COMPLETE.
                final VisitManufacturerData manufacturer = visit.manufacturers_data[i - 1];
                if (manufacturer.server_poll_id != Integer.MIN_VALUE) {
                    valid = PollHelper.areAllFieldsValid(
                            PollHelper.LAYOUT_TYPE_COMPLETE,
                            Poll.instanceById(
                                    controller,
                                    manufacturer.server_poll_id
                            ),
                            manufacturer.poll_data
                    );
                    if (!valid) {
                        final OnMissingPollDataListener listener = new OnMissingPollDataListener(
                                Poll.TYPE_MANUFACTURER,
                                i - 1,
                                manufacturer.server_poll_id
                        );
                        SA.alert(
                                controller,
                                SC.res.getString(R.string.visit_confirm_finish_missing_data),
                                listener,
                                listener
                        );
                        return VALIDATE_FIELDS_ERROR_MISSING_DATA;
                    }
                }
                // products_poll_data
                for (VisitProductCategoryData category : manufacturer.product_categories) {
                    for (VisitProductData product : category.products) {
                        if (product.server_poll_id != Integer.MIN_VALUE) {
                            valid = PollHelper.areAllFieldsValid(
                                    PollHelper.LAYOUT_TYPE_LIGHT,
                                    Poll.instanceById(controller, product.server_poll_id),
                                    product.poll_data
                            );
                            if (!valid) {
                                // The manufacturer index i - 1 is passed rather than a product
                                // index, because OnMissingPollDataListener opens the
                                // manufacturer's products screen for TYPE_PRODUCT.
                                final OnMissingPollDataListener listener = new OnMissingPollDataListener(
                                        Poll.TYPE_PRODUCT,
                                        i - 1,
                                        product.server_poll_id
                                );
                                SA.alert(
                                        controller,
                                        SC.res.getString(R.string.visit_confirm_finish_missing_data),
                                        listener,
                                        listener
                                );
                                return VALIDATE_FIELDS_ERROR_MISSING_DATA;
                            }
                        }
                    }
                }
            }

            return VALIDATE_FIELDS_DONE;
        }
    }

    /**
     * The comment is read from the field itself, so the visit gets the current text at save time
     * even when no watcher is attached.
     */
    private void copyDataToVisit() {
        if (visit != null) // just in case
            visit.comment = ((TextInputLayout) layout_wrapper.findViewById(R.id.comment)).getEditText().getText().toString();
    }


    // ASYNC
    private final class CreateLayout extends AsyncJob<Object, Object, Object> {
        /**
         * Filled on the background thread and handed to onData on the UI thread; they shadow the
         * fragment's fields of the same names.
         */
        protected Visit visit;
        protected Store store;
        protected VisitImagesHelper visit_images_helper;
        protected boolean poll_in_db;

        private CreateLayout() {
            super(VisitFragment.this.controller);
        }

        @Override
        protected Object runOnBackground(Object... params) {
            // cache store for purposes such as passing into next level fragments
            final int store_id = getArguments().getInt(ArgsNames.STORE_ID);
            // The store is loaded first because a freshly loaded visit without manufacturer data
            // is filled from store.manufacturers_data.
            store = Store.instanceCreditById(controller, store_id);
            // load the visit from db unless the controller already holds one
            if (controller.visit == null) {
                // init the visit
                visit = Visit.instanceById(controller, getArguments().getInt(ArgsNames.VISIT_ID));
                // make sure that the manufacturer data match what is in the store
                if (visit.manufacturers_data == null) {
                    visit.manufacturers_data = Manufacturer.makeVisitManufacturersData(
                            controller,
                            store.manufacturers_data
                    );
                }
                // be sure that the existing data are included and sorted
                visit.sortManufacturersData();
            } else {
                // check if this is re-entering from any of the subsequent screens and restore the last saved visit data
                visit = controller.retrieveVisitOnBackNav();
                if (visit == null) {
                    visit = controller.visit;
                }
            }

            // The argument's store id always overrides whatever the visit carried.
            visit.store_id = store_id;

            // init images helper
            visit_images_helper = new VisitImagesHelper(controller, visit.getStorageDir(), isEditable());

            // check current polls state against the one that the visit was created upon
            poll_in_db = Poll.isAvailable(controller, visit.server_poll_id, Poll.TYPE_VISIT);

            return null;
        }

        @Override
        protected final void runOnUI(Object result) {
            // The result is dropped if the view was destroyed while the job ran, so no fields or
            // layout are touched for a view that is gone.
            if (!destroyed_view)
                onCreateLayoutJobFinish(CreateLayout.this);
        }
    }


    // LISTENERS
    private final class OnLocationMissingListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int button) {
            // The listener opens location settings for any button; the visit is not saved from
            // this dialog.
            LocationHelper.openSettingsToEnableLocation(controller);
        }
    }

    private final class OnSaveDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int button) {
            // Only BUTTON_POSITIVE saves; any other button closes the dialog with the visit
            // unchanged.
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    save();
                    break;
            }
        }
    }

    /**
     * An OnClickListener that rebuilds the visit layout.
     */
    private class RestartVisitListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The whole layout is rebuilt through createLayoutSignal, discarding any edits made on
            // screen since the last load.
            VisitFragment.this.createLayoutSignal();
        }
    }

    /**
     * Stores the poll type, the manufacturer index (Integer.MIN_VALUE for the visit poll) and the
     * poll id. On BUTTON_POSITIVE it opens that poll as editable, whatever the current editable
     * flag is.
     */
    private final class OnMissingPollDataListener implements DialogInterface.OnClickListener {
        final int
                type,
                manufacturer_index,
                poll_id;

        private OnMissingPollDataListener(int type, int manufacturer_index, int poll_id) {
            this.type                 = type;
            this.manufacturer_index   = manufacturer_index;
            this.poll_id              = poll_id;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
            switch (type)  {
                case Poll.TYPE_VISIT:
                    controller.redirect(
                            //visit_poll_fragment
                            VisitPollFragment.newInstance(
                                    visit,
                                    poll_id,
                                    true)
                    );
                    break;
                case Poll.TYPE_MANUFACTURER:
                    controller.redirect(
                            //visit_poll_fragment
                            VisitPollFragment.newInstance(
                            visit,
                            Poll.TYPE_MANUFACTURER,
                            manufacturer_index,
                            poll_id,
                            true)
                    );
                    break;
                case Poll.TYPE_PRODUCT:
                    // Product polls open VisitProductsFragment for the whole manufacturer rather
                    // than a single product's poll screen.
                    controller.redirect(
                            //visit_products_fragment
                            VisitProductsFragment.newInstance(

                            store.name,
                            visit,
                            manufacturer_index,
                            poll_id,
                            true)
                    );
                    break;
            }
        }
    }
}
