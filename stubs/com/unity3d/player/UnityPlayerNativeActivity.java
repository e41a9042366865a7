/*
 * Stand-in for Unity's player activity, which EmptyTranslucentActivity starts by name. A plain
 * Activity; left out of the packaged jar: the Unity app has the real one.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
