/*
 * Robolectric tests of the scheduling features: tasks ticked at a store, the month calendar and
 * its colours, the day's job list, creating, editing and deleting tasks, the polls list and the
 * daily, weekly and monthly repeat rules, including after the server changes the templates. Each
 * test logs in through AppTest, works the UI by drawer rows, action items, list rows and the date
 * and time pickers, then runs the scheduled jobs so changes reach the server, and checks the
 * server's stored JSON through objects(). The calendar helpers rely on grid cells tagged with
 * their day's timestamp: showMonth steps the shown month, cell finds a day's cell, and bound and
 * names read list items through the adapter so rows not on screen count too. The default time zone
 * is changed by one test and put back after each.
 */
package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralreren.fragments.screen.JobCreditFragment;
import com.ralreren.fragments.screen.PollsFragment;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.fragments.screen.UploadFragment;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.fragments.screen.VisitPollFragment;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.struct.JobScheduleCalendar;
import com.ralreren.services.FirebaseService;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 25-31: tasks at a store, the schedule calendar, the day's jobs, tasks and jobs, polls. */
public class ScheduleTest extends AppTest {

	/**
	 * Read once when the class loads, so it holds the zone the JVM had before any test of this
	 * class changed it.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@After public void restoreZone() {
		TimeZone.setDefault(ZONE);
	}

	// ---- job 25 ------------------------------------------------------------------------------

	@Test public void tasksAtAStoreAreTickedSavedShownAndUploaded() {
		final TheActivity a = loggedIn();
		waitUntil(() -> find(a.findViewById(R.id.screen), "Corner Market Lozenets") != null);
		row(find(a.findViewById(R.id.screen), "Corner Market Lozenets")).performClick();
		idle();
		find(a.getWindow().getDecorView(), a.getString(R.string.visit_select_option_new)).performClick();
		waitUntil(() -> screen(a) instanceof VisitFragment && a.findViewById(R.id.tasks) != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tasks).getVisibility());
		// a store no task is linked to (one just added) has none today
		final long[] today = SC.todayInterval();
		// Store 999 has no task linked to it, so no job falls in today's interval;
		// SC.todayInterval gives the four bounds passed on as they are.
		assertFalse(JobTemplate.hasJobScheduleCalendarsByStore(app(), 999, today[0], today[1], today[2], today[3]));
		// Round 0 ticks all three sub-tasks and saves; round 1 reopens the same job and checks
		// that the ticks were stored and the job is now shown green.
		for (int round = 0; round < 2; round++) {
			a.findViewById(R.id.tasks).performClick();
			waitUntil(() -> a.findViewById(R.id.job_list) != null);
			assertEquals(List.of("Shelf audit", "Morning stock check"), names(a.findViewById(R.id.job_list)));
			final TextView shelf = (TextView) find(a.findViewById(R.id.job_list), "Shelf audit");
			if (round == 1) assertEquals(SC.Color.GREEN, shelf.getCurrentTextColor());
			shelf.performClick();
			waitUntil(() -> a.findViewById(R.id.ok) != null);
			final RecyclerView subTasks = a.findViewById(R.id.job_list);
			assertEquals(3, subTasks.getChildCount());
			for (int i = 0; i < 3; i++) {
				final CheckBox tick = subTasks.getChildAt(i).findViewById(R.id.checkbox);
				// the second time the same job opens, with the ticks saved the first time
				if (round == 1) assertTrue(tick.isChecked());
				else if (!tick.isChecked()) subTasks.getChildAt(i).performClick();
			}
			a.findViewById(R.id.ok).performClick();
			idle();
		}
		// Leaving the visit asks for confirmation; its positive button ends the visit and returns
		// to Stores.
		a.onBackPressed();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(a) instanceof StoresFragment);
		openCalendar(a);
		// A day cell's second child is the list of that day's jobs.
		final RecyclerView cell = (RecyclerView) cell(a, LocalDate.now()).getChildAt(1);
		assertEquals(SC.Color.LIGHT_GREEN, color(bound(cell, names(cell).indexOf("Shelf audit"))));
		drawer(a, 6);
		assertTrue(screen(a) instanceof UploadFragment);
		// Action item 2 on the upload screen schedules the upload; runJobs runs it, after which
		// the server holds one job for template 1, with status 1 and all three sub-tasks true.
		action(a, 2);
		runJobs();
		final List<JsonObject> jobs = objects("jobs", j -> j.get("j_t_id").getAsInt() == 1);
		assertEquals(1, jobs.size());
		assertEquals(1, jobs.get(0).get("status").getAsInt());
		assertEquals("[true,true,true]", jobs.get(0).get("tasks").toString());
	}

	// ---- job 26 ------------------------------------------------------------------------------

	@Test public void calendarShowsTheMonthColouredByStatusWithTodayMarked() {
		final TheActivity a = loggedIn();
		openCalendar(a);
		final LocalDate now = LocalDate.now();
		// Today's cell is marked in light yellow; the neighbouring days are coloured by the status
		// of their jobs.
		assertEquals(SC.Color.LIGHT_YELLOW, color(cell(a, now)));
		assertTrue(names((RecyclerView) cell(a, now).getChildAt(1)).contains("Shelf audit"));
		// yesterday's only job is done, tomorrow's are not
		showMonth(a, now.minusDays(1));
		assertEquals(SC.Color.LIGHTEST_GREEN, color(cell(a, now.minusDays(1))));
		showMonth(a, now.plusDays(1));
		assertEquals(SC.Color.LIGHTEST_RED, color(cell(a, now.plusDays(1))));
		// the same day a year later is not today
		showMonth(a, now.plusYears(1));
		// The subtitle is the long month name followed by the year, here a year ahead.
		assertEquals(a.getResources().getStringArray(R.array.months_long)[now.getMonthValue() - 1] + " " + (now.getYear() + 1), a.getSupportActionBar().getSubtitle());
		// The same day and month a year later must not get today's mark, so the mark depends on
		// the year too.
		assertFalse(color(cell(a, now.plusYears(1))) == SC.Color.LIGHT_YELLOW);
		showMonth(a, now);
		assertEquals(SC.Color.LIGHT_YELLOW, color(cell(a, now)));
		// the schedule notification of a push message opens the calendar at today's month
		drawer(a, 1);
		((FirebaseService) Robolectric.buildService(FirebaseService.class).create().get())
			.onMessageReceived(new RemoteMessage.Builder("x").addData("id", "2").build());
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The push message's data must produce the schedule notification under its fixed id; its
		// content intent, passed to onNewIntent, reopens the calendar at today's month.
		final Notification n = shadowOf(nm).getNotification(NotificationHelper.SCHEDULE_NOTI_ID);
		assertNotNull(n);
		a.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
		waitUntil(() -> screen(a) instanceof ScheduleCalendarFragment && a.findViewById(R.id.days_grid) != null);
		assertEquals(SC.Color.LIGHT_YELLOW, color(cell(a, now)));
	}

	// ---- job 27 ------------------------------------------------------------------------------

	@Test public void dayListShowsTheDaysJobsAndAddsATaskForThatDay() {
		final TheActivity a = loggedIn();
		openCalendar(a);
		// Tapping a day with jobs opens the day's list with its add-task button; the list holds
		// all five seeded jobs of today.
		cell(a, LocalDate.now()).performClick();
		waitUntil(() -> a.findViewById(R.id.add_task) != null);
		final RecyclerView list = a.findViewById(R.id.job_list);
		assertEquals(new TreeSet<>(List.of("Shelf audit", "Promo display setup", "Morning stock check", "Weekly merchandising", "Monthly planogram review")),
			new TreeSet<>(names(list)));
		final View promo = bound(list, names(list).indexOf("Promo display setup"));
		// A one-day job shows its period as today to today in SC's calendar date format.
		final String day = SC.formatCalendarLocalDate(SC.clearTime(System.currentTimeMillis()));
		assertEquals(day + " – " + day, ((TextView) promo.findViewById(R.id.period)).getText().toString());
		a.findViewById(R.id.add_task).performClick();
		idle();
		assertTrue(screen(a) instanceof JobCreditFragment);
		// The new task's form opened from a day starts and ends on that day.
		assertEquals(day, text(a, R.id.start_date));
		assertEquals(day, text(a, R.id.end_date));
		// a tap on a day without jobs opens the new task's form at once
		a.onBackPressed();
		waitUntil(() -> screen(a) instanceof ScheduleCalendarFragment && a.findViewById(R.id.days_grid) != null);
		showMonth(a, LocalDate.now().plusMonths(3));
		// Walks from the first of the month three months ahead to the first day whose job list is
		// empty; if none exists, cell throws an AssertionError at the month's end.
		LocalDate empty = LocalDate.now().plusMonths(3).withDayOfMonth(1);
		while (!names((RecyclerView) cell(a, empty).getChildAt(1)).isEmpty()) empty = empty.plusDays(1);
		cell(a, empty).performClick();
		idle();
		assertTrue(screen(a) instanceof JobCreditFragment);
		// The start field shows day and month with two digits each, then the year: day 5 of month
		// 3 gives 05.03 followed by the year.
		assertEquals(String.format("%02d.%02d.%d", empty.getDayOfMonth(), empty.getMonthValue(), empty.getYear()), text(a, R.id.start_date));
	}

	// ---- job 28 ------------------------------------------------------------------------------

	@Test public void createdTaskIsValidatedSavedShownAndUploaded() {
		final TheActivity a = loggedIn();
		openCalendar(a);
		// Action 5 on the calendar opens the empty task form; action 3 saves it, and saving with
		// no name must mark the name field with an error.
		action(a, 5);
		assertTrue(screen(a) instanceof JobCreditFragment);
		action(a, 3);
		assertNotNull(((TextInputLayout) a.findViewById(R.id.name)).getError());
		type(a.findViewById(R.id.screen), R.id.name, "Fridge check");
		a.findViewById(R.id.store).performClick();
		idle();
		// Ticks two stores in the multi-choice dialog; the upload later sends their ids as [1,4].
		pick((AlertDialog) ShadowDialog.getLatestDialog(), "Corner Market Lozenets", "Daily Shop Nadezhda");
		final LocalDate day = LocalDate.now().plusMonths(1).withDayOfMonth(10);
		date(a, R.id.start_date, day);
		time(a, R.id.start_time, 9, 0);
		date(a, R.id.end_date, day);
		// The end is set before the start on purpose, so the later save fails on the interval
		// check.
		time(a, R.id.end_time, 8, 0);
		((Spinner) a.findViewById(R.id.reoccur)).setSelection(2); // weekly
		idle();
		// A series end one day before the start must be refused at once with a toast.
		date(a, R.id.reoccur_end_date, day.minusDays(1));
		assertEquals(a.getString(R.string.tst_end_reoccur_time_error), ShadowToast.getTextOfLatestToast());
		date(a, R.id.reoccur_end_date, day.plusDays(14));
		a.findViewById(R.id.add_sub_task).performClick();
		idle();
		type(a.findViewById(R.id.sub_tasks_cnt), R.id.name, "Clean the fridge");
		action(a, 3);
		// First save fails because the task ends at 8:00, before its 9:00 start.
		assertEquals(a.getString(R.string.tst_reoccur_interval_error), ShadowToast.getTextOfLatestToast());
		// Eight days from 9:00 to 10:00 is longer than a week, which a weekly series refuses.
		date(a, R.id.end_date, day.plusDays(8));
		time(a, R.id.end_time, 10, 0);
		action(a, 3);
		assertEquals(a.getString(R.string.tst_reoccur_week_duration_error), ShadowToast.getTextOfLatestToast());
		// Start and end on the same day, 9:00 to 10:00, finally pass and the form closes back to
		// the calendar.
		date(a, R.id.end_date, day);
		action(a, 3);
		waitUntil(() -> screen(a) instanceof ScheduleCalendarFragment && a.findViewById(R.id.days_grid) != null);
		showMonth(a, day);
		final List<Integer> shown = new ArrayList<>();
		for (int d = 1; d <= day.lengthOfMonth(); d++)
			if (names((RecyclerView) cell(a, day.withDayOfMonth(d)).getChildAt(1)).contains("Fridge check")) shown.add(d);
		// A weekly series starting on the 10th and ending on the 24th shows on the 10th, 17th and
		// 24th, so the end day is included.
		assertEquals(List.of(10, 17, 24), shown);
		runJobs();
		final List<JsonObject> sent = objects("job_templates", t -> t.get("name").getAsString().equals("Fridge check"));
		assertEquals(1, sent.size());
		final JsonObject t = sent.get(0);
		// The weekly choice, spinner position 2, is stored on the server as 3.
		assertEquals(3, t.get("reoccur").getAsInt());
		assertEquals(0, t.get("all_day").getAsInt());
		assertEquals("[1,4]", t.get("store_ids").toString());
		assertEquals("[\"Clean the fridge\"]", t.get("tasks").toString());
		// Start and end times are sent as epoch seconds of the local date and time.
		assertEquals(day.atTime(9, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), t.get("start_time").getAsLong());
		assertEquals(day.atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), t.get("end_time").getAsLong());
		// The series end is the last second of the end day counted in UTC: the end day is the
		// 24th, so the value is the 25th at 00:00 UTC minus one second.
		assertEquals(day.plusDays(15).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 1, t.get("re_end_time").getAsLong());
	}

	// ---- job 29 ------------------------------------------------------------------------------

	@Test public void editedJobSavesStatusSubTasksAndCommentAndIsUploaded() {
		final TheActivity a = loggedIn();
		openCalendar(a);
		// The monthly job has two sub-tasks; both are ticked and a comment is typed before saving.
		openJob(a, LocalDate.now(), "Monthly planogram review");
		final ViewGroup rows = a.findViewById(R.id.sub_tasks_cnt);
		for (int i = 0; i < 2; i++) rows.getChildAt(i).performClick();
		type(a.findViewById(R.id.screen), R.id.comment, "Tags replaced");
		action(a, 3);
		// all sub-tasks ticked while the status says in progress: the app asks, yes marks it done
		final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.job_credit_sub_tasks_done), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(a) instanceof ScheduleCalendarFragment && a.findViewById(R.id.days_grid) != null);
		final RecyclerView today = (RecyclerView) cell(a, LocalDate.now()).getChildAt(1);
		assertEquals(SC.Color.LIGHT_GREEN, color(bound(today, names(today).indexOf("Monthly planogram review"))));
		runJobs();
		final List<JsonObject> jobs = objects("jobs", j -> j.get("j_t_id").getAsInt() == 5);
		assertEquals(1, jobs.size());
		assertEquals(1, jobs.get(0).get("status").getAsInt());
		assertEquals("Tags replaced", jobs.get(0).get("comment").getAsString());
		assertEquals("[true,true]", jobs.get(0).get("tasks").toString());
		// reopened: status done; unticking one asks whether it is in progress again
		openJob(a, LocalDate.now(), "Monthly planogram review");
		// Status position 1 is the done status the job was saved with; unticking one sub-task and
		// saving must now ask whether it is back in progress.
		assertEquals(1, ((Spinner) a.findViewById(R.id.status)).getSelectedItemPosition());
		assertEquals("Tags replaced", text(a, R.id.comment));
		((ViewGroup) a.findViewById(R.id.sub_tasks_cnt)).getChildAt(0).performClick();
		action(a, 3);
		final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.job_credit_sub_tasks_in_progress), ((TextView) again.findViewById(android.R.id.message)).getText().toString());
	}

	// ---- job 30 ------------------------------------------------------------------------------

	@Test public void deletedTaskBecomesInactiveAndItsJobsDisappear() {
		final TheActivity a = loggedIn();
		openCalendar(a);
		// the seed's task made by this user, tomorrow
		final LocalDate day = local(objects("job_templates", t -> t.get("id").getAsInt() == 6).get(0), "start_time", ZoneId.systemDefault());
		openJob(a, day, "Meet the store manager");
		// Action 13 on the job's form deletes the task after the confirmation; the other job of
		// that day must stay.
		action(a, 13);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(a) instanceof ScheduleCalendarFragment && a.findViewById(R.id.days_grid) != null);
		final List<String> left = names((RecyclerView) cell(a, day).getChildAt(1));
		assertFalse(left.contains("Meet the store manager"));
		assertTrue(left.contains("Morning stock check"));
		runJobs();
		// The upload marks the template inactive on the server rather than removing it.
		assertEquals(0, objects("job_templates", t -> t.get("id").getAsInt() == 6).get(0).get("active").getAsInt());
	}

	// ---- job 31 ------------------------------------------------------------------------------

	@Test public void pollsListShowsActivePollsWithTypesAndOpensOneReadOnly() {
		final TheActivity a = loggedIn();
		drawer(a, 4);
		waitUntil(() -> screen(a) instanceof PollsFragment && find(a.findViewById(R.id.screen), "Brand presence") != null);
		// The list is the RecyclerView holding the row that shows this poll.
		final RecyclerView list = (RecyclerView) row(find(a.findViewById(R.id.screen), "Brand presence")).getParent();
		final List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.type)).getText());
		// Rows are read in list order as name, then the poll's types joined by commas.
		assertEquals(List.of("Quick visit and product note: Visit, Product", "Product check: Product", "Brand presence: Manufacturer", "Store visit checklist: Visit"), shown);
		row(find(list, "Store visit checklist")).performClick();
		waitUntil(() -> screen(a) instanceof VisitPollFragment && find(a.findViewById(R.id.screen), "All fine") != null);
		assertNotNull(find(a.findViewById(R.id.screen), "Store visit checklist"));
		// The poll opens read-only: its answer is disabled and action item 3 is hidden.
		assertFalse(find(a.findViewById(R.id.screen), "All fine").isEnabled());
		assertFalse(item(a, 3).isVisible());
	}

	// ---- the repeat rules and the series end -----------------------------------------------

	/**
	 * Daily, weekly and monthly series of the seed, day by day as the day list reads them, in a
	 * zone eight hours behind UTC: first as downloaded, then after the back office changed them.
	 */
	@Test public void repeatRulesAndSeriesEndHoldAfterAServerUpdate() throws Exception {
		// Eight hours behind UTC, a local midnight is 08:00 UTC, so reading a timestamp in the
		// wrong zone can shift a series by a day.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
		final TheActivity a = loggedIn();
		final ZoneId zone = ZoneId.systemDefault();
		final JsonObject daily = objects("job_templates", t -> t.get("id").getAsInt() == 3).get(0);
		final JsonObject weekly = objects("job_templates", t -> t.get("id").getAsInt() == 4).get(0);
		final JsonObject monthly = objects("job_templates", t -> t.get("id").getAsInt() == 5).get(0);
		// The start dates and the series ends are each read in the zone the assertions below
		// expect; a series end is its end day's last second in UTC, so its UTC date is the last
		// day.
		final LocalDate dailyFrom = local(daily, "start_time", zone), dailyTo = local(daily, "re_end_time", ZoneOffset.UTC);
		final LocalDate weeklyFrom = local(weekly, "start_time", ZoneOffset.UTC), weeklyTo = local(weekly, "re_end_time", ZoneOffset.UTC);
		final LocalDate monthlyFrom = local(monthly, "start_time", zone), monthlyTo = local(monthly, "re_end_time", ZoneOffset.UTC);
		final DayOfWeek weekday = monthlyFrom.getDayOfWeek();
		// the same weekday in the same week of the month, or the last one when the start was
		final int nth = monthlyFrom.plusWeeks(1).getMonth() != monthlyFrom.getMonth() ? 5 : (monthlyFrom.getDayOfMonth() + 6) / 7;
		for (String mark : new String[] {"", "*"}) {
			// Covers three days before the daily series through forty days after the monthly one,
			// so the days both before and after each series are checked too.
			for (LocalDate d = dailyFrom.minusDays(3); !d.isAfter(monthlyTo.plusDays(40)); d = d.plusDays(1)) {
				final List<String> names = dayNames(d);
				assertEquals(d + " daily", !d.isBefore(dailyFrom) && !d.isAfter(dailyTo), names.contains("Morning stock check" + mark));
				// A weekly job falls on days a whole number of weeks after its start.
				assertEquals(d + " weekly", !d.isBefore(weeklyFrom) && !d.isAfter(weeklyTo) && (d.toEpochDay() - weeklyFrom.toEpochDay()) % 7 == 0,
					names.contains("Weekly merchandising" + mark));
				// Finds the nth (or last) weekday in d's own month; d holds a monthly job only
				// when it is that day.
				final LocalDate monthDay = nth == 5 ? d.with(TemporalAdjusters.lastInMonth(weekday)) : d.with(TemporalAdjusters.dayOfWeekInMonth(nth, weekday));
				assertEquals(d + " monthly", !d.isBefore(monthlyFrom) && !d.isAfter(monthlyTo) && d.equals(monthDay), names.contains("Monthly planogram review" + mark));
			}
			// The second pass, with the renamed series, ends the loop; the first pass goes on to
			// rename and download.
			if (!mark.isEmpty()) break;
			// the next download replaces the renamed series in the app
			rename("*", 1, daily, weekly, monthly);
			// Drawer row 5 is the download screen; action 1 schedules the download and runJobs
			// runs it, which must replace the old series with the renamed ones.
			drawer(a, 5);
			action(a, 1);
			runJobs();
		}
	}

