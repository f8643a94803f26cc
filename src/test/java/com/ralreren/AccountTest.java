/*
 * Robolectric tests that drive the app from its launcher activity against the local server:
 * storage warnings at start, login and its errors, the password prompt when the session cookie is
 * gone, database reopening, logout, language switch, the FAQ list, the back-office link and drawer
 * navigation. Each test launches activities through the AppTest base, acts through views, dialogs
 * and drawer rows, and checks the screen, the dialogs, the local clients table and the cookies.
 * The private helpers find a shown dialog by its text, count the stored stores and take the URL of
 * the next started view intent.
 */
package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.fragments.content.LangSelectFragment;
import com.ralreren.fragments.content.PasswordFragment;
import com.ralreren.fragments.screen.DownloadFragment;
import com.ralreren.fragments.screen.FAQFragment;
import com.ralreren.fragments.screen.LoginFragment;
import com.ralreren.fragments.screen.PollsFragment;
import com.ralreren.fragments.screen.ScheduleCalendarFragment;
import com.ralreren.fragments.screen.StoresFragment;
import com.ralreren.fragments.screen.UploadFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.utilities.Database;
import com.ralreren.models.network.CookieWrapper;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 1-8: start, log in, re-enter password, log out, language, FAQ, back office, drawer. */
public class AccountTest extends AppTest {

