/*
 * Sends crash and diagnostic reports to the Firebase Realtime Database. Both report builders
 * gather a string map holding the payload as Gson JSON, timestamps and device details.
 * reportToFirebase writes that map under /errors/<user id>/<version code>/<nanoTime key> and
 * rewrites the user's name node beside it on every report. The Firebase app is initialised lazily
 * on the first report.
 */
package com.ralreren.utilities;

import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.ralreren.BuildConfig;
import com.ralreren.utilities.persistent.AppState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class Firebase {

    /**
     * Set once initializeApp has returned, so later reports skip it.
     */
    private static boolean init_firebase;

    public final static void initFirebase(final Context context) {
        if (Firebase.init_firebase) {
            return;
        }

        FirebaseApp.initializeApp(context);

        Firebase.init_firebase = true;
    }

    public final static void reportExceptionToFirebase(final Context context, final Exception e, final Object obj) {
        final StringBuilder log_builder = new StringBuilder(1024);

        // The exception line is followed by one stack frame per line; causes are not appended.
        log_builder.append(e.toString() + "\n");
        for (final StackTraceElement trace : e.getStackTrace()) {
            log_builder.append(trace.toString() + "\n");
        }

        final String unique_id = Long.toString(System.nanoTime());
        final HashMap<String, String> data = new HashMap<>();
        data.put("EXCEPTION", log_builder.toString());
        data.put("DATA", new Gson().toJson(obj));
        data.put("TIMESTAMP", Long.toString(System.currentTimeMillis()));
        data.put("ANDROID_VERSION", Integer.toString(Build.VERSION.SDK_INT));
        data.put("DEVICE_BRAND", Build.BRAND);
        data.put("DEVICE_MODEL", Build.MODEL);
        // The (z) pattern appends the device's default time zone to the readable date.
        data.put("DATE", new SimpleDateFormat("yyyy.MM.dd, HH:mm (z)").format(new Date()));

        Firebase.reportToFirebase(context, data, unique_id);
    }

    public final static void reportDataToFirebase(final Context context, final Object obj) {
        final String unique_id = Long.toString(System.nanoTime());
        final HashMap<String, String> data = new HashMap<>();
        data.put("DATA", new Gson().toJson(obj));
        data.put("TIMESTAMP", Long.toString(System.currentTimeMillis()));
        data.put("ANDROID_VERSION", Integer.toString(Build.VERSION.SDK_INT));
        data.put("DEVICE_BRAND", Build.BRAND);
        data.put("DEVICE_MODEL", Build.MODEL);
        data.put("DATE", new SimpleDateFormat("yyyy.MM.dd, HH:mm (z)").format(new Date()));

        Firebase.reportToFirebase(context, data, unique_id);
    }

    /**
     * Each extra string descends one child further. Example: user 12, version code 30 and key
     * "987" write to /errors/12/30/987.
     */
    public final static void reportToFirebase(final Context context, final Object exception_or_data, final String... child_of_child) {
        try {
            Firebase.initFirebase(context);

            final int logged_user_id = AppState.getLoggedUserId(context);

            final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("/errors").child(String.valueOf(logged_user_id));
            databaseReference.child("name").setValue(AppState.getLoggedName(context));

            DatabaseReference dbr = databaseReference.child(Integer.toString(BuildConfig.VERSION_CODE));
            for (int i = 0; i < child_of_child.length; ++i) {
                dbr = dbr.child(child_of_child[i]);
            }

            // A map is merged into the node entry by entry; any other value replaces the node.
            if (exception_or_data instanceof HashMap) {
                dbr.updateChildren((HashMap) exception_or_data);
            } else {
                dbr.setValue(exception_or_data);
            }
        } catch (final Exception e) {
            SC.log("WRITE DATA TO FIREBASE");
            SC.stackPrint(e);
        }
    }
}
