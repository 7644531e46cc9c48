/*
 * Turns a push message's extras into a system notification. onHandleIntent releases the wakeful
 * broadcast's wake lock and passes non-empty extras to sendNotification. sendNotification reads
 * the text fields, downloads an optional big picture and large icon, and picks a notification
 * style from which of the two loaded. It posts the result only when the app is not in the
 * foreground or the message is flagged important. Nothing is shown unless an int resource id is
 * stored under notify_icon in the _resources_ preferences; that id becomes the small icon.
 */
package com.obrivo.notifications;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.obrivo.MainActivity;
import com.obrivo.external.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("AndroidLog", "GcmIntentService::onHandleIntent");

        // Called first so the wake lock held by the starting WakefulBroadcastReceiver is released
        // on every path, including an empty bundle or an exception below.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

        Bundle extras = intent.getExtras();

        if (!extras.isEmpty()) {
            // Any exception from building or posting the notification is logged and swallowed, so
            // the service still finishes handling this intent.
            try {
                sendNotification(extras);
            } catch (Exception e) {
                Log.v("AndroidLog", "GcmIntentService::ERROR");
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(Bundle extras) {

        Log.v("AndroidLog", "GcmIntentService:: sendNotification" + extras);

        String v_message = extras.getString("message");
        Log.v("AndroidLog", "GcmIntentService:: message " + v_message);

        String v_title = extras.getString("title");
        Log.v("AndroidLog", "GcmIntentService:: title " + v_title);

        String v_img = extras.getString("img");
        Log.v("AndroidLog", "GcmIntentService:: img " + v_img);

        String v_icon = extras.getString("icon");
        Log.v("AndroidLog", "GcmIntentService:: icon " + v_icon);

        // The v_data value is only logged; nothing below uses it.
        String v_data = extras.getString("v_data");
        Log.v("AndroidLog", "GcmIntentService:: data " + v_data);

        // Only the exact string "true" marks the message important; a missing key or any other
        // value, such as "TRUE" or "1", leaves it false.
        boolean v_important = false;
        if (extras.getString("important") != null) {
            v_important = extras.getString("important").equals("true");
        }
        Log.v("AndroidLog", "GcmIntentService:: important " + v_important);

        String packagename = this.getApplicationContext().getPackageName();

        Bitmap bitImage = null;
        Bitmap bitIcon = null;

        // A null or empty title falls back to this fixed default.
        String notificationTitle = "Slash Arena: Online";
        if (v_title != null && v_title.length() != 0) {
            notificationTitle = v_title;
        }

        Log.v("AndroidLog", "GcmIntentService:: Start handling images");

        SharedPreferences sharedPref = getSharedPreferences("_resources_", Context.MODE_PRIVATE);

        // -1 is returned when the key is absent; the method then only logs and ends without
        // posting anything, since no small icon id is known.
        int notify_icon = sharedPref.getInt("notify_icon", -1);
        if (notify_icon == -1) {
            Log.v("AndroidLog", "GcmIntentService:: NOTIFICATION ICON NOT SETTED");
        }
        else {

            // The big picture is fetched synchronously on this worker thread; an IOException
            // leaves bitImage null, which later selects a style without a picture.
            try {
                InputStream in = (InputStream) new URL(v_img).getContent();
                bitImage = BitmapFactory.decodeStream(in);
                Log.v("AndroidLog", "GcmIntentService:: image loaded");
            } catch (IOException e) {
                Log.v("AndroidLog", "GcmIntentService:: ! image loaded ");
            }

            try {
                Log.v("AndroidLog", "GcmIntentService:: icon loaded");
                InputStream in = (InputStream) new URL(v_icon).getContent();
                bitIcon = BitmapFactory.decodeStream(in);

                // Scales the icon to 64 density-independent pixels, e.g. 128x128 on a screen with
                // density 2.0.
                float _pixelSize = 64.0f;
                int ri = (int) (_pixelSize * getResources().getDisplayMetrics().density);
                bitIcon = Bitmap.createScaledBitmap(bitIcon, ri, ri, true);

            } catch (IOException e) {
                Log.v("AndroidLog", "GcmIntentService:: ! icon loaded " );
            }

            // Base builder: big text style so long messages expand, auto-cancel on tap, and the
            // default sound.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(notify_icon)
                            .setContentTitle(notificationTitle)
                            .setTicker(v_message)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(v_message))
                            .setContentText(v_message)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND);
            // Style by what loaded: picture and icon give a big picture with the icon as its
            // expanded large icon; picture only gives a plain big picture; icon only keeps the
            // base text style and adds the icon as large icon; neither re-applies the big text
            // style.
            if (bitImage != null && bitIcon != null) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitImage)
                        .setSummaryText(v_message)
                        .bigLargeIcon(bitIcon));
                Log.v("AndroidLog", "Received Push Style #1");
            }
            else if (bitImage != null) {
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitImage)
                        .setSummaryText(v_message));
                Log.v("AndroidLog", "Received Push Style #2");
            }
            else if (bitIcon != null) {

                mBuilder.setLargeIcon(bitIcon);
                Log.v("AndroidLog", "Received Push Style #3");
            }
            else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(v_message));
                Log.v("AndroidLog", "Received Push Style #4");
            }

            Log.v("AndroidLog", "GcmIntentService: start finding app");

            // Scans every running process for one whose name equals this package and whose
            // importance is foreground; the loop does not stop at the first match.
            boolean isInForeground = false;
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && packagename.equals(info.processName)) {
                    Utils.Log("Notification : app found in foreground process");
                    isInForeground = true;
                }
            }

            Log.v("AndroidLog", "GcmIntentService: find results: " + isInForeground);

            // Important messages are posted even while the app is visible; other messages are
            // dropped in that case.
            if (isInForeground == false || v_important) {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent that opens
                // MainActivity on tap.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(contentIntent);
                NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 makes each new push replace the previous push notification
                // instead of stacking.
                mNotificationManager.notify(1, mBuilder.build());

                Utils.Log("Notification : NOTIFICATION HANDLED");
            }

            Log.v("AndroidLog", "GcmIntentService:: finish" );
        }
    }
}
