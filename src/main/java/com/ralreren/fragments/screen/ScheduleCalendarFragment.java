/*
 * Shows one month of scheduled jobs as a grid of day cells, with the month and year kept in the
 * fragment's argument bundle so every step reads the same period. createLayout shows a loading
 * view and starts a CreateLayout job. In the background it asks JobTemplate.allJobScheduleCalendar
 * for the month's jobs and sorts them into one bucket per day. Back on the UI thread it fills the
 * inflated grid. The action bar's left and right items move the period by one month and rebuild.
 * Tapping a day opens its job list, or, for an empty day, job creation when AppState allows it.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.ScheduleCalendarDayAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.content.ScheduleCalendarJobListFragment;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.PairInt;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.persistent.AppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public final class ScheduleCalendarFragment extends FragmentScreen implements IInvalidatable, View.OnClickListener {
    /**
     * The build currently in flight. It is set when a build starts and cleared when it finishes,
     * is replaced by a period change, or the view is created or destroyed.
     */
    private AsyncJob layout_builder;

    public static ScheduleCalendarFragment newInstance() {
        // Calendar.MONTH is zero-based, and the stored period keeps that convention throughout.
        Calendar calendar = Calendar.getInstance();
        return newInstance(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }

    public static ScheduleCalendarFragment newInstance(final int month, final int year) {
        ScheduleCalendarFragment fragment = new ScheduleCalendarFragment();

        // setPeriodInArgs writes into this bundle, so it must exist before the call.
        fragment.setArguments(new Bundle());
        fragment.setPeriodInArgs(month, year);

        return fragment;
    }

    // OVERRIDDEN METHODS //
    @Override public final int getActionBarType() {
        return MAIN;
    }

    @Override public final void onCreateView(final Bundle saved_instance_state) {
        super.onCreateView(saved_instance_state);
        layout_builder = null;
    }

    @Override public final void onDestroyView() {
        layout_builder = null;
        super.onDestroyView();
    }

    @Override public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case ActionBarMenu.Id.ADD: {
                controller.redirect(JobCreditFragment.newInstance(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE));

                return true;
            }
            case ActionBarMenu.Id.LEFT:
                changePeriod(-1);
                return true;
            case ActionBarMenu.Id.RIGHT:
                changePeriod(1);
                return true;
            default:
                return false;
        }
    }

    @Override public final void onClick(final View view) {
        // Child 0 of a day cell is its date label and child 1 its job list, as createLayout builds
        // them.
        RecyclerView recycler = (RecyclerView) ((ViewGroup) view).getChildAt(1);

        // A list with child views means the day has jobs. The cell's tag holds the millis of that
        // day, set in createLayout.
        if (recycler.getChildCount() != 0) {
            showContentFullWithTransparency(ScheduleCalendarJobListFragment.newInstance((long) view.getTag()));
        } else if (AppState.hasPermissionToAddTask(controller))
            controller.redirect(JobCreditFragment.newInstance(Integer.MIN_VALUE, Integer.MIN_VALUE, (long) view.getTag()));
    }


    @Override protected final void createLayout() {
        createLoadingLayout();
        // The field is assigned before execution so a period change can destroy this build.
        AsyncJob.executeAsyncJob(layout_builder = new CreateLayout());
    }

    protected final void createLayout(final ArrayList<Pair<Boolean, JobScheduleCalendar[]>> result) {
        final Calendar cl_now = Calendar.getInstance();
        final int cl_today = cl_now.get(Calendar.DATE), cl_month = cl_now.get(Calendar.MONTH), cl_year = cl_now.get(Calendar.YEAR);
        final Calendar cl_current = calendar();
        // For a 30-day month whose 1st is a Wednesday, bounds are (2, 31). Cells 2 to 31 are that
        // month and the rest are neighbours.
        final PairInt cl_bounds = currentMonthViewBounds();
        final View cl_result = controller.getInflater().inflate(R.layout.fragment_screen_schedule_calendar, layout_wrapper, false);
        final ConstraintLayout cl_days_grid_layout = cl_result.findViewById(R.id.days_grid);
        // Calendar.SUNDAY is 1, so this sets day 1 minus bounds.first. For bounds.first 2 that is
        // day -1, which the calendar rolls back to two days before the 1st. Cell 2 then lands on
        // the 1st.
        cl_current.set(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - 1 - cl_bounds.first + 1);
        for (int i = 0; i < cl_days_grid_layout.getChildCount(); i++) {
            ViewGroup day_layout = (ViewGroup) cl_days_grid_layout.getChildAt(i);
            AppCompatTextView day_text = (AppCompatTextView) day_layout.getChildAt(0);
            RecyclerView day_jobs = (RecyclerView) day_layout.getChildAt(1);
            final int day = cl_current.get(Calendar.DAY_OF_MONTH);
            Pair<Boolean, JobScheduleCalendar[]> data;
            day_text.setText(Integer.toString(day));
            day_jobs.setLayoutManager(new LinearLayoutManager(controller));
            day_jobs.addItemDecoration(new ItemDecoration(0, SC.DP.DP_1));
            day_jobs.setHasFixedSize(true);
            // Cells from the neighbouring months get grey styling and an empty adapter. They get
            // no tag or click listener, so tapping them does nothing.
            if (i < cl_bounds.first || i > cl_bounds.second) {
                day_layout.setBackgroundColor(SC.Color.GRAY_245);
                day_text.setTextColor(SC.Color.GRAY_180);
                day_jobs.setAdapter(new ScheduleCalendarDayAdapter(controller));
            } else {
                // orderResult returns one entry per day of the month, so day 1 is index 0.
                data = result.get(day - 1);
                day_layout.setTag(cl_current.getTimeInMillis());
                day_layout.setOnClickListener(this);
                // Taps inside the job list are forwarded as clicks on the day cell.
                day_jobs.setOnTouchListener(new RecyclerViewEmptySpaceClickDetector(day_layout));
                if (data.second.length > 0) {
                    day_jobs.setAdapter(new ScheduleCalendarDayAdapter(controller, data.second, day_layout));
                    // The existing green/red colour is driven by the all_clear flag from
                    // orderResult.
                    day_layout.setBackgroundColor(data.first.equals(Boolean.TRUE) ? SC.Color.LIGHTEST_GREEN : SC.Color.LIGHTEST_RED);
                } else day_jobs.setAdapter(new ScheduleCalendarDayAdapter(controller));
                // The month and year are compared as well because the shown period may not contain
                // today. The yellow overrides the job colour.
                if (day == cl_today && cl_current.get(Calendar.MONTH) == cl_month && cl_current.get(Calendar.YEAR) == cl_year) day_layout.setBackgroundColor(SC.Color.LIGHT_YELLOW);
            }

            // Adding past the month's end rolls into the next month, which fills the trailing
            // cells.
            cl_current.add(Calendar.DATE, 1);
        }

        AppState.hasPermissionToAddTask(controller);
        layout_wrapper.removeAllViews();
        layout_wrapper.addView(cl_result);
    }

    @Override public final void refreshActionBarIcons() {
        controller.menu.scheduleCalendar();
    }

    @Override public final String getActionBarTitle() {
        return SC.res.getString(R.string.abt_schedule);
    }

    @Override public final String getActionBarSubtitle() {
        PairInt period = getPeriod();
        // The zero-based month indexes the name array directly. For example, month 0 with year Y
        // gives the first entry followed by Y.
        return String.format("%s %d", SC.res.getStringArray(R.array.months_long)[period.first], period.second);
    }

    @Override public final void invalidate() {
        createLayout();
    }


    /**
     * Returns the first day of the stored period, optionally shifted by month_shift[0] months. The
     * calendar normalises out-of-range months, so month 11 plus 1 becomes month 0 of the next
     * year.
     */
    private Calendar calendar(int... month_shift) {
        Calendar cal = SC.calendarLocalZeroInstance();
        PairInt period = getPeriod();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, period.second);
        cal.set(Calendar.MONTH, period.first + (month_shift.length != 0 ? month_shift[0] : 0));

        return cal;
    }

    private void changePeriod(final int month_shift) {
        Calendar calendar = calendar(month_shift);
        invalidatePeriod(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }

    private void invalidatePeriod(final int month, final int year) {
        // A build still running for the old period is destroyed and dropped before the new period
        // is stored.
        if (layout_builder != null) {
            layout_builder.destroy();
            layout_builder = null;
        }
        ScheduleCalendarFragment.this.setPeriodInArgs(month, year);
        ScheduleCalendarFragment.this.createLayoutSignal();
        // The subtitle is refreshed here because it shows the new month and year.
        controller.action_bar.setSubtitle(this.getActionBarSubtitle());
    }


    private void setPeriodInArgs(final int month, final int year) {
        final Bundle args = getArguments();

        args.putInt(ArgsNames.MONTH, month);
        args.putInt(ArgsNames.YEAR, year);
    }

    /**
     * Maps the 1st's weekday onto a Monday-first grid: Monday gives 2 - 2 = 0, and Sunday gives
     * -1, which becomes 6. The second value is the cell of the month's last day.
     */
    private PairInt currentMonthViewBounds() {
        Calendar calendar = calendar();
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (w < 0) w = 6;

        return new PairInt(w, w + calendar.getActualMaximum(Calendar.DATE) - 1);
    }

    private PairInt getPeriod() {
        Bundle args = getArguments();

        return new PairInt(args.getInt(ArgsNames.MONTH), args.getInt(ArgsNames.YEAR));
    }


    private static final class ArgsNames {
        private static final String MONTH = "a";
        private static final String YEAR = "b";
    }


    private final class CreateLayout extends AsyncJob<Object, Object, ArrayList<Pair<Boolean, JobScheduleCalendar[]>>> {
        private CreateLayout() { super(controller); }

        @Override protected ArrayList<Pair<Boolean, JobScheduleCalendar[]>> runOnBackground(final Object... params) {
            // The array holds, in order: the day count, the GMT month start and end, and the local
            // month start and end.
            long[] c_values = computeCalendarValues();
            int len = (int) c_values[0];
            return orderResult(
                    JobTemplate.allJobScheduleCalendar(
                            controller,
                            c_values[1],
                            c_values[2],
                            c_values[3],
                            c_values[4]
                    ),
                    len,
                    c_values[3],
                    c_values[4]
            );
        }

        @Override protected final void runOnUI(final ArrayList<Pair<Boolean, JobScheduleCalendar[]>> result) {
            // The field is cleared first so a later period change does not destroy a finished job.
            // Nothing is drawn if the view has been destroyed meanwhile.
            layout_builder = null;
            if (!destroyed_view) createLayout(result);
        }


        private ArrayList<Pair<Boolean, JobScheduleCalendar[]>>
        orderResult(final JobScheduleCalendar[] list, final int len,
                    final long month_start_local_millis,
                    final long month_end_local_millis) {
            Calendar calendar = SC.calendarLocalZeroInstance();
            // One bucket per day of the month, index 0 being day 1.
            ArrayList<LinkedList<JobScheduleCalendar>> partial = new ArrayList<>(len);
            int i = len; while (i-- > 0) partial.add(new LinkedList<>());
            for (i = 0; i < list.length; ++i) {
                JobScheduleCalendar job = list[i];
                // Each job is clamped to the month before its days are read. For example, a job
                // running from the 28th of the previous month to the 3rd of this one fills buckets
                // 0 to 2.
                long start = Math.max(job.start_local_timestamp, month_start_local_millis);
                long end = Math.min(job.end_local_timestamp, month_end_local_millis);
                calendar.setTimeInMillis(start);
                int first_day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                calendar.setTimeInMillis(end);
                int last_day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
                // A job spanning several days is added to each of those days' buckets.
                for (; first_day <= last_day; first_day++) partial.get(first_day).add(list[i]);
            }

            ArrayList<Pair<Boolean, JobScheduleCalendar[]>> result = new ArrayList<>(len);
            for (i = 0; i < len; i++) {
                int k = 0;
                JobScheduleCalendar[] job_list = new JobScheduleCalendar[partial.get(i).size()];
                // false as soon as any job of the day has status 2
                boolean all_clear = true;
                for (JobScheduleCalendar job : partial.get(i)) {
                    job_list[k++] = job;
                    if (job.status == Job.STATUS_IN_PROGRESS) all_clear = false;
                }
                result.add(Pair.create(all_clear, job_list));
            }

            return result;
        }

        /**
         * Only month and year are set on both calendars; the day and time come from the instances
         * as returned by SC. Each end value is the next month's start minus one millisecond, so
         * the range is inclusive.
         */
        private long[] computeCalendarValues() {
            long[] values = new long[5];
            Calendar local_cal = SC.calendarLocalZeroInstance();
            Calendar gmt_cal = SC.calendarGMTZeroInstance();
            PairInt period = ScheduleCalendarFragment.this.getPeriod();
            local_cal.set(Calendar.MONTH, period.first);
            local_cal.set(Calendar.YEAR, period.second);
            gmt_cal.set(Calendar.MONTH, period.first);
            gmt_cal.set(Calendar.YEAR, period.second);

            // The day count comes from the local calendar because the grid and buckets follow
            // local days.
            values[0] = local_cal.getActualMaximum(Calendar.DATE);
            values[1] = gmt_cal.getTimeInMillis();
            gmt_cal.add(Calendar.MONTH, 1);
            values[2] = gmt_cal.getTimeInMillis() - 1L;
            values[3] = local_cal.getTimeInMillis();
            local_cal.add(Calendar.MONTH, 1);
            values[4] = local_cal.getTimeInMillis() - 1L;

            return values;
        }
    }


    /**
     * Turns a single tap into a click on the stored day cell, reusing the fragment's onClick path.
     */
    private class RecyclerViewEmptySpaceClickListener extends GestureDetector.SimpleOnGestureListener {
        private final View invoke_view;

        private RecyclerViewEmptySpaceClickListener(final View _invoke_view) {
            invoke_view = _invoke_view;
        }

        @Override public final boolean onSingleTapUp(final MotionEvent e) {
            onClick(invoke_view);
            return true;
        }
    }

    /**
     * Serves as the touch listener on a day's job list and feeds every event to the gesture
     * detector. What onTouchEvent reports is returned as whether the touch was consumed.
     */
    private final class RecyclerViewEmptySpaceClickDetector extends GestureDetector implements View.OnTouchListener {
        private RecyclerViewEmptySpaceClickDetector(final View invoke_view) {
            super(controller, new RecyclerViewEmptySpaceClickListener(invoke_view));
        }

        @Override public final boolean onTouch(final View v, final MotionEvent event) { return onTouchEvent(event); }
    }
}
