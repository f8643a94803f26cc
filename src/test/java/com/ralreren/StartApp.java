package com.ralreren;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README), not one of the tests: the host's part of starting the app. The
 * launcher activity is found through the manifest and its permission request answered with Allow;
 * with -Demail and -Dpassword the user then logs in and the Stores screen is shown once its list
 * is built. Each screen's title and visible text are printed and a PNG screenshot written.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	private int shots;

	@Test public void start() throws IOException {
		final TheActivity a = Robolectric.buildActivity(TheActivity.class, launcherIntent()).setup().get();
		final ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (request != null) {
			shadowOf(app()).grantPermissions(request.requestedPermissions);
			final int[] allowed = new int[request.requestedPermissions.length];
			Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
			a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
		}
		show(a);
		final String email = System.getProperty("email");
		if (email != null) {
			logIn(a, email, System.getProperty("password", ""));
			runJobs();
			// the Stores screen is built: its list shows its rows (or no list when there are no stores)
			waitUntil(() -> {
				final RecyclerView list = a.findViewById(R.id.list);
				return a.findViewById(R.id.fab) != null && (list == null || list.getChildCount() > 0);
			});
			show(a);
		}
	}

	private void show(final TheActivity a) throws IOException {
		idle();
		final View root = a.getWindow().getDecorView();
		System.out.println("Screen: " + a.getSupportActionBar().getTitle());
		for (final TextView t : views(root, TextView.class)) {
			if (t.isShown() && t.getText().length() > 0) System.out.println("  " + t.getText());
		}
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/start/screen-" + (++shots) + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
