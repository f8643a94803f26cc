/*
 * Builds, posts and cancels the app's system notifications, plus one in-app dialog. Each
 * notification has a fixed integer ID, so showing it again replaces it and hiding it cancels it.
 * Every notification starts from getBuilder on one of three channels, whose IDs are the string
 * forms of notification ID constants. It is then posted or removed through showNotification and
 * hideNotification. Channels.createAllChannels must register those channels before anything is
 * posted on Android 8.0 and later. The location alert picks a notification or a dialog by app
 * visibility, and the static location_dialog is shared by enableLocationAlert,
 * disableLocationAlert and onActivityDestroy.
 */
package com.ralreren.utilities.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.ralreren.R;
import com.ralreren.TheActivity;
import com.ralreren.TheApplication;
import com.ralreren.receivers.DataReceiver;
import com.ralreren.utilities.SC;

import java.util.LinkedList;
import java.util.List;

/**
 * Use this class to easily interact with notifications. Most of the time,
 * you want to add a notification, instead call a specific method to dynamically
 * load an all ready to go notification for your needs.
 *
 * @see Channels
 */
public final class NotificationHelper {

    /**
     * Each ID names one notification slot. Posting a second notification under an ID already
     * showing replaces the first, so pairs that share an ID, such as a service's progress and its
     * error, never appear side by side.
     */
    public static final int       UPDATE_DATA_NOTI_ID = 4325549;

    public static final int    SCHEDULE_REMINDER_NOTI_ID = 4325550;

    /**
     * SCHEDULE_NOTI_ID is also the request code of the PendingIntent used by both schedule
     * notifications, which keeps them apart from the request-code-0 intent the other notifications
     * share.
     */
    public static final int                SCHEDULE_NOTI_ID = 4325548;
    public static final int                UPDATE_TOKEN_NOTI_ID = 4325547;

    /**
     * The decimal string of this ID also serves as NC_COMMON_ID, the common channel's ID.
     */
    private static final int       ENABLE_LOCATION_NOTI_ID = 4325543;
    private static final int    MISSING_PERMISSIONS_NOTI_ID = 4325546;

    /**
     * Non-null only while a location dialog exists. A non-null value makes enableLocationAlert
     * skip building another one, and both the dismiss listener and onActivityDestroy set it back
     * to null.
     */
    private static AlertDialog location_dialog;

    /**
     * Drops the dialog reference when the activity is destroyed, so the next visible-state call to
     * enableLocationAlert builds a fresh dialog instead of being blocked by the stale reference.
     */
    public static void onActivityDestroy() {
        location_dialog = null;
    }

