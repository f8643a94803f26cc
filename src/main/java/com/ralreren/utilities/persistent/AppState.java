/*
 * Keeps the signed-in user's identity, permission flags, sync timing and version markers in one
 * private SharedPreferences file, and runs the app-wide login, logout and upgrade sequences. Each
 * accessor opens the same file by name and reads or writes one key, with Integer.MIN_VALUE marking
 * an unset id or timestamp. onLoggedIn stores the user before signalling the upload and download
 * services, because signalServices does nothing without a stored user id. onLoggedOut clears the
 * id first, then tears down alarms, services, notifications, files, SyncState and the model
 * stores. checkForVersionsUpdate compares the stored version markers with the running build and
 * may force a logout before recording the new markers.
 */
package com.ralreren.utilities.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralreren.Controller;
import com.ralreren.TheApplication;
import com.ralreren.fragments.screen.LoginFragment;
import com.ralreren.models.Job;
import com.ralreren.models.JobTemplate;
import com.ralreren.models.JobTemplateStore;
import com.ralreren.models.Manufacturer;
import com.ralreren.models.Poll;
import com.ralreren.models.Store;
import com.ralreren.models.StoreInfo;
import com.ralreren.models.Visit;
import com.ralreren.models.network.CookieWrapper;
import com.ralreren.services.DownloadService;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.AlarmHelper;
import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.NotificationHelper;

import java.io.File;
import java.util.Calendar;

@SuppressWarnings({"ConstantConditions"})
public final class AppState {

    // Preference keys are short opaque strings. Each must stay distinct within PREF_NAME's file
    // and keep its value across releases, or previously stored data can no longer be found.
    private static final String ANDROID_SDK_VERSION = "b";

    private static final String APP_VERSION_CODE = "a";

    // Compared with the value stored under APP_VERSION_CODE. Raising it makes isVersionUpdate true
    // once on the next checkForVersionsUpdate, after which finishUpdateVersions stores the new
    // value.
    private static final int APP_VERSION = 71;

    // Both sync timestamps hold epoch milliseconds as longs. Clearing them writes
    // Integer.MIN_VALUE widened to -2147483648L, which makes the three-hour checks pass at once.
    private static final String LAST_UPLOAD_TIMESTAMP = "d";

    private static final String LAST_DOWNLOAD_TIMESTAMP = "e";

    private static final String LOGGED_USER_ID = "c";

    private static final String LOGGED_NAME = "f";

    private static final String LOGGED_EMAIL = "g";

    private static final String LOGGED_PROFILE_IMG_URL = "h";

    private static final String LOGGED_COMPANY_ID = "i";

    private static final String FIREBASE_TOKEN = "j";

    private static final String LANGUAGE = "k";

    private static final String PERMISSION_ADD_STORE = "m";

    private static final String PERMISSION_VISIT_IMAGES = "n";

    private static final String PERMISSION_VISIT_EDIT = "o";

    private static final String PERMISSION_VISIT_EDIT_PERIOD = "p_v_e_p";

    private static final String PERMISSION_FINISH_POLL_WITHOUT_DATA = "p";

    private static final String PERMISSION_ADD_TASK = "p_a_t";

    private static final String PERMISSION_ADD_SUBTASK = "q";

    private static final String PERMISSION_ADD_IMAGE_LIBRARY = "p_a_i_l";

    private static final String SCHEDULE_DAILY_REMINDER_TIMESTAMP = "r";

    // Shared by every accessor here. SyncState uses a differently named file, so its short keys do
    // not clash with these.
    private static final String PREF_NAME = "movemaras";

    // Passes forced through unchanged to both services. It returns before either is signalled
    // while no user id is stored, so calling it after onLoggedOut signals nothing.
    public static void signalServices(final Context context, final boolean forced) {
        if (!AppState.isLoggedIn(context)) {
            return;
        }

        UploadService.signal(context, forced);
        DownloadService.signal(context, forced);
    }

    // isVersionUpdate decides and versionUpdate acts and then records the new markers, so repeat
    // calls on the same build and SDK do nothing further.
    public static void checkForVersionsUpdate(final Context context) {
        if (AppState.isVersionUpdate(context)) {
            AppState.versionUpdate(context);
        }
    }

