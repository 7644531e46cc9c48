package com.eltenix.push.logic;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class DTDInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the GCM token changes: fetch a new one.
     */
    @Override
    public void onTokenRefresh() {
        startService(new Intent(this, DTDRegistrationIntentService.class));
    }
}
