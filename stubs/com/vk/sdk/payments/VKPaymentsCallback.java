// Stand-in for the VK Android SDK: the answer to VKSdk.requestUserState.
package com.vk.sdk.payments;

public interface VKPaymentsCallback {
    void onUserState(boolean userIsVk);
}
