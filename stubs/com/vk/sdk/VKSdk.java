// Stand-in for the VK Android SDK: VK's sign-in and API can't be reached here. Signing in starts VK's
// sign-in screen for result; the host answers it through signInScreen, which signs in screenUserId
// (null: the screen comes back cancelled). friends and groups are VK's side of each user.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.vk.sdk.api.VKError;
import com.vk.sdk.payments.VKPaymentsCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VKSdk {
    public static final String LOGIN_ACTION = "com.vk.sdk.LOGIN";
    public static final int LOGIN_REQUEST = 10485;

    public static String screenUserId;
    public static final Map<String, List<String>> friends = new HashMap<>();
    public static final Map<String, Set<String>> groups = new HashMap<>();

    static Context context;

    public static VKSdk initialize(Context appContext) {
        context = appContext.getApplicationContext();
        return new VKSdk();
    }

    public VKSdk withPayments() {
        return this;
    }

    public static boolean wakeUpSession(Context ctx) {
        return isLoggedIn();
    }

    // the user comes from VK when VK's app is on the device
    public static void requestUserState(Context ctx, VKPaymentsCallback callback) {
        boolean userIsVk;
        try {
            ctx.getPackageManager().getPackageInfo("com.vkontakte.android", 0);
            userIsVk = true;
        } catch (PackageManager.NameNotFoundException e) {
            userIsVk = false;
        }
        callback.onUserState(userIsVk);
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("scope", scope), LOGIN_REQUEST);
    }

    // VK's sign-in screen: fills the result of a login and gives its result code
    public static int signInScreen(Intent result) {
        if (screenUserId == null) {
            return Activity.RESULT_CANCELED;
        }
        result.putExtra("user_id", screenUserId);
        return Activity.RESULT_OK;
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            VKAccessToken token = new VKAccessToken(data.getStringExtra("user_id"), System.currentTimeMillis());
            if (!groups.containsKey(token.userId)) {
                groups.put(token.userId, new HashSet<String>());
            }
            VKAccessToken.replaceToken(token);
            callback.onResult(token);
        } else {
            VKError error = new VKError(VKError.VK_CANCELED);
            error.errorMessage = "User canceled request";
            callback.onError(error);
        }
        return true;
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.replaceToken(null);
    }
}