	/** The shown dialog whose message contains the text, or null. */
	private static AlertDialog dialogWith(final String text) {
		// Every dialog shown in the test is searched, not only the latest one, because each launch
		// can show its own dialog; dialogs already dismissed are skipped, and the first match is
		// cast to AlertDialog.
		for (final android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && message(d).contains(text)) return (AlertDialog) d;
		}
		return null;
	}

	/**
	 * Counts the rows of the clients table through the app's shared connection.
	 */
	private static int stores(final TheActivity a) {
		final android.database.sqlite.SQLiteDatabase db = Database.getInstance(a);
		try (android.database.Cursor c = db.rawQuery("SELECT count(*) FROM clients", null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			// The connection is released in finally, so the connection count kept by Database
			// stays balanced even when the query throws.
			Database.close(db);
		}
	}

	/**
	 * Takes the next queued started activity, so each call consumes one intent; two calls in a row
	 * return two different starts.
	 */
	private static String openedUrl(final TheActivity a) {
		final Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * The first launch only serves to log in; the two later launches start already logged in and
	 * must land on the Stores screen while the storage check runs.
	 */
	@Test public void startShowsStoresWhenLoggedInAndWarnsOfLowStorage() {
		logIn(launch().get(), EMAIL, PASSWORD);
		final String data = Environment.getDataDirectory().getAbsolutePath();
		// 50 MB free: a warning; 20 MB: an error whose OK closes the app.
		ShadowStatFs.registerStats(data, 100000, 12800, 12800);
		// With Robolectric's 4096-byte blocks, 12800 free blocks are 52,428,800 bytes, 50 MiB, so
		// the message carries 50.0.
		final TheActivity warned = launch().get();
		waitUntil(() -> dialogWith("50.0") != null);
		assertTrue(screen(warned) instanceof StoresFragment);
		assertEquals(SC.res.getString(R.string.ad_internal_storage_warning, 50.0), message(dialogWith("50.0")));
		// 5120 free blocks at 4096 bytes are 20 MiB, low enough for the error instead of the
		// warning.
		ShadowStatFs.registerStats(data, 100000, 5120, 5120);
		final TheActivity closed = launch().get();
		waitUntil(() -> dialogWith("20.0") != null);
		assertEquals(SC.res.getString(R.string.ad_internal_storage_error, 20.0), message(dialogWith("20.0")));
		// OK on the error closes only the activity that showed it; the earlier, warned activity
		// must stay open.
		dialogWith("20.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(closed.isFinishing());
		assertFalse(warned.isFinishing());
	}

	@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's own bitmaps: scaling to the same size gives the same bitmap
	@Test public void logInShowsStoresAndDrawerHeader() {
		// The header row is drawer position 0; its name and email come from the logged-in user's
		// data.
		final TheActivity a = launch().get();
		logIn(a, EMAIL, PASSWORD);
		assertEquals(a.getString(R.string.abt_stores), a.getSupportActionBar().getTitle().toString());
		final View header = drawerRow(a, 0);
		assertEquals("Maria Petrova", ((TextView) header.findViewById(R.id.name)).getText().toString());
		assertEquals(EMAIL, ((TextView) header.findViewById(R.id.email)).getText().toString());
		// The profile image downloaded from the server replaces the logo and its padding.
		waitUntil(() -> drawerRow(a, 0).findViewById(R.id.image).getPaddingLeft() == 0);
		// The server's 64 px picture is already at the header's size.
		assertFalse(((BitmapDrawable) ((ImageView) drawerRow(a, 0).findViewById(R.id.image)).getDrawable()).getBitmap().isRecycled());
	}

	/**
	 * Checks the errors in the order the form reports them: an empty email first, then with the
	 * email filled, an empty password, then wrong credentials, then a network failure.
	 */
	@Test public void logInErrors() {
		final TheActivity a = launch().get();
		final View root = a.findViewById(R.id.screen);
		final TextInputLayout email = a.findViewById(R.id.email), password = a.findViewById(R.id.password);
		final String mandatory = a.getString(R.string.mandatory_field);
		a.findViewById(R.id.login).performClick();
		assertEquals(mandatory, email.getError().toString());
		type(root, R.id.email, EMAIL);
		a.findViewById(R.id.login).performClick();
		assertNull(email.getError());
		assertEquals(mandatory, password.getError().toString());

		type(root, R.id.password, "demo%31234"); // wrong as typed; "%31" must not reach the server as "1"
		a.findViewById(R.id.login).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(a.getString(R.string.ad_error_credentials), dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		type(root, R.id.password, PASSWORD);
		// With the server stopped the same valid login must show the network error;
		// whileServerDown starts the server again even if an assertion fails.
		whileServerDown(() -> {
			a.findViewById(R.id.login).performClick();
			waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
			assertEquals(a.getString(R.string.ad_network_error), dialogText());
		});
		// A failed login leaves the Login screen in place and the app not logged in.
		assertTrue(screen(a) instanceof LoginFragment);
		assertFalse(AppState.isLoggedIn(a));
	}

	/**
	 * Without the session cookie, a resume of the logged-in activity shows the password prompt
	 * (the fragment tagged "l"); Cancel closes it, and the next resume asks again.
	 */
	@Test public void passwordPromptWithoutSessionCookie() {
		final ActivityController<TheActivity> c = launch();
		final TheActivity a = c.get();
		logIn(a, EMAIL, PASSWORD);
		// Deleting the cookie alone, without a logout, is what brings up the prompt on resume.
		CookieWrapper.delete(a, "catn");
		c.pause().resume();
		idle();
		assertNotNull(a.findViewById(R.id.cancel));
		a.findViewById(R.id.cancel).performClick();
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("l"));

		c.pause().resume();
		idle();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("l") instanceof PasswordFragment);
		type(a.findViewById(R.id.screen), R.id.password, PASSWORD);
		a.findViewById(R.id.ok).performClick();
		// Entering the right password stores a new session cookie; only then is the prompt gone
		// and the Stores screen kept.
		waitUntil(() -> CookieWrapper.getByName(a, "catn") != null);
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("l"));
		assertTrue(screen(a) instanceof StoresFragment);
	}

	/** A database whose migration fails (version 1 without its tables) is opened anew once the file is gone. */
	@Test public void failedDatabaseOpenIsTriedAgain() {
		// Creates the app's database file by hand at version 1 with no tables, so opening it
		// through Database fails during migration.
		final File file = app().getDatabasePath("com.ralreren.db");
		file.getParentFile().mkdirs();
		final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.setVersion(1);
		old.close();
		assertThrows(SQLiteException.class, () -> Database.getInstance(app()));
		// With the file deleted, the next open builds the schema anew and the first download fills
		// the clients table.
		app().deleteDatabase("com.ralreren.db");
		assertTrue(stores(loggedIn()) > 0);
	}

	@Test public void logOutWipesDataAndShowsLogin() {
		final TheActivity a = loggedIn();
		// Four stores come from the server's seed data after the first download.
		assertEquals(4, stores(a));
		// Drawer row 8 asks for confirmation; its positive button logs out, which must return to
		// Login, empty the clients table and remove the session cookie.
		drawer(a, 8);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen(a) instanceof LoginFragment);
		assertFalse(AppState.isLoggedIn(a));
		assertEquals(0, stores(a));
		assertNull(CookieWrapper.getByName(a, "catn"));
	}

	@Test public void languageSwitchReloadsTheUi() {
		final ActivityController<TheActivity> c = launch();
		logIn(c.get(), EMAIL, PASSWORD);
		// Drawer row 9 opens the language picker (the fragment tagged "m").
		drawer(c.get(), 9);
		assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("m") instanceof LangSelectFragment);
		c.get().findViewById(R.id.lang_bg).performClick();
		// Half a second of main-looper time lets the UI reload; the activity is then read through
		// the controller again rather than from the instance held before the switch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final TheActivity bg = c.get();
		// The Stores title must now come from the Bulgarian resources, and drawer row 9 must name
		// the chosen language.
		assertEquals("Обекти", bg.getSupportActionBar().getTitle().toString());
		final TextView row = drawerRow(bg, 9).findViewById(R.id.text);
		assertTrue(row.getText().toString().contains(bg.getString(R.string.lang_bg)));
	}

	@Test public void faqRowsOpenTheirPages() {
		final TheActivity a = loggedIn();
		drawer(a, 7);
		assertTrue(screen(a) instanceof FAQFragment);
		// The FAQ fragment's root holds its list as its first child; the list has seven rows.
		final RecyclerView list = (RecyclerView) ((android.view.ViewGroup) screen(a).getView()).getChildAt(0);
		assertEquals(7, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Tapping a row must start a view intent for a web page.
		assertTrue(openedUrl(a).startsWith("http"));
	}

	@Test public void backOfficeOpensFromLoginAndDrawer() {
		final TheActivity a = launch().get();
		// The options item with id 14 is selected on the login screen, before any login; it must
		// open a URL.
		a.onOptionsItemSelected(new RoboMenuItem(14));
		final String url = openedUrl(a);
		logIn(a, EMAIL, PASSWORD);
		// After login, drawer row 10 must open the very URL the login screen opened.
		drawer(a, 10);
		assertEquals(url, openedUrl(a));
	}

	/**
	 * Drawer positions start at 1 for the screens because position 0 is the header, so row i maps
	 * to screens[i - 1].
	 */
	@Test public void drawerNavigatesHighlightsAndMarksTodaysTasks() {
		final TheActivity a = loggedIn();
		final Class<?>[] screens = {StoresFragment.class, ScheduleCalendarFragment.class, VisitsFragment.class,
			PollsFragment.class, DownloadFragment.class, UploadFragment.class};
		// Walking from the last row up means row i + 1 was the highlighted one in the step before;
		// checking it is gray again proves the highlight moves rather than adds up.
		for (int i = screens.length; i >= 1; i--) {
			drawer(a, i);
			assertTrue(screens[i - 1].isInstance(screen(a)));
			assertEquals(SC.Color.PRIMARY, ((TextView) drawerRow(a, i).findViewById(R.id.text)).getCurrentTextColor());
			assertEquals(SC.Color.GRAY_54, ((TextView) drawerRow(a, i + 1).findViewById(R.id.text)).getCurrentTextColor());
		}
		// The drawer list sits inside the DrawerLayout; opening it without animation rebinds the
		// rows.
		final DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer).getParent();
		layout.openDrawer(a.findViewById(R.id.drawer), false);
		idle();
		// Row 2 (the schedule calendar) shows the red dot because the seed has jobs for today.
		assertEquals(View.VISIBLE, drawerRow(a, 2).findViewById(R.id.red_dot).getVisibility());
	}
}
