/*
 * Host runs the app inside Robolectric and plays a session against it, one line at a time. Step
 * splits a line, handles the setup events store and vk without launching, and otherwise launches
 * on first use. It then turns pause, resume, wait, tap, push and token into the matching Android
 * events and any other first word into a GameInterface call, and ends with Settle. Settle keeps
 * running the main looper, the paused background executor, started services and for-result answers
 * until a whole pass does nothing; Report then appends new game messages, notifications and
 * activities to out. NewProcess resets the app's statics so each Host starts from the same state.
 */
package com.obrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayBillingService;
import com.eltenix.push.PushClient;
import com.obrivo.external.Billing;
import com.obrivo.inapp.PurchaseAdapter;
import com.obrivo.notifications.LocalNotificationMng;
import com.vk.sdk.VKSdk;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: the app under Robolectric as Android runs it, driven by a session, one line a step
 * (README). After each step it lets Android do its part and prints what the game was sent, each
 * notification posted and each other activity that the app started.
 */
public class Host
{
	/**
	 * Every printed line in order: the echoed step, any "returned:" value, then the report lines;
	 * tests index and search this list.
	 */
	public final List<String> out = new ArrayList<String>();
	/**
	 * Bound under the billing bind intent in the constructor, so the app's bindService for that
	 * intent receives this object; "store" steps add products to it.
	 */
	public final PlayBillingService store;
	public ActivityController<MainActivity> controller;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTask work goes to this paused executor, so it runs only when Settle calls runAll.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Notifications are compared by reference, so each posted object is printed once even if
	 * another one is equal by equals.
	 */
	final Set<Notification> notificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	final PrintStream echo;
	/**
	 * The last notification printed; the tap step uses its content intent, so a tap before any
	 * notification is posted finds null.
	 */
	Notification newest;
	/**
	 * getLastIntentSenderRequest keeps returning the same request, so the one already answered is
	 * kept here and not answered again.
	 */
	ShadowActivity.IntentSenderRequest purchaseSeen;
	/**
	 * Total milliseconds of wait steps; the clock is not moved, and alarms are instead compared
	 * against now + waited, e.g. wait 30 then wait 31 gives 61000.
	 */
	long waited;
	/**
	 * How many "Unity" log entries have already been printed, so that Report prints only newer
	 * ones.
	 */
	int unitySeen;

	public Host(PrintStream echo) throws Exception
	{
		this.echo = echo;
		// Statics are reset before anything else, so values set through an earlier Host do not
		// carry into this one.
		NewProcess();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// A random hex ANDROID_ID for each Host; DeviceIdIsAndroidId reads it back through the
		// same resolver.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		store = new PlayBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayBillingService.BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), store);
	}

	// the app's statics as a new process has them
	static void NewProcess() throws Exception
	{
		// _gameInited is not accessible from here, so it is reset by reflection.
		Field inited = Config.class.getDeclaredField("_gameInited");
		inited.setAccessible(true);
		inited.set(null, false);
		Config._remoteNotificationToken = "";
		GameInterface._pendingPrices.clear();
		GameInterface._pendingPushNotificationsId.clear();
		LocalNotificationMng.GetInstance()._listQueues.clear();
		// The PurchaseAdapter singleton is replaced by a new instance in the same way, which drops
		// any state the old one held.
		Field purchases = PurchaseAdapter.class.getDeclaredField("instance");
		purchases.setAccessible(true);
		purchases.set(null, new PurchaseAdapter());
		PurchaseAdapter.callbacks.clear();
		Billing.CurrencyCode = null;
		PushClient.getInstance(null).setPushListener(null);
		VKSdk.screenUserId = null;
	}

