// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which is not served here: it holds
// the activity that hosts the game and prints each message sent to the game's objects.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + " " + method + " " + msg);
    }
}
