// Stand-in for Tencent's YSDK (sign-in, billing and crash notes), which no registry serves.
// It signs in on the asked platform with fresh tokens, holds a wake-up's account against the
// current login, and answers login and payment on the main thread after the call returns.
// Billing answers unpaid unless a test's own call sets the next recharge paid.
package com.tencent.ysdk.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.util.UUID;

public class YSDKApi {
    /** The extras of an intent that wakes the game up with an account. */
    public static final String EXTRA_PLATFORM = "ysdk_platform";
    public static final String EXTRA_OPEN_ID = "ysdk_open_id";
    private static final String TAG = "YSDK";
    private static UserListener userListener;
    private static BuglyListener buglyListener;
    private static UserLoginRet current;
    private static UserLoginRet woken;
    private static boolean nextRechargePaid;

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    /** Keeps the listener; the first call puts in place the handler that notes a crash. */
    public static void setBuglyListener(BuglyListener listener) {
        if (buglyListener == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable e) {
                    byte[] data = buglyListener.OnCrashExtDataNotify();
                    Log.e(TAG, buglyListener.OnCrashExtMessageNotify() + (data == null ? "" : " data:" + data.length));
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
        buglyListener = listener;
    }

    public static void login(ePlatform platform) {
        current = account(platform.ordinal(), UUID.randomUUID().toString());
        notifyLogin();
    }

    public static void logout() {
        current = null;
    }

    /** Fills ret from the current login, or sets flag 3100 where there is none. */
    public static void getLoginRecord(UserLoginRet ret) {
        if (current == null) {
            ret.flag = 3100;
            return;
        }
        ret.flag = 0;
        ret.platform = current.platform;
        ret.open_id = current.open_id;
        ret.pf = current.pf;
        ret.pf_key = current.pf_key;
        ret.access_token = current.access_token;
        ret.pay_token = current.pay_token;
        ret.refresh_token = current.refresh_token;
    }

    public static void handleIntent(Intent intent) {
        String openId = intent.getStringExtra(EXTRA_OPEN_ID);
        if (openId == null) {
            return;
        }
        woken = account(intent.getIntExtra(EXTRA_PLATFORM, 0), openId);
        WakeupRet ret = new WakeupRet();
        ret.flag = current == null ? 3301 : current.open_id.equals(openId) ? 3302 : 3303;
        userListener.OnWakeupNotify(ret);
    }

    /** true: the woken account becomes the current login; false: the current login stays. */
    public static boolean switchUser(boolean useWoken) {
        if (!useWoken) {
            return current != null;
        }
        if (woken == null) {
            return false;
        }
        current = woken;
        woken = null;
        notifyLogin();
        return true;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
                                String ysdkExtInfo, final PayListener listener) {
        final PayRet ret = new PayRet();
        if (current == null) {
            ret.ret = -1;
            ret.flag = 3100;
        } else if (nextRechargePaid) {
            ret.platform = current.platform;
            ret.realSaveNum = Integer.parseInt(saveValue);
            ret.ysdkExtInfo = ysdkExtInfo;
        } else {
            ret.platform = current.platform;
            ret.payState = 1;
        }
        nextRechargePaid = false;
        post(new Runnable() {
            public void run() {
                listener.OnPayNotify(ret);
            }
        });
    }

    /** For tests only: the next recharge is paid. */
    public static void setNextRechargePaid(boolean paid) {
        nextRechargePaid = paid;
    }

    private static void notifyLogin() {
        post(new Runnable() {
            public void run() {
                UserLoginRet ret = new UserLoginRet();
                getLoginRecord(ret);
                userListener.OnLoginNotify(ret);
            }
        });
    }

    private static UserLoginRet account(int platform, String openId) {
        UserLoginRet ret = new UserLoginRet();
        ret.platform = platform;
        ret.open_id = openId;
        ret.pf = "android";
        ret.pf_key = UUID.randomUUID().toString();
        ret.access_token = UUID.randomUUID().toString();
        ret.pay_token = UUID.randomUUID().toString();
        ret.refresh_token = UUID.randomUUID().toString();
        return ret;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
