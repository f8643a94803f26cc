/*
 * Records, for each sync area, when the last successful upload or download happened and the status
 * and time of the latest attempt, all in its own SharedPreferences file. Two method families share
 * each area. on...(Context) and on...(Context, long) set a last-successful timestamp, while
 * on...(Context, int) and get...State go through the private setState and getState pair on a
 * status key and an attempt-time key. onLogout writes the same values the getters fall back on, so
 * a cleared area reads exactly like one never written. validate applies that reset when AppState
 * reports no logged-in user.
 */
package com.ralreren.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;

public class SyncState {

    /**
     * This file is separate from AppState's, so the short keys below only need to be unique here.
     */
    private static final String PREF_NAME = "ss";

    /**
     * Each area's attempt-time key and status key are written together by setState and read
     * together by getState.
     */
    private static final String STORES_UPLOAD_TIMESTAMP = "aa";

    private static final String STORES_UPLOAD_STATUS = "ab";

    private static final String VISITS_UPLOAD_TIMESTAMP = "ba";

    private static final String VISITS_UPLOAD_STATUS = "bb";

    private static final String SCHEDULE_UPLOAD_TIMESTAMP = "ca";

    private static final String SCHEDULE_UPLOAD_STATUS = "cb";

    private static final String STORE_INFO_DOWNLOAD_TIMESTAMP = "da";

    private static final String STORE_INFO_DOWNLOAD_STATUS = "db";

    private static final String STORES_DOWNLOAD_TIMESTAMP = "ea";

    private static final String STORES_DOWNLOAD_STATUS = "eb";

    private static final String POLLS_DOWNLOAD_TIMESTAMP = "fa";

    private static final String POLLS_DOWNLOAD_STATUS = "fb";

    private static final String VISITS_DOWNLOAD_TIMESTAMP = "ga";

    private static final String VISITS_DOWNLOAD_STATUS = "gb";

    private static final String MANUFACTURERS_DOWNLOAD_TIMESTAMP = "ha";

    private static final String MANUFACTURERS_DOWNLOAD_STATUS = "hb";

    private static final String SCHEDULE_DOWNLOAD_TIMESTAMP = "ia";

    private static final String SCHEDULE_DOWNLOAD_STATUS = "ib";

    private static final String SETTINGS_DOWNLOAD_TIMESTAMP = "ja";

    private static final String SETTINGS_DOWNLOAD_STATUS = "jb";

    /**
     * Last-successful timestamps. The settings area has no entry here, only an attempt State.
     */
    private static final String STORES_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP = "a";

    private static final String VISITS_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP = "b";

    private static final String SCHEDULE_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP = "c";

    private static final String STORE_INFO_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP = "d";

    private static final String STORES_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP = "e";

    private static final String POLLS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP = "f";

    private static final String VISITS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP = "g";

    private static final String MANUFACTURERS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP = "h";

    private static final String SCHEDULE_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP = "i";

    /**
     * Status codes stored under the status keys. UNSUCCESSFUL is also the default for a missing
     * status, so an area that was never attempted reads as failed.
     */
    public static final int SUCCESSFUL = 1;

    public static final int UNSUCCESSFUL = 2;

