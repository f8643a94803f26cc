package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.utilities.SC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Steps of the visit jobs as a user takes them: taps on what the screen shows, action items, dialogs. */
abstract class VisitSteps extends AppTest {

	protected TheActivity a;

	protected View content() { return a.findViewById(R.id.container); }

	protected View overlay() { return a.findViewById(R.id.full_dim_container); }

	/** Taps the row (the nearest clickable view) showing this text once it is on screen. */
	protected void tap(final View root, final String s) {
		waitUntil(() -> find(root, s) != null);
		View v = find(root, s);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/** The row of the list that shows this text (its direct child of the list). */
	protected static View row(final View root, final String s) {
		View v = find(root, s);
		while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView) && !(v.getParent() instanceof android.widget.LinearLayout && ((View) v.getParent()).getId() == R.id.manufacturers_cnt))
			v = (View) v.getParent();
		return v;
	}

	protected void waitFor(final Class<?> screen, final int view_id) {
		waitUntil(() -> screen.isInstance(screen(a)) && content().findViewById(view_id) != null);
	}

	/** A new visit; when the store's last visit may still be edited, through the choice. */
	protected void startVisit(final String store) {
		tap(content(), store);
		final String fresh = a.getString(R.string.visit_select_option_new);
		waitUntil(() -> screen(a) instanceof VisitFragment || find(overlay(), fresh) != null);
		if (find(overlay(), fresh) != null) tap(overlay(), fresh);
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
	}

	protected MenuItem item(final int id) {
		return item(a, id);
	}

	/** Taps an action item, which must be shown. */
	protected void action(final int id) {
		action(a, id);
	}

	/** Done, the confirmation, and the saved message. */
	protected void finishVisit() {
		action(3);
		assertEquals(a.getString(R.string.visit_confirm_finish), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> dialog().isShowing() && dialogText().equals(a.getString(R.string.tst_visit_success)));
	}

	protected void location(final boolean on) {
		final LocationManager lm = (LocationManager) a.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	protected void fix(final double lat, final double lng) {
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(LocationManager.class)).simulateLocation(l);
		idle();
	}

	/** The host has a camera and a camera app. */
	protected void cameraApp() {
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "org.example.camera";
		ri.activityInfo.name = "org.example.camera.Shoot";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
	}

	protected static void jpeg(final OutputStream out, final int w, final int h) throws IOException {
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The camera app's part: the photo written to the file behind EXTRA_OUTPUT, then RESULT_OK. */
	protected void cameraAppShoots(final int w, final int h) throws IOException {
		final Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		final Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(a.getPackageName() + ".fileprovider", out.getAuthority());
		jpeg(new FileOutputStream(new File(SC.storage_dir_path_temp, out.getLastPathSegment())), w, h);
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		idle();
	}

	/** Add an image through the method choice, taking a photo with the camera app. */
	protected void takePhoto(final Runnable open) throws IOException {
		open.run();
		tap(overlay(), a.getString(R.string.image_method_camera));
		cameraAppShoots(2000, 1500);
	}

	/** Thumbnails loaded into an images row. */
	protected static void thumbnails(final ViewGroup grid, final int n) {
		waitUntil(() -> grid.getChildCount() == n && (n == 0 || grid.getChildAt(n - 1).getTag() != null));
	}
}
