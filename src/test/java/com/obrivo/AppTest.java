/*
 * Robolectric tests that launch the app through Host and drive it with session lines. They check
 * the state saved at startup, the device id, local notifications scheduled and cancelled around
 * pause and resume, notification ids held until the splash screen is hidden, and the share and
 * email intents. Each test gets a fresh Host and a launched activity from Launch. Host.out puts
 * each step's echoed line first, so index 1 is the first thing that step produced.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.obrivo.notifications.RemoteNotification;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	Host host;

	@Before
	public void Launch() throws Exception
	{
		host = new Host(null);
		host.Launch();
	}

	/**
	 * Returns the alarms now registered with the shadow AlarmManager; tests count them to see what
	 * pause and resume scheduled or cancelled.
	 */
	List<ShadowAlarmManager.ScheduledAlarm> Alarms()
	{
		return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void StartsAndSavesTheNotifyIcon()
	{
		assertEquals(host.app, MainApplication._application);
		assertEquals(host.controller.get(), MainActivity._activity);
		assertNotNull(RemoteNotification.remoteNotificationInstance);
		// The icon id looked up by name must exist (nonzero) and equal the int saved under
		// "notify_icon" in the "_resources_" preferences; -1 is the default when nothing was
		// saved.
		int icon = host.app.getResources().getIdentifier("notify_icon", "drawable", host.app.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, host.app.getSharedPreferences("_resources_", Context.MODE_PRIVATE).getInt("notify_icon", -1));
	}

	@Test
	public void DeviceIdIsAndroidId() throws Exception
	{
		host.Step("_NATIVE_DeviceId");
		// Index 0 is the echoed "> _NATIVE_DeviceId"; index 1 is the "returned:" line that
		// Host.CallUnity prints for a non-void method.
		assertEquals("_NATIVE_DeviceId returned: " + Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID), host.out.get(1));
	}

	@Test
	public void QueuedNotificationIsScheduledOnPausePostedAndTapped() throws Exception
	{
		// Two notifications share the id 3, and only the second's text is expected to be posted
		// later; while the app is in the foreground no alarm is set until the pause step.
		host.Step("_NATIVE_LocalNotification 3 Old \"old text\" 60 false");
		host.Step("_NATIVE_LocalNotification 3 Arena \"Energy is full\" 60 false");
		assertTrue(Alarms().isEmpty());
		host.Step("pause");
		assertEquals(1, Alarms().size());
		// Host adds each wait to its running total, so 30 s leaves the 60 s trigger in the future,
		// and 30 + 31 = 61 s passes it.
		host.Step("wait 30");
		assertFalse(host.out.toString().contains("notification:"));
		host.Step("wait 31");
		assertTrue(host.out.contains("notification: Arena / Energy is full"));
		host.out.clear();
		host.Step("tap");
		// The tap only echoes its own line: the tapped id is not sent to the game until
		// _NATIVE_HideSplashScreen below.
		assertEquals(Arrays.asList("> tap"), host.out);
		host.Step("_NATIVE_HideSplashScreen");
		assertTrue(host.out.contains("unity: NativeManager _OnNative_IncomingNotificationId 3"));
	}

	@Test
	public void ResumeCancelsTheQueueButNotImportantOnes() throws Exception
	{
		host.Step("_NATIVE_LocalNotification 4 Arena Later 60 false");
		// Queued notifications take a delay in seconds, but this important one takes an absolute
		// time in epoch seconds (now + 60), and it gets its alarm at once, before any pause; after
		// resume only this alarm remains and fires within the 61 s wait.
		host.Step("_NATIVE_LocalNotification 5 Arena Now " + (System.currentTimeMillis() / 1000 + 60) + " true");
		assertEquals(1, Alarms().size());
		host.Step("pause");
		assertEquals(2, Alarms().size());
		host.Step("resume");
		assertEquals(1, Alarms().size());
		host.Step("wait 61");
		assertTrue(host.out.contains("notification: Arena / Now"));
		assertFalse(host.out.contains("notification: Arena / Later"));
	}

	@Test
	public void EmptyTimeSchedulesNothing() throws Exception
	{
		// The quoted empty time reaches the game method as an empty string, and pausing then
		// schedules no alarm for it.
		host.Step("_NATIVE_LocalNotification 6 Arena Never \"\" false");
		host.Step("pause");
		assertTrue(Alarms().isEmpty());
	}

	@Test
	public void HideSplashScreenSendsWhatWasHeld() throws Exception
	{
		// An id sent before the splash screen is hidden reaches the game only once it is hidden;
		// after that, a new id is sent on the next Settle with no further step.
		GameInterface.Send_IncomingNotificationId("7");
		host.Step("_NATIVE_HideSplashScreen");
		assertTrue(host.out.contains("unity: NativeManager _OnNative_IncomingNotificationId 7"));
		host.out.clear();
		GameInterface.Send_IncomingNotificationId("8");
		host.Settle();
		assertTrue(host.out.contains("unity: NativeManager _OnNative_IncomingNotificationId 8"));
	}

	@Test
	public void ShareScreenShootAttachesTheImageWhenItExists() throws Exception
	{
		File shot = File.createTempFile("shot", ".png");
		// Called directly rather than through Step, so Host.Report has not yet drained the started
		// activity from the shadow queue and the test can read the chooser itself.
		GameInterface._NATIVE_ShareScreenShoot("My score", shot.getPath());
		Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// With a path that does not exist, the chooser wraps a plain text/plain SEND with only the
		// text, as Host.Describe prints it.
		host.Step("_NATIVE_ShareScreenShoot \"My score\" /nonexistent.png");
		assertEquals("activity: android.intent.action.CHOOSER type=null extras={ android.intent.extra.INTENT=[android.intent.action.SEND"
				+ " type=text/plain extras={ android.intent.extra.TEXT=My score }] android.intent.extra.TITLE=Share screenshoot to.. }", host.out.get(1));
	}

	@Test
	public void EmailAttachesTheFileWhenItExists() throws Exception
	{
		File log = File.createTempFile("log", ".txt");
		// Arguments are address, subject, quoted body and the attachment path; Describe sorts the
		// extras keys and prints the address array in brackets.
		host.Step("_NATIVE_Email support@example.com Hello \"It works\" " + log.getPath());
		assertEquals("activity: android.intent.action.SEND type=vnd.android.cursor.dir/email extras={ android.intent.extra.EMAIL=[support@example.com]"
				+ " android.intent.extra.STREAM=" + Uri.fromFile(log) + " android.intent.extra.SUBJECT=Hello android.intent.extra.TEXT=It works }", host.out.get(1));
	}
}
