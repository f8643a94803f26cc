/*
 * Checks whether both GPS and network location are on, and during working hours shows or clears a
 * location alert through NotificationHelper. It also tracks location for LocationUpdate
 * subclasses. Each update seeds itself with the newer of the two last-known fixes, then listens on
 * both providers and passes on only fixes no older than the best so far. Started updates are kept
 * in a static list so onActivityDestroy can stop all of them.
 */
package com.ralreren.utilities.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.ralreren.R;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

import java.util.Calendar;
import java.util.LinkedList;

public final class LocationHelper {

	private static LinkedList<LocationUpdate> location_updates;

	/**
	 * from_notification is true when the user acted on the alert. Then a missing provider opens
	 * the system settings instead of posting the alert again, and a working setup shows a toast.
	 */
	public static void checkForEnabledLocation(final Context context, final boolean from_notification) {
		if (!AppState.isLoggedIn(context)) {
			return;
		}

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		if (hour >= SC.WORKING_DAY_START && hour <= SC.WORKING_DAY_END) { // from 7:00 to 20:59
			LocationManager location_mng = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			boolean gps_enabled = location_mng.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = location_mng.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Both providers must be on; GPS alone still counts as disabled.
			if (gps_enabled && network_enabled) {
				NotificationHelper.disableLocationAlert(context);

				if (from_notification) {
					Toast.makeText(context, R.string.tst_location, Toast.LENGTH_LONG).show();
				}
			} else if (!from_notification) {
				NotificationHelper.enableLocationAlert(context);
			} else {
				openSettingsToEnableLocation(context);
			}
		} else {
			// Outside working hours any alert is removed whatever the provider state.
			NotificationHelper.disableLocationAlert(context);
		}
	}

	public static boolean isLocationEnabled(final Context context) {
		LocationManager location_mng = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean gps_enabled = location_mng.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = location_mng.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return gps_enabled && network_enabled;
	}

	public static void onActivityDestroy(final Context context) {
		// Checks again as if not from a notification, so leaving the app with location off during
		// working hours leaves the alert posted.
		checkForEnabledLocation(context, false);
		NotificationHelper.onActivityDestroy();

		if (location_updates != null) {
			// iterate over a copy, stopLocationTracking removes from the list
			for (LocationUpdate location_update : new LinkedList<LocationUpdate>(location_updates)) {
				stopLocationTracking(context, location_update);
			}
		}
	}


	public static void startLocationTracking(final Context context, LocationUpdate location_update) {
		LocationManager location_mng = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// onLocationUpdate may already fire here with a last-known fix, before the update is added
		// to the list.
		location_update.start(location_mng);

		if (location_updates == null) {
			location_updates = new LinkedList<LocationUpdate>();
		}

		location_updates.add(location_update);
	}

	public static void stopLocationTracking(final Context context, LocationUpdate location_update) {
		LocationManager location_mng = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		location_update.stop(location_mng);

		if (location_updates != null) {
			location_updates.remove(location_update);
		}
	}


	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the settings screen.
	 */
	public static void openSettingsToEnableLocation(final Context context) {
		context.startActivity(
			new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
				.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
				)
		);
	}


	public abstract static class LocationUpdate {

		private Location best_location;
		private OnLocationChange on_location_change_gps;
		private OnLocationChange on_location_change_network;

		private void start(final LocationManager location_mng) {
			Location gps_location = location_mng.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network_location = location_mng.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gps_location != null && network_location != null) {
				// On equal times the network fix wins. GPS at 1000 ms against network at 2000 ms
				// picks network, and 3000 against 2000 picks GPS.
				if (gps_location.getTime() > network_location.getTime()) {
					best_location = gps_location;
				} else {
					best_location = network_location;
				}
			} else if (gps_location != null) {
				best_location = gps_location;
			} else if (network_location != null) {
				best_location = network_location;
			} else {
				best_location = null;
			}

			if (best_location != null) {
				onLocationUpdate(best_location);
			}

			// A second start first removes the listeners of the first, which stop could no longer
			// reach.
			stop(location_mng);
			on_location_change_gps = new OnLocationChange();
			on_location_change_network = new OnLocationChange();

			// Each provider reports at most every 5000 ms and only after at least 5 m of movement.
			location_mng.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5f, on_location_change_gps);
			location_mng.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5f, on_location_change_network);
		}

		private void stop(final LocationManager location_mng) {
			// Both listeners are created together, so checking one covers both; before the first
			// start there is nothing to remove.
			if (on_location_change_gps == null) {
				return;
			}

			location_mng.removeUpdates(on_location_change_gps);
			location_mng.removeUpdates(on_location_change_network);
		}


		public abstract void onLocationUpdate(final Location location);

		/**
		 * Both listeners share the enclosing update's best_location, so a fix from one provider
		 * cannot replace a newer one from the other.
		 */
		private class OnLocationChange implements LocationListener {

			@Override
			public final void onLocationChanged(final Location location) {
				// A fix with the same time as the current best still passes.
				if (best_location != null && location.getTime() < best_location.getTime()) {
					return;
				}

				best_location = location;
				onLocationUpdate(location);
			}

			@Override
			public final void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public final void onProviderEnabled(String provider) {}

			@Override
			public final void onProviderDisabled(String provider) {}
		}
	}
}
