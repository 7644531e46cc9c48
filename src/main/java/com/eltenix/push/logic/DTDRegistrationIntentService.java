/*
 * Obtains a GCM registration token on this service's background worker thread and hands it to the
 * listener set on PushClient and to PushStorageUtils. The sender id comes from the string resource
 * "gcm_defaultSenderId", or, if that resource is absent, from the manifest meta-data key
 * "PUSH_SENDER_ID". The outcome is recorded in default shared preferences under
 * "sentTokenToServer". A local "registrationComplete" broadcast is then sent whatever happened.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eltenix.push.PushClient;
import com.eltenix.push.PushListener;
import com.eltenix.push.utils.PushStorageUtils;
import com.google.android.gms.iid.InstanceID;

/**
 * This {@link IntentService} does the actual handling of the GCM token.
 * All the work is done in the onHandleIntent() method.
 */
public class DTDRegistrationIntentService extends IntentService {

    private static final String TAG = "DTDRegistrationIntentService";

    /**
     * IntentService needs a name for its worker thread, so TAG is passed to it.
     */
    public DTDRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Fetched before the try so that both catch blocks can write the failure flag.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String packageName = getPackageName();
            String defaultSenderId = "gcm_defaultSenderId";
            PackageManager manager = getPackageManager();
            Resources appRes = manager.getResourcesForApplication(packageName);
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = null;

            // getIdentifier returns 0 when no string resource has that name, and that 0 is what
            // selects the meta-data fallback.
            int resourceId = appRes.getIdentifier(defaultSenderId, "string", packageName);

            if (resourceId != 0) {
                senderId = getString(resourceId);
            } else {
                // fall back to the sender id from the manifest meta-data
                try {
                    PackageManager pm = getPackageManager();
                    if (pm != null) {
                        // Meta-data is only filled in when GET_META_DATA is requested; any
                        // exception here is only printed and leaves senderId null.
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = applicationInfo.metaData;
                        if (bundle != null) {
                            if (bundle.containsKey("PUSH_SENDER_ID")){
                                senderId = bundle.getString("PUSH_SENDER_ID");
                            }
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            // With no sender id, no token is requested and the flag is not written, so it keeps
            // whatever value an earlier run stored.
            if(senderId != null) {
                // getToken blocks while it fetches the token, which is acceptable on the worker
                // thread; if it throws, the outer catch sets the flag to false.
                String token = instanceID.getToken(senderId, "GCM", null);

                // The listener is told before the token is stored, and the flag is set only after
                // both calls return.
                sendRegistrationToListener(token);
                sendRegistrationToServer(token);

                // Remember that the token has been handed over.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            // Any Exception from the lookup, the token fetch or the hand-off marks the token as
            // not sent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        } catch (Error e){
            // Errors are caught too, so the completion broadcast below is still sent.
            e.printStackTrace();
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Receivers learn only that a run finished and must read "sentTokenToServer" to learn
        // whether it succeeded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Pass the registration token to the push listener, if one is set.
     *
     * @param token The new token.
     */
    private void sendRegistrationToListener(String token) {
        // The listener is optional; when none is set, the token still reaches storage.
        PushClient pushClient = PushClient.getInstance(this);
        PushListener pushListener = pushClient.getPushListener();
        if(pushListener != null){
            pushListener.onRegisteredForPushNotifications(token);
        }
    }
    private void sendRegistrationToServer(String token) {
        PushStorageUtils.storeRegistrationId(this, token);
    }

}
