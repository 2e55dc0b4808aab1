/*
 * Connects an Egret native launcher page to the YSDK login, payment and crash-report services
 * through a single shared instance. JavaScript calls named external interfaces, and the handlers
 * registered in setNativeLauncher start YSDK logins, logouts or recharges. YSDK results come back
 * through the listener methods, which turn them into maps and pass them to sendToJs. sendToJs
 * encodes each map as JSON, then Base64, and calls the page's callJSNativeFunc. setNativeLauncher
 * must run before any callback or sendToJs, because the activity and launcher fields start out
 * null, and the cached login result and waiting dialog are shared across all of these paths.
 */
package com.tencent.tmgp.ksmysjzxj;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.egret.launcher.egret_android_launcher.NativeActivity;
import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class SDKHandler implements UserListener, BuglyListener, PayListener {
    /**
     * Created on first use by getInstance. The launcher handlers and the YSDK listener paths all
     * reach the same object through it.
     */
    private static SDKHandler _instance = null;
    private final String TAG = "SDKHandler";
    private NativeActivity nativeActivity = null;
    /**
     * Set only when OnLoginNotify receives flag 0. The auto-login handler and letUserLoginSuccess
     * read it and need it to be non-null.
     */
    private UserLoginRet cacheRet;
    /**
     * Caps runtime loads at three. Each startLauncher call counts down 3, 2, 1, 0, and once it
     * reaches 0 further calls do nothing.
     */
    private int launcherFailCount = 3;
    public NativeLauncher launcher = null;
    public String token = "";

    /**
     * Static so that startWaiting and stopWaiting share one dialog. It is only read or assigned
     * inside runnables posted to the UI thread.
     */
    public static ProgressDialog mAutoLoginWaitingDlg;


    public static SDKHandler getInstance() {
        if (_instance == null) {
            _instance = new SDKHandler();
        }
        return _instance;
    }

    /**
     * Stores the activity, launcher and token used by every other method, then registers the
     * JavaScript-callable names. Each handler ignores its data unless it parses it below.
     */
    public void setNativeLauncher(NativeActivity activity, NativeLauncher launcher, String token) {
        this.nativeActivity = activity;
        this.launcher = launcher;
        this.token = token;
        this.launcher.setExternalInterface("SDKInitNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {

            }
        });
        // Replays a login that YSDK has already reported. With a cached result it shows the
        // waiting dialog and reports success again; without one it reports sdkcode -2, which tells
        // the page that auto-login could not be used.
        this.launcher.setExternalInterface("SDKAutoLoginNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {
                if (cacheRet != null) {
                    SDKHandler.getInstance().startWaiting();
                    SDKHandler.getInstance().letUserLoginSuccess();
                } else {
                    SDKHandler.getInstance().letUserLoginFail(true);
                }
            }
        });
        this.launcher.setExternalInterface("SDKLoginNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Maps the requested code to a platform: 1 is Guest, 2 is QQ and 3 is WX, so
                    // {"ePlatform":2} starts a QQ login. If the key is missing or not a number, a
                    // JSONException jumps to the catch before any login or dialog starts.
                    int platformcode =  jsonObject.getInt("ePlatform");
                    if(platformcode ==1){
                        YSDKApi.login(ePlatform.Guest);
                    }else if(platformcode ==2){
                        YSDKApi.login(ePlatform.QQ);
                    }else if(platformcode ==3){
                        YSDKApi.login(ePlatform.WX);
                    }
                    // The dialog stays up until OnLoginNotify reaches letUserLoginSuccess or
                    // letUserLoginFail, both of which call stopWaiting.
                    SDKHandler.getInstance().startWaiting();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.launcher.setExternalInterface("SDKLogoutNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {
                // Reports logout to the page with sdkcode 0 straight after asking YSDK to log out,
                // without waiting for any result from it.
                YSDKApi.logout();
                letUserLogout();
            }
        });
        this.launcher.setExternalInterface("SDKExitNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {
                SDKHandler.getInstance().exit();
            }
        });
        this.launcher.setExternalInterface("SDKRoleDataNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {
            }
        });
        this.launcher.setExternalInterface("SDKsetDataNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {

            }
        });
        this.launcher.setExternalInterface("SDKPayNative", new INativePlayer.INativeInterface() {
            public void callback(String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    // Reads three string fields, for example
                    // {"serverId":"1","amount":"60","extrasParams":"x"}. A missing field throws
                    // before recharge is called, so the catch only logs it and the page receives
                    // no reply. Passing the singleton as the listener routes the result to
                    // OnPayNotify.
                    YSDKApi.recharge(obj.getString("serverId"),obj.getString("amount"),false,null,obj.getString("extrasParams"),SDKHandler.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void OnLoginNotify(UserLoginRet userLoginRet) {
        // Only flag 0 returns early; it caches the result and reports success. Every other flag,
        // whether listed or not, falls through to letUserLoginFail(false), so the page gets
        // sdkcode -1. Listed flags show a toast first.
        switch (userLoginRet.flag) {
            case 0:
                //将登陆信息保存起来
                this.cacheRet = userLoginRet;
                //通知用户登陆成功
                this.letUserLoginSuccess();
                return;
            case 1001:
                Toast.makeText(this.nativeActivity, "用户取消授权，请重试", Toast.LENGTH_LONG).show();
                break;
            case 1002:
                Toast.makeText(this.nativeActivity, "QQ登录失败，请重试", Toast.LENGTH_LONG).show();
                break;
            case 1003:
                Toast.makeText(this.nativeActivity, "QQ登录异常，请重试", Toast.LENGTH_LONG).show();
                break;
            case 1004:
                Toast.makeText(this.nativeActivity, "手机未安装手Q，请安装后重试", Toast.LENGTH_LONG).show();
                break;
            case 1005:
                Toast.makeText(this.nativeActivity, "手机手Q版本太低，请升级后重试", Toast.LENGTH_LONG).show();
                break;
            case 2000:
                Toast.makeText(this.nativeActivity, "手机未安装微信，请安装后重试", Toast.LENGTH_LONG).show();
                break;
            case 2001:
                Toast.makeText(this.nativeActivity, "手机微信版本太低，请升级后重试", Toast.LENGTH_LONG).show();
                break;
            case 2002:
                Toast.makeText(this.nativeActivity, "用户取消授权，请重试", Toast.LENGTH_LONG).show();
                break;
            case 2003:
                Toast.makeText(this.nativeActivity, "用户拒绝了授权，请重试", Toast.LENGTH_LONG).show();
                break;
            case 2004:
                Toast.makeText(this.nativeActivity, "微信登录失败，请重试", Toast.LENGTH_LONG).show();
                break;
            case 3100:
                Toast.makeText(this.nativeActivity, "您尚未登录或者之前的登录已过期", Toast.LENGTH_LONG).show();
                break;
            case 3101:
                Toast.makeText(this.nativeActivity, "您的账号没有进行实名认证，请实名认证后重试", Toast.LENGTH_LONG).show();
                break;
        }
        //登陆未成功，通知游戏
        this.letUserLoginFail(false);
    }

    /**
     * Both callers guarantee cacheRet is non-null here: OnLoginNotify assigns it just before the
     * call, and the auto-login handler checks it first. The flag is tested again after the
     * getLoginRecord call, and any value other than 0 reports failure.
     */
    private void letUserLoginSuccess() {
        //获取登陆记录
        YSDKApi.getLoginRecord(this.cacheRet);
        //如果 只需要登录成功后判断成功后的接下来操作需要在这里
        if (this.cacheRet.flag == 0) {
            getInstance().stopWaiting();
            Log.d(TAG, "登陆成功" + cacheRet.toString());
            // The page receives the account and token fields under these keys. sdkcode is the
            // string "0", not a number, matching the failure and logout maps.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("platform",cacheRet.platform);
            map.put("open_id",cacheRet.open_id);
            map.put("reg_channel",cacheRet.getRegChannel());
            map.put("user_type",cacheRet.getUserType());
            map.put("login_type",cacheRet.getLoginType());
            map.put("pf",cacheRet.pf);
            map.put("pf_key",cacheRet.pf_key);
            map.put("access_token",cacheRet.getAccessToken());
            map.put("pay_token",cacheRet.getPayToken());
            map.put("refresh_token",cacheRet.getRefreshToken());
            map.put("callType","login");
            map.put("sdkcode","0");
            getInstance().sendToJs(map);

        } else {
            letUserLoginFail(false);
        }
    }

    /**
     * Dismisses the waiting dialog in both cases. needLogin true, from the auto-login path, sends
     * sdkcode "-2"; false sends "-1". No account fields are included.
     */
    private void letUserLoginFail(boolean needLogin) {
        getInstance().stopWaiting();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("callType","login");
        if (needLogin) {
            Log.d(TAG, "自动登陆失败");
            map.put("sdkcode","-2");
        } else {
            Log.d(TAG, "登陆失败");
            map.put("sdkcode","-1");
        }
        getInstance().sendToJs(map);
    }

    //退出登陆
    private void letUserLogout() {
        Log.d(TAG, "注销成功");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("callType","logout");
        map.put("sdkcode","0");
        getInstance().sendToJs(map);
    }

    /**
     * 游戏被拉起时的回调：
     * 3302 不处理，3303 弹出异账号选择，其他情况通知游戏注销。
     */
    @Override
    public void OnWakeupNotify(WakeupRet wakeupRet) {
        Log.d(TAG, "OnWakeupNotify");
        // The 3301 branch and the final else do the same thing, so any flag other than 3302 or
        // 3303 reports a logout to the page.
        if (3302 != wakeupRet.flag) {
            if (wakeupRet.flag == 3303) {
                this.showDiffLogin();
            } else if (wakeupRet.flag == 3301) {
                this.letUserLogout();
            } else {
                this.letUserLogout();
            }
        }
    }

    /**
     * 获取用户关系信息的回调，只把结果及第一个用户的信息写入日志。
     */
    @Override
    public void OnRelationNotify(UserRelationRet relationRet) {
        String logMsg = "";
        logMsg += "flag:" + relationRet.flag + "\n";
        logMsg += "msg:" + relationRet.msg + "\n";
        logMsg += "platform:" + relationRet.platform + "\n";
        // A null or empty list logs a fixed note instead of person fields. Only firstElement is
        // read, so a list of five persons still logs one.
        if (relationRet.persons != null && relationRet.persons.size() > 0) {
            PersonInfo friendinfo = relationRet.persons.firstElement();
            String str_nickname = "nick_name: " + friendinfo.nickName + "\n";
            String str_openid = "open_id: " + friendinfo.openId + "\n";
            String str_userId = "userId: " + friendinfo.userId + "\n";
            String str_gender = "gender: " + friendinfo.gender + "\n";
            String str_picture_small = "picture_small: " + friendinfo.pictureSmall + "\n";
            String str_picture_middle = "picture_middle: " + friendinfo.pictureMiddle + "\n";
            String str_picture_large = "picture_large: " + friendinfo.pictureLarge + "\n";
            String str_province = "provice: " + friendinfo.province + "\n";
            String str_city = "city: " + friendinfo.city + "\n";
            String str_country = "country: " + friendinfo.country + "\n";
            logMsg += "UserInfoResponse json: \n"
                    + str_nickname
                    + str_openid
                    + str_userId
                    + str_gender
                    + str_picture_small
                    + str_picture_middle
                    + str_picture_large
                    + str_province
                    + str_city
                    + str_country
            ;
        } else {
            logMsg += "relationRet.persons is bad";
        }
        Log.d(TAG, "OnRelationNotify" + logMsg);
    }


    /**
     * 弹出异账号提示，由用户选择使用本地账号还是拉起账号；切换失败时通知游戏注销。
     */
    private void showDiffLogin() {
        // The AlertDialog is built and shown inside runOnUiThread because Android views may only
        // be touched on the UI thread. The button listeners then run on that thread too.
        this.nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(nativeActivity);
                alertDialog.setTitle("异账号提示");
                alertDialog.setMessage("你当前拉起的账号与你本地的账号不一致，请选择使用哪个账号登陆：");
                alertDialog.setPositiveButton("本地账号", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(nativeActivity, "选择使用本地账号", Toast.LENGTH_LONG).show();
                        // switchUser returning false is the only case that sends a logout to the
                        // page. A true result sends nothing from here.
                        if (!YSDKApi.switchUser(false)) {
                            letUserLogout();
                        }
                    }
                });

                alertDialog.setNeutralButton("拉起账号", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(nativeActivity, "选择使用拉起账号", Toast.LENGTH_LONG).show();
                        if (!YSDKApi.switchUser(true)) {
                            letUserLogout();
                        }
                    }
                });

                alertDialog.show();
            }
        });
    }

    @Override
    public String OnCrashExtMessageNotify() {
        // The timestamp uses the device's default locale and time zone, because the
        // SimpleDateFormat is created without either.
        Date nowTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String crashExtMessage = "new Upload extra crashing message for bugly on " + formatter.format(nowTime);
        return crashExtMessage;
    }

    @Override
    public byte[] OnCrashExtDataNotify() {
        // Returning null attaches no binary data to crash reports.
        return null;
    }

    @Override
    public void OnPayNotify(PayRet ret) {
        Log.d(TAG, ret.toString());
        // Only ret 0 with payState 0 sends a "pay" message to the page. Cancelled, failed, unknown
        // and non-zero-ret results only show a toast, so the page gets no reply for them.
        if (ret.ret == 0) {
            switch (ret.payState) {
                case 0:
                    Log.d(TAG, "用户支付成功，支付金额" + ret.realSaveNum + ";使用渠道：" + ret.payChannel + ";发货状态：" + ret.provideState + ";业务类型：" + ret.extendInfo + ";建议查询余额：" + ret.toString());
                    Map<String, Object> map = new HashMap<String, Object>();
                    //支付成功的处理
                    map.put("platform",ret.platform);
                    map.put("realSaveNum",ret.realSaveNum);
                    map.put("payChannel",ret.payChannel);
                    map.put("payState",ret.payState);
                    map.put("provideState",ret.provideState);
                    map.put("extendInfo",ret.extendInfo);
                    map.put("payReserve1",ret.payReserve1);
                    map.put("payReserve2",ret.payReserve2);
                    map.put("payReserve3",ret.payReserve3);
                    map.put("ysdkExtInfo",ret.ysdkExtInfo);
                    map.put("callType","pay");
                    map.put("sdkcode","0");
                    getInstance().sendToJs(map);
                    break;
                case 1:
                    //支付被取消的处理
                    Toast.makeText(this.nativeActivity, "用户取消支付", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    //支付异常的处理
                    Toast.makeText(this.nativeActivity, "支付异常", Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    //用户支付结果未知
                    Toast.makeText(this.nativeActivity, "用户支付结果未知，建议查询余额", Toast.LENGTH_LONG).show();
                    break;
            }
        } else {
            // When ret is non-zero the outcome comes from flag instead of payState. Any unlisted
            // flag shows the generic payment-error toast.
            switch (ret.flag) {
                case 3100:
                    //登陆态过期
                    Toast.makeText(this.nativeActivity, "登录态过期，请重新登录", Toast.LENGTH_LONG).show();
                    break;
                case 4001:
                    //用户取消支付
                    Toast.makeText(this.nativeActivity, "用户取消支付", Toast.LENGTH_LONG).show();
                    break;
                case 4002:
                    //参数错误
                    Toast.makeText(this.nativeActivity, "支付失败，参数错误", Toast.LENGTH_LONG).show();
                    break;
                default:
                    //其他错误
                    Toast.makeText(this.nativeActivity, "支付异常", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    public void exit() {
        Log.e(TAG, "按下退出。");
        // Finishes the activity stored by setNativeLauncher, reached through the singleton.
        getInstance().nativeActivity.finish();
    }

    public void startLauncher() {
        // Does nothing before setNativeLauncher has stored a launcher, or after three attempts
        // have used up the count.
        if (this.launcher != null && this.launcherFailCount > 0) {
            Log.e("ganga", "加载Runtime:" + this.launcherFailCount);
            this.launcherFailCount--;
            this.launcher.loadRuntime(token);
        }
    }

    /**
     * Requires the launcher to be set. A null map sends an empty string Base64-encoded, which is
     * also empty. Otherwise, for example, {"callType":"logout","sdkcode":"0"} is serialized and
     * encoded in DEFAULT mode, which may add line breaks, so the page must Base64-decode the
     * argument before parsing the JSON.
     */
    public void sendToJs(Map<String, Object> args) {
        String argstr = "";
        if (args != null) {
            JSONObject json = new JSONObject(args);  //Object转换成json字符串数据
            argstr = json.toString();
        }
        // getBytes uses the platform default charset, so non-ASCII values in the map are encoded
        // with it before Base64.
        this.launcher.callExternalInterface("callJSNativeFunc", Base64.encodeToString(argstr.getBytes(),Base64.DEFAULT));
    }


    public void startWaiting() {
        // When called on the UI thread, runOnUiThread runs the body immediately. Otherwise it is
        // queued behind earlier posts, so start and stop requests take effect in the order they
        // were made.
        this.nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Any dialog still showing from an earlier call is closed before the new one.
                stopWaiting();
                mAutoLoginWaitingDlg = new ProgressDialog(nativeActivity);
                mAutoLoginWaitingDlg.setTitle("登录中...");
                mAutoLoginWaitingDlg.show();
            }
        });
    }

    public void stopWaiting() {
        this.nativeActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing when no dialog has been created yet or the current one is already
                // hidden, so calling stop twice or before any start has no effect.
                if (mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
                    mAutoLoginWaitingDlg.dismiss();
                }
            }
        });
    }


}
