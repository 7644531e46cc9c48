/*
 * Schedules local notifications as one-shot AlarmManager alarms that deliver a broadcast to
 * LocalBroadcastReceiver, and cancels them. A single shared instance holds the activity taken from
 * MainActivity in Init, which must run before any other method. Cancellable alarms use request
 * codes cycling through 0 to 99, which CancelScheduledNotifications sweeps. The uncancelable
 * variant uses the caller's id plus 1000, which that sweep never reaches.
 */
package com.obrivo.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obrivo.MainActivity;
import com.obrivo.external.Utils;

public class LocalNotificationAdapter
{

	private static LocalNotificationAdapter instance = new LocalNotificationAdapter();
	private Activity _activity;
	/**
	 * Next request code for cancellable alarms; it wraps from 99 back to 0, so the 101st alarm
	 * reuses code 0 and, under FLAG_UPDATE_CURRENT, replaces the first if that is still pending.
	 */
	private int intentId = 0;
	private final int maxNotificationsAmount = 100;

	public static LocalNotificationAdapter GetInstance()
	{
		return instance;
	}


	public void Init()
	{
		_activity = MainActivity._activity;
	}


	public void CreateScheduledNotification(String idStr, String title, String text, String timeStr)
	{
		if (timeStr == null || timeStr.equals(""))
		{
			Utils.Log("CreateScheduledNotification return " + timeStr);
			return;
		}
		
		// Parsed as an int count of seconds; non-numeric text or a value beyond int range throws
		// NumberFormatException to the caller.
		long timeSec = Integer.valueOf(timeStr);
		long timeMillis = timeSec * 1000;

		// small values are a delay in seconds, large ones an absolute time
		if (timeSec < 1000000)
		{
			// e.g. "3600" fires one hour from now, while "1700000000" is taken as seconds since
			// the epoch.
			timeMillis = System.currentTimeMillis() + timeMillis;
		}
		Utils.Log(System.currentTimeMillis() + "   / " + timeMillis + "   "
				+ (timeMillis - System.currentTimeMillis()));

		AlarmManager alarmManager = (AlarmManager) _activity.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent;

		// The code is consumed even when the alarm is then rejected as out of date.
		int actual_id = intentId;
		intentId++;
		if (intentId == maxNotificationsAmount)
		{
			intentId = 0;
		}

		if (timeMillis < System.currentTimeMillis())
		{
			Utils.Log("LocalNotificationAdapter.OutOfDate " + actual_id);
			return;
		}

		intent = new Intent(_activity, LocalBroadcastReceiver.class);
		intent.putExtra("notify.title", title);
		intent.putExtra("notify.text", text);
		intent.putExtra("notify.id", idStr);
		intent.putExtra("notify.type", "local");

        // Resource ids are looked up by name at scheduling time; getIdentifier returns 0 for a
        // missing drawable, which the receiver treats as no large icon.
        int app_icon = MainActivity._activity.getResources().getIdentifier("app_icon", "drawable", MainActivity._activity.getPackageName());
        int notify_icon = MainActivity._activity.getResources().getIdentifier("notify_icon", "drawable", MainActivity._activity.getPackageName());
        intent.putExtra("notify.app_icon", app_icon);
        intent.putExtra("notify.notify_icon", notify_icon);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				_activity.getApplicationContext(), actual_id, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		// RTC alarms do not wake a sleeping device; the broadcast arrives when it next wakes.
		alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);
	}
	public void CreateScheduledNotificationUncancelable(String idStr, String title, String text, String timeStr)
	{


		// Unlike the cancellable variant, the time is always absolute seconds since the epoch,
		// with no relative-delay branch.
		long timeMillis = Integer.valueOf(timeStr);
		timeMillis = timeMillis * 1000;

		// ids above the cancel range are not cancelled on resume
		int actual_id = Integer.valueOf(idStr);
        // e.g. id "5" becomes request code 1005.
        actual_id += 1000;

		AlarmManager alarmManager = (AlarmManager) _activity.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent;

		intent = new Intent(_activity, LocalBroadcastReceiver.class);
		intent.putExtra("notify.title", title);
		intent.putExtra("notify.text", text);
		intent.putExtra("notify.id", idStr);
		intent.putExtra("notify.type", "local");

        int app_icon = MainActivity._activity.getResources().getIdentifier("app_icon", "drawable", MainActivity._activity.getPackageName());
        int notify_icon = MainActivity._activity.getResources().getIdentifier("notify_icon", "drawable", MainActivity._activity.getPackageName());
        intent.putExtra("notify.app_icon", app_icon);
        intent.putExtra("notify.notify_icon", notify_icon);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				_activity.getApplicationContext(), actual_id, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);
	}

	public void CancelScheduledNotifications()
	{
		AlarmManager alarmManager = (AlarmManager) _activity.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent;

		// Rebuilds each pending intent with the same component and request code; extras play no
		// part in pending intent matching, so these match the scheduled ones and cancel removes
		// their alarms.
		for (int c = 0; c < maxNotificationsAmount; c++)
		{
			intent = new Intent(_activity, LocalBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					_activity.getApplicationContext(), c, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
		}
	}
}
