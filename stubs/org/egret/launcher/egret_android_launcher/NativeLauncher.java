// Stand-in for the Egret native launcher, which loads the game's runtime and script. It keeps
// the Java functions that the game may call, lets the game's side call them by name, and logs
// what goes to the game and the runtime load, so that a run reads them.
package org.egret.launcher.egret_android_launcher;

import android.util.Log;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class NativeLauncher {
    private static final String TAG = "NativeLauncher";
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<String, INativePlayer.INativeInterface>();

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** The game's side: calls the Java function registered under name; false where there is none. */
    public boolean callNative(String name, String data) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            return false;
        }
        nativeInterface.callback(data);
        return true;
    }

    /** Hands value to the game's function name. */
    public void callExternalInterface(String name, String value) {
        // Only logs here; Egret's launcher passes the value to the game's JavaScript.
        Log.i(TAG, name + ":" + value);
    }

    public void loadRuntime(String token) {
        Log.i(TAG, "loadRuntime " + token);
    }
}
