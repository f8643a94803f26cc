/*
 * Tests for the visit screens, driven as a user would through the VisitSteps helpers. They cover
 * the history list, starting or editing a visit, manufacturer products and their statuses, polls
 * with conditional and required fields, product picking, and finishing a visit with its checks,
 * storage and upload. Small private helpers find views by row or field and wait for a screen to
 * settle. Some tests change AppState permissions part way through to act as a settings download
 * would. Server-side results are read from the test server's JSON state after runJobs.
 */
package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.fragments.screen.VisitPollFragment;
import com.ralreren.fragments.screen.VisitProductsFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class VisitTest extends VisitSteps {

	private static final String DAILY = "Daily Shop Nadezhda", CORNER = "Corner Market Lozenets", BALKAN = "Balkan Beverages", HYPER = "HyperSave Lyulin";

	/**
	 * Reads the status text in the row of the named manufacturer on the visit screen.
	 */
	private String status(final String manufacturer) {
		return ((TextView) row(content(), manufacturer).findViewById(R.id.status)).getText().toString();
	}

	private EditText comment() {
		return ((TextInputLayout) content().findViewById(R.id.comment)).getEditText();
	}

	/**
	 * Opens the history through the drawer item at adapter position 3. It waits until the visits
	 * screen shows its single list.
	 */
	private void history() {
		((RecyclerView) a.findViewById(R.id.drawer)).findViewHolderForAdapterPosition(3).itemView.performClick();
		waitUntil(() -> screen(a) instanceof VisitsFragment && views(content(), RecyclerView.class).size() == 1);
	}

	/**
	 * Opens the manufacturer's products and waits until their list is present.
	 */
	private void products(final String manufacturer) {
		tap(content(), manufacturer);
		waitUntil(() -> screen(a) instanceof VisitProductsFragment && !views(content(), RecyclerView.class).isEmpty());
	}

	/**
	 * Action item 9 opens the poll choice. The poll is chosen by its name, then the test waits for
	 * its fields.
	 */
	private void poll(final String name) {
		action(9);
		tap(overlay(), name);
		waitFor(VisitPollFragment.class, R.id.fields_cnt);
	}

	/**
	 * Only VisitFragment is told apart: it waits for the manufacturers container, and any other
	 * screen for a fields container.
	 */
	private void backTo(final Class<?> screen) {
		waitFor(screen, screen == VisitFragment.class ? R.id.manufacturers_cnt : R.id.fields_cnt);
	}

	/**
	 * Takes the first EditText under the field view; the list is indexed, so it fails if there is
	 * none.
	 */
	private static EditText edit(final View field) {
		return views(field, EditText.class).get(0);
	}

	private static Spinner spinner(final View field) {
		return views(field, Spinner.class).get(0);
	}

	/**
	 * Scans the server's visits in order and returns the first one matching both store id and
	 * comment, or null if none matches.
	 */
	private static JsonObject serverVisit(final int store, final String comment) {
		for (JsonElement v : server.state().getAsJsonArray("visits")) {
			final JsonObject o = v.getAsJsonObject();
			if (o.get("store_id").getAsInt() == store && o.get("comment").getAsString().equals(comment)) return o;
		}
		return null;
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's own decoder, which gives no bitmap for a cut-off file
	@Test public void historyListsVisitsAndOpensOneReadOnly() throws Exception {
		a = loggedIn();
		// The history holds this rep's visits only.
		history();
		assertNotNull(find(content(), HYPER));
		assertNull(find(content(), "FreshMart Mladost")); // another rep's visit
		tap(content(), CORNER);
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		assertEquals("Restocked the yoghurt shelf; leaflets placed.", comment().getText().toString());
		assertFalse(comment().isEnabled());
		assertEquals(a.getString(R.string.visit_manufacturer_ready), status("Rodna Dairy"));
		thumbnails(content().findViewById(R.id.images_grid), 1);
		// A read-only visit shows item 10 and hides Done (item 3).
		assertTrue(item(10).isVisible());
		assertFalse(item(3).isVisible());

		// the photo's file cut off by an interrupted download: the preview fetches it again
		final View thumb = ((ViewGroup) content().findViewById(R.id.images_grid)).getChildAt(0);
		// The thumbnail's tag is a pair whose first value is the local path of the photo.
		final File photo = new File(((Pair<String, String>) thumb.getTag()).first);
		photo.getParentFile().mkdirs();
		// Only two bytes are written over the photo, so decoding the file gives no bitmap.
		Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8});
		thumb.performClick();
		// The preview must still end with a drawable, which means the image was fetched again
		// instead of read from the broken file.
		waitUntil(() -> overlay().findViewById(R.id.image) != null && ((ImageView) overlay().findViewById(R.id.image)).getDrawable() != null);
		// The first back press closes the preview, the second leaves the visit, and the third
		// leaves the history for the stores screen.
		a.onBackPressed();
		idle();

		a.onBackPressed();
		idle();
		a.onBackPressed();
		waitUntil(() -> screen(a) instanceof StoresFragment && find(content(), "FreshMart Mladost") != null);
		// The visits button of a store row opens a history filtered to that store, with its name
		// as the action bar subtitle.
		row(content(), "FreshMart Mladost").findViewById(R.id.visits).performClick();
		waitUntil(() -> screen(a) instanceof VisitsFragment && find(content(), "FreshMart Mladost") != null);
		assertNull(find(content(), CORNER));
		assertEquals("FreshMart Mladost", a.getSupportActionBar().getSubtitle());
	}

	@Test public void tapOnStoreStartsVisit() {
		a = loggedIn();
		// Choosing edit reopens the last visit with its saved comment.
		tap(content(), CORNER); // its last visit may still be edited: the choice comes first
		tap(overlay(), a.getString(R.string.visit_select_option_edit));
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		assertEquals("Restocked the yoghurt shelf; leaflets placed.", comment().getText().toString());
		a.onBackPressed();
		waitUntil(() -> screen(a) instanceof StoresFragment && find(content(), CORNER) != null);
		tap(content(), CORNER);
		// Choosing new gives an empty, editable visit in which every manufacturer shown is not
		// ready.
		tap(overlay(), a.getString(R.string.visit_select_option_new));
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		assertTrue(comment().isEnabled());
		assertEquals("", comment().getText().toString());
		assertEquals(a.getString(R.string.visit_manufacturer_not_ready), status(BALKAN));
		assertEquals(a.getString(R.string.visit_manufacturer_not_ready), status("Rodna Dairy"));
		assertEquals(View.VISIBLE, content().findViewById(R.id.tasks).getVisibility()); // "Shelf audit" today
		// An editable new visit shows Done and hides item 10.
		assertTrue(item(3).isVisible());
		assertFalse(item(10).isVisible());

		a.onBackPressed(); // leaving an unsaved visit asks first
		idle();
		assertEquals(a.getString(R.string.visit_navigate_back), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> screen(a) instanceof StoresFragment);
		// The period is 3,600,000 ms. CORNER's last visit is older than that, so tapping the store
		// skips the choice.
		AppState.setPermissionVisitEditPeriod(app(), 3600 * 1000); // as a settings download of a 1 h period leaves it
		tap(content(), CORNER); // its last visit is past the period: a new visit at once
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		assertTrue(comment().isEnabled());
	}

	@Test public void manufacturerProductsTakeStatusesAndDoneMarksReady() {
		a = loggedIn();
		startVisit(DAILY);
		products(BALKAN);
		assertNotNull(find(content(), "Sparkling water 1.5 l"));
		a.onBackPressed(); // without Done: asks, and the manufacturer stays not ready
		idle();
		assertEquals(a.getString(R.string.visit_navigate_back), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		backTo(VisitFragment.class);
		assertEquals(a.getString(R.string.visit_manufacturer_not_ready), status(BALKAN));

		products(BALKAN);
		// The search is submitted through the activity's menu. An unmatched query only shows the
		// missing-product toast.
		a.menu.onQueryTextSubmit("cola");
		assertEquals(a.getString(R.string.tst_product_missing_msg), ShadowToast.getTextOfLatestToast());
		a.menu.onQueryTextSubmit("sparkling"); // found: its row lights up
		idle();
		// A matched row gets a TransitionDrawable background for its highlight.
		assertTrue(row(content(), "Sparkling water 1.5 l").getBackground() instanceof TransitionDrawable);
		for (String product : new String[] {"Orange juice 1 l", "Sparkling water 1.5 l"}) {
			final View row = row(content(), product);
			((Spinner) row.findViewById(R.id.spinner)).setSelection(1); // out of stock
			edit(row.findViewById(R.id.fields_cnt)).setText("2.49"); // quick fields of the product poll
			spinner(row.findViewById(R.id.fields_cnt)).setSelection(1);
		}
		idle();
		// Done on the products screen, with every row's status and quick fields set, marks the
		// manufacturer ready.
		action(3);
		backTo(VisitFragment.class);
		assertEquals(a.getString(R.string.visit_manufacturer_ready), status(BALKAN));

		products(BALKAN); // kept in the visit
		final View orange = row(content(), "Orange juice 1 l");
		// Reopening the products shows the saved status position and the saved quick field value.
		assertEquals(1, ((Spinner) orange.findViewById(R.id.spinner)).getSelectedItemPosition());
		assertEquals("2.49", edit(orange.findViewById(R.id.fields_cnt)).getText().toString());
	}

	@Test public void pollAnswersStayInTheVisit() {
		a = loggedIn();
		startVisit(DAILY);
		// With two visit polls, action 9 shows a choice first.
		action(9); // two visit polls: the choice
		assertNotNull(find(overlay(), "Quick visit and product note"));
		tap(overlay(), "Store visit checklist");
		waitFor(VisitPollFragment.class, R.id.fields_cnt);
		ViewGroup fields = content().findViewById(R.id.fields_cnt);
		assertEquals(1, spinner(fields.getChildAt(0)).getSelectedItemPosition()); // default "Yes"
		assertEquals(View.GONE, fields.getChildAt(1).getVisibility()); // asked only on "No"
		spinner(fields.getChildAt(0)).setSelection(2);
		idle();
		assertEquals(View.VISIBLE, fields.getChildAt(1).getVisibility());
		edit(fields.getChildAt(1)).setText("Sparkling water");
		// The third field starts with a default of 4.
		assertEquals("4", edit(fields.getChildAt(2)).getText().toString());
		edit(fields.getChildAt(2)).setText("7");
		// Tapping the Wobblers text checks its box through the nearest clickable parent.
		tap(fields.getChildAt(3), "Wobblers");
		action(3);
		backTo(VisitFragment.class);

		// Once a poll has been answered, action 9 opens it directly, with no choice.
		action(9); // the chosen poll opens with its answers
		waitFor(VisitPollFragment.class, R.id.fields_cnt);
		fields = content().findViewById(R.id.fields_cnt);
		assertEquals(2, spinner(fields.getChildAt(0)).getSelectedItemPosition());
		assertEquals("Sparkling water", edit(fields.getChildAt(1)).getText().toString());
		assertEquals("7", edit(fields.getChildAt(2)).getText().toString());
		final java.util.List<CheckBox> boxes = views(fields.getChildAt(3), CheckBox.class);
		// Two of the three boxes are checked after the single tap on Wobblers.
		assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked() && !boxes.get(2).isChecked());
		action(3);
		backTo(VisitFragment.class);

		// The poll button of a manufacturer row opens that manufacturer's poll.
		row(content(), BALKAN).findViewById(R.id.poll).performClick(); // the manufacturer's poll
		idle();
		waitFor(VisitPollFragment.class, R.id.fields_cnt);
		assertNotNull(find(content(), "Brand presence"));
		action(3);
		backTo(VisitFragment.class);

		products(BALKAN); // a product poll: its required fields must be answered
		row(content(), "Orange juice 1 l").findViewById(R.id.poll).performClick();
		idle();
		waitFor(VisitPollFragment.class, R.id.fields_cnt);
		fields = content().findViewById(R.id.fields_cnt);
		// Done with an empty required field keeps the poll open and sets the mandatory error on
		// that field.
		action(3);
		assertTrue(screen(a) instanceof VisitPollFragment);
		assertEquals(a.getString(R.string.mandatory_field), ((TextInputLayout) fields.getChildAt(0)).getError().toString());
		edit(fields.getChildAt(0)).setText("2.49");
		action(3);
		waitUntil(() -> screen(a) instanceof VisitProductsFragment && find(content(), "Orange juice 1 l") != null);
		// The answer given in the product poll appears in the row's quick field.
		assertEquals("2.49", edit(row(content(), "Orange juice 1 l").findViewById(R.id.fields_cnt)).getText().toString());
		// Leaving the products screen without Done asks first, and the positive answer leaves.
		a.onBackPressed();
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		backTo(VisitFragment.class);

		tap(content(), "Sunny Snacks"); // two product polls for it: the choice
		tap(overlay(), "Quick visit and product note");
		waitUntil(() -> screen(a) instanceof VisitProductsFragment && find(content(), "Paprika crisps 125 g") != null);
		// The poll chosen for the manufacturer decides the quick fields: this one gives a single
		// EditText per row.
		assertEquals(1, views(row(content(), "Paprika crisps 125 g").findViewById(R.id.fields_cnt), EditText.class).size());
	}

	@Test public void hiddenChoiceHidesTheQuestionsBehindIt() {
		a = loggedIn();
		startVisit(DAILY);
		poll("Store visit checklist");
		final ViewGroup fields = content().findViewById(R.id.fields_cnt);
		// Choosing "No" shows the child at index 5, and choosing "Yes" there shows the child at
		// index 6.
		spinner(fields.getChildAt(0)).setSelection(2); // "No": a reorder is asked for
		idle();
		spinner(fields.getChildAt(5)).setSelection(1); // "Yes": and its number
		idle();
		edit(fields.getChildAt(6)).setText("R-17");
		// Going back to "Yes" hides both dependent questions and clears the text typed into index
		// 6.
		spinner(fields.getChildAt(0)).setSelection(1);
		idle();
		assertEquals(View.GONE, fields.getChildAt(5).getVisibility());
		assertEquals(View.GONE, fields.getChildAt(6).getVisibility());
		assertEquals("", edit(fields.getChildAt(6)).getText().toString());
	}

	@Test public void finishedVisitIsSavedWithItsImageAndUploaded() throws Exception {
		a = loggedIn();
		cameraApp();
		startVisit(DAILY);
		type(content(), R.id.comment, "Shelves tidy");
		takePhoto(() -> action(8));
		thumbnails(content().findViewById(R.id.images_grid), 1);
		// With location off, Done asks differently, and the positive answer opens the system
		// location settings.
		location(false);
		action(3);
		assertEquals(a.getString(R.string.visit_confirm_finish_no_location), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		location(true);
		// A GPS fix is simulated only after the providers are back on.
		fix(42.7331, 23.3027);
		finishVisit();

		final File[] dirs = new File(SC.storage_dir_path_visits).listFiles();
		assertEquals(1, dirs.length);
		final String[] files = dirs[0].list();
		assertEquals(2, files.length); // the photo and its thumbnail
		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The file whose name does not start with an underscore is taken as the photo. Only its
		// bounds are decoded.
		BitmapFactory.decodeFile(new File(dirs[0], files[0].startsWith("_") ? files[1] : files[0]).getPath(), o);
		// The shorter side is scaled to 1440: 1500 becomes 1440, so 2000 x 1500 becomes 1920 x
		// 1440 at a factor of 0.96.
		assertEquals(1440, Math.min(o.outWidth, o.outHeight)); // scaled down from 2000 x 1500

		runJobs();
		final JsonObject v = serverVisit(4, "Shelves tidy");
		// The server holds latitude as an integer scaled by 1e7. For example, 427331000 / 1e7
		// gives 42.7331.
		assertEquals(42.7331, v.getAsJsonObject("location").get("lat").getAsInt() / 1e7, 1e-5);
		final JsonObject image = v.getAsJsonArray("images").get(0).getAsJsonObject();
		assertFalse(image.get("thumb_path").getAsString().isEmpty());
		// The image's path must appear among the files the server received.
		assertTrue(server.state().getAsJsonArray("files").toString().contains(image.get("img_path").getAsString()));
	}

	/** A photo whose shorter side is already the maximum is kept as it is. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's own bitmaps: scaling to the same size gives the same bitmap
	@Test public void photoAtTheMaximumSizeIsSaved() throws Exception {
		a = loggedIn();
		cameraApp();
		startVisit(DAILY);
		action(8);
		tap(overlay(), a.getString(R.string.image_method_camera));
		// 1920 x 1440 already has 1440 as its shorter side, so no scaling is needed.
		cameraAppShoots(1920, 1440);
		location(true);
		fix(42.7331, 23.3027);
		finishVisit();
		// The visit folder still holds exactly the photo and its thumbnail.
		assertEquals(2, new File(SC.storage_dir_path_visits).listFiles()[0].list().length);
	}

	@Test public void finishChecksTheVisit() {
		a = loggedIn();
		location(true);
		startVisit(DAILY);
		// The company lets a poll be left unanswered (flag 5): Done on the visit finds it.
		poll("Store visit checklist");
		// Selecting position 2 makes the follow-up field required but leaves it empty.
		spinner(((ViewGroup) content().findViewById(R.id.fields_cnt)).getChildAt(0)).setSelection(2); // "What is missing?" now required
		idle();
		action(3);
		backTo(VisitFragment.class);
		// Done on the visit finds the unanswered required field, and the positive answer opens
		// that poll.
		action(3);
		assertEquals(a.getString(R.string.visit_confirm_finish_missing_data), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(VisitPollFragment.class, R.id.fields_cnt);

		// As the settings download leaves it when the company turns flag 5 off: each poll is
		// checked on its own Done, and a visit needs an image, a ready manufacturer or a comment.
		AppState.setPermissionFinishPollWithoutData(app(), 0);
		// With flag 5 off, the poll's own Done now refuses the empty required field.
		action(3);
		assertTrue(screen(a) instanceof VisitPollFragment);
		edit(((ViewGroup) content().findViewById(R.id.fields_cnt)).getChildAt(1)).setText("Juice");
		action(3);
		backTo(VisitFragment.class);
		// The visit has no image, no ready manufacturer and no comment yet, so Done asks to check
		// the manufacturers.
		action(3);
		assertEquals(a.getString(R.string.visit_please_check_manufacturers), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		products(BALKAN);
		action(3); // required quick fields empty: stays
		assertTrue(screen(a) instanceof VisitProductsFragment);
		a.onBackPressed();
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		backTo(VisitFragment.class);
		// A comment alone is enough for the plain finish confirmation.
		type(content(), R.id.comment, "Closed for stocktaking");
		action(3);
		assertEquals(a.getString(R.string.visit_confirm_finish), dialogText());
	}

	@Test public void pickedProductsAreTheOnesListed() {
		a = loggedIn();
		startVisit(DAILY);
		products(BALKAN);
		// Action item 7 opens product picking for the manufacturer.
		action(7);
		waitUntil(() -> find(content(), a.getString(R.string.products_pick_title)) == null && find(content(), "Orange juice 1 l") != null);
		final RecyclerView list = views(content(), RecyclerView.class).get(0);
		for (int i = 0; i < 3; i++) { // rows bound again and again keep their margins
			list.getAdapter().notifyDataSetChanged();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		// Orange juice must have no bottom margin and Sparkling water 24 dp, even after the rows
		// are bound several times.
		assertEquals(0, ((ViewGroup.MarginLayoutParams) row(content(), "Orange juice 1 l").getLayoutParams()).bottomMargin);
		assertEquals(SC.DP.DP_24, ((ViewGroup.MarginLayoutParams) row(content(), "Sparkling water 1.5 l").getLayoutParams()).bottomMargin);
		// Tapping a picked product marks it inactive.
		tap(content(), "Orange juice 1 l");
		assertNotNull(find(row(content(), "Orange juice 1 l"), a.getString(R.string.products_pick_inactive)));
		// After Done, the products screen lists only the products still picked.
		action(3);
		waitUntil(() -> screen(a) instanceof VisitProductsFragment && find(content(), "Sparkling water 1.5 l") != null);
		assertNull(find(content(), "Orange juice 1 l"));
	}

	@Test public void pastVisitIsEditedSavedAndUploaded() {
		a = loggedIn();
		location(true);
		history();
		// 3,600,000 ms is one hour. This visit ended days ago, so it cannot be edited and item 10
		// stays hidden.
		AppState.setPermissionVisitEditPeriod(app(), 3600 * 1000); // as a settings download of a 1 h period leaves it
		tap(content(), HYPER);
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		assertFalse(item(10).isVisible()); // ended days ago
		a.onBackPressed();
		waitUntil(() -> screen(a) instanceof VisitsFragment && find(content(), HYPER) != null);
		// 7 * 86400 * 1000 is 604,800,000 ms, which still fits in an int. A week covers the
		// visit's end, so editing is allowed.
		AppState.setPermissionVisitEditPeriod(app(), 7 * 86400 * 1000);
		tap(content(), HYPER);
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		// Action item 10 switches the opened visit to editing, so the comment is enabled and item
		// 10 is hidden.
		action(10);
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		assertTrue(comment().isEnabled());
		assertFalse(item(10).isVisible());
		comment().setText("Restocked again + 20% more & faced");
		finishVisit();
		// The visit count is taken before the upload so the test can check that none is added.
		final int visits = server.state().getAsJsonArray("visits").size();
		runJobs();
		assertNotNull(serverVisit(3, "Restocked again + 20% more & faced"));
		// The count is unchanged, so the edit updated the stored visit in place.
		assertEquals(visits, server.state().getAsJsonArray("visits").size()); // the same visit
	}
}
