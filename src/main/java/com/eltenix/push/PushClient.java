/*
 * Keeps one shared client, created on the first getInstance call under the class lock, whose only
 * state is the PushListener the app sets; until setPushListener runs, getPushListener gives null.
 */
package com.eltenix.push;

import android.content.Context;

/**
 * Holds the {@link PushListener} that the app hands in.
 */
public class PushClient {

    private static PushClient instance;
    private PushListener pushListener;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public PushListener getPushListener() {
        return pushListener;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }
}