	/** The back office renames the templates; each change is newer than the one before. */
	private static void rename(final String mark, final int change, final JsonObject... templates) throws Exception {
		// Each template is sent alone with the mark added to its name and its update_time raised
		// by change, so the server holds it as newer than the app's copy.
		for (JsonObject t : templates)
			backOffice("[{\"id\":" + t.get("id") + ",\"client_id\":0,\"name\":\"" + t.get("name").getAsString() + mark + "\",\"update_time\":" + (t.get("update_time").getAsLong() + change) + "}]");
	}

	// ---- helpers -----------------------------------------------------------------------------

	private List<String> dayNames(final LocalDate d) {
		// Local midnight of d in milliseconds gives SC's four bounds of that day, passed on
		// unchanged to the query the day list uses.
		final long[] day = SC.dayIntervalByLocalStartTimestamp(d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		final List<String> names = new ArrayList<>();
		for (JobScheduleCalendar j : JobTemplate.allJobScheduleCalendar(app(), day[0], day[1], day[2], day[3])) names.add(j.name);
		return names;
	}

	private static LocalDate local(final JsonObject o, final String key, final ZoneId zone) {
		// Epoch seconds to the calendar date in the given zone.
		return Instant.ofEpochSecond(o.get(key).getAsLong()).atZone(zone).toLocalDate();
	}

	/** Uploads job templates to the server as a second client would (the back office). */
	private static void backOffice(final String templates) throws Exception {
		// Logs in through the HTTP API with the seeded user, as a separate client.
		final HttpURLConnection login = post("exec/login/", "ac=a&json={\"email\":\"" + EMAIL + "\",\"pass\":\"" + PASSWORD + "\"}", null);
		// Only the name=value part before the first semicolon of the session cookie is sent back.
		final String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		// Reading the login response through completes the request before the next one.
		login.getInputStream().readAllBytes();
		// The upload succeeds only when the response body carries status "0".
		assertTrue(new String(post("exec/job/", "ac=n&json=" + templates, cookie).getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"0\""));
	}

	/**
	 * The request is sent as soon as the body is written; the caller reads the response from the
	 * returned connection.
	 */
	private static HttpURLConnection post(final String path, final String body, final String cookie) throws Exception {
		final HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static List<JsonObject> objects(final String collection, final java.util.function.Predicate<JsonObject> which) {
		final List<JsonObject> list = new ArrayList<>();
		// Reads the server's current data, so changes uploaded by the app are visible as soon as
		// runJobs returns.
		for (JsonElement e : server.state().getAsJsonArray(collection))
			if (which.test(e.getAsJsonObject())) list.add(e.getAsJsonObject());
		return list;
	}

	private static void openCalendar(final TheActivity a) {
		drawer(a, 2);
		waitUntil(() -> screen(a) instanceof ScheduleCalendarFragment && a.findViewById(R.id.days_grid) != null);
	}

	/** Steps the calendar with the previous / next actions to the month of the day. */
	private static void showMonth(final TheActivity a, final LocalDate day) {
		for (;;) {
			final ViewGroup first = cell(a, null);
			// The first tagged cell's timestamp gives the shown month and year.
			final Calendar shown = SC.calendarLocalInstance((long) first.getTag());
			// Months to step: e.g. a shown month index 2 (Calendar months start at 0) and a target
			// month value 5 of the same year give 5 - 1 - 2 = 2, two steps forward.
			final int diff = (day.getYear() - shown.get(Calendar.YEAR)) * 12 + day.getMonthValue() - 1 - shown.get(Calendar.MONTH);
			if (diff == 0) return;
			// A negative difference steps back with action 11, a positive one forward with action
			// 12, one month per pass.
			action(a, diff < 0 ? 11 : 12);
			// Waits until the grid is rebuilt, shown by a first cell other than the old one.
			waitUntil(() -> a.findViewById(R.id.days_grid) != null && cell(a, null) != first);
		}
	}

	/** The grid cell of the day in the shown month (null: the month's first day). */
	private static ViewGroup cell(final TheActivity a, final LocalDate day) {
		final ViewGroup grid = a.findViewById(R.id.days_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			final ViewGroup c = (ViewGroup) grid.getChildAt(i);
			// Cells without a tag are not days of the shown month and are skipped.
			if (c.getTag() == null) continue;
			if (day == null) return c;
			final Calendar cal = SC.calendarLocalInstance((long) c.getTag());
			// Only day of month and month are compared, not the year: the grid shows one month at
			// a time.
			if (cal.get(Calendar.DAY_OF_MONTH) == day.getDayOfMonth() && cal.get(Calendar.MONTH) == day.getMonthValue() - 1) return c;
		}
		throw new AssertionError("no cell for " + day);
	}

	/** Taps the day, then the job in the day's list: the job's form opens. */
	private static void openJob(final TheActivity a, final LocalDate day, final String name) {
		showMonth(a, day);
		cell(a, day).performClick();
		waitUntil(() -> a.findViewById(R.id.add_task) != null);
		final RecyclerView list = a.findViewById(R.id.job_list);
		// Binds the named item through the adapter and taps that bound row; the name must be in
		// the list.
		bound(list, names(list).indexOf(name)).performClick();
		waitUntil(() -> screen(a) instanceof JobCreditFragment && a.findViewById(R.id.sub_tasks_cnt) != null);
	}

	/** The item's row as the list's adapter binds it. */
	private static View bound(final RecyclerView list, final int position) {
		final RecyclerView.Adapter adapter = list.getAdapter();
		// A fresh holder bound by the adapter reads an item that is off screen too; the view is
		// not attached to the list.
		final RecyclerView.ViewHolder vh = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(vh, position);
		return vh.itemView;
	}

	/** The names of all items of a list, as its adapter binds them. */
	private static List<String> names(final RecyclerView list) {
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			final View v = bound(list, i);
			// A row is either a TextView itself or holds one with the id name.
			names.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.name))).getText().toString());
		}
		return names;
	}

	private static int color(final View v) {
		// Rows whose background is not a plain colour give 0.
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	private static String text(final TheActivity a, final int id) {
		return ((TextInputLayout) a.findViewById(id)).getEditText().getText().toString();
	}

	private static View row(View v) {
		while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
		return v;
	}

	/** Ticks the named items of a multi-choice dialog and closes it with OK. */
	private static void pick(final AlertDialog dialog, final String... names) {
		final ListView lv = dialog.getListView();
		for (String name : names)
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (lv.getAdapter().getItem(i).toString().equals(name)) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void touch(final TheActivity a, final int id) {
		((TextInputLayout) a.findViewById(id)).getEditText().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
	}

	/** Touches the date field, picks the day in the date picker and presses its OK. */
	private static void date(final TheActivity a, final int id, final LocalDate day) {
		touch(a, id);
		// The date picker opened by the touch is found by its fragment tag "h".
		final DatePickerDialog d = (DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("h");
		// The picker takes months from 0, so the month value is lowered by one.
		d.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		d.getDialog().findViewById(R.id.mdtp_ok).performClick();
		idle();
	}

	/** Touches the time field, sets the time on the picker's dial and presses its OK. */
	private static void time(final TheActivity a, final int id, final int hour, final int minute) {
		touch(a, id);
		// The time picker opened by the touch is found by its fragment tag "i".
		final TimePickerDialog d = (TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("i");
		((RadialPickerLayout) d.getDialog().findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(hour, minute));
		d.getDialog().findViewById(R.id.mdtp_ok).performClick();
		idle();
	}
}
