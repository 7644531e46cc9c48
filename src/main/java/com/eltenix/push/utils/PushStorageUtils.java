/*
 * Saves the push registration token in the app's default preferences under registrationId,
 * replacing any earlier value.
 */
package com.eltenix.push.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PushStorageUtils {

    public static void storeRegistrationId(Context context, String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("registrationId", registrationId).apply();
    }
}
