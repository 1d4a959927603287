// Stand-in for Unity's own UnityPlayer, which the Unity engine hands to the plug-in at run time.
// It holds only what the plug-in calls; it is left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	// Stands for Unity's delivery of the message to the game object's method
	public static void UnitySendMessage (String gameObject, String methodName, String message) {
		// Only logs the call; the real UnityPlayer invokes the named method on the game object.
		Log.i ("Unity", gameObject + "." + methodName + "(" + message + ")");
	}

}
