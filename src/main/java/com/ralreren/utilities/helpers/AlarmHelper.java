/*
 * Schedules three one-shot broadcast alarms to DataReceiver: a location check, a sync and an
 * update check. Scheduling uses FLAG_UPDATE_CURRENT, so a later call for the same alarm reuses its
 * PendingIntent and AlarmManager replaces the earlier time. cancelAll builds matching intents to
 * remove all three. RTC alarms fire by wall-clock time and do not wake a sleeping device.
 */
package com.ralreren.utilities.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.ralreren.receivers.DataReceiver;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

import java.util.Calendar;

public final class AlarmHelper {

	public static void scheduleAll(final Context context) {
		// Nothing is scheduled for a logged-out user; cancelAll has no such check.
		if (!AppState.isLoggedIn(context)) {
			return;
		}

		scheduleLocationCheck(context);
		scheduleSync(context);
		scheduleUploadCheck(context);
	}

	public static void cancelAll(final Context context) {
		AlarmManager alarm_mng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarm_mng.cancel(createLocationCheckPendingIntentCancel(context));
		alarm_mng.cancel(createSyncPendingIntentCancel(context));
		alarm_mng.cancel(createUpdateCheckPendingIntentCancel(context));
	}


	public static void scheduleLocationCheck(final Context context) {
		AlarmManager alarm_mng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();

		// The current minutes are kept. At 22:15, if 22 is past WORKING_DAY_END, the alarm lands
		// the next day at WORKING_DAY_START:15; at 10:15 it lands at 11:15.
		if (calendar.get(Calendar.HOUR_OF_DAY) > SC.WORKING_DAY_END) {
			calendar.set(Calendar.HOUR_OF_DAY, SC.WORKING_DAY_START);
			calendar.add(Calendar.DATE, 1);
		} else {
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}

		alarm_mng.set(AlarmManager.RTC, calendar.getTimeInMillis(), createLocationCheckPendingIntentUpdateCurrent(context));
	}

	public static void scheduleSync(final Context context) {
		AlarmManager alarm_mng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();

		// Up to 6:59 the sync stays today, so at 5:40 it fires today at WORKING_DAY_START:40. At
		// 9:40 it fires tomorrow at the same minute past WORKING_DAY_START.
		if (calendar.get(Calendar.HOUR_OF_DAY) > 6) {
			calendar.add(Calendar.DATE, 1);
		}

		calendar.set(Calendar.HOUR_OF_DAY, SC.WORKING_DAY_START);

		alarm_mng.set(AlarmManager.RTC, calendar.getTimeInMillis(), createSyncPendingIntentUpdateCurrent(context));
	}

	public static void scheduleUploadCheck(final Context context) {
		AlarmManager alarm_mng = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();

		if (calendar.get(Calendar.HOUR_OF_DAY) > SC.WORKING_DAY_END) {
			calendar.add(Calendar.DATE, 1);
			// Unlike the location check, the next-day hour here is fixed at 8, with the current
			// minutes kept.
			calendar.set(Calendar.HOUR_OF_DAY, 8);
		} else {
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}

		alarm_mng.set(AlarmManager.RTC, calendar.getTimeInMillis(), createUpdateCheckPendingIntentUpdateCurrent(context));
	}


	private static PendingIntent createLocationCheckPendingIntentUpdateCurrent(final Context context) {
		return createLocationCheckPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * FLAG_CANCEL_CURRENT drops any existing PendingIntent and builds a fresh one with an equal
	 * intent, which AlarmManager.cancel matches to remove the alarm.
	 */
	private static PendingIntent createLocationCheckPendingIntentCancel(final Context context) {
		return createLocationCheckPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static PendingIntent createSyncPendingIntentUpdateCurrent(final Context context) {
		return createSyncPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent createSyncPendingIntentCancel(final Context context) {
		return createSyncPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static PendingIntent createUpdateCheckPendingIntentUpdateCurrent(final Context context) {
		return createUpdateCheckPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent createUpdateCheckPendingIntentCancel(final Context context) {
		return createUpdateCheckPendingIntent(context, PendingIntent.FLAG_CANCEL_CURRENT);
	}


	/**
	 * Request codes 0, 1 and 2 keep the three PendingIntents apart.
	 */
	private static PendingIntent createLocationCheckPendingIntent(final Context context, int flag) {
		return PendingIntent.getBroadcast(
			context,
			0,
			SC.INTENT.makeIntent(SC.INTENT.ALARM_LOCATION_CHECK, context, DataReceiver.class),
			flag
		);
	}

	private static PendingIntent createSyncPendingIntent(final Context context, int flag) {
		return PendingIntent.getBroadcast(
			context,
			1,
			SC.INTENT.makeIntent(SC.INTENT.ALARM_SYNC, context, DataReceiver.class),
			flag
		);
	}

	private static PendingIntent createUpdateCheckPendingIntent(final Context context, int flag) {
		return PendingIntent.getBroadcast(
			context,
			2,
			SC.INTENT.makeIntent(SC.INTENT.UPDATE_CHECK, context, DataReceiver.class),
			flag
		);
	}
}
