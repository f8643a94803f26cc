/*
 * Holds process-wide static state and helpers for an Android app. onCreateContext must run first:
 * it stores the Resources object that the pixel conversions, unknown-date placeholders, thumbnail
 * width, dimension and color tables read, and it sets up the storage paths. Time helpers convert
 * between local and GMT timestamps by copying calendar wall-clock fields across time zones, and
 * they format calendars into fixed day.month.year strings. File helpers copy, move and recursively
 * empty directories. Smaller parts cover API-level checks, system service queries, digit-string
 * parsing and nested tables of fragment tags, intent actions, dimensions and colors.
 */
package com.ralreren.utilities;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.TypedValue;

import com.ralreren.R;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.network.NetworkFileManager;
import com.ralreren.utilities.network.NetworkManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

// Static Constants
public final class SC
{
    public static final String EMPTY = "";
    /**
     * Integer encodings of booleans; the string forms next to them are their decimal text, "1" and
     * "0".
     */
    public static final int INT_TRUE = 1, INT_FALSE = 0;
    public static final String INT_AS_STRING_TRUE = Integer.toString(INT_TRUE), INT_AS_STRING_FALSE = Integer.toString(INT_FALSE);
    public static final int WORKING_DAY_START = 7, WORKING_DAY_END = 20; // In 24h mode
    /**
     * Sentinel at the very bottom of the int range. The formatters compare long timestamps against
     * it, and the int widens to the same numeric value.
     */
    public static final int NOT_EXISTS = Integer.MIN_VALUE;
    /**
     * One above NOT_EXISTS, so the two sentinels differ by exactly one and both lie below any
     * non-negative value.
     */
    public static final int EXISTS = Integer.MIN_VALUE + 1;
    public static final String STRING_NOT_EXISTS = Integer.toString(NOT_EXISTS);
    /**
     * Appended to the external storage root; its trailing slash lets the subfolder names below be
     * concatenated directly.
     */
    private static final String STORAGE_DIR = "/.Ralreren/";
    /**
     * Pixel height of the theme's action bar size, or 0 when the theme does not define it.
     */
    public static int action_bar_height;
    /**
     * Assigned by onCreateContext; the pixel, placeholder, thumbnail, dimension and color helpers
     * dereference it, so they need that call first.
     */
    public static Resources res;
    public static boolean tablet;
    /**
     * Computed only on the first onCreateContext call in a process. The temp and visits paths end
     * in a slash; the profile image path does not.
     */
    public static String storage_dir_path, storage_dir_path_temp, storage_dir_path_profile_img;
    public static String storage_dir_path_visits;

    /**
     * Order matters here: res must be assigned before computeActionBarHeight, DP.init and
     * Color.init, all of which read it. Repeated calls refresh res, the action bar height, the
     * tablet flag and both tables, but the storage paths stay as first computed.
     */
    public static void onCreateContext(final Context c)
    {
        res = c.getResources();
        computeActionBarHeight(c);

        tablet = res.getInteger(R.integer.tablet) == 1;

        // Init constants used by application
        DP.init();
        Color.init();

        // Only the root folder is created here; the temp and visits subfolders are not made by
        // this method.
        if (storage_dir_path == null)
        {
            storage_dir_path = Environment.getExternalStorageDirectory().getAbsolutePath();
            storage_dir_path += STORAGE_DIR;
            storage_dir_path_temp = storage_dir_path + "temp/";
            storage_dir_path_visits = storage_dir_path + "visits/";
            storage_dir_path_profile_img = storage_dir_path + "profile_img";
            makeStorageFolderIfNotExists();
        }

        // Runs on every onCreateContext call, not only the first, calling the three alloc methods
        // in this order.
        allocStaticVars();
    }

    /**
     * mkdirs also creates any missing parent folders; its boolean result is not checked.
     */
    private static void makeStorageFolderIfNotExists()
    {
        File f = new File(storage_dir_path);
        if (!f.exists())
            f.mkdirs();
    }

