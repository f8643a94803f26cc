/*
 * Routes app alarms, notification clicks and location provider changes to the upload, download,
 * notification and location helpers. Each periodic alarm case does its work and then schedules its
 * own next alarm, so the chain keeps going only while these broadcasts keep arriving.
 */
package com.ralreren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.ralreren.models.Visit;
import com.ralreren.services.DownloadService;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.AlarmHelper;
import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.NotificationHelper;
import com.ralreren.utilities.persistent.AppState;

public final class DataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case SC.INTENT.UPDATE_CHECK:
                // The update notification shows only when upload data is pending and the user is
                // logged in, but the next check is scheduled either way.
                if (Visit.hasUploadData(context) && AppState.isLoggedIn(context)) {
                    NotificationHelper.showUpdateDataNotification(context);
                }
                AlarmHelper.scheduleUploadCheck(context);
                break;
            case SC.INTENT.ALARM_SYNC:
                // Download is signaled before upload, both with true, and only then is the next
                // sync alarm set.
                DownloadService.signal(context, true);
                UploadService.signal(context, true);
                AlarmHelper.scheduleSync(context);
                break;
            case SC.INTENT.ALARM_LOCATION_CHECK:
                LocationHelper.checkForEnabledLocation(context, false);
                AlarmHelper.scheduleLocationCheck(context);
                break;
            // The notification click cases act once and schedule nothing further.
            case SC.INTENT.NOTIFICATION_LOCATION_CLICK:
                LocationHelper.checkForEnabledLocation(context, true);
                break;
            case SC.INTENT.NOTIFICATION_UPLOAD_ERROR_CLICK:
                UploadService.signal(context, true);
                break;
            case SC.INTENT.NOTIFICATION_DOWNLOAD_ERROR_CLICK:
                DownloadService.signal(context, true);
                break;
            case LocationManager.PROVIDERS_CHANGED_ACTION:
                LocationHelper.checkForEnabledLocation(context, false);
                break;
        }
    }

}
