// Stand-in for Unity's player: UnitySendMessage hands a message to a game object's method in the
// engine; here it writes the three to the log under the tag "Unity", where the start reads them.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
