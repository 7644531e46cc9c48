/*
 * Records received pushes by appending their ids to one string in a private preferences file,
 * keeping the ids that earlier calls saved.
 */
package com.eltenix.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltenix.push.data.metrics.PushReceived;

public class MetricsSender {

    private static final String STORAGE = "dtd_metrics";

    /**
     * Keep the metric in the app's preferences until it is sent.
     */
    public static void saveMetricToStorage(Context context, PushReceived metric) {
        SharedPreferences storage = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        String stored = storage.getString("pushReceived", "");
        // Ids 5 then 12 turn the stored value from empty into "5;" and then "5;12;".
        storage.edit().putString("pushReceived", stored + metric.pushId + ";").apply();
    }
}
