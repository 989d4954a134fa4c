/*
 * Stand-in for the game engine's player activity, which is not rebuilt here: the activity that a
 * tapped notification opens.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * An empty activity, unlike Unity's, which creates the player view.
 */
public class UnityPlayerActivity extends Activity {
}
