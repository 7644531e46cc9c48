// Stand-in for the VK Android SDK (VK's sign-in and API can't be reached here): a sign-in's answer.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