    public static long getStoresLastUploadTimestamp(final Context context) {
        // Integer.MIN_VALUE, read as the long -2147483648, means no successful upload since
        // install or since the last onLogout.
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.STORES_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    /**
     * Upload success times come from the caller, whereas download success methods stamp
     * System.currentTimeMillis(). Java picks this overload only for a long argument:
     * onStoresUpload(context, 1) reaches the int status overload, while onStoresUpload(context,
     * 1L) stores timestamp 1.
     */
    public static void onStoresUpload(final Context context, final long last_successful_upload_timestamp) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.STORES_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, last_successful_upload_timestamp).apply();
    }

    public static long getVisitsLastUploadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.VISITS_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onVisitsUpload(final Context context, final long last_successful_upload_timestamp) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.VISITS_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, last_successful_upload_timestamp).apply();
    }

    public static long getScheduleLastUploadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.SCHEDULE_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onScheduleUpload(final Context context, final long last_successful_upload_timestamp) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.SCHEDULE_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, last_successful_upload_timestamp).apply();
    }

    /**
     * The store-info, stores, polls, visits, manufacturers and schedule downloads follow this
     * getter and setter pair, each with its own key.
     */
    public static long getStoreInfoLastDownloadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.STORE_INFO_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    /**
     * Success is stamped with the device clock at the moment of the call, not with a server time.
     */
    public static void onStoreInfoDownload(final Context context) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.STORE_INFO_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static long getStoresLastDownloadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.STORES_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onStoresDownload(final Context context) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.STORES_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static long getPollsLastDownloadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.POLLS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onPollsDownload(final Context context) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.POLLS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static long getVisitsLastDownloadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.VISITS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onVisitsDownload(final Context context) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.VISITS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static long getManufacturersLastDownloadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.MANUFACTURERS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onManufacturersDownload(final Context context) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.MANUFACTURERS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static long getScheduleLastDownloadTimestamp(final Context context) {
        return context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).getLong(SyncState.SCHEDULE_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
    }

    public static void onScheduleDownload(final Context context) {
        context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(SyncState.SCHEDULE_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    /**
     * Each call builds a new State from storage, so changing its fields writes nothing back.
     */
    public static State getStoresUploadState(final Context context) {
        return SyncState.getState(context, SyncState.STORES_UPLOAD_STATUS, SyncState.STORES_UPLOAD_TIMESTAMP);
    }

    /**
     * The attempt time is stamped with the current clock whatever the status is. The status is
     * stored as given, with no check that it equals SUCCESSFUL or UNSUCCESSFUL.
     */
    public static void onStoresUpload(final Context context, final int status) {
        SyncState.setState(context, SyncState.STORES_UPLOAD_STATUS, SyncState.STORES_UPLOAD_TIMESTAMP, status);
    }

    public static State getVisitsUploadState(final Context context) {
        return SyncState.getState(context, SyncState.VISITS_UPLOAD_STATUS, SyncState.VISITS_UPLOAD_TIMESTAMP);
    }

    public static void onVisitsUpload(final Context context, final int status) {
        SyncState.setState(context, SyncState.VISITS_UPLOAD_STATUS, SyncState.VISITS_UPLOAD_TIMESTAMP, status);
    }

    public static State getScheduleUploadState(final Context context) {
        return SyncState.getState(context, SyncState.SCHEDULE_UPLOAD_STATUS, SyncState.SCHEDULE_UPLOAD_TIMESTAMP);
    }

    public static void onScheduleUpload(final Context context, final int status) {
        SyncState.setState(context, SyncState.SCHEDULE_UPLOAD_STATUS, SyncState.SCHEDULE_UPLOAD_TIMESTAMP, status);
    }

    public static State getStoreInfoDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.STORE_INFO_DOWNLOAD_STATUS, SyncState.STORE_INFO_DOWNLOAD_TIMESTAMP);
    }

    /**
     * Recording SUCCESSFUL here does not update the last-successful timestamp; only the
     * one-argument onStoreInfoDownload does that. The same split applies to the other areas.
     */
    public static void onStoreInfoDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.STORE_INFO_DOWNLOAD_STATUS, SyncState.STORE_INFO_DOWNLOAD_TIMESTAMP, status);
    }

    public static State getStoresDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.STORES_DOWNLOAD_STATUS, SyncState.STORES_DOWNLOAD_TIMESTAMP);
    }

    public static void onStoresDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.STORES_DOWNLOAD_STATUS, SyncState.STORES_DOWNLOAD_TIMESTAMP, status);
    }

    public static State getPollsDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.POLLS_DOWNLOAD_STATUS, SyncState.POLLS_DOWNLOAD_TIMESTAMP);
    }

    public static void onPollsDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.POLLS_DOWNLOAD_STATUS, SyncState.POLLS_DOWNLOAD_TIMESTAMP, status);
    }

    public static State getVisitsDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.VISITS_DOWNLOAD_STATUS, SyncState.VISITS_DOWNLOAD_TIMESTAMP);
    }

    public static void onVisitsDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.VISITS_DOWNLOAD_STATUS, SyncState.VISITS_DOWNLOAD_TIMESTAMP, status);
    }

    public static State getManufacturersDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.MANUFACTURERS_DOWNLOAD_STATUS, SyncState.MANUFACTURERS_DOWNLOAD_TIMESTAMP);
    }

    public static void onManufacturersDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.MANUFACTURERS_DOWNLOAD_STATUS, SyncState.MANUFACTURERS_DOWNLOAD_TIMESTAMP, status);
    }

    public static State getScheduleDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.SCHEDULE_DOWNLOAD_STATUS, SyncState.SCHEDULE_DOWNLOAD_TIMESTAMP);
    }

    public static void onScheduleDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.SCHEDULE_DOWNLOAD_STATUS, SyncState.SCHEDULE_DOWNLOAD_TIMESTAMP, status);
    }

    public static State getSettingsDownloadState(final Context context) {
        return SyncState.getState(context, SyncState.SETTINGS_DOWNLOAD_STATUS, SyncState.SETTINGS_DOWNLOAD_TIMESTAMP);
    }

    /**
     * Settings has only this attempt State, with no last-successful timestamp. onLogout resets it
     * like the others.
     */
    public static void onSettingsDownload(final Context context, final int status) {
        SyncState.setState(context, SyncState.SETTINGS_DOWNLOAD_STATUS, SyncState.SETTINGS_DOWNLOAD_TIMESTAMP, status);
    }

    public static void onLogout(final Context context) {
        // All resets share one editor and one apply, so readers see them as a single change.
        final SharedPreferences.Editor editor = context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit();

        // Writes Integer.MIN_VALUE instead of removing keys. The getters use the same default, so
        // both forms read alike.
        editor.putLong(SyncState.STORES_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.VISITS_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.SCHEDULE_LAST_SUCCESSFUL_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.STORE_INFO_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.STORES_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.POLLS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.VISITS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.MANUFACTURERS_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);
        editor.putLong(SyncState.SCHEDULE_LAST_SUCCESSFUL_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        // Each attempt State goes back to UNSUCCESSFUL at time Integer.MIN_VALUE, which matches
        // getState's defaults.
        editor.putInt(SyncState.STORES_UPLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.STORES_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.VISITS_UPLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.VISITS_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.SCHEDULE_UPLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.SCHEDULE_UPLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.STORE_INFO_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.STORE_INFO_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.STORES_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.STORES_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.POLLS_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.POLLS_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.VISITS_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.VISITS_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.MANUFACTURERS_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.MANUFACTURERS_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.SCHEDULE_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.SCHEDULE_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.putInt(SyncState.SETTINGS_DOWNLOAD_STATUS, SyncState.UNSUCCESSFUL);
        editor.putLong(SyncState.SETTINGS_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE);

        editor.apply();
    }

    /**
     * Resets all records when AppState has no user id, so an earlier session's data cannot read as
     * synced. While a user is logged in it writes nothing.
     */
    public static void validate(final Context context) {
        if (!AppState.isLoggedIn(context)) {
            SyncState.onLogout(context);
        }
    }

    private static State getState(final Context context, final String status_key, String timestamp_key) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE);

        final State state = new State();
        // A never-attempted area reports UNSUCCESSFUL at a time below any real clock value.
        state.status = sharedPreferences.getInt(status_key, SyncState.UNSUCCESSFUL);
        state.timestamp = sharedPreferences.getLong(timestamp_key, Integer.MIN_VALUE);

        return state;
    }

    private static void setState(final Context context, final String status_key, final String timestamp_key, final int status) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(SyncState.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(status_key, status);
        // One editor and one apply keep the status and its attempt time consistent as a pair.
        editor.putLong(timestamp_key, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Plain mutable holder filled by getState. timestamp is the epoch milliseconds of the latest
     * attempt, or Integer.MIN_VALUE when none is recorded.
     */
    public static final class State {

        public int status;

        public long timestamp;
    }
}
