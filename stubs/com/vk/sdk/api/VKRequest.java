// Stand-in for the VK Android SDK: a request to VK's API, answered from the signed-in user's friends
// and groups that VKSdk keeps for VK's side.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VKRequest {
    private static int lastRequestId;

    private final String method;
    private final VKParameters params;

    public VKRequest(String method, VKParameters params) {
        this.method = method;
        this.params = params;
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }

    /**
     * Answers at once, on the calling thread, from VKSdk's maps, with no network and no retries,
     * so attemptFailed is never called; the VK SDK sends the request to VK's API and tells the
     * listener later.
     */
    public void executeWithListener(VKRequestListener listener) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null) {
            listener.onError(apiError(5, "User authorization failed: no access_token passed."));
            return;
        }
        Set<String> groups = VKSdk.groups.get(token.userId);
        String group = String.valueOf(params.get("group_id"));
        try {
            Object response;
            if (method.equals("groups.join")) {
                groups.add(group);
                response = 1;
            } else if (method.equals("groups.isMember")) {
                response = groups.contains(group) ? 1 : 0;
            } else if (method.equals("apps.getFriendsList")) {
                List<String> friends = VKSdk.friends.containsKey(token.userId) ? VKSdk.friends.get(token.userId) : new ArrayList<String>();
                JSONArray items = new JSONArray();
                for (String friend : friends) {
                    items.put(Long.parseLong(friend));
                }
                response = new JSONObject().put("count", friends.size()).put("items", items);
            } else if (method.equals("apps.sendRequest")) {
                response = ++lastRequestId;
            } else {
                listener.onError(apiError(3, "Unknown method passed."));
                return;
            }
            listener.onComplete(new VKResponse(new JSONObject().put("response", response).toString()));
        } catch (JSONException e) {
            listener.onError(apiError(1, e.getMessage()));
        }
    }

    private static VKError apiError(int code, String message) {
        VKError error = new VKError(VKError.VK_API_ERROR);
        error.apiError = new VKError(code);
        error.apiError.errorMessage = message;
        error.errorMessage = message;
        return error;
    }
}
