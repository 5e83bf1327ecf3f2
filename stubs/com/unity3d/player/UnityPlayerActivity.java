package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which a Unity game brings; Unity is not rebuilt here.
 */
public class UnityPlayerActivity extends Activity {
}
