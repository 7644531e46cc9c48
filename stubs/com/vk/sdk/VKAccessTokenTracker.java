// Stand-in for the VK Android SDK: told when the signed-in user's token changes, once started.
package com.vk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VKAccessTokenTracker {
    static final List<VKAccessTokenTracker> started = new CopyOnWriteArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!started.contains(this)) {
            started.add(this);
        }
    }
}
