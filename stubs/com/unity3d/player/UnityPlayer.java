// Stand-in for Unity's own UnityPlayer, which only the Unity engine brings: it holds just the
// activity that Unity sets and the plug-in reads. It is kept out of the jar that the build makes.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
