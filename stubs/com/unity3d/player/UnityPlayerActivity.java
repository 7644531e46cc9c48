// Stand-in for Unity's player activity: the Unity engine is not rebuilt here, so the game's
// activity is a plain Activity that MainActivity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
