/*
 * Registers the device for Google Cloud Messaging push on a background thread and saves the
 * returned token through Config. Init builds an instance from MainActivity's activity, and the
 * constructor stores that activity statically before starting registration, so each construction
 * triggers a fresh register call.
 */
package com.obrivo.notifications;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.obrivo.Config;
import com.obrivo.MainActivity;
import com.obrivo.external.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RemoteNotification {

    public static RemoteNotification remoteNotificationInstance = null;
    private static GoogleCloudMessaging gcm;
    private static String token;
    /**
     * Static, so a newer instance replaces the activity used by any pending registration.
     */
    private static Activity mActivity;

    public static void Init(){
        remoteNotificationInstance = new RemoteNotification(MainActivity._activity);
    }

    public RemoteNotification(Activity context) {
        mActivity = context;
        registerInBackground();
    }


    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    // This blocking network call runs in doInBackground; on IOException nothing is
                    // saved.
                    token = gcm.register(Config.GetRemoteNotificationSenderId());
                    Config.SetRemoteNotificationToken(token);

                    Utils.Log("Device registered");

                } catch (IOException ex) {
                    Log.v("AndroidLog", "push remote fail " + ex.getMessage());
                }
                // Always empty; onPostExecute ignores it.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }

        }.execute(null, null, null);
    }

}
