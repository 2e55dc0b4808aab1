// Stand-in for the Egret native launcher's activity: a plain Activity that the game's one runs in.
package org.egret.launcher.egret_android_launcher;

import android.app.Activity;

public class NativeActivity extends Activity {
}
