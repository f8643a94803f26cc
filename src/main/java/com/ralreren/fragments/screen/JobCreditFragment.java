/*
 * Shows a form that edits a job template and, when a real template id is passed, also one job of
 * that template. onCreateView loads the template, the job and the store list, clones the template
 * into job_template_storage and wraps the passed timestamps in TimestampHelpers. createLayout,
 * which invalidate also calls, builds the views and fills them from those objects. Picker dialogs,
 * spinners and click handlers update the helpers and the clone as the user edits. The DONE action
 * validates the form, then writes the results back to the template and the job, signals the upload
 * service and goes back.
 */
package com.ralreren.fragments.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.MultiSpinnerListener;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.R;
import com.ralreren.adapters.helpers.SpinnerArrayAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.Store;
import com.ralreren.models.struct.StoreJobTemplateItem;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.TimestampHelper;
import com.ralreren.utilities.helpers.ValidateEditTextHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.listeners.JobCreditDeleteListener;
import com.ralreren.utilities.listeners.JobCreditSubTasksListener;
import com.ralreren.utilities.persistent.AppState;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is the click, spinner and store multi-spinner listener for its own views, and each
 * callback picks its branch by the view id.
 */
public final class JobCreditFragment extends FragmentScreen implements IInvalidatable,
        View.OnClickListener, AdapterView.OnItemSelectedListener, MultiSpinnerListener {

    // ----------------------------- layout variables
    private ScrollView root;
    private ValidateEditTextHelper validate_text_helper;

    // ----------------------------- dialogs
    private DatePickerDialog date_picker_dialog;
    /**
     * These hold the open picker so onDestroyView can dismiss it. The pickers' dismiss listeners
     * set them back to null.
     */
    private TimePickerDialog time_picker_dialog;

    // ----------------------------- data vars
    // always use these
    private JobTemplate job_template;
    /**
     * In job mode the DONE action writes the user's changes into these two objects. In the other
     * mode job_template is replaced by the edited clone.
     */
    private Job job;

    /**
     * These are the stores offered in the store spinner. They are loaded once per view creation.
     */
    private StoreJobTemplateItem[] stores;

    // only used for storing changes
    private JobTemplate job_template_storage;

    // used for managing temporary data and validations
    private TimestampHelper start;
    /**
     * start and end take their all-day flag from the template and are switched together by
     * setAllDay. reoccur is always built as all-day, so it only carries a date.
     */
    private TimestampHelper end;
    private TimestampHelper reoccur; // reoccur end timestamp

    // ----------------------------- layout variables
    // inputs
    private TextInputLayout name_til;
    private TextInputLayout comment_til;
    private TextInputLayout start_date_til;
    private TextInputLayout start_time_til;
    private TextInputLayout end_date_til;
    private TextInputLayout end_time_til;
    private TextInputLayout reoccur_end_date_til; // only show when reoccur is set
    private TextInputLayout reoccur_til; // This layout is shown and hidden along with reoccur spinner
    private AppCompatSpinner reoccur_s;
    private MultiSpinnerSearch store_s;
    private AppCompatSpinner status_s;

    // controls
    private View add_sub_task;
    private View all_day_v;
    private LinearLayout sub_tasks_v;

    // return new instance
    public static JobCreditFragment newInstance(final int job_template_id,
                                                final int job_id, final long local_start_timestamp) {
        // The end defaults to one calendar day after the start, minus one millisecond. For a start
        // at local midnight this gives 23:59:59.999 of the same day.
        Calendar end_day = SC.calendarLocalZeroInstance();
        end_day.setTimeInMillis(local_start_timestamp);
        end_day.add(Calendar.DAY_OF_MONTH, 1);

        return newInstance(job_template_id, job_id, local_start_timestamp, end_day.getTimeInMillis() - 1);
    }

    public static JobCreditFragment newInstance(final int job_template_id,
                                                final int job_id, final long job_start_timestamp,
                                                final long job_end_timestamp) {
        // Every value travels in the arguments bundle, so later code reads the mode and the date
        // limits back through getArguments().
        JobCreditFragment fragment = new JobCreditFragment();
        Bundle args = new Bundle();
        args.putInt(ArgsNames.JOB_TEMPLATE_ID, job_template_id);
        args.putInt(ArgsNames.JOB_ID, job_id);
        args.putLong(ArgsNames.JOB_START_TIMESTAMP, job_start_timestamp);
        args.putLong(ArgsNames.JOB_END_TIMESTAMP, job_end_timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    // FragmentScreen
    @Override
    public void onCreateView(final Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // init all the data
        Bundle args = getArguments();
        // The job is looked up together with its template. An id of Integer.MIN_VALUE is the value
        // isInJobMode treats as "no job".
        job_template = JobTemplate.instanceById(controller, args.getInt(ArgsNames.JOB_TEMPLATE_ID));
        job = Job.instanceById(controller, job_template, args.getInt(ArgsNames.JOB_ID));
        start = new TimestampHelper(args.getLong(ArgsNames.JOB_START_TIMESTAMP), (job_template.all_day == 1), false);
        end = new TimestampHelper(args.getLong(ArgsNames.JOB_END_TIMESTAMP), (job_template.all_day == 1), true);
        reoccur = new TimestampHelper(job_template.reoccur_end_local_timestamp, true, true);

        stores = Store.allForJobTemplateCredit(controller);

        // Edits to reoccurrence, all-day, stores and sub tasks go into this clone. The original
        // template only receives them on DONE, and only as far as the current mode allows.
        job_template_storage = job_template.clone();

        // The views are built later by createLayout, so these start out null here.
        root = null;
        validate_text_helper = null;

        // dialogs
        date_picker_dialog = null;
        time_picker_dialog = null;

        // This runs before any view exists and needs job_template_storage and job, which are
        // loaded above.
        refreshActionBarIcons();
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while layout_wrapper is still attached, before the parent class
        // tears it down.
        HideKeyboardListener.hideKeyboard(layout_wrapper);

        // destroy all the data
        validate_text_helper = null;
        reoccur = null;
        end = null;
        start = null;
        job_template_storage = null;
        job_template = null;
        job = null;
        stores = null;

        // layout variables
        root = null;
        // inputs
        name_til = null;
        reoccur_end_date_til = null;
        end_time_til = null;
        end_date_til = null;
        start_time_til = null;
        start_date_til = null;
        reoccur_til = null;
        reoccur_s = null;
        store_s = null;
        // controls
        add_sub_task = null;
        all_day_v = null;
        sub_tasks_v = null;

        // An open picker would otherwise keep calling back into a fragment whose fields have been
        // set to null.
        if (date_picker_dialog != null) {
            date_picker_dialog.dismissAllowingStateLoss();
            date_picker_dialog = null;
        }

        if (time_picker_dialog != null) {
            time_picker_dialog.dismissAllowingStateLoss();
            time_picker_dialog = null;
        }

        super.onDestroyView();
    }

    @Override
    public int getActionBarType() {
        return BACK;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case ActionBarMenu.Id.DELETE:
                // The same listener serves as the positive and the negative handler of the
                // confirmation alert.
                JobCreditDeleteListener listener = new JobCreditDeleteListener(
                        controller, job_template_storage.job_template_id);
                SA.alert(controller, SC.res.getString(R.string.job_credit_confirm_delete),
                        listener, listener);
                return true;
            case ActionBarMenu.Id.DONE:
                if (validateInputs()) {
                    // With no template id passed, the whole form is copied into the clone, which
                    // then becomes the template that is saved.
                    if (getArguments().getInt(ArgsNames.JOB_TEMPLATE_ID) == Integer.MIN_VALUE) {
                        copyDataToJobTemplateStorage();
                        job_template = job_template_storage;
                        job_template.creditFromJobCreditFragment(controller);

                        UploadService.signal(controller, true);
                        controller.onBackPressed();// no mode so go backward
                        return true;
                    }

                    // check if its editable
                    if (job_template_storage.editable) {
                        // Only the name and the reoccurrence end date go back to the original
                        // template. Dates, stores, all-day and reoccurrence type edited in the
                        // form are not applied to it here.
                        copyMutableDataToJobTemplate();
                        job_template.creditFromJobCreditFragment(controller);
                    }

                    // credit changes to job
                    copyDataToJob();

                    // When the sub-task checkboxes disagree with the chosen status, the user is
                    // asked which status to use and the screen stays open. Otherwise the job is
                    // saved and the screen closes. For example, with all sub tasks checked and the
                    // status left at in-progress, the first alert appears.
                    if (job.sub_tasks.length != 0 && job.isAllDone() && job.status == Job.STATUS_IN_PROGRESS) {
                        JobCreditSubTasksListener subTasksListener = new JobCreditSubTasksListener(
                                controller, job_template, job, Job.STATUS_DONE);
                        SA.alert(controller, SC.res.getString(R.string.job_credit_sub_tasks_done),
                                subTasksListener, subTasksListener, R.string.yes, R.string.no);
                    } else if (job.sub_tasks.length != 0 && !job.isAllDone() && job.status == Job.STATUS_DONE) {
                        JobCreditSubTasksListener subTasksListener = new JobCreditSubTasksListener(
                                controller, job_template, job, Job.STATUS_IN_PROGRESS);
                        SA.alert(controller, SC.res.getString(R.string.job_credit_sub_tasks_in_progress),
                                subTasksListener, subTasksListener, R.string.yes, R.string.no);
                    } else {
                        job.creditFromJobCreditFragment(controller, job_template);
                        UploadService.signal(controller, true);
                        controller.onBackPressed();
                    }
                }

                return true;
        }
        return false;
    }

    // OnClickListener
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.all_day_job:
                // This flips between 0 and 1. It relies on all_day holding only those two values.
                job_template_storage.all_day ^= 1;
                setAllDay(job_template_storage.all_day);
                break;
            case R.id.add_sub_task:
                addSubTask("");
                break;
            case R.id.delete: // the row is the parent of the delete button
                sub_tasks_v.removeView((View) view.getParent());
                break;
            case R.id.disable_credit:
                // This view is only clickable when invalidateDisable has shown it for an inactive
                // template.
                Toast.makeText(controller, R.string.tst_job_credit_edit_msg, Toast.LENGTH_SHORT).show();
                break;
            case R.id.utils_poll_field_multi_choice:
                // The row handles the tap for its checkbox, because addEditableSubTask makes the
                // checkbox itself non-clickable.
                AppCompatCheckBox checkbox = view.findViewById(R.id.checkbox);
                checkbox.setChecked(!checkbox.isChecked());
                break;
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view,
                               final int position, final long id) {
        switch (parent.getId()) {
            case R.id.reoccur:
                // The positions 0 to 3 must match the order of the reoccur labels and the reverse
                // mapping in initValues. The end-date field is only visible when some reoccurrence
                // is chosen.
                switch (position) {
                    case 0: // don't reoccur
                        job_template_storage.reoccur = JobTemplate.REOCCUR_NONE;
                        reoccur_end_date_til.setVisibility(View.GONE);
                        break;
                    case 1: // reoccur daily
                        job_template_storage.reoccur = JobTemplate.REOCCUR_DAILY;
                        reoccur_end_date_til.setVisibility(View.VISIBLE);
                        break;
                    case 2: // reoccur weekly
                        job_template_storage.reoccur = JobTemplate.REOCCUR_WEEKLY;
                        reoccur_end_date_til.setVisibility(View.VISIBLE);
                        break;
                    case 3: // reoccur monthly
                        job_template_storage.reoccur = JobTemplate.REOCCUR_MONTHLY;
                        reoccur_end_date_til.setVisibility(View.VISIBLE);
                        break;
                }
                break;
            case R.id.status:
                // Position 0 maps to in-progress and any other position to done. This matches
                // initValues, which selects 1 for a done job.
                job.status = position == 0 ? Job.STATUS_IN_PROGRESS : Job.STATUS_DONE;
                break;
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    private void initInputs() {
        // get the inputs
        name_til = root.findViewById(R.id.name);
        // Focusing the field selects all of its text, so typing replaces the old value.
        name_til.getEditText().setSelectAllOnFocus(true);

        comment_til = root.findViewById(R.id.comment);
        comment_til.getEditText().setSelectAllOnFocus(true);

        // listen for changes
        start_date_til = root.findViewById(R.id.start_date);
        // The constructor attaches the listener to the field's EditText, so the object stays alive
        // without being stored in a field.
        new DatePickerListener(start_date_til);
        end_date_til = root.findViewById(R.id.end_date);
        new DatePickerListener(end_date_til);
        reoccur_end_date_til = root.findViewById(R.id.reoccur_end_date);
        new DatePickerListener(reoccur_end_date_til);

        // listen for changes
        start_time_til = root.findViewById(R.id.start_time);
        new TimePickerListener(start_time_til);
        end_time_til = root.findViewById(R.id.end_time);
        new TimePickerListener(end_time_til);

        all_day_v = root.findViewById(R.id.all_day_job);
        all_day_v.setOnClickListener(this);

        // show or hide the reoccur option
        reoccur_s = root.findViewById(R.id.reoccur);
        // The label layout is taken as the first child of the spinner's parent. This depends on
        // the layout putting it there.
        reoccur_til = (TextInputLayout) ((ViewGroup) reoccur_s.getParent()).getChildAt(0);
        reoccur_s.setOnItemSelectedListener(this);

        status_s = root.findViewById(R.id.status);
        status_s.setOnItemSelectedListener(this);
        status_s.setAdapter(new SpinnerArrayAdapter(controller,
                SC.res.getStringArray(R.array.job_credit_status_values), Gravity.LEFT));

        sub_tasks_v = root.findViewById(R.id.sub_tasks_cnt);

        // Outside job mode there is no job to comment on or mark, so the comment field and the
        // status row are hidden.
        if (!isInJobMode()) {
            comment_til.setVisibility(View.GONE);
            ((ViewGroup) status_s.getParent()).setVisibility(View.GONE);
        }

        // init stores
        initStoreInput();
    }

    private void initValues() {
        // This method reads job_template_storage and the helpers, so it must run after initInputs
        // has found every view.
        name_til.getEditText().setText(job_template_storage.name);
        // set checkbox value
        setAllDay(job_template_storage.all_day);

        // set values for reoccurring
        if (start.isInit()) {
            // check if there's value in start date
            setDate(start_date_til, start);

            if (reoccur.isInit()) {
                setDate(reoccur_end_date_til, reoccur);
            }

            // The spinner's adapter is set here, so it must come before the setSelection calls
            // below.
            invalidateReoccurOptions();

            // This is the inverse of the position mapping in onItemSelected.
            switch (job_template_storage.reoccur) {
                case JobTemplate.REOCCUR_DAILY:
                    reoccur_s.setSelection(1);
                    break;
                case JobTemplate.REOCCUR_WEEKLY:
                    reoccur_s.setSelection(2);
                    break;
                case JobTemplate.REOCCUR_MONTHLY:
                    reoccur_s.setSelection(3);
                    break;
                case JobTemplate.REOCCUR_NONE:
                    reoccur_s.setSelection(0);
                    break;
            }

            // Time fields are filled only for timed jobs. For all-day jobs setAllDay keeps them
            // hidden.
            if (!start.all_day) {
                setTime(start_time_til, start);
            }
        }

        if (end.isInit()) {
            setDate(end_date_til, end);

            if (!end.all_day) {
                setTime(end_time_til, end);
            }
        }

        // Each template sub task becomes a checkbox row. Its checked state comes from the job's
        // array when that array is long enough; otherwise the row starts unchecked.
        for (int i = 0; i < job_template_storage.sub_tasks.length; i++) {
            addEditableSubTask(job_template_storage.sub_tasks[i],
                    job.sub_tasks.length > i && job.sub_tasks[i]);
        }

        comment_til.getEditText().setText(job.comment);
        // No selection call is needed for in-progress, because the spinner starts at position 0.
        if (job.status == Job.STATUS_DONE)
            status_s.setSelection(1);
    }

    private void initStoreInput() {
        List<KeyPairBoolData> store_data = new ArrayList<>();
        KeyPairBoolData data;

        // default value
        data = new KeyPairBoolData();
        data.setId(Integer.MIN_VALUE);
        data.setName(SC.res.getString(R.string.job_credit_store_choose));

        // init selected
        HashSet<Integer> managed_store_ids = new HashSet<>();
        // The set gives a constant-time lookup per store below, and duplicate ids in the template
        // collapse into one entry.
        for (int store_id : job_template_storage.store_ids) {
            managed_store_ids.add(store_id);
        }

        // get the data from stores
        for (int i = 0; i < stores.length; i++) {
            StoreJobTemplateItem store = stores[i];

            data = new KeyPairBoolData();
            data.setId(store.store_id);
            data.setName(store.name);
            data.setSelected(managed_store_ids.contains(store.store_id));

            store_data.add(data);
        }

        store_s = root.findViewById(R.id.store);
        // Passing this fragment routes every selection change to onItemsSelected, which rewrites
        // the clone's store ids.
        store_s.setItems(store_data, this);
    }

    private void addSubTask(final String title) {
        RelativeLayout sub_task_layout = (RelativeLayout) controller.getInflater().inflate(
                R.layout.utils_job_template_sub_task_row, sub_tasks_v, false);
        TextInputLayout sub_task = sub_task_layout.findViewById(R.id.name);

        // destroying sub tasks
        View delete_sub_task = sub_task_layout.findViewById(R.id.delete);
        delete_sub_task.setOnClickListener(this);

        sub_task.getEditText().setText(title);
        // The last child of the container is the add-sub-task row, so new rows are inserted just
        // above it. Validation and copying depend on that row staying last.
        sub_tasks_v.addView(sub_task_layout, sub_tasks_v.getChildCount() - 1);
    }

    private void addEditableSubTask(final String title, final boolean check) {
        RelativeLayout subtask_layout = (RelativeLayout) controller.getInflater().inflate(
                R.layout.utils_poll_field_multi_choice, sub_tasks_v, false);
        AppCompatCheckBox checkbox = subtask_layout.findViewById(R.id.checkbox);
        AppCompatTextView subtask = subtask_layout.findViewById(R.id.name);

        checkbox.setChecked(check);
        // The checkbox does not take taps itself. onClick toggles it when the whole row is tapped.
        checkbox.setClickable(false);
        subtask.setText(title);
        subtask_layout.setOnClickListener(this);

        sub_tasks_v.addView(subtask_layout, sub_tasks_v.getChildCount() - 1);
    }

    @Override
    public void refreshActionBarIcons() {
        // This can be called before onCreateView has loaded data; a null clone counts as inactive.
        boolean is_active = job_template_storage == null ? false : job_template_storage.active;
        // Crediting needs job mode, an editable template and a job that is not already done. When
        // not in job mode, the other parts are not evaluated.
        boolean can_credit = isInJobMode() &&
                job_template_storage.editable && job.status != Job.STATUS_DONE;

        controller.menu.jobTemplateCredit(is_active, can_credit);
    }

    @Override
    public String getActionBarTitle() {
        return SC.res.getString(R.string.abt_job_template);
    }

    // IInvalidatable
    @Override
    public void invalidate() {
        // invalidate rebuilds the whole layout from the clone and the helpers. Text typed but not
        // yet stored in them is refilled from those objects.
        createLayout();
    }

    @Override
    protected void createLayout() {
        // create the root for creating editables
        root = (ScrollView) controller.getInflater().inflate(
                R.layout.fragment_screen_job_template_credit, layout_wrapper, false);

        // The validator is bound to the new root, so it is recreated with each layout.
        validate_text_helper = new ValidateEditTextHelper(root);

        add_sub_task = root.findViewById(R.id.add_sub_task);
        // Without the permission the add row is hidden, but it stays in the container as the last
        // child.
        if (AppState.hasPermissionToAddSubtask(controller)) {
            add_sub_task.setOnClickListener(this);
        } else {
            add_sub_task.setVisibility(View.GONE);
        }

        // add all the fields
        initInputs();
        // initUneditableFields and invalidateDisable change views that initInputs and initValues
        // create and fill, so this order must be kept.
        initValues();
        initUneditableFields();

        invalidateDisable();

        // set the content
        layout_wrapper.removeAllViews();
        layout_wrapper.addView(root);
    }

    private boolean validateInputs() {
        // validate general text fields
        if (!validate_text_helper.validateEditText(name_til)) {
            return false;
        }

        // check date for empty values
        if (!validate_text_helper.validateEditText(start_date_til)) {
            return false;
        }

        if (!validate_text_helper.validateEditText(end_date_til)) {
            return false;
        }

        // check time for empty values
        if (job_template_storage.all_day == 0 &&
                !validate_text_helper.validateEditText(start_time_til)) {
            return false;
        }

        if (job_template_storage.all_day == 0 &&
                !validate_text_helper.validateEditText(end_time_til)) {
            return false;
        }

        // check reoccur end date
        if (job_template_storage.reoccur != JobTemplate.REOCCUR_NONE &&
                !validate_text_helper.validateEditText(reoccur_end_date_til)) {
            return false;
        }

        // check store number
        if (job_template_storage.store_ids.length == 0) {
            // A form with no store selected fails here without any message.
            return false;
        }

        // validate sub tasks only if not in job mode
        if (!isInJobMode()) {
            // Sub-task text fields are only checked outside job mode. In job mode the rows are
            // checkboxes.
            int i = 0;
            while (i < sub_tasks_v.getChildCount() - 1) { // 1 row is the add_sub_task_layout
                TextInputLayout sub_task = sub_tasks_v.getChildAt(i).findViewById(R.id.name);

                if (!validate_text_helper.validateEditText(sub_task)) {
                    return false;
                }

                i++;
            }
        }

        // A repeating job must be shorter than its repeat period.
        if (job_template_storage.reoccur != JobTemplate.REOCCUR_NONE) {
            Calendar start_calendar = start.localCalendar();
            Calendar end_calendar = end.localCalendar();

            switch (job_template_storage.reoccur) {
                case JobTemplate.REOCCUR_DAILY:
                    // the job should end before the next day
                    start_calendar.add(Calendar.DAY_OF_MONTH, 1);
                    // For daily repeats the end must be before start plus one day. A 08:00 start
                    // with an end at 08:00 the next day gives equal values and is rejected; an end
                    // at 07:59 passes.
                    if (start_calendar.getTimeInMillis() <= end_calendar.getTimeInMillis()) {
                        Toast.makeText(controller, R.string.tst_reoccur_day_duration_error,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    break;
                case JobTemplate.REOCCUR_MONTHLY:
                    // the job should end within 28 days of the start
                    start_calendar.add(Calendar.DAY_OF_MONTH, 28);
                    // For monthly repeats 28 days is the limit, so an end 28 days or more after
                    // the start fails.
                    if (start_calendar.getTimeInMillis() <= end_calendar.getTimeInMillis()) {
                        Toast.makeText(controller, R.string.tst_reoccur_month_duration_error,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    break;
                case JobTemplate.REOCCUR_WEEKLY:
                    // the job should end before the next week
                    start_calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    // Adding one WEEK_OF_MONTH moves the start by seven days.
                    if (start_calendar.getTimeInMillis() <= end_calendar.getTimeInMillis()) {
                        Toast.makeText(controller, R.string.tst_reoccur_week_duration_error,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    break;
            }
        }

        // check that whether start day is before end day
        if (start.getLocalTimestamp() > end.getLocalTimestamp()) {
            // This toast is reached only when the start is strictly later than the end. Equal
            // timestamps pass.
            Toast.makeText(controller, R.string.tst_reoccur_interval_error,
                    Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void copyDataToJobTemplateStorage() {
        // Everything is taken from the helpers and views, not from the job_template fields.
        job_template_storage.start_local_timestamp = start.getLocalTimestamp();
        job_template_storage.end_local_timestamp = end.getLocalTimestamp();
        // The reoccurrence end is only taken when a repeat type is set. Otherwise the clone keeps
        // its previous value.
        if (job_template_storage.reoccur != JobTemplate.REOCCUR_NONE) {
            job_template_storage.reoccur_end_local_timestamp = reoccur.getLocalTimestamp();
        }
        job_template_storage.name = name_til.getEditText().getText().toString();

        // storing subtasks
        job_template_storage.sub_tasks = new String[sub_tasks_v.getChildCount() - 1];
        // The array has one slot per row except the trailing add row. Each entry is read from that
        // row's text input.
        for (int i = 0; i < job_template_storage.sub_tasks.length; i++) {
            View sub_task_row = sub_tasks_v.getChildAt(i);
            TextInputLayout sub_task_input = sub_task_row.findViewById(R.id.name);
            job_template_storage.sub_tasks[i] = sub_task_input.getEditText().getText().toString();
        }
    }

    private void copyMutableDataToJobTemplate() {
        // The name is copied directly into the original template in job mode.
        job_template.name = name_til.getEditText().getText().toString();
        // This tests the reoccurrence of the original template, not the type selected in the
        // clone.
        if (job_template.reoccur != JobTemplate.REOCCUR_NONE) {
            job_template.reoccur_end_local_timestamp = reoccur.getLocalTimestamp();
        }
    }

    private void copyDataToJob() {
        job.comment = comment_til.getEditText().getText().toString();
        job.job_template_id = job_template.job_template_id;
        job.start_local_timestamp = start.getLocalTimestamp();
        job.end_local_timestamp = end.getLocalTimestamp();
        // The job's sub-task array is rebuilt from the template before the checkbox states are
        // written into it.
        job.makeSubTaskArray(job_template);

        // the last row is not a sub task
        int i = sub_tasks_v.getChildCount() - 1;
        // The loop runs from the last sub-task row down to row 0 and skips the trailing add row.
        // With 3 children, i becomes 1 and then 0, and the loop stops.
        while (i-- > 0) {
            View sub_task_row = sub_tasks_v.getChildAt(i);
            AppCompatCheckBox sub_task_input = sub_task_row.findViewById(R.id.checkbox);
            job.sub_tasks[i] = sub_task_input.isChecked();
        }
    }

    private boolean isInJobMode() {
        // Job mode means the caller passed a template id other than Integer.MIN_VALUE.
        return getArguments().getInt(ArgsNames.JOB_TEMPLATE_ID) != Integer.MIN_VALUE;
    }

    private void setAllDay(final int all_day) {
        AppCompatCheckBox checkbox = all_day_v.findViewById(R.id.checkbox);
        checkbox.setChecked(all_day == 1);

        // The checkbox, both helpers and the visibility of the time fields are changed together so
        // they stay in step.
        start.all_day = end.all_day = all_day == 1;
        if (all_day == 1) {
            start_time_til.setVisibility(View.GONE);
            end_time_til.setVisibility(View.GONE);
        } else {
            start_time_til.setVisibility(View.VISIBLE);
            end_time_til.setVisibility(View.VISIBLE);
        }
    }

    private void setDate(final TextInputLayout text_input_v, final TimestampHelper ts) {
        // The date is shown as day.month.year, with the helper's month shifted by one. For
        // example, date 5 and month 0 are shown as "05.01." followed by the year.
        text_input_v.getEditText().setText(String.format("%02d.%02d.%d",
                ts.date, ts.month + 1, ts.year));
    }

    private void setTime(final TextInputLayout text_input_v, final TimestampHelper ts) {
        // The time is two-digit hours and minutes in 24-hour form; hour 7, minute 5 shows as
        // 07:05.
        text_input_v.getEditText().setText(String.format("%02d:%02d",
                ts.hour, ts.minute));
    }

    private void invalidateReoccurOptions() {
        // The labels are rebuilt from resources each time, because the last one depends on the
        // start date's weekday and its place in the month.
        String[] days = SC.res.getStringArray(R.array.days_long);
        String[] reoccur_values = SC.res.getStringArray(R.array.job_credit_reoccur_values);

        int selected_position = reoccur_s.getSelectedItemPosition();
        int week_number = 0;

        Calendar calendar = start.localCalendar();
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

        String[] day_prefixes;
        // One prefix array is used for Monday, Tuesday, Thursday and Friday, and the other for the
        // remaining days.
        if (day_of_week == Calendar.MONDAY || day_of_week == Calendar.TUESDAY ||
                day_of_week == Calendar.THURSDAY || day_of_week == Calendar.FRIDAY) {
            day_prefixes = SC.res.getStringArray(R.array.days_male_prefix);
        } else {
            day_prefixes = SC.res.getStringArray(R.array.days_female_prefix);
        }

        int month = calendar.get(Calendar.MONTH);

        // get the order of the week day within the month
        calendar.add(Calendar.WEEK_OF_MONTH, 1);
        // If the same weekday one week later is still in this month, week_number counts this
        // weekday's occurrence in the month. If it falls in the next month, week_number stays 0,
        // meaning the last one. For the 10th of a 30-day month, the 17th is in the month and the
        // 3rd is too, so the result is 2. For the 24th, the date a week later falls in the next
        // month, so the result is 0.
        if (month == calendar.get(Calendar.MONTH)) {
            week_number = 1;
            calendar.add(Calendar.WEEK_OF_MONTH, -1); // bring it back to normal
            while (true) {
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                if (calendar.get(Calendar.MONTH) != month) {
                    break;
                }
                ++week_number;
            }
        }

        // 0 uses prefix 3. Weeks 1 and 2 use prefixes 0 and 1, and weeks 3 and later use prefix 2.
        String week_number_string = week_number == 0 ? day_prefixes[3] :
                week_number + day_prefixes[Math.min(week_number - 1, 2)];

        // Only the last label is a format template. The calendar was moved by whole weeks, so its
        // weekday still matches the start date; days is indexed with Sunday at 0.
        reoccur_values[reoccur_values.length - 1] = String.format(
                reoccur_values[reoccur_values.length - 1],
                day_prefixes[4], // ordinal prefix
                week_number_string, // ordinal week number
                days[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        );

        // Setting a new adapter resets the spinner, so the previously selected position is
        // restored right after.
        reoccur_s.setAdapter(new SpinnerArrayAdapter(controller, reoccur_values, Gravity.LEFT));
        reoccur_s.setSelection(selected_position);
        ((ViewGroup) reoccur_s.getParent()).setVisibility(View.VISIBLE);
    }

    private void invalidateDisable() {
        View disable_credit = root.findViewById(R.id.disable_credit);
        // For an inactive template an overlay is shown, and tapping it only shows a toast.
        if (!job_template_storage.active) {
            disable_credit.setVisibility(View.VISIBLE);
            disable_credit.setOnClickListener(this);
        } else {
            disable_credit.setVisibility(View.GONE);
        }
    }

    private void initUneditableFields() {
        // Fields are locked only when editing a job of an active template.
        if (!isInJobMode() || !job_template_storage.active) {
            return;
        }

        List<View> uneditable_views = new LinkedList<>();
        uneditable_views.add(store_s);
        uneditable_views.add(reoccur_s);
        uneditable_views.add(reoccur_til);
        uneditable_views.add(start_date_til);
        uneditable_views.add(start_time_til);
        uneditable_views.add(end_date_til);
        uneditable_views.add(end_time_til);
        uneditable_views.add(all_day_v);

        // A non-editable template also locks the name and the reoccurrence end, which are the two
        // fields copyMutableDataToJobTemplate would write.
        if (!job_template_storage.editable) {
            uneditable_views.add(name_til);
            uneditable_views.add(reoccur_end_date_til);
        }

        for (View view : uneditable_views) {
            view.setEnabled(false);
            // Locked views are disabled and dimmed to 55% opacity.
            view.setAlpha(0.55f);
        }
        // INVISIBLE rather than GONE keeps the row's space in the layout.
        add_sub_task.setVisibility(View.INVISIBLE);
    }

    // MultiSpinnerListener
    @Override
    public void onItemsSelected(List<KeyPairBoolData> items) {
        // The clone's store ids are replaced as a whole on every change. Only the selected items
        // are kept, in list order.
        LinkedList<Integer> store_ids = new LinkedList<>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                // The item ids were set from int store ids in initStoreInput, so narrowing back to
                // int keeps their value.
                store_ids.add((int) items.get(i).getId());
            }
        }

        // copy it to array
        job_template_storage.store_ids = new int[store_ids.size()];
        int i = 0;
        for (int id : store_ids) {
            job_template_storage.store_ids[i++] = id;
        }
    }

    // helper classes
    private final class DatePickerListener implements DatePickerDialog.OnDateSetListener,
            DialogInterface.OnDismissListener, View.OnTouchListener {
        /**
         * The field this picker belongs to. Its view id tells which helper a chosen date goes to.
         */
        private final TextInputLayout text_input_v;

        private DatePickerListener(final TextInputLayout text_input_v) {
            this.text_input_v = text_input_v;
            // Registering here makes a tap on the EditText open the picker.
            text_input_v.getEditText().setOnTouchListener(this);
        }

        // OnDateSetListener
        @Override
        public void onDateSet(final DatePickerDialog view, final int year,
                              final int monthOfYear, final int dayOfMonth) {
            // The chosen date is written to the helper and the field only if it passes the checks
            // below; otherwise only a toast is shown.
            switch (text_input_v.getId()) {
                case R.id.start_date:
                    start.setDate(year, monthOfYear, dayOfMonth);
                    setDate(text_input_v, start);
                    // A new start date can change its weekday and week of month, so the
                    // reoccurrence labels are rebuilt.
                    invalidateReoccurOptions();
                    break;
                // When a repeat type is set and a reoccurrence end exists, an end date for which
                // reoccur.compareDate returns zero or less is rejected and the end stays
                // unchanged.
                case R.id.end_date:
                    // check whether reoccur is after end
                    if (reoccur.isInit() && reoccur.compareDate(year, monthOfYear, dayOfMonth) <= 0
                            && job_template_storage.reoccur != JobTemplate.REOCCUR_NONE) {
                        Toast.makeText(controller, R.string.tst_end_reoccur_time_error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        end.setDate(year, monthOfYear, dayOfMonth);
                        setDate(text_input_v, end);
                    }
                    break;
                // A reoccurrence end date for which end.compareDate returns more than zero is
                // rejected and the previous value kept.
                case R.id.reoccur_end_date:
                    // check whether reoccur is after end
                    if (end.isInit() && end.compareDate(year, monthOfYear, dayOfMonth) > 0) {
                        Toast.makeText(controller, R.string.tst_end_reoccur_time_error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        reoccur.setDate(year, monthOfYear, dayOfMonth);
                        setDate(text_input_v, reoccur);
                    }
                    break;
            }
        }

        // OnTouchListener
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Opening on ACTION_DOWN shows the picker once per tap instead of once for each event
            // of the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Calendar calendar;
                switch (text_input_v.getId()) {
                    case R.id.start_date:
                        calendar = start.localCalendar();
                        break;
                    case R.id.end_date:
                        calendar = end.localCalendar();
                        break;
                    case R.id.reoccur_end_date:
                    default:
                        calendar = reoccur.localCalendar();
                }

                // The picker opens at the field's current helper date.
                date_picker_dialog = DatePickerDialog.newInstance(
                        this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // The picker always uses the same fixed locale, whatever the device locale is.
                date_picker_dialog.setLocale(new Locale("bg", "BG"));
                date_picker_dialog.show(controller.getSupportFragmentManager(), SC.FragmentTag.DATE_PICKER);
                date_picker_dialog.setOkText(R.string.ok);
                date_picker_dialog.setCancelText(R.string.cancel);
                // This listener clears date_picker_dialog when the picker closes.
                date_picker_dialog.setOnDismissListener(this);

                // add date range
                Bundle args = getArguments();
                switch (text_input_v.getId()) {
                    case R.id.start_date: {
                        long start_local_timestamp = args.getLong(ArgsNames.JOB_START_TIMESTAMP);
                        // The start date may not go past the start passed in the arguments. The
                        // Integer.MIN_VALUE check lets that sentinel turn the limit off.
                        if (start_local_timestamp != Integer.MIN_VALUE) {
                            date_picker_dialog.setMaxDate(SC.calendarLocalInstance(start_local_timestamp));
                        }
                        break;
                    }
                    case R.id.end_date:
                    case R.id.reoccur_end_date: {
                        long job_end_timestamp = args.getLong(ArgsNames.JOB_END_TIMESTAMP);
                        if (job_end_timestamp != Integer.MIN_VALUE) {
                            // End and reoccurrence end dates may not be earlier than the end
                            // passed in the arguments.
                            date_picker_dialog.setMinDate(SC.calendarLocalInstance(job_end_timestamp));
                        }
                        break;
                    }
                }

                // hide the keyboard
                HideKeyboardListener.hideKeyboard(v);
            }

            // Every touch is consumed, so the EditText never takes its own touch handling; input
            // only comes through the picker.
            return true;
        }

        // DialogInterface.OnDismissListener
        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Clearing this keeps onDestroyView from dismissing a picker that is already closed.
            date_picker_dialog = null;
        }
    }

    private final class TimePickerListener implements TimePickerDialog.OnTimeSetListener,
            DialogInterface.OnDismissListener, View.OnTouchListener {
        private final TextInputLayout text_input_v;

        private TimePickerListener(final TextInputLayout text_input_v) {
            this.text_input_v = text_input_v;
            text_input_v.getEditText().setOnTouchListener(this);
        }

        // OnTimeSetListener
        @Override
        public void onTimeSet(final TimePickerDialog view, final int hourOfDay,
                              final int minute, final int second) {
            // The seconds value from the picker is ignored; only hour and minute are stored.
            switch (text_input_v.getId()) {
                case R.id.start_time:
                    start.setTime(hourOfDay, minute);
                    setTime(text_input_v, start);
                    break;
                case R.id.end_time:
                    end.setTime(hourOfDay, minute);
                    setTime(text_input_v, end);
                    break;
            }
        }

        // OnTouchListener
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Calendar calendar;
                switch (text_input_v.getId()) {
                    case R.id.end_time:
                        calendar = end.localCalendar();
                        break;
                    case R.id.start_time:
                    default:
                        calendar = start.localCalendar();
                        break;
                }

                // The picker opens at the helper's hour and minute, with seconds at 0, in 24-hour
                // mode.
                time_picker_dialog = TimePickerDialog.newInstance(this,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), 0, true);

                time_picker_dialog.setLocale(new Locale("bg", "BG"));
                time_picker_dialog.show(controller.getSupportFragmentManager(), SC.FragmentTag.TIME_PICKER);
                time_picker_dialog.setOkText(R.string.ok);
                time_picker_dialog.setCancelText(R.string.cancel);
                time_picker_dialog.setOnDismissListener(this);

                // hide the keyboard
                HideKeyboardListener.hideKeyboard(v);
            }

            // As with the date fields, touches are consumed so the EditText is only filled through
            // the picker.
            return true;
        }

        // DialogInterface.OnDismissListener
        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Clearing this keeps onDestroyView from dismissing a picker that is already closed.
            time_picker_dialog = null;
        }
    }

    /**
     * These are the argument bundle keys shared by newInstance and every getArguments() read. They
     * must stay distinct.
     */
    private static final class ArgsNames {
        private static final String JOB_TEMPLATE_ID = "a";
        private static final String JOB_ID = "b";
        private static final String JOB_START_TIMESTAMP = "c";
        private static final String JOB_END_TIMESTAMP = "d";
    }
}