    private static boolean isVersionUpdate(final Context context) {
        // A missing key reads as Integer.MIN_VALUE, which differs from APP_VERSION and from any
        // real SDK level, so a fresh install counts as an update. A change in either the app
        // version or the platform SDK triggers it.
        final int appVersionChanged = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.APP_VERSION_CODE, Integer.MIN_VALUE) != AppState.APP_VERSION ? 1 : 0;
        final int sdkVersionChanged = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.ANDROID_SDK_VERSION, Integer.MIN_VALUE) != Build.VERSION.SDK_INT ? 1 : 0;
        return appVersionChanged != 0 || sdkVersionChanged != 0;
    }

    private static void finishUpdateVersions(final Context context) {
        // Both markers go through one editor, so they are committed together.
        final SharedPreferences.Editor editor = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(AppState.APP_VERSION_CODE, AppState.APP_VERSION);
        editor.putInt(AppState.ANDROID_SDK_VERSION, Build.VERSION.SDK_INT);
        editor.apply();
    }

    private static void versionUpdate(final Context context) {
        try {
            // Integer.MIN_VALUE means no version was ever stored, so a fresh install skips the
            // logout below. A stored value such as 12 passes both tests and logs the user out,
            // while 14 or later keeps the session.
            final int appVersion = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.APP_VERSION_CODE, Integer.MIN_VALUE);

            if (appVersion != Integer.MIN_VALUE) {
                if (appVersion < 14) {
                    // The controller can be null, so the login screen is shown only when one is
                    // returned. The logout below happens either way.
                    final Controller controller = TheApplication.getAppController(context);
                    if (controller != null) {
                        controller.replaceFirstFragment(LoginFragment.newInstance());
                    }

                    AppState.onLoggedOut(context);
                }
            }
        } catch (Exception ex) {
            // ignored; channels and versions are still updated below
        }

        // Placed after the try block so that channels are created on every detected change,
        // including fresh installs and SDK-only changes.
        NotificationHelper.Channels.createAllChannels(context);

        // Recorded last, so if channel creation throws, the markers stay old and the next check
        // runs the update again.
        AppState.finishUpdateVersions(context);
    }

    public static void clearUploadTimestamp(final Context context) {
        // Writes Integer.MIN_VALUE instead of removing the key. Both read the same because the
        // getter's default is the same value.
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(AppState.LAST_UPLOAD_TIMESTAMP, Integer.MIN_VALUE).apply();
    }

    public static void updateUploadTimestamp(final Context context) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(AppState.LAST_UPLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    // needed once three hours have passed since the last upload
    public static boolean isUploadNeeded(final Context context) {
        // Example: after clearUploadTimestamp, the stored -2147483648 plus 10800000 gives
        // -2136683648, which is below any current time, so an upload is due at once. After
        // updateUploadTimestamp the result stays false for 10,800,000 ms.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getLong(AppState.LAST_UPLOAD_TIMESTAMP, Integer.MIN_VALUE) + 10800000L < System.currentTimeMillis();
    }

    public static void clearDownloadTimestamp(final Context context) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(AppState.LAST_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE).apply();
    }

    public static void updateDownloadTimestamp(final Context context) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(AppState.LAST_DOWNLOAD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    // needed once three hours have passed since the last download
    public static boolean isDownloadNeeded(final Context context) {
        // Same arithmetic as isUploadNeeded, applied to the download timestamp.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getLong(AppState.LAST_DOWNLOAD_TIMESTAMP, Integer.MIN_VALUE) + 10800000L < System.currentTimeMillis();
    }

    // The user is stored first so that signalServices, which returns early without a logged-in
    // user, really signals both services with forced set to true. The four flags covered by
    // resetPermissions start at 0 so that none carry over from a previous account.
    public static void onLoggedIn(final Context context, final int user_id, final int company_id, final String name, final String email, final String profile_img_url) {
        AppState.setLoggedIn(context, user_id, company_id, name, email, profile_img_url);

        AppState.resetPermissions(context);

        AlarmHelper.scheduleAll(context);

        AppState.signalServices(context, true);

        LocationHelper.checkForEnabledLocation(context, false);
    }

    public static void onLoggedOut(final Context context) {
        // Clearing the id first makes isLoggedIn false for the rest of this sequence. The company
        // id argument is ignored on this path, and the name, email, image and company entries are
        // removed.
        AppState.setLoggedIn(context, Integer.MIN_VALUE, Integer.MIN_VALUE);

        AppState.resetPermissions(context);

        AlarmHelper.cancelAll(context);

        // Each service is wiped only if its static instance is currently set.
        if (DownloadService.instance != null) {
            DownloadService.instance.wipe();
        }

        if (UploadService.instance != null) {
            UploadService.instance.wipe();
        }

        NotificationHelper.disableLocationAlert(context);
        NotificationHelper.hideDownloadServiceNotification(context);
        NotificationHelper.hideUploadServiceNotification(context);
        NotificationHelper.hideScheduleNotification(context);
        NotificationHelper.hideUpdateDataNotification(context);
        NotificationHelper.hideScheduleDailyReminderNotification(context);

        // Clearing both timestamps makes isUploadNeeded and isDownloadNeeded return true right
        // after the next login.
        AppState.clearUploadTimestamp(context);
        AppState.clearDownloadTimestamp(context);

        SC.clearDirectory(new File(SC.storage_dir_path));

        // Resets every SyncState timestamp and status, so the next account starts with nothing
        // recorded as synced.
        SyncState.onLogout(context);

        CookieWrapper.wipe(context);
        Store.wipe(context);
        Poll.wipe(context);
        Visit.wipe(context);
        Manufacturer.wipe(context);
        StoreInfo.wipe(context);
        JobTemplate.wipe(context);
        JobTemplateStore.wipe(context);
        Job.wipe(context);
    }

    // The varargs carry name, email and image URL, in that order. When user_id is not
    // Integer.MIN_VALUE, at least three values are required or data[2] throws
    // ArrayIndexOutOfBoundsException. Passing Integer.MIN_VALUE is the logout form and needs no
    // data.
    private static void setLoggedIn(final Context context, final int user_id, final int company_id, final String... data) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(AppState.LOGGED_USER_ID, user_id);
        if (user_id == Integer.MIN_VALUE) {
            editor.remove(AppState.LOGGED_NAME);
            editor.remove(AppState.LOGGED_EMAIL);
            editor.remove(AppState.LOGGED_PROFILE_IMG_URL);
            editor.remove(AppState.LOGGED_COMPANY_ID);
        } else {
            editor.putString(AppState.LOGGED_NAME, data[0]);
            editor.putString(AppState.LOGGED_EMAIL, data[1]);
            editor.putString(AppState.LOGGED_PROFILE_IMG_URL, data[2]);
            editor.putInt(AppState.LOGGED_COMPANY_ID, company_id);
        }
        editor.apply();
    }

    public static boolean isLoggedIn(final Context context) {
        // Both AppState.signalServices and SyncState.validate rely on this comparison of the
        // stored id with Integer.MIN_VALUE.
        return AppState.getLoggedUserId(context) != Integer.MIN_VALUE;
    }

    public static int getLoggedUserId(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.LOGGED_USER_ID, Integer.MIN_VALUE);
    }

    public static String getLoggedName(final Context context) {
        // Returns an empty string when nobody is logged in, since logout removes these keys. The
        // email and image URL getters behave the same way.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getString(AppState.LOGGED_NAME, "");
    }

    public static String getLoggedEmail(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getString(AppState.LOGGED_EMAIL, "");
    }

    public static String getLoggedProfileImgUrl(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getString(AppState.LOGGED_PROFILE_IMG_URL, "");
    }

    public static int getCompanyId(final Context context) {
        // Returns Integer.MIN_VALUE when logged out, so none of the fixed-number company
        // comparisons below match.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.LOGGED_COMPANY_ID, Integer.MIN_VALUE);
    }

    // Each of these checks compares the stored company id with one fixed number and is false while
    // logged out.
    private static boolean isCleverBook(final Context context) {
        return AppState.getCompanyId(context) == 5;
    }

    private static boolean isProfi(final Context context) {
        return AppState.getCompanyId(context) == 4;
    }

    private static boolean isCima(final Context context) {
        return AppState.getCompanyId(context) == 13;
    }

    private static boolean isDemo1(final Context context) {
        return AppState.getCompanyId(context) == 1;
    }

    private static boolean isDemo2(final Context context) {
        return AppState.getCompanyId(context) == 2;
    }

    public static void resetPermissions(final Context context) {
        // Sets the add-store, visit-images, visit-edit and finish-poll flags to 0. The add-task,
        // add-subtask, library-image and edit-period values keep whatever was stored before.
        final SharedPreferences.Editor editor = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(AppState.PERMISSION_ADD_STORE, 0);
        editor.putInt(AppState.PERMISSION_VISIT_IMAGES, 0);
        editor.putInt(AppState.PERMISSION_VISIT_EDIT, 0);
        editor.putInt(AppState.PERMISSION_FINISH_POLL_WITHOUT_DATA, 0);
        editor.apply();
    }

    public static void setPermissionAddStore(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_ADD_STORE, value).apply();
    }

    public static boolean hasPermissionAddStore(final Context context) {
        // Only a stored 1 grants the permission; 0, any other number or a missing key denies it.
        // The same rule applies to each permission check below.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_ADD_STORE, 0) == 1;
    }

    public static void setPermissionVisitImages(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_VISIT_IMAGES, value).apply();
    }

    public static boolean hasPermissionVisitImages(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_VISIT_IMAGES, 0) == 1;
    }

    public static void setPermissionVisitEdit(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_VISIT_EDIT, value).apply();
    }

    public static boolean hasPermissionVisitEdit(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_VISIT_EDIT, 0) == 1;
    }

    public static void setPermissionVisitEditPeriod(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_VISIT_EDIT_PERIOD, value).apply();
    }

    // defaults to eight hours
    public static int getPermissionVisitEditPeriod(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_VISIT_EDIT_PERIOD, 28800000);
    }

    public static void setPermissionFinishPollWithoutData(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_FINISH_POLL_WITHOUT_DATA, value).apply();
    }

    public static boolean hasPermissionToFinishPollWithoutData(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_FINISH_POLL_WITHOUT_DATA, 0) == 1;
    }

    public static void setPermissionAddTask(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_ADD_TASK, value).apply();
    }

    public static boolean hasPermissionToAddTask(final Context context) {
        // Unlike the other flags, this one defaults to 1, so adding tasks is allowed until some
        // other value is stored. resetPermissions does not touch it.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_ADD_TASK, 1) == 1;
    }

    public static void setPermissionAddSubtask(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_ADD_SUBTASK, value).apply();
    }

    public static boolean hasPermissionToAddSubtask(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_ADD_SUBTASK, 0) == 1;
    }

    public static void setPermissionAddImageFromLibrary(final Context context, final int value) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(AppState.PERMISSION_ADD_IMAGE_LIBRARY, value).apply();
    }

    public static boolean getPermissionAddImageFromLibrary(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getInt(AppState.PERMISSION_ADD_IMAGE_LIBRARY, 0) == 1;
    }

    public static boolean hasPermissionToUseInAppCamera(final Context context) {
        // Decided by company id alone rather than by a stored flag, so no setter here changes the
        // result. isDefaultProductStatusOutOfStock below works the same way.
        return AppState.isCima(context);
    }

    public static boolean isDefaultProductStatusOutOfStock(final Context context) {
        return AppState.isCleverBook(context);
    }

    public static String getFirebaseToken(final Context context) {
        // Returns null when no token has been stored and after the key is set to null. getLanguage
        // below also defaults to null.
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getString(AppState.FIREBASE_TOKEN, null);
    }

    public static void setFirebaseToken(final Context context, final String token) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putString(AppState.FIREBASE_TOKEN, token).apply();
    }

    public static String getLanguage(final Context context) {
        return context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getString(AppState.LANGUAGE, null);
    }

    public static void setLanguage(final Context context, final String language) {
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putString(AppState.LANGUAGE, language).apply();
    }

    public static boolean shouldDisplayScheduleDailyReminderNotification(final Context context) {
        // A missing timestamp reads as Integer.MIN_VALUE, so a reminder that was never recorded
        // always qualifies.
        final long timestamp = context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).getLong(AppState.SCHEDULE_DAILY_REMINDER_TIMESTAMP, Integer.MIN_VALUE);
        final Calendar cal = Calendar.getInstance();
        // Only the hour changes; minutes and seconds keep the current time. If the start hour were
        // 8 and it is 14:25, the threshold is 08:25 today. A reminder recorded yesterday then
        // returns true, and one recorded at 09:00 today returns false.
        cal.set(Calendar.HOUR_OF_DAY, SC.WORKING_DAY_START);
        return timestamp < cal.getTimeInMillis();
    }

    public static void onDisplayScheduleDailyReminderNotification(final Context context) {
        // Storing the current time keeps shouldDisplayScheduleDailyReminderNotification false
        // until the next day's threshold passes this moment.
        context.getSharedPreferences(AppState.PREF_NAME, Context.MODE_PRIVATE).edit().putLong(AppState.SCHEDULE_DAILY_REMINDER_TIMESTAMP, System.currentTimeMillis()).apply();
    }
}