	public void Play(List<String> lines) throws Exception
	{
		for (String line : lines)
		{
			// Blank lines and lines starting with "#" are skipped.
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) Step(line);
		}
		// A session with only store or vk lines, or none, never launches in Step, so the app is
		// launched here.
		if (controller == null) Launch();
	}

	@SuppressWarnings("unchecked")
	public void Launch() throws Exception
	{
		// the launcher activity that the manifest names, started as the launcher starts it
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Uses the launcher activity the manifest names, with its launch intent; setup takes it
		// through create, start and resume.
		controller = Robolectric.buildActivity((Class<MainActivity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		// Marks the process as foreground, as a resumed launcher activity would be.
		Foreground(true);
		Settle();
	}

	public void Step(String line) throws Exception
	{
		// Echoed before parsing, so index 0 of a step's output is always its own line.
		Print("> " + line.trim());
		List<String> words = Split(line);
		String event = words.get(0);
		// store and vk return before launching and before Settle, so they can come before Launch,
		// as BillingTest's setup does.
		if (event.equals("store"))
		{
			store.addProduct(words.get(1), words.get(2), words.get(3), words.get(4));
			return;
		}
		if (event.equals("vk"))
		{
			VKSdk.screenUserId = words.get(1);
			// For example, "vk 42 7 9" makes 42 the signed-in user, with friends 7 and 9.
			VKSdk.friends.put(words.get(1), words.subList(2, words.size()));
			return;
		}
		if (controller == null) Launch();

		if (event.equals("pause"))
		{
			controller.pause();
			Foreground(false);
		}
		else if (event.equals("resume"))
		{
			controller.resume();
			Foreground(true);
		}
		else if (event.equals("wait"))
		{
			// Seconds are turned into milliseconds and added to the running total, so each wait
			// counts from the start of the test, not from the last wait.
			waited += Long.parseLong(words.get(1)) * 1000;
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			{
				// Fires each scheduled alarm whose trigger time is at or before the current time
				// plus the total waited.
				if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) alarms.fireAlarm(alarm);
			}
		}
		else if (event.equals("tap"))
		{
			// MainActivity is single task: the running one takes the notification's intent
			controller.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
		}
		else if (event.equals("push"))
		{
			Bundle data = new Bundle();
			for (String pair : words.subList(1, words.size()))
			{
				// Each word is split at its first '=', so a value may itself contain '='; a word
				// without '=' throws, because substring gets an end of -1.
				data.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			StartServices("com.google.android.c2dm.intent.RECEIVE", data);
		}
		else if (event.equals("token"))
		{
			// Starts the app's services for the instance-id action, as a token change would.
			StartServices("com.google.android.gms.iid.InstanceID", new Bundle());
		}
		else
		{
			CallUnity(words);
		}
		Settle();
	}

	// as Unity's AndroidJavaClass.CallStatic: the GameInterface method of that name, by reflection
	void CallUnity(List<String> words) throws Exception
	{
		List<String> args = words.subList(1, words.size());
		for (Method method : GameInterface.class.getMethods())
		{
			// Matched on name and argument count only; the first method from getMethods that fits
			// is called.
			if (!method.getName().equals(words.get(0)) || method.getParameterTypes().length != args.size()) continue;
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++)
			{
				// Boolean parameters are parsed, so any word but "true" (in any case) becomes
				// false; every other parameter gets the raw string.
				values[i] = method.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args.get(i)) : args.get(i);
			}
			Object result = method.invoke(null, values);
			// Void methods print nothing; the others print "name returned: value".
			if (method.getReturnType() != void.class) Print(words.get(0) + " returned: " + result);
			return;
		}
		// A word that matches no public GameInterface method of that arity ends the step with an
		// exception.
		throw new IllegalArgumentException("GameInterface has no " + words.get(0) + " with " + args.size() + " arguments");
	}

	// as the system does: each of the app's services that handle the action is started with the data
	void StartServices(String action, Bundle data)
	{
		// Limited to the app's own package; each resolved service gets its own copy of the intent,
		// with its class name and the data.
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0))
		{
			app.startService(new Intent(intent).setClassName(app, info.serviceInfo.name).putExtras(data));
		}
	}

	void Foreground(boolean foreground)
	{
		// One process entry whose importance is foreground or cached, which is all the
		// ActivityManager then reports.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	// Android's part: the main looper, background work, started services and the screens started for result
	public void Settle()
	{
		// Each pass sets busy from runAll, then from started services and for-result answers; the
		// loop ends only after a pass in which none of these did anything.
		boolean busy = true;
		while (busy)
		{
			shadowOf(Looper.getMainLooper()).idle();
			busy = background.runAll() > 0;
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null)
			{
				// bound ones (Play's billing) are there too
				if (service.getComponent() != null) RunService(service);
				busy = true;
			}
			busy |= AnswerForResult();
		}
		Report();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void RunService(Intent intent)
	{
		try
		{
			// A new service instance is built and created for each intent, then destroyed below.
			ServiceController service = Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName()), intent).create();
			// An IntentService would hand the intent to its worker thread; calling onHandleIntent
			// directly runs the work now, on this thread.
			if (service.get() instanceof IntentService)
			{
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service.get(), intent);
			}
			else
			{
				service.startCommand(0, 1);
			}
			service.destroy();
		}
		catch (Exception e)
		{
			// Any failure is rethrown unchecked, so the step fails and the error is not lost.
			throw new RuntimeException(e);
		}
	}

	// VK's sign-in screen and Play's purchase screen answer through their stand-ins
	boolean AnswerForResult()
	{
		ShadowActivity activity = shadowOf(controller.get());
		boolean answered = false;
		ShadowActivity.IntentForResult started;
		while ((started = activity.getNextStartedActivityForResult()) != null)
		{
			// Only VK login requests get an answer; any other activity started for result is taken
			// off the queue and ignored.
			if (!VKSdk.LOGIN_ACTION.equals(started.intent.getAction())) continue;
			Intent result = new Intent();
			// signInScreen fills the result intent, and its return value is passed back as the
			// result code.
			activity.callOnActivityResult(started.requestCode, VKSdk.signInScreen(result), result);
			answered = true;
		}
		ShadowActivity.IntentSenderRequest purchase = activity.getLastIntentSenderRequest();
		// A request is answered only if it is a different object from the last one answered.
		if (purchase != null && purchase != purchaseSeen)
		{
			purchaseSeen = purchase;
			Intent result = new Intent();
			try
			{
				activity.callOnActivityResult(purchase.requestCode, store.purchaseScreen(result), result);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			answered = true;
		}
		return answered;
	}

	void Report()
	{
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		// Prints only entries added since the last report, each prefixed "unity: ".
		for (; unitySeen < unity.size(); unitySeen++) Print("unity: " + unity.get(unitySeen).msg);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications())
		{
			// add returns false for a notification already printed.
			if (!notificationsSeen.add(notification)) continue;
			newest = notification;
			Print("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
		{
			// Login and purchase screens are answered by AnswerForResult, so they are not printed.
			if (!Arrays.asList(VKSdk.LOGIN_ACTION, PlayBillingService.PURCHASE_ACTION).contains(started.getAction())) Print("activity: " + Describe(started));
		}
	}

	static String Describe(Intent intent)
	{
		StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType() + " extras={");
		// An intent with no extras is printed with an empty extras list.
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		// Keys are sorted so the output is stable, e.g. EMAIL, STREAM, SUBJECT, TEXT.
		for (String key : new TreeSet<String>(extras.keySet()))
		{
			Object value = extras.get(key);
			// Nested intents are printed in brackets by recursion, and arrays through
			// Arrays.toString, as in EMAIL=[address].
			text.append(" " + key + "=" + (value instanceof Intent ? "[" + Describe((Intent) value) + "]"
					: value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
		}
		return text.append(" }").toString();
	}

	void Print(String line)
	{
		out.add(line);
		if (echo != null) echo.println(line);
	}

	// words split at blanks, double quotes keeping blanks in one word
	static List<String> Split(String line)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.trim().toCharArray())
		{
			// A quote only toggles quoting; it is not appended, but still creates a word below. So
			// `a "b c" d` gives [a, b c, d], and `""` gives one empty word, which
			// EmptyTimeSchedulesNothing relies on.
			if (c == '"') quoted = !quoted;
			else if (Character.isWhitespace(c) && !quoted)
			{
				if (word != null) words.add(word.toString());
				word = null;
				continue;
			}
			if (word == null) word = new StringBuilder();
			if (c != '"') word.append(c);
		}
		// Adds the last word, since no blank follows it.
		if (word != null) words.add(word.toString());
		return words;
	}
}
