/*
 * Takes the title and message from the push Bundle and uses the message again as the expanded
 * big-text body. Tapping opens the app's launch activity and auto-cancel then removes the
 * notification. The PendingIntent always uses request code 0 with FLAG_UPDATE_CURRENT, so each
 * post updates the same PendingIntent.
 */
package com.eltenix.push.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Posts a push as a notification, in the background. Executed with (Context, Bundle).
 */
public class NotificationMaker extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        // params must hold a Context and then a Bundle, in that order; another type throws
        // ClassCastException, and fewer items throw ArrayIndexOutOfBoundsException.
        Context context = (Context) params[0];
        Bundle data = (Bundle) params[1];
        String message = data.getString("message");

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.getString("title"))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // _k must parse as an int, and a missing or non-numeric value throws
        // NumberFormatException; a later push with the same _k replaces the shown notification.
        manager.notify(Integer.parseInt(data.getString("_k")), builder.build());
        return null;
    }
}
