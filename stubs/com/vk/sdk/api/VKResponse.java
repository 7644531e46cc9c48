// Stand-in for the VK Android SDK: an API answer as its JSON text.
package com.vk.sdk.api;

public class VKResponse {
    public final String responseString;

    VKResponse(String responseString) {
        this.responseString = responseString;
    }
}
