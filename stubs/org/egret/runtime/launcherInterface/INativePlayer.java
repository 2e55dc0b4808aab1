// Stand-in for the Egret native runtime's player interface: only the callback type that
// the game's calls into Java arrive through.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String data);
    }
}
