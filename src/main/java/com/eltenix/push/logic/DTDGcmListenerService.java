package com.eltenix.push.logic;

import android.os.Bundle;

import com.eltenix.push.data.metrics.PushReceived;
import com.eltenix.push.utils.MetricsSender;
import com.eltenix.push.utils.NotificationMaker;
import com.google.android.gms.gcm.GcmListenerService;

public class DTDGcmListenerService extends GcmListenerService {

    private static final String TAG = "DTDGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (data.containsKey("_k")) {
            MetricsSender.saveMetricToStorage(this, new PushReceived(Integer.parseInt(data.getString("_k"))));

            sendNotification(data);
        }
    }

    private static final int NOTIFICATION_ID = 0;
    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param data Push notification data.
     */
    private void sendNotification(Bundle data) {
        NotificationMaker task = new NotificationMaker();
        task.execute(this, data);
    }
}