    /**
     * Empties the temp folder but keeps the folder itself.
     */
    public static void clearTempDirectory()
    {
        clearDirectory(new File(storage_dir_path_temp));
    }

    /**
     * Works depth-first, so each subdirectory is emptied before its own delete, since File.delete
     * removes only empty directories. The dir itself stays. listFiles returns null when dir is
     * missing or is not a directory, which ends the call with nothing done. Individual delete
     * failures are ignored.
     */
    public static void clearDirectory(final File dir)
    {
        final File[] sub_files = dir.listFiles();
        if (sub_files == null)
            return;

        for (final File file : sub_files)
        {
            if (file.isDirectory())
                clearDirectory(file);

            file.delete();
        }
    }

    private static void computeActionBarHeight(final Context c)
    {
        final TypedValue getter = new TypedValue();
        // Resolves the theme's actionBarSize attribute and converts its complex dimension to whole
        // pixels with the current display metrics; for example, 56dp at density 3.0 gives 168.
        if (c.getTheme().resolveAttribute(R.attr.actionBarSize, getter, true))
            action_bar_height = TypedValue.complexToDimensionPixelSize(getter.data, res.getDisplayMetrics());
        else
            action_bar_height = 0;
    }

    private static final void allocStaticVars()
    {
        AsyncJob.alloc();
        NetworkManager.alloc();
        NetworkFileManager.alloc();
    }

