/*
 * Callback through which the app receives its push registration token.
 */
package com.eltenix.push;

public interface PushListener {

    void onRegisteredForPushNotifications(String token);
}
