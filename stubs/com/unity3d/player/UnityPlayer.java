// Stand-in for Unity's UnityPlayer, which only the Unity engine brings: it holds just the activity
// that Unity sets and the plug-in reads. The build's jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
