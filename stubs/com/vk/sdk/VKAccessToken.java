// Stand-in for the VK Android SDK: the signed-in user's token, kept in the app's preferences as the
// SDK keeps it.
package com.vk.sdk;

import android.content.SharedPreferences;

/**
 * Holds only the user id and creation time, whereas the SDK's token also carries the access token
 * string and its expiry.
 */
public class VKAccessToken {
    public final String userId;
    public final long created;

    VKAccessToken(String userId, long created) {
        this.userId = userId;
        this.created = created;
    }

    static SharedPreferences storage() {
        return VKSdk.context.getSharedPreferences("vk_access_token", 0);
    }

    public static VKAccessToken currentToken() {
        if (VKSdk.context == null || !storage().contains("user_id")) {
            return null;
        }
        return new VKAccessToken(storage().getString("user_id", null), storage().getLong("created", 0));
    }

    static void replaceToken(VKAccessToken token) {
        VKAccessToken old = currentToken();
        if (token == null) {
            storage().edit().clear().commit();
        } else {
            storage().edit().putString("user_id", token.userId).putLong("created", token.created).commit();
        }
        for (VKAccessTokenTracker tracker : VKAccessTokenTracker.started) {
            tracker.onVKAccessTokenChanged(old, token);
        }
    }
}
