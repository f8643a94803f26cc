/*
 * Runs a location check and possibly restarts services after device boot or app update, and
 * rechecks location when location providers change.
 */
package com.ralreren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.PermissionsHelper;
import com.ralreren.utilities.persistent.AppState;

public final class SystemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            // Package replacement and boot completion share one path: the location check always
            // runs, and services are signaled only if permission and version validation passes.
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case Intent.ACTION_BOOT_COMPLETED:
                LocationHelper.checkForEnabledLocation(context, false);
                if (PermissionsHelper.validatePermissionsAndVersionUpdate(context)) {
                    AppState.signalServices(context, true);
                }
                break;
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                LocationHelper.checkForEnabledLocation(context, false);
                break;
        }
    }

}