    /**
     * Either a dialog or a notification is triggered depending on whether the app is visible
     *
     * @param context the context
     */
    public static void enableLocationAlert( @NonNull final Context context )
    {
        Resources resources = context.getResources();

        // When the app is not visible, a notification is posted and its tap is delivered as a
        // broadcast to DataReceiver. When the app is visible, a dialog is shown instead, but only
        // if none is already up.
        if (!TheApplication.isAppVisible(context) ) {
            Intent intent = SC.INTENT.makeIntent(SC.INTENT.NOTIFICATION_LOCATION_CLICK,
                                                 context, DataReceiver.class)
                                     .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                               Intent.FLAG_ACTIVITY_NEW_TASK |
                                               Intent.FLAG_ACTIVITY_CLEAR_TOP);

            NotificationCompat.Builder builder = getBuilder(context, NC_COMMON_ID);

            builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, 0));
            builder.setContentTitle(resources.getString(R.string.nt_enable_location_title));
            builder.setContentText(resources.getString(R.string.nt_enable_location_text));
            builder.setSmallIcon(R.drawable.vector_location_off);

            showNotification(context, ENABLE_LOCATION_NOTI_ID, builder.build());
        } else if (location_dialog == null) {
            /* Ask the user to open the location settings */
            final Intent open_location_settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                                              Intent.FLAG_ACTIVITY_NEW_TASK |
                                                              Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context, R.style.AlertDialog);

            dialog_builder.setMessage(resources.getString(R.string.ad_enable_location));
            // The dialog cannot be closed by back or an outside tap. It goes away only through the
            // OK button, which also opens the location settings, or through disableLocationAlert.
            dialog_builder.setCancelable(false);
            dialog_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, int id) {
                    context.startActivity(open_location_settings);
                }
            });
            // Clearing the field on every dismissal, whatever the cause, lets a later
            // enableLocationAlert call show the dialog again.
            dialog_builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    location_dialog = null;
                }
            });
            // The dialog is stored before it is shown, so disableLocationAlert can find and
            // dismiss it.
            location_dialog = dialog_builder.create();

            location_dialog.show();
        }
    }

    /**
     * Disable the dialog or the notification alerting location settings.
     *
     * @param context the context
     */
    public static void disableLocationAlert( @NonNull final Context context )
    {
        // Both forms of the alert are cleared, because the caller need not know which one
        // enableLocationAlert chose. Dismissing the dialog runs its dismiss listener, which resets
        // location_dialog.
        if (location_dialog != null) {
            location_dialog.dismiss();
        }

        hideNotification(context, ENABLE_LOCATION_NOTI_ID);
    }

    public static final int       DOWNLOAD_SERVICE_NOTI_ID = 4325544;
    /**
     * Channel ID for download and update notifications, the decimal string of
     * DOWNLOAD_SERVICE_NOTI_ID. It must equal the ID registered in Channels.createAllChannels, or
     * newer Android releases will not display the notification.
     */
    private static final String         NC_UPDATE_ID = String.valueOf(DOWNLOAD_SERVICE_NOTI_ID);

    /**
     * Builds the notification without posting it, so a caller can post it elsewhere;
     * invalidateDownloadServiceNotification posts it under DOWNLOAD_SERVICE_NOTI_ID. Passing
     * Integer.MIN_VALUE as current_progress makes the bar indeterminate. For example, (3, 10)
     * draws a bar 30 percent full, while (Integer.MIN_VALUE, 10) draws an animated bar with no
     * level.
     */
    public static Notification getDownloadServiceNotification(final Context context, final int current_progress,
                                                              final int max_progress)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_UPDATE_ID);

        builder.setContentIntent(getStartAppPendingIntent(context));
        builder.setContentTitle(resources.getString(R.string.nt_update_service_working_title));
        builder.setProgress(max_progress, current_progress, current_progress == Integer.MIN_VALUE);
        builder.setSmallIcon(R.drawable.vector_download);

        return builder.build();
    }

    /**
     * Re-posting under the same ID replaces the notification in place, which is how each progress
     * step reaches the shade without stacking new entries.
     */
    public static void invalidateDownloadServiceNotification(final Context context, final int current_progress,
                                                             final int max_progress)
    {
        showNotification(context, DOWNLOAD_SERVICE_NOTI_ID, getDownloadServiceNotification(context, current_progress, max_progress));
    }

    /**
     * Posts under DOWNLOAD_SERVICE_NOTI_ID, so it replaces the progress notification, and
     * hideDownloadServiceNotification removes whichever of the two is showing. Its tap goes to
     * DataReceiver as a broadcast.
     */
    public static void showDownloadServiceErrorNotification(final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_UPDATE_ID);
        Intent intent = SC.INTENT.makeIntent(SC.INTENT.NOTIFICATION_DOWNLOAD_ERROR_CLICK, context, DataReceiver.class)
                                 .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                           Intent.FLAG_ACTIVITY_NEW_TASK |
                                           Intent.FLAG_ACTIVITY_CLEAR_TOP);

        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, 0));
        builder.setContentTitle(resources.getString(R.string.nt_update_service_error_title));
        builder.setContentText(resources.getString(R.string.nt_service_no_internet_text));
        builder.setSmallIcon(R.drawable.vector_warning);

        showNotification(context, DOWNLOAD_SERVICE_NOTI_ID, builder.build());
    }

    public static void hideDownloadServiceNotification(final Context context)
    {
        hideNotification(context, DOWNLOAD_SERVICE_NOTI_ID);
    }


    public static final int       UPLOAD_SERVICE_NOTI_ID = 4325545;
    /**
     * Channel ID for upload notifications, the decimal string of UPLOAD_SERVICE_NOTI_ID.
     * showUpdateDataNotification uses it too.
     */
    private static final String           NC_SEND_ID = String.valueOf(UPLOAD_SERVICE_NOTI_ID);

    /**
     * Same construction as getDownloadServiceNotification but on the send channel, with the upload
     * title and icon. Integer.MIN_VALUE as current_progress again selects an indeterminate bar.
     */
    public static Notification getUploadServiceNotification(final Context context, final int current_progress,
                                                            final int max_progress)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_SEND_ID);

        builder.setContentIntent(getStartAppPendingIntent(context));
        builder.setContentTitle(resources.getString(R.string.nt_send_service_working_title));
        builder.setProgress(max_progress, current_progress, (current_progress == Integer.MIN_VALUE));
        builder.setSmallIcon(R.drawable.vector_upload);

        return builder.build();
    }

    public static void invalidateUploadServiceNotification(final Context context, final int current_progress,
                                                           final int max_progress)
    {
        showNotification(context, UPLOAD_SERVICE_NOTI_ID, getUploadServiceNotification(context, current_progress, max_progress));
    }

    /**
     * Shares UPLOAD_SERVICE_NOTI_ID with the upload progress notification, so it takes that
     * notification's place rather than adding a second entry.
     */
    public static void showUploadServiceErrorNotification(final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_SEND_ID);
        Intent intent = SC.INTENT.makeIntent(SC.INTENT.NOTIFICATION_UPLOAD_ERROR_CLICK, context,  DataReceiver.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

        builder.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, 0));
        builder.setContentTitle(resources.getString(R.string.nt_send_service_error_title));
        builder.setContentText(resources.getString(R.string.nt_service_no_internet_text));
        builder.setSmallIcon(R.drawable.vector_warning);

        showNotification(context, UPLOAD_SERVICE_NOTI_ID, builder.build());
    }

    public static void hideUploadServiceNotification(final Context context)
    {
        hideNotification(context, UPLOAD_SERVICE_NOTI_ID);
    }

    /**
     * A tap opens the app through the shared request-code-0 PendingIntent from
     * getStartAppPendingIntent.
     */
    public static void showMissingPermissionsNotification(@NonNull final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_COMMON_ID);

        builder.setContentIntent(getStartAppPendingIntent(context));
        builder.setContentTitle(resources.getString(R.string.nt_missing_permissions_title));
        builder.setContentText(resources.getString(R.string.nt_missing_permissions_text));
        builder.setSmallIcon(R.drawable.vector_key);

        showNotification(context, MISSING_PERMISSIONS_NOTI_ID, builder.build());
    }

    public static void hideMissingPermissionsNotification(@NonNull final Context context)
    {
        hideNotification(context, MISSING_PERMISSIONS_NOTI_ID);
    }

    /**
     * Returned without being posted. It has no content intent and no body text, and it sits on the
     * update channel.
     */
    public static Notification getUpdateTokenNotification(final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_UPDATE_ID);

        builder.setContentTitle(resources.getString(R.string.nt_send_service_working_title));

        builder.setSmallIcon(R.drawable.vector_download);

        return builder.build();
    }

    public static void showScheduleNotification(@NonNull final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_COMMON_ID);
        Intent intent = getStartAppIntent(context);

        // Extras do not take part in PendingIntent matching, so the schedule notifications take
        // their own request code: with 0 this extra would be written into the pending intent
        // that every other notification opens the app with.
        intent.putExtra(TheActivity.INTENT_REDIRECT, TheActivity.REDIRECT_SCHEDULE_FRAGMENT);

        // FLAG_UPDATE_CURRENT writes the redirect extra into any PendingIntent that already exists
        // under this request code, so the extra is always present when the notification is tapped.
        builder.setContentIntent(PendingIntent.getActivity(context, SCHEDULE_NOTI_ID, intent,
                                 PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentTitle(resources.getString(R.string.nt_schedule_title));
        builder.setContentText(resources.getString(R.string.nt_schedule_text));
        builder.setSmallIcon(R.drawable.vector_schedule);

        showNotification(context, SCHEDULE_NOTI_ID, builder.build());
    }

    public static void hideScheduleNotification(@NonNull final Context context)
    {
        hideNotification(context, SCHEDULE_NOTI_ID);
    }

    /**
     * Uses the same request code and redirect extra as showScheduleNotification, so tapping either
     * opens the schedule fragment. It posts under SCHEDULE_REMINDER_NOTI_ID, so both notifications
     * can be visible at once.
     */
    public static void showScheduleDailyReminderNotification(@NonNull final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_COMMON_ID);
        Intent intent = getStartAppIntent(context);

        intent.putExtra(TheActivity.INTENT_REDIRECT, TheActivity.REDIRECT_SCHEDULE_FRAGMENT);

        // Overrides the ongoing flag that getBuilder sets, so the user can swipe this reminder
        // away.
        builder.setOngoing(false);
        builder.setContentIntent(PendingIntent.getActivity(context, SCHEDULE_NOTI_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentTitle(resources.getString(R.string.nt_schedule_daily_reminder_title));
        builder.setContentText(resources.getString(R.string.nt_schedule_daily_reminder_text));
        builder.setSmallIcon(R.drawable.vector_schedule);

        showNotification(context, SCHEDULE_REMINDER_NOTI_ID, builder.build());
    }

    public static void hideScheduleDailyReminderNotification(@NonNull final Context context)
    {
        hideNotification(context, SCHEDULE_REMINDER_NOTI_ID);
    }

    /**
     * Posted on the send channel under its own ID, UPDATE_DATA_NOTI_ID, so it does not replace the
     * upload progress notification.
     */
    public static void showUpdateDataNotification(@NonNull final Context context)
    {
        Resources resources = context.getResources();
        NotificationCompat.Builder builder = getBuilder(context, NC_SEND_ID);

        builder.setContentIntent(getStartAppPendingIntent(context));
        builder.setContentTitle(resources.getString(R.string.nt_update_data_check_title));
        builder.setContentText(resources.getString(R.string.nt_update_data_check_text));
        builder.setSmallIcon(R.drawable.vector_cloud_upload);

        showNotification(context, UPDATE_DATA_NOTI_ID, builder.build());
    }

    public static void hideUpdateDataNotification(@NonNull final Context context)
    {
        hideNotification(context, UPDATE_DATA_NOTI_ID);
    }

    /**
     * Shared starting point for every notification. It marks the notification ongoing (the user
     * cannot swipe it away unless a caller clears the flag), local-only (not bridged to other
     * devices) and auto-cancel (removed when tapped). It also sets the primary tint and a large
     * icon decoded from resources on each call. Callers then add the title, text, small icon and
     * content intent.
     */
    private static NotificationCompat.Builder getBuilder( @NonNull final Context context, @NonNull final String notification_channel_id )
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification_channel_id);

        builder.setOngoing(true);
        builder.setLocalOnly(true);
        builder.setAutoCancel(true);
        builder.setColor(SC.Color.PRIMARY);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_rectangle));

        return builder;
    }

    /**
     * NotificationManager.notify with an ID already showing replaces that notification, so callers
     * never need to cancel before updating.
     */
    private static void showNotification( @NonNull  final Context context,
                                          final    int id,
                                          @NonNull final Notification nt)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(id, nt);
    }

    private static void hideNotification( @NonNull final Context context,
                                          final    int id)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.cancel(id);
    }

    @NonNull
    private static Intent getStartAppIntent( @NonNull final Context context )
    {
        // SINGLE_TOP together with CLEAR_TOP brings an existing TheActivity forward and removes
        // activities above it instead of stacking a new instance. NEW_TASK allows the start from a
        // non-activity context, such as a receiver or service.
        return (new Intent(context, TheActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static PendingIntent getStartAppPendingIntent( @NonNull final Context context )
    {
        // Request code 0 with no flags returns any existing matching pending intent unchanged;
        // the schedule notifications keep theirs under another request code.
        return PendingIntent.getActivity(context, 0, getStartAppIntent(context), 0);
    }

    /* Below are utilities for notification channels */

    private static final String         NC_COMMON_ID = String.valueOf(ENABLE_LOCATION_NOTI_ID);

    /**
     * Creation of notification channels was added in API 26.
     *
     * If a notification is requested by a method this class which is sent to the system with
     * its associated notification channel ID, and such notification channel ID is not registered
     * yet the system will ignore the notification.
     *
     * So here is all the list of registered channels
     */
    public static final class Channels {

        /**
         * Initialize all required channels within this class. Note that you still need to actually
         * create and show a notification on the constructed id
         */
        public static void createAllChannels( @NonNull final Context context )
        {
            // Notification channels exist only from Android 8.0. On earlier releases notifications
            // post without a channel, so nothing needs registering.
            if (!SC.isGTEOreo()) {
                return;
            }

            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources resources = context.getResources();
            List<NotificationChannel> channels = new LinkedList<>();

            // One channel for each ID string that callers pass to getBuilder: common, update and
            // send.
            channels.add(new NotificationChannel(NC_COMMON_ID,
                                                 resources.getString(R.string.nc_common),
                                                 NotificationManager.IMPORTANCE_DEFAULT));

            channels.add(new NotificationChannel(NC_UPDATE_ID,
                                                 resources.getString(R.string.nc_update),
                                                 NotificationManager.IMPORTANCE_DEFAULT));

            channels.add(new NotificationChannel(NC_SEND_ID,
                                                 resources.getString(R.string.nc_send),
                                                 NotificationManager.IMPORTANCE_DEFAULT));

            // The defaults are applied before createNotificationChannels. Once a channel exists,
            // the system keeps its sound, light and vibration behaviour as first created.
            for (NotificationChannel nc: channels) {
                setChannelDefaults(nc);
            }

            nManager.createNotificationChannels(channels);
        }

        /**
         * Channel setters exist only from Android 8.0; the isGTEOreo guard in createAllChannels
         * ensures this is never reached earlier.
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        private static void setChannelDefaults( @NonNull final NotificationChannel nc )
        {
            // Every channel is silent and unobtrusive: no launcher badge, no light, no vibration
            // and no sound.
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            nc.setSound(null, null);
        }
    }
}
