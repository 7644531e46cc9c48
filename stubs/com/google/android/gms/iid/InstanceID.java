// Stand-in for Google Play services' InstanceID (GCM), which no registry here serves: a token is
// computed from the app's package and the sender id it is asked for.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.MessageDigest;

public class InstanceID {
    private final String packageName;

    private InstanceID(Context context) {
        packageName = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((packageName + ":" + authorizedEntity + ":" + scope).getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