    /**
     * After given delay, will log given o object
     */
    public static void logDelayed(final Object o, final int delay)
    {
        // Starts a fresh thread for every call; it sleeps delay milliseconds and then calls log
        // with print_entire false. The caller never waits, and an interruption or any other
        // exception ends the thread silently.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(delay);
                    log(o, false);
                }
                catch (final Exception ex)
                {
                }
            }
        }).start();
    }

    public static void log(final Object o, final boolean... print_entire)
    {
    }

    public static void stackTrace()
    {
        try
        {
            // Provoke an exception to obtain the current stack trace
            String null_string = null;
            null_string.length();
        }
        catch (final Exception ex)
        {
            // The first frame is stackTrace itself, followed by its callers.
            for (final StackTraceElement st : ex.getStackTrace())
                log("Trace: " + st);
        }
    }

    public static void stackPrint(final Exception ex)
    {
        // Logs the exception's toString first, then one line per frame, from the most recent call
        // to the outermost.
        log("FINISH_ERROR: " + ex.toString());
        for (final StackTraceElement st : ex.getStackTrace())
            log("TRACE: " + st);
    }

    public static final boolean isKitKat()
    {
        // Exact match on the KitKat level only, unlike the isGTE checks, which also accept every
        // later level.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static final boolean isGTEKitKat()
    {
        return isGTEApi(Build.VERSION_CODES.KITKAT);
    }

    public static final boolean isGTELollipop()
    {
        return isGTEApi(Build.VERSION_CODES.LOLLIPOP);
    }

    public static final boolean isGTEMarshmallow()
    {
        return isGTEApi(Build.VERSION_CODES.M);
    }

    public static final boolean isGTENougat()
    {
        return isGTEApi(Build.VERSION_CODES.N);
    }

    public static final boolean isGTEOreo()
    {
        return isGTEApi(Build.VERSION_CODES.O);
    }

    /**
     * @param desired_api_level
     * @return true if current device's API >= desired API Level. false otherwise.
     */
    public static final boolean isGTEApi(final int desired_api_level)
    {
        // For example, on API 28 isGTEOreo (26) is true, while a request for 29 is false.
        return Build.VERSION.SDK_INT >= desired_api_level;
    }

    public static final Paint getDefaultPaint()
    {
        final Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        // ORs into the existing flags so the dither and anti-alias flags set just above are kept.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG); // Making it smooth

        return paint;
    }

    /**
     * Parses an optional leading minus followed by decimal digits. value must be non-empty,
     * because charAt(0) throws on an empty string. Each char is offset from '0' with no range
     * test, so only ASCII digits give a meaningful number, and magnitudes beyond int range wrap.
     * Example: "-42" sets negative, starts at index 1, builds 4 and then 42, and returns -42.
     */
    public static int toInt(final String value)
    {
        int r = 0;
        boolean negative = false;
        // Assigns negative and picks the start index in one expression: 1 skips the sign, 0 starts
        // at the first digit.
        final int bgn = (negative = value.charAt(0) == '-' ? true : false) ? 1 : 0;
        final int len = value.length();

        for (int i = bgn; i < len; ++i)
            r = (r * 10) + (value.charAt(i) - '0');

        return negative ? -r : r;
    }

    /**
     * Same digit loop and preconditions as toInt, but it accumulates in a long, so longer digit
     * strings fit before wrapping.
     */
    public static long toLong(final String value)
    {
        long r = 0;
        boolean negative = false;
        final int bgn = (negative = value.charAt(0) == '-' ? true : false) ? 1 : 0;
        final int len = value.length();

        for (int i = bgn; i < len; ++i)
            r = (r * 10) + (value.charAt(i) - '0');

        return negative ? -r : r;
    }

    public static boolean isDigitHex(final char c)
    {
        // Lowercasing first lets 'A' to 'F' pass along with 'a' to 'f' and '0' to '9'.
        final char r = Character.toLowerCase(c);
        // Possible hex character
        return (r >= '0' && r <= '9') || (r >= 'a' && r <= 'f');
    }

    public static int getPXByDP(final int DP)
    {
        // Scales by the display density and rounds to the nearest pixel; at density 2.625, 16dp
        // gives 42.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, res.getDisplayMetrics()));
    }

    public static int getPXBySP(final int SP)
    {
        // Like getPXByDP, except that the SP unit also scales with the user's font size setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SP, res.getDisplayMetrics()));
    }

    public static boolean isScreenOn(final Context c)
    {
        final PowerManager pw_manager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pw_manager.isScreenOn();
    }

    public static boolean isDeviceUnlocked(final Context c)
    {
        final KeyguardManager key_m = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        // A device with no lock screen has no keyguard showing, so it also counts as unlocked.
        return !key_m.isKeyguardLocked();
    }

    public static boolean isMyServiceRunning(final Class<?> service, final Context c)
    {
        final ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the running services with no count limit and matches by fully qualified class
        // name, returning at the first match.
        for (final ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (service.getName().equals(serviceInfo.service.getClassName()))
                return true;
        }
        return false;
    }

    public static void startService(final Context c, final Intent service_intent)
    {
        // From Oreo on, the service is started as a foreground service, and the platform then
        // requires it to call startForeground shortly after starting.
        if (isGTEOreo())
            c.startForegroundService(service_intent);
        else
        {
            c.startService(service_intent);
        }
    }

    /**
     * Formats given local time stamp to be in format dd.MM.yyyy
     */
    public static String formatCalendarLocalDate(final long local_ts)
    {
        // NOT_EXISTS yields the localized unknown string instead of a date; any other value is
        // read in the default time zone.
        if (local_ts == NOT_EXISTS)
            return res.getString(R.string.unknown);

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(local_ts);

        return formatCalendarLocalDate(cal);
    }

    /**
     * Formats given calendar to be in format dd.MM.yyyy
     */
    public static String formatCalendarLocalDate(final Calendar cal)
    {
        // Calendar months are zero-based, hence the +1. %02d pads single digits, so day 5 prints
        // as 05 and month index 0 prints as 01.
        return String.format("%02d.%02d.%04d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
    }

    /**
     * Formats given local time stamp to be in format dd.MM.yyyy, HH:mm
     */
    public static String formatCalendarLocalDateAndTime(final long local_ts)
    {
        if (local_ts == NOT_EXISTS)
            return res.getString(R.string.unknown);

        return formatCalendarLocalDateAndTime(calendarLocalInstance(local_ts));
    }

    /**
     * Formats given calendar to be in format dd.MM.yyyy, HH:mm
     *
     * @param cal Calendar to be formatted
     */
    public static String formatCalendarLocalDateAndTime(final Calendar cal)
    {
        // HOUR_OF_DAY is the 24-hour field, so 3 PM prints as 15.
        return String.format("%02d.%02d.%04d, %02d:%02d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Formats given local time stamp to be in format dd.MM.yy, HH:mm
     */
    public static String formatCalendarShortLocalDateAndTime(final long local_ts)
    {
        if (local_ts == NOT_EXISTS)
            return res.getString(R.string.unknown);

        return formatCalendarShortLocalDateAndTime(calendarLocalInstance(local_ts));
    }

    /**
     * Formats given calendar to be in format dd.MM.yy, HH:mm
     *
     * @param cal Calendar to be formatted
     */
    public static String formatCalendarShortLocalDateAndTime(final Calendar cal)
    {
        // Year % 100 keeps only the last two digits and %02d pads them, so a year ending in 05
        // prints as 05.
        return String.format("%02d.%02d.%02d, %02d:%02d", cal.get(Calendar.DATE), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) % 100, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Returns instance of local calendar at 00:00 H on day 01.01.1970
     */
    public static Calendar calendarLocalZeroInstance()
    {
        // Starts from now in the default zone and overwrites every date and time field, so the
        // result is local midnight of the epoch day. Its millisecond value is the negative of the
        // zone offset, for example -3600000 in a zone one hour ahead of GMT.
        final Calendar local_calendar = Calendar.getInstance();
        local_calendar.set(Calendar.YEAR, 1970);
        local_calendar.set(Calendar.MONTH, Calendar.JANUARY);
        local_calendar.set(Calendar.DATE, 1);
        local_calendar.set(Calendar.HOUR_OF_DAY, 0);
        local_calendar.set(Calendar.MINUTE, 0);
        local_calendar.set(Calendar.SECOND, 0);
        local_calendar.set(Calendar.MILLISECOND, 0);

        return local_calendar;
    }

    /**
     * @param time_stamp
     * @return instance of local Calendar based on given parameter
     */
    public static Calendar calendarLocalInstance(final long time_stamp)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time_stamp);

        return cal;
    }

    /**
     * Returns instance of gmt calendar at 00:00 H on day 01.01.1970
     */
    public static Calendar calendarGMTZeroInstance()
    {
        // Timestamp 0 in a GMT calendar has every time field at zero, so later set(year, month,
        // date) calls on it keep midnight.
        return calendarGMTInstance(0);
    }

    /**
     * Returns Calendar in GMT by given time_stamp
     *
     * @param time_stamp    of GMT
     */
    private static Calendar calendarGMTInstance(final long time_stamp)
    {
        // Get a calendar with GMT timezone
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(time_stamp);
        return cal;
    }

    /**
     * Converts GMT time stamp to local
     */
    public static long getLocalTimestamp(final long gmt_ts)
    {
        // Reads the GMT wall-clock fields of gmt_ts and writes them as local fields, giving the
        // instant whose local clock shows the same reading. In a zone two hours ahead of GMT,
        // gmt_ts 0 becomes -7200000.
        final Calendar gmt_calendar = SC.calendarGMTInstance(gmt_ts);
        final Calendar local_calendar = SC.calendarLocalZeroInstance();
        local_calendar.set(gmt_calendar.get(Calendar.YEAR), gmt_calendar.get(Calendar.MONTH), gmt_calendar.get(Calendar.DATE), gmt_calendar.get(Calendar.HOUR_OF_DAY), gmt_calendar.get(Calendar.MINUTE), gmt_calendar.get(Calendar.SECOND));
        // The six-field set leaves milliseconds untouched, so they are copied separately;
        // otherwise the zero left by the zero instance would remain.
        local_calendar.set(Calendar.MILLISECOND, gmt_calendar.get(Calendar.MILLISECOND));

        return local_calendar.getTimeInMillis();
    }

    /**
     * Converts local time stamp to GMT
     */
    public static long getGMTTimestamp(final long local_ts)
    {
        // Does the reverse of getLocalTimestamp by writing local wall-clock fields into a GMT
        // calendar; in a zone two hours ahead, local_ts -7200000 maps back to 0.
        final Calendar gmt_calendar = SC.calendarGMTZeroInstance();
        final Calendar local_calendar = SC.calendarLocalInstance(local_ts);
        gmt_calendar.set(local_calendar.get(Calendar.YEAR), local_calendar.get(Calendar.MONTH), local_calendar.get(Calendar.DATE), local_calendar.get(Calendar.HOUR_OF_DAY), local_calendar.get(Calendar.MINUTE), local_calendar.get(Calendar.SECOND));
        gmt_calendar.set(Calendar.MILLISECOND, local_calendar.get(Calendar.MILLISECOND));

        return gmt_calendar.getTimeInMillis();
    }

    /**
     * Moves source file into destination file
     *
     * @throws Exception
     */
    public static void move(final File src, final File dest) throws Exception
    {
        // The input stream is closed before src is deleted, and src is deleted only once the copy
        // has completed; a failed copy throws and keeps it.
        try (final InputStream in = new BufferedInputStream(new FileInputStream(src)))
        {
            copy(in, dest);
        }
        // Deleting old file
        src.delete();
    }

    /**
     * Copy given InputStream into destination file
     *
     * @param in   stream with the content to be copied
     * @param dest destination file where content has to be copied
     */
    public static void copy(final InputStream in, final File dest) throws Exception
    {
        // 131072 bytes, which is 128 KiB per read.
        byte[] buff = new byte[131072];
        OutputStream out = null;
        try
        {
            // A missing destination first gets its parent folders and an empty file. An existing
            // one is truncated when FileOutputStream opens it.
            if (!dest.exists())
            {
                dest.getParentFile().mkdirs();
                dest.createNewFile();
            }
            out = new BufferedOutputStream(new FileOutputStream(dest));
            int read;
            // Copies until read returns -1 at end of stream. in is read here but never closed, so
            // the caller keeps ownership of it, as move does through try-with-resources.
            while ((read = in.read(buff, 0, buff.length)) != -1)
                out.write(buff, 0, read);

        }
        finally
        {
            // Closing the buffered stream flushes any remaining bytes, and this runs even when a
            // read or write throws.
            if (out != null)
                out.close();
        }
    }

    /**
     * Joins given array into the string with given delimiter
     */
    public static String joinIntArray(final char del, final int[] array)
    {
        // array must hold at least one element, because array[0] is read unconditionally. Example:
        // ',' with {1, 22, 3} gives "1,22,3". The four-chars-per-element figure only sets the
        // builder's starting capacity.
        final StringBuilder sb = new StringBuilder(array.length * 4);
        sb.append(Integer.toString(array[0]));

        for (int i = 1; i < array.length; i++)
        {
            sb.append(del);
            sb.append(Integer.toString(array[i]));
        }

        return sb.toString();
    }

    public static int[] toIntArray(final LinkedList<Integer> list)
    {
        // Copy into array
        final int[] result_arr = new int[list.size()];
        int j = 0;
        // Each Integer is unboxed, so a null element throws NullPointerException; the array keeps
        // the list's order.
        for (final int int_val : list)
            result_arr[j++] = int_val;

        return result_arr;
    }

    public static int getThumbnailWidth()
    {
        // Shifting right by 3 divides by 8, so a display 1080 pixels wide gives 135.
        return res.getDisplayMetrics().widthPixels >> 3;
    }

    /**
     * Returns four bounds for one calendar day. [0] and [1] are midnight and the last millisecond
     * of the GMT day that carries local_start_ts's local year, month and date. [2] is
     * local_start_ts itself, and [3] is one local day later minus 1 ms. [2] and [3] span a whole
     * local day only when a local midnight is passed, as todayInterval does.
     */
    public static long[] dayIntervalByLocalStartTimestamp(long local_start_ts)
    {
        long[] result = new long[4];

        final Calendar zero_local_cal = calendarLocalZeroInstance();
        final Calendar zero_gmt_cal = calendarGMTZeroInstance();
        zero_local_cal.setTimeInMillis(local_start_ts);
        // The three-field set keeps the midnight time inherited from the GMT zero instance.
        zero_gmt_cal.set(zero_local_cal.get(Calendar.YEAR), zero_local_cal.get(Calendar.MONTH), zero_local_cal.get(Calendar.DATE));
        result[0] = zero_gmt_cal.getTimeInMillis();
        zero_gmt_cal.add(Calendar.DATE, 1);
        result[1] = zero_gmt_cal.getTimeInMillis() - 1L;

        result[2] = zero_local_cal.getTimeInMillis();
        // Adding a day keeps the local clock time, so across a daylight-saving change the local
        // span is 23 or 25 hours rather than 24.
        zero_local_cal.add(Calendar.DATE, 1);
        result[3] = zero_local_cal.getTimeInMillis() - 1L;

        return result;
    }

    /**
     * Current local day time interval, both in GMT and local time
     */
    public static long[] todayInterval()
    {
        // clearTime first rounds the current time down to local midnight.
        return dayIntervalByLocalStartTimestamp(clearTime(System.currentTimeMillis()));
    }

    public static long clearTime(final long ts)
    {
        // Rounds ts down to midnight of its day in the default time zone.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public static Matrix getRotationMatrixForImage(final String img_path)
    {
        // Stays the identity matrix unless the EXIF orientation is a 90, 180 or 270 degree
        // rotation. A missing tag, an unreadable file, a parse error or a mirrored orientation all
        // leave it unrotated.
        final Matrix m = new Matrix();

        try
        {
            final ExifInterface ei = new ExifInterface(img_path);
            final String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            final int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.setRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(270);
                    break;
            }
        }
        catch (final Exception ex)
        {
        }

        return m;
    }

    /**
     * Returns scale factor for bitmap defined by width and height to be fit into target size
     */
    public static float getScaledFactor(final int width, final int height, final int target_size)
    {
        // Takes the larger ratio, so the scaled image covers target_size on both sides: 200x100
        // into 50 gives max(0.25, 0.5) = 0.5, which yields 100x50. A zero width or height yields
        // infinity.
        return Math.max((float) target_size / width, (float) target_size / height);
    }

    public static boolean isDigit(final char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Tags of fragments
     */
    public static final class FragmentTag
    {
        /**
         * Each tag is a single distinct letter, and they are not listed in alphabetical order, so
         * check all of them before reusing a letter.
         */
        public static final String UNDISMISSIBLE = "b";
        public static final String CONTROLLER = "a";
        public static final String CONNECTION = "c";
        public static final String POLL_PICK_ON_VISIT = "d";
        public static final String IMAGE_PREVIEW = "e";
        public static final String DEACTIVATE_QUESTION = "f";
        public static final String SCHEDULE_CALENDAR_JOB_LIST = "g";
        public static final String DATE_PICKER = "h";
        public static final String TIME_PICKER = "i";
        public static final String SCHEDULE_CALENDAR_SUB_TASKS = "j";
        public static final String VISIT_JOB_LIST = "k";
        public static final String PASSWORD = "l";
        public static final String LANG_SELECT = "m";
        public static final String CAMERA = "n";
        public static final String CHOOSE_IMAGE_METHOD = "o";
        public static final String CHOOSE_VISIT_OPTION = "p";
    }

    /**
     * Action strings prefixed with the app package, plus a helper that builds explicit intents
     * carrying them.
     */
    public static final class INTENT
    {
        public static final String NOTIFICATION_LOCATION_CLICK = "com.ralreren.NOTIFICATION_LOCATION_CLICK";
        public static final String NOTIFICATION_UPLOAD_ERROR_CLICK = "com.ralreren.NOTIFICATION_UPLOAD_ERROR_CLICK";
        public static final String NOTIFICATION_DOWNLOAD_ERROR_CLICK = "com.ralreren.NOTIFICATION_DOWNLOAD_ERROR_CLICK";
        public static final String ALARM_LOCATION_CHECK = "com.ralreren.ALARM_LOCATION_CHECK";
        public static final String ALARM_SYNC = "com.ralreren.ALARM_SYNC";
        public static final String UPDATE_CHECK = "com.ralreren.UPDATE_CHECK";

        public static Intent makeIntent(final String action, final Context c, final Class<?> target)
        {
            // setClass makes the intent explicit, so it reaches only target while still carrying
            // action.
            return new Intent(action).setClass(c, target);
        }
    }

    /**
     * Pixel sizes of dimension resources. They stay 0 until onCreateContext runs the private init,
     * and they are reloaded on each later call.
     */
    public static final class DP
    {
        public static int DP_1, DP_8, DP_16, DP_24, DP_32, DP_250, DP_43, DP_48, DP_52, DP_64;

        private static void init()
        {
            DP_1 = res.getDimensionPixelSize(R.dimen.dp1);
            DP_8 = res.getDimensionPixelSize(R.dimen.dp8);
            DP_16 = res.getDimensionPixelSize(R.dimen.dp16);
            DP_24 = res.getDimensionPixelSize(R.dimen.dp24);
            DP_32 = res.getDimensionPixelSize(R.dimen.dp32);
            DP_43 = res.getDimensionPixelSize(R.dimen.dp43);
            DP_48 = res.getDimensionPixelSize(R.dimen.dp48);
            DP_52 = res.getDimensionPixelSize(R.dimen.dp52);
            DP_64 = res.getDimensionPixelSize(R.dimen.dp64);
            DP_250 = res.getDimensionPixelSize(R.dimen.dp250);
        }
    }

    /**
     * Resolved ARGB color ints filled by init during onCreateContext. Resource changes after that
     * are picked up only on the next onCreateContext call.
     */
    public static final class Color
    {

        public static int BLACK_20;
        public static int BLACK_50, LIGHT_GREEN, LIGHT_RED, LIGHT_YELLOW, RED, GREEN, PRIMARY;
        public static int PRIMARY_DARK, LIGHTEST_RED, GRAY_54, LIGHTEST_GREEN, GRAY_112, GRAY_180, GRAY_240, GRAY_245;

        public static void init()
        {
            BLACK_20 = res.getColor(R.color.black_20);
            BLACK_50 = res.getColor(R.color.black_50);
            GRAY_54 = res.getColor(R.color.gray_54);
            GRAY_112 = res.getColor(R.color.gray_112);
            GRAY_180 = res.getColor(R.color.gray_180);
            GRAY_240 = res.getColor(R.color.gray_240);
            GRAY_245 = res.getColor(R.color.gray_245);
            LIGHT_YELLOW = res.getColor(R.color.light_yellow);
            LIGHTEST_GREEN = res.getColor(R.color.lightest_green);
            LIGHT_GREEN = res.getColor(R.color.light_green);
            GREEN = res.getColor(R.color.green);
            LIGHTEST_RED = res.getColor(R.color.lightest_red);
            LIGHT_RED = res.getColor(R.color.light_red);
            RED = res.getColor(R.color.red);
            PRIMARY = res.getColor(R.color.primary);
            PRIMARY_DARK = res.getColor(R.color.primary_dark);
        }
    }
}
