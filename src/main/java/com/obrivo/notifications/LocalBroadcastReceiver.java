/*
 * Receives the alarm broadcasts scheduled by LocalNotificationAdapter and posts a local
 * notification built from the title, text and icon ids carried as extras. Tapping it opens
 * MainActivity, with the title, text, id and type copied onto the launch intent.
 */
package com.obrivo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obrivo.MainActivity;
import com.obrivo.external.Utils;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocalBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent paramIntent)
	{
		Utils.Log("LocalBroadcastReceiver.onReceive");
		createInfoNotification(paramIntent.getStringExtra("notify.title"),
				paramIntent.getStringExtra("notify.text"), context, paramIntent);
	}

	public void createInfoNotification(String title, String message, Context context, Intent paramIntent)
	{
        Bitmap icon = null;

        // Both ids default to 0 when the extra is absent; an app_icon of 0 skips the large icon.
        int app_icon = paramIntent.getIntExtra("notify.app_icon", 0);
        int notify_icon = paramIntent.getIntExtra("notify.notify_icon", 0);

        Log.d("AndroidLog", "LocalNotification app_icon:" + app_icon);
        if (app_icon != 0) {
            icon = BitmapFactory.decodeResource(context.getResources(), app_icon);
            float _pixelSize = 64.0f;
            // Scales the app icon to 64 density-independent pixels, e.g. 96x96 at density 1.5.
            int ri = (int) (_pixelSize * context.getResources().getDisplayMetrics().density);
            icon = Bitmap.createScaledBitmap(icon, ri, ri, true);
        }

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, MainActivity.class);

		notificationIntent.putExtra("notify.title", paramIntent.getStringExtra("notify.title"));
		notificationIntent.putExtra("notify.text", paramIntent.getStringExtra("notify.text"));
		notificationIntent.putExtra("notify.id", paramIntent.getStringExtra("notify.id"));
		notificationIntent.putExtra("notify.type", paramIntent.getStringExtra("notify.type"));

		// FLAG_CANCEL_CURRENT with request code 0 drops any earlier pending intent, so the launch
		// intent always carries this broadcast's extras.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setTicker(message)
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
                .setDefaults(Notification.DEFAULT_ALL);
        // The small icon is set only when the large icon was decoded, so both depend on a non-zero
        // app_icon.
        if (icon != null)
        {
			nb.setSmallIcon(notify_icon);
			nb.setLargeIcon(icon);
		}

        Date nowDate = new Date(System.currentTimeMillis());
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime( nowDate );
        // Hour of day in the device's default time zone, 0 to 23.
        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        Log.d("AndroidLog", "LocalNotification fire hour:" + hours);

        // no sound or vibration at night
        if (hours >= 21 || hours <= 10) {
            // Replaces the DEFAULT_ALL set above; e.g. hour 22 or 7 gives a silent notification,
            // while hour 15 keeps sound, vibration and lights.
            nb.setDefaults(0);
        }

        Notification notification = nb.getNotification();

		// The fixed id 0 makes each local notification replace the one shown before it.
		manager.notify(0, notification);
	}
}
