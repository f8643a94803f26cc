/*
 * Three user flows for photos in a visit, run on Robolectric through the shared VisitSteps
 * helpers. Photos are taken with a faked camera app or picked from the library, previewed, deleted
 * and uploaded. One flow deletes a photo while another photo's thumbnail job is held back. Another
 * opens the in-app camera, which finds no camera and can only be cancelled. Each test first builds
 * the host (a logged-in activity, camera feature, camera app), then drives the screens, and checks
 * the end state either in the views or in the test server's recorded state.
 */
package com.ralreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ralreren.fragments.content.CameraXFragment;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.fragments.screen.VisitProductsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VisitImagesTest extends VisitSteps {

	/**
	 * Photos are added at three levels (manufacturer row, product row, and the visit itself
	 * through the library). Only the two that are not deleted should be uploaded.
	 */
	@Test public void imagesFromCameraAndLibraryShowAndDelete() throws Exception {
		a = loggedIn();
		cameraApp();
		startVisit("Daily Shop Nadezhda");
		// The row view is kept so that its own camera button and its own images grid are used,
		// rather than the first match on the screen.
		final View maker = row(content(), "Balkan Beverages");
		takePhoto(() -> { maker.findViewById(R.id.camera).performClick(); idle(); });
		thumbnails(maker.findViewById(R.id.row_images_grid), 1);

		tap(content(), "Balkan Beverages");
		waitUntil(() -> screen(a) instanceof VisitProductsFragment && !views(content(), RecyclerView.class).isEmpty());
		final View product = row(content(), "Orange juice 1 l");
		takePhoto(() -> { product.findViewById(R.id.camera).performClick(); idle(); });
		thumbnails(product.findViewById(R.id.images_grid), 1);
		for (EditText price : views(content(), EditText.class)) price.setText("1.99"); // the product poll's quick fields
		// Only spinners other than R.id.spinner are set, so the product's own status spinner keeps
		// its value.
		for (Spinner s : views(content(), Spinner.class)) if (s.getId() != R.id.spinner) s.setSelection(1);
		idle();
		// Done on the products screen returns to the visit. The manufacturer's thumbnail must be
		// bound again there.
		action(3);
		waitFor(VisitFragment.class, R.id.manufacturers_cnt);
		thumbnails(row(content(), "Balkan Beverages").findViewById(R.id.row_images_grid), 1);

		action(8); // the company allows the photo library (flag 8)
		tap(overlay(), a.getString(R.string.image_method_library));
		// The library choice starts an ACTION_PICK activity for a result. The test answers it
		// itself with a file URI pointing at a JPEG written to the cache dir.
		final ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		final File picked = new File(a.getCacheDir(), "picked.jpg");
		jpeg(new FileOutputStream(picked), 800, 600);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		final ViewGroup grid = content().findViewById(R.id.images_grid);
		thumbnails(grid, 1);

		grid.getChildAt(0).performClick(); // the preview, with delete
		idle();
		// Delete is pressed only after the preview's progress view is gone, that is, after the
		// full image has loaded.
		waitUntil(() -> overlay().findViewById(R.id.progress) != null && overlay().findViewById(R.id.progress).getVisibility() == View.GONE);
		overlay().findViewById(R.id.delete).performClick();
		idle();
		thumbnails(grid, 0);
		// With the grid empty, the images label must stay visible.
		assertEquals(View.VISIBLE, content().findViewById(R.id.images_label).getVisibility());

		location(true);
		finishVisit();
		runJobs(); // the manufacturer's and the product's photos reach the server
		final JsonArray visits = server.state().getAsJsonArray("visits");
		final JsonArray images = visits.get(visits.size() - 1).getAsJsonObject().getAsJsonArray("images");
		assertEquals(2, images.size());
		final Set<String> refs = new HashSet<>();
		for (JsonElement i : images) refs.add(i.getAsJsonObject().get("ref_type") + "/" + i.getAsJsonObject().get("ref_id"));
		// Each pair is ref_type and ref_id joined by a slash. The set must hold exactly the two
		// photos still in the visit, in any order.
		assertEquals(Set.of("2/2", "3/212"), refs);
	}

	/** A photo is deleted while the thumbnail of the next one is still being made. */
	@Test public void imageIsDeletedWhileAnotherIsLoading() throws Exception {
		a = loggedIn();
		cameraApp();
		startVisit("Daily Shop Nadezhda");
		// Action item 8 opens the image method choice on the visit screen, and takePhoto answers
		// it with the camera.
		takePhoto(() -> action(8));
		final ViewGroup grid = content().findViewById(R.id.images_grid);
		thumbnails(grid, 1);
		action(8);
		tap(overlay(), a.getString(R.string.image_method_camera));
		final List<Runnable> slow = new ArrayList<>(); // the second thumbnail's job waits here
		// With this executor, AsyncTask jobs are only queued in the list and never run, so the
		// second thumbnail stays unloaded.
		ShadowPausedAsyncTask.overrideExecutor(slow::add);
		cameraAppShoots(2000, 1500);
		// Passing null brings back the normal executor for whatever the test does next.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The second child is already in the grid although its thumbnail job has not run.
		assertEquals(2, grid.getChildCount());

		grid.getChildAt(0).performClick();
		idle();
		waitUntil(() -> overlay().findViewById(R.id.progress) != null && overlay().findViewById(R.id.progress).getVisibility() == View.GONE);
		overlay().findViewById(R.id.delete).performClick();
		idle();
		// Deleting the first photo must leave exactly one child, even with the other thumbnail's
		// job still pending.
		assertEquals(1, grid.getChildCount());
	}

	/**
	 * The camera feature is on but no camera app is registered, so the in-app camera fragment is
	 * used instead.
	 */
	@Test public void inAppCameraOfItsCompanyOpensAndCloses() {
		a = launch().get();
		logIn(a, "elena.marinova@example.com", "demo9012"); // company 13
		runJobs();
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		startVisit("Daily Shop Nadezhda");
		action(8);
		tap(overlay(), a.getString(R.string.image_method_camera));
		// The in-app camera is shown as the fragment tagged "n".
		waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("n") instanceof CameraXFragment);
		assertTrue(overlay().findViewById(R.id.camera) instanceof PreviewView);
		assertNull(shadowOf(a).getNextStartedActivity()); // no camera app
		final ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(a);
		// The main looper is advanced 500 ms per check until the camera provider future completes.
		waitUntil(() -> { // CameraX retries for 6 s of the host's clock and gives up: no camera
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return provider.isDone();
		});
		idle();
		overlay().findViewById(R.id.done).performClick(); // nothing to take a photo with
		// Done with no camera leaves the camera fragment open.
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("n") instanceof CameraXFragment);
		overlay().findViewById(R.id.cancel).performClick();
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("n"));
		// Cancel removes the fragment and adds nothing to the visit's images grid.
		assertEquals(0, ((ViewGroup) content().findViewById(R.id.images_grid)).getChildCount());
	}
}
