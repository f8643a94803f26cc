/*
 * Drives the stores screen against the test server's seeded data: the list with its last-visit
 * dates, search, and the sort by distance from location fixes; the directions link; and the create
 * and edit forms through validation, saving and upload. Each test logs in and waits for the list
 * before acting. After runJobs() it reads the server's JSON state to check what was uploaded.
 */
package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralreren.fragments.screen.StoreCreditFragment;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SC;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 14-16: the stores list with search and distance sort, directions, creating and editing a store. */
public class StoresTest extends AppTest {

	/** The list's rows, laid out as on a tall screen. */
	private static List<View> rows(final TheActivity a) {
		// RecyclerView creates row views only while laying out, so the list is measured and laid
		// out by hand. At 1080 by 4000 pixels there is room for every seeded row, and each store
		// gets a child.
		final RecyclerView list = a.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		final List<View> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) r.add(list.getChildAt(i));
		return r;
	}

	private static List<String> names(final TheActivity a) {
		final List<String> r = new ArrayList<>();
		for (View row : rows(a)) r.add(text(row, R.id.store_name));
		return r;
	}

	/**
	 * Matches the store name exactly, and fails the test through AssertionError when no row
	 * matches.
	 */
	private static View row(final TheActivity a, final String name) {
		for (View row : rows(a)) if (text(row, R.id.store_name).equals(name)) return row;
		throw new AssertionError(name + " not listed");
	}

	/**
	 * loggedIn() can return before the stores fragment has inflated its list, so this waits for
	 * R.id.list.
	 */
	private TheActivity storesShown() {
		final TheActivity a = loggedIn();
		waitUntil(() -> a.findViewById(R.id.list) != null);
		return a;
	}

	private static Location fix(final String provider, final double lat, final double lng, final long time) {
		final Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		return l;
	}

	/**
	 * Returns null when the server has no store with that name, so a missing upload shows up as a
	 * NullPointerException in the caller.
	 */
	private static JsonObject serverStore(final String name) {
		for (JsonElement e : server.state().getAsJsonArray("stores"))
			if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
		return null;
	}

	@Test public void storesListedWithLastVisitSearchedAndSortedByDistance() {
		// Both providers are turned on before the screen is built so the distance sort can use
		// fixes from either one.
		final ShadowLocationManager location = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final TheActivity a = storesShown();
		assertTrue(screen(a) instanceof StoresFragment);
		// With no location set, rows are in alphabetical order.
		assertEquals(List.of("Corner Market Lozenets", "Daily Shop Nadezhda", "FreshMart Mladost", "HyperSave Lyulin"), names(a));
		long end = 0;
		// The last-visit date is the latest end_time among the visits of store id 1 (the Corner
		// Market Lozenets row). end_time is in seconds, so it is scaled to milliseconds before
		// formatting.
		for (JsonElement v : server.state().getAsJsonArray("visits"))
			if (v.getAsJsonObject().get("store_id").getAsInt() == 1) end = Math.max(end, v.getAsJsonObject().get("end_time").getAsLong());
		assertEquals(SC.formatCalendarLocalDate(end * 1000), text(row(a, "Corner Market Lozenets"), R.id.store_last_active_date));

		// search, closed again with back
		final SearchView search = (SearchView) item(a, ActionBarMenu.Id.SEARCH).getActionView();
		// The search view has to be expanded before a query can be submitted. Passing true submits
		// it, and the list then filters to names containing "fresh".
		search.setIconified(false);
		search.setQuery("fresh", true);
		idle();
		assertEquals(List.of("FreshMart Mladost"), names(a));
		// Back first collapses the search and restores all four rows instead of leaving the
		// screen.
		a.onBackPressed();
		idle();
		assertTrue(search.isIconified());
		assertEquals(4, names(a).size());

		// by distance: a last known fix near Lyulin, then a newer one near Mladost; and back
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 42.7100, 23.2600, 1000));
		// The fab toggles the sort, and the subtitle names the current mode. The fix near Lyulin
		// (42.71, 23.26) puts HyperSave Lyulin first.
		a.findViewById(R.id.fab).performClick();
		idle();
		assertEquals(a.getString(R.string.abt_stores_sort_nearest), a.getSupportActionBar().getSubtitle().toString());
		assertEquals(List.of("HyperSave Lyulin", "Daily Shop Nadezhda", "Corner Market Lozenets", "FreshMart Mladost"), names(a));
		// A newer fix (time 2000 against 1000) from the network provider takes over, and FreshMart
		// Mladost moves to the top.
		location.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42.6500, 23.3800, 2000));
		idle();
		assertEquals("FreshMart Mladost", names(a).get(0));
		a.findViewById(R.id.fab).performClick();
		idle();
		assertEquals(a.getString(R.string.abt_stores_sort_alphabetically), a.getSupportActionBar().getSubtitle().toString());
		assertEquals("Corner Market Lozenets", names(a).get(0));
	}

	@Test public void directionsOpenTheStoreLocation() {
		final TheActivity a = storesShown();
		row(a, "Corner Market Lozenets").findViewById(R.id.directions).performClick();
		final Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The destination is the store's stored latitude and longitude in a Google Maps directions
		// URL.
		assertEquals("https://www.google.com/maps/dir/?api=1&destination=42.6803,23.3215", i.getDataString());
	}

	/** Add action; every kind of custom field; the mandatory ones checked; saved, listed, uploaded; the country kept. */
	@Test public void createdStoreIsValidatedSavedListedAndUploaded() {
		final TheActivity a = storesShown();
		action(a, ActionBarMenu.Id.ADD);
		assertTrue(screen(a) instanceof StoreCreditFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the map is set up after 1 s, with no Play services
		final View root = a.findViewById(R.id.screen);

		// An empty form is not saved: the screen stays and the name field shows the mandatory
		// error.
		action(a, ActionBarMenu.Id.DONE);
		assertTrue(screen(a) instanceof StoreCreditFragment);
		assertEquals(a.getString(R.string.mandatory_field), ((TextInputLayout) root.findViewById(R.id.name)).getError().toString());
		type(root, R.id.name, "Green Corner Vitosha");
		type(root, R.id.city, "Sofia");
		type(root, R.id.address, "bul. Vitosha 100");
		((Spinner) root.findViewById(R.id.country)).setSelection(2);
		final ViewGroup fields = root.findViewById(R.id.fields_cnt);
		// The seed defines four custom fields, filled here in order: text, number, spinner and
		// checkbox.
		assertEquals(4, fields.getChildCount());
		((TextInputLayout) fields.getChildAt(0)).getEditText().setText("Anna Ilieva");
		((TextInputLayout) fields.getChildAt(1)).getEditText().setText("8");
		action(a, ActionBarMenu.Id.DONE); // the store format is mandatory too
		// The error sits on the hint layout inside the spinner field's row, not on the spinner.
		assertEquals(a.getString(R.string.mandatory_field), ((TextInputLayout) fields.getChildAt(2).findViewById(R.id.hint)).getError().toString());
		((Spinner) fields.getChildAt(2).findViewById(R.id.spinner)).setSelection(3);
		fields.getChildAt(3).findViewById(R.id.checkbox).performClick();
		idle();
		action(a, ActionBarMenu.Id.DONE);
		// Saving returns to the stores screen, whose list has to be rebuilt before rows can be
		// read.
		waitUntil(() -> screen(a) instanceof StoresFragment && a.findViewById(R.id.list) != null);
		// A new store has no visits, so its last-visit date shows as unknown.
		assertEquals(a.getString(R.string.unknown), text(row(a, "Green Corner Vitosha"), R.id.store_last_active_date));

		runJobs();
		final JsonObject s = serverStore("Green Corner Vitosha");
		assertEquals("Sofia", s.get("city").getAsString());
		assertEquals("bul. Vitosha 100", s.get("address").getAsString());
		final JsonObject answers = s.getAsJsonObject("answers");
		// Answers are keyed by the field's id as a string: the spinner's selected position 3 is
		// sent as the number 3, and the checkbox answer as the array [4].
		assertEquals("Anna Ilieva", answers.get("1").getAsString());
		assertEquals("8", answers.get("2").getAsString());
		assertEquals(3, answers.get("3").getAsInt());
		assertEquals("[4]", answers.get("4").toString());

		row(a, "Green Corner Vitosha").findViewById(R.id.edit).performClick();
		idle();
		// Reopening the store shows the country spinner at position 2, as chosen at creation.
		assertEquals(2, ((Spinner) a.findViewById(R.id.screen).findViewById(R.id.country)).getSelectedItemPosition());
	}

	/** Row edit: the store's values shown; a new address and the location from the Location action's fix, uploaded. */
	@Test public void editedStoreTakesLocationFixAndIsUploaded() {
		final TheActivity a = storesShown();
		row(a, "FreshMart Mladost").findViewById(R.id.edit).performClick();
		idle();
		// The form sets up its map one second after opening, so the looper is run a little past
		// that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		final View root = a.findViewById(R.id.screen);
		assertEquals("Sofia", ((TextInputLayout) root.findViewById(R.id.city)).getEditText().getText().toString());
		type(root, R.id.address, "bul. Aleksandar Malinov 53");
		final ShadowLocationManager location = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 42.6490, 23.3790, 1000));
		// The Location action takes the last known GPS fix that was just set.
		action(a, ActionBarMenu.Id.LOCATION);
		// Done on an edited store asks for confirmation first; the negative button cancels and
		// leaves the form open.
		action(a, ActionBarMenu.Id.DONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		action(a, ActionBarMenu.Id.DONE); // cancelled once, the edits are still there to save
		assertTrue(screen(a) instanceof StoreCreditFragment);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.store_credit_done_warning), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Only the positive button saves and returns to the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> screen(a) instanceof StoresFragment);
		runJobs();
		final JsonObject s = serverStore("FreshMart Mladost");
		assertEquals("bul. Aleksandar Malinov 53", s.get("address").getAsString());
		// Coordinates are uploaded as integers of degrees times 10^7, for example 42.6490 becomes
		// 426490000.
		assertEquals("{\"lat\":426490000,\"lng\":233790000}", s.get("location").toString());
	}
}
