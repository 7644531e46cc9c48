/*
 * Keeps a queue of pending local notifications keyed by id and hands them to
 * LocalNotificationAdapter on the activity's lifecycle events. Each pause or destroy schedules
 * every queued entry, and resume cancels the cancellable alarms. Scheduling does not remove
 * entries, so the same ones are scheduled again on every pause.
 */
package com.obrivo.notifications;

import com.obrivo.external.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalNotificationMng
{
	private static LocalNotificationMng instance = new LocalNotificationMng();

	public static LocalNotificationMng GetInstance()
	{
		return instance;
	}

	/**
	 * The copy-on-write list gives iterators a snapshot, so AddToQueue can remove entries while
	 * iterating, and HandleAllQueues can walk the list without locking.
	 */
	public List<NotificationQueue> _listQueues = Collections
			.synchronizedList(new CopyOnWriteArrayList<NotificationQueue>());

	/*
	 * Replace any queued notification with the same id by one built from the
	 * parameters
	 */
	public void AddToQueue(String id, String title, String text, String time) {


		Utils.Log("LocalNotificationMng.AddToQueue: " + id + " / " + time);
		synchronized (_listQueues)
		{
			Iterator<NotificationQueue> it = _listQueues.iterator();
			while (it.hasNext()) {
				NotificationQueue tmp = it.next();
				if (tmp.id.equals(id)) {
					_listQueues.remove(tmp);
				}
			}

			NotificationQueue t = new NotificationQueue();
			t.id = id;
			t.title = title;
			t.text = text;
			t.time = time;
			_listQueues.add(t);
		}
	}

	/*
	 * Schedule right away, outside the queue
	 */
	public void AddImportant(String id, String title, String text, String time) {

	    // Bypasses the queue, so this alarm is neither replaced by id nor cancelled on resume.
	    LocalNotificationAdapter.GetInstance().CreateScheduledNotificationUncancelable(id, title, text, time);
	}


	/*
	 * Schedule every queued notification
	 */
	void HandleAllQueues() {
		Iterator<NotificationQueue> itr = _listQueues.iterator();
		while (itr.hasNext()) {
			NotificationQueue notify = itr.next();

			// An exception for one entry, such as an unparsable time, is swallowed so the
			// remaining entries are still scheduled.
			try {
				Utils.Log(" LocalNotificationAdapter.GetInstance().CreateScheduledNotification: " + notify.time);
				LocalNotificationAdapter.GetInstance().CreateScheduledNotification(notify.id,
						notify.title, notify.text, notify.time);
			} catch (Exception ex) {
			}
		}
	}

	/*
	 * App lifecycle: cancel on resume, schedule on pause or destroy
	 */
	public void onResume() {
		LocalNotificationAdapter.GetInstance().CancelScheduledNotifications();
	}

	public void onPause() {
		HandleAllQueues();
	}

	public void onDestroy() {
		HandleAllQueues();
	}

	class NotificationQueue {
		public String id;
		public String title;
		public String text;
		public String time;
	};

}
