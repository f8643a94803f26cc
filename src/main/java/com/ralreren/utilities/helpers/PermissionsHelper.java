/*
 * Checks that the app holds every runtime permission in the permissions list. If one is missing,
 * it posts the missing-permissions notification; otherwise it runs the version-update check.
 */
package com.ralreren.utilities.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

public class PermissionsHelper {

    /**
     * All four must be granted for arePermissionsAvailable to return true.
     */
    public static final String[] permissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA
    };

    public static boolean validatePermissionsAndVersionUpdate(@NonNull final Context context)
    {
        // A missing permission posts the notification and skips AppState.checkForVersionsUpdate
        // entirely.
        if (!arePermissionsAvailable(context)) {
            NotificationHelper.showMissingPermissionsNotification(context);
            return false;
        }

        AppState.checkForVersionsUpdate(context);

        return true;
    }

    public static boolean arePermissionsAvailable(@NonNull final Context context)
    {
        // Before Android 6.0 permissions are granted at install, so the method returns true. From
        // 6.0 on, the first ungranted entry found, scanning from the end, returns false.
        if (SC.isGTEMarshmallow()) {
            for (int i=permissions.length-1; i>=0; i--) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
