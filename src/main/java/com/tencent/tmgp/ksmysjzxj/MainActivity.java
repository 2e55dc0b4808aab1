/*
 * Starts the game's Egret launcher activity with YSDK. It hands the native launcher and token to
 * the SDKHandler singleton, registers that singleton for YSDK's user and crash-note callbacks, and
 * passes each arriving intent to YSDK so that a wake-up with an account is seen.
 */
package com.tencent.tmgp.ksmysjzxj;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.ysdk.api.YSDKApi;

import org.egret.launcher.egret_android_launcher.NativeActivity;
import org.egret.launcher.egret_android_launcher.NativeLauncher;

public class MainActivity extends NativeActivity {
    // The runtime token that the engine's publisher gives the game; this build has none.
    private static final String TOKEN = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKHandler.getInstance().setNativeLauncher(this, new NativeLauncher(), TOKEN);
        YSDKApi.setUserListener(SDKHandler.getInstance());
        YSDKApi.setBuglyListener(SDKHandler.getInstance());
        // The user listener is set first so that a wake-up carried by the launching intent has a
        // listener to reach.
        YSDKApi.handleIntent(getIntent());
        SDKHandler.getInstance().startLauncher();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers wake-ups that arrive while the activity is already running.
        YSDKApi.handleIntent(intent);
    }
}
