/*
 * Tests of push registration and delivery through Host's push and token steps, which start the
 * app's services for the GCM receive and instance-id actions. They check the token the game gets
 * after launch, and which pushes become notifications given the foreground state and the important
 * flag. They also check the metric kept for a push with a _k key, and that a token refresh reaches
 * the listener, the default preferences and a local broadcast.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eltenix.push.PushClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.utils.PushUtils;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	Host host;

	@Before
	public void Launch() throws Exception
	{
		host = new Host(null);
	}

	@Test
	public void TokenComesBackOnceRegistered() throws Exception
	{
		// Before launch the token is the empty string that NewProcess set.
		assertEquals("", GameInterface._NATIVE_NotificationToken());
		host.Launch();
		// The expected token is read from InstanceID with the game's sender id.
		String token = InstanceID.getInstance(host.app).getToken(Config.GetRemoteNotificationSenderId(), "GCM", null);
		host.Step("_NATIVE_NotificationToken");
		assertEquals("_NATIVE_NotificationToken returned: " + token, host.out.get(1));
	}

	@Test
	public void GamePushIsPostedUnlessInForegroundAndNotImportant() throws Exception
	{
		host.Launch();
		// In the foreground, pushes without important=true post nothing and one with it is posted;
		// after pause a push is posted, and one without a title shows the default title in the
		// expected list.
		host.Step("push title=Arena message=\"New season\"");
		host.Step("push message=Hidden important=false");
		assertFalse(host.out.toString().contains("notification:"));
		host.Step("push title=Arena message=Now important=true");
		host.Step("pause");
		host.Step("push message=\"No title\"");
		assertEquals("[notification: Arena / Now, notification: Slash Arena: Online / No title]", Notifications().toString());
	}

	@Test
	public void PushWithKeyIsCountedAndPosted() throws Exception
	{
		host.Launch();
		host.Step("push title=Bonus message=Gift");
		// Of the two matching pushes in the foreground, a single notification is expected, and the
		// "pushReceived" metric in the dtd_metrics preferences holds "17;".
		host.Step("push _k=17 title=Bonus message=Gift");
		assertEquals("[notification: Bonus / Gift]", Notifications().toString());
		assertEquals("17;", host.app.getSharedPreferences("dtd_metrics", Context.MODE_PRIVATE).getString("pushReceived", ""));
	}

	@Test
	public void TokenChangeRegistersAgain() throws Exception
	{
		final List<String> tokens = new ArrayList<String>();
		final List<Intent> broadcasts = new ArrayList<Intent>();
		// The listener and the receiver are registered before the token step so that they catch
		// what the registration sends.
		PushClient.getInstance(host.app).setPushListener(new PushListener()
		{
			public void onRegisteredForPushNotifications(String token) { tokens.add(token); }
		});
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
		}, new IntentFilter("registrationComplete"));
		// The token step starts the instance-id listener service, which starts
		// DTDRegistrationIntentService; Settle runs that started service too, so the whole chain
		// finishes within this step.
		host.Step("token");
		String token = InstanceID.getInstance(host.app).getToken(Config.GetRemoteNotificationSenderId(), "GCM", null);
		assertEquals("[" + token + "]", tokens.toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
		// The registration stores the token and a sent flag in the default preferences.
		assertEquals(token, preferences.getString("registrationId", null));
		assertTrue(preferences.getBoolean("sentTokenToServer", false));
		// Exactly one "registrationComplete" broadcast is expected.
		assertEquals(1, broadcasts.size());
	}

	@Test
	public void GcmServiceIsAvailable()
	{
		assertTrue(PushUtils.isGCMServiceAvailable(host.app));
	}

	List<String> Notifications()
	{
		List<String> posted = new ArrayList<String>();
		// Keeps only the notification lines, in the order they were printed.
		for (String line : host.out) if (line.startsWith("notification:")) posted.add(line);
		return posted;
	}
}
