/*
 * Runs MainActivity under Robolectric against the YSDK and Egret stubs and checks how SDKHandler
 * answers the game's native calls. Each test clears the SDKHandler singleton and the stub's login,
 * launches the activity, drives calls through the launcher's callNative, and then idles the main
 * looper so that the SDK's posted answers run. Messages to the game are read back from the
 * NativeLauncher log as Base64 JSON sent to callJSNativeFunc, and toasts, dialogs and log tags
 * check the rest.
 */
package com.tencent.tmgp.ksmysjzxj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SDKHandlerTest {
    /**
     * The amount 60 comes back as realSaveNum and extrasParams as ysdkExtInfo when the recharge is
     * paid.
     */
    private static final String PAY = "{\"serverId\":\"1\",\"amount\":\"60\",\"extrasParams\":\"x\"}";
    /**
     * Kept so that tests can deliver later intents to the same activity through newIntent.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        // The singleton and the SDK's login outlive a test in Robolectric's sandbox.
        Field instance = SDKHandler.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // The static field is set to null so that the next getInstance builds a fresh handler.
        instance.set(null, null);
        YSDKApi.logout();
    }

    private MainActivity launch(Intent intent) {
        // setup() runs onCreate, so the native functions are registered before the test calls
        // them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent wake(String openId) {
        // The stub only treats an intent as a wake-up when it carries an open id; 2 is the
        // platform code for the woken account.
        return new Intent().putExtra(YSDKApi.EXTRA_PLATFORM, 2).putExtra(YSDKApi.EXTRA_OPEN_ID, openId);
    }

    /** The game's call, then what the SDK answers later. */
    private static boolean call(String name, String data) {
        // The result says only whether a function is registered under the name, and it is taken
        // before the posted answer runs.
        boolean registered = SDKHandler.getInstance().launcher.callNative(name, data);
        idle();
        return registered;
    }

    private static void idle() {
        // Runs the runnables that the SDK posted to the main looper, such as login and payment
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game received through callJSNativeFunc. */
    private static List<JSONObject> received() throws Exception {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeLauncher")) {
            if (item.msg.startsWith("callJSNativeFunc:")) {
                // The MIME decoder skips line breaks, so a Base64 body wrapped over several lines
                // still decodes.
                byte[] json = Base64.getMimeDecoder().decode(item.msg.substring("callJSNativeFunc:".length()));
                messages.add(new JSONObject(new String(json)));
            }
        }
        return messages;
    }

    private static JSONObject last() throws Exception {
        List<JSONObject> messages = received();
        // Throws on an empty list, so call it only after at least one message has been sent.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void start() {
        MainActivity activity = launch(null);
        assertEquals("com.tencent.tmgp.ksmysjzxj", activity.getPackageName());
        assertEquals("加载Runtime:3", ShadowLog.getLogsForTag("ganga").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("ganga").size());
        for (String name : new String[] {"SDKInitNative", "SDKAutoLoginNative", "SDKLoginNative", "SDKLogoutNative",
                "SDKExitNative", "SDKRoleDataNative", "SDKsetDataNative", "SDKPayNative"}) {
            // Each of the eight functions must be registered by onCreate.
            assertTrue(name, call(name, "{}"));
        }
        for (int i = 0; i < 5; i++) {
            SDKHandler.getInstance().startLauncher();
        }
        // Five more starts raise the count from 1 to 3, so they add only two lines.
        assertEquals(3, ShadowLog.getLogsForTag("ganga").size());
    }

    @Test
    public void loginSignsInOnTheAskedPlatform() throws Exception {
        launch(null);
        // This is called without idling so that the waiting dialog can be seen before the posted
        // login answer dismisses it.
        SDKHandler.getInstance().launcher.callNative("SDKLoginNative", "{\"ePlatform\":2}");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("登录中...", shadowOf(waiting).getTitle());
        assertTrue(waiting.isShowing());
        idle();
        JSONObject login = last();
        assertEquals("login", login.getString("callType"));
        assertEquals("0", login.getString("sdkcode"));
        assertEquals(2, login.getInt("platform"));
        for (String key : new String[] {"open_id", "access_token", "pay_token", "refresh_token"}) {
            assertFalse(key, login.getString(key).isEmpty());
        }
        assertFalse(waiting.isShowing());
    }

    @Test
    public void badPlatformsStartNoLoginAndLeaveNoDialogUp() throws Exception {
        launch(null);
        // Missing and non-numeric platforms open no dialog at all.
        call("SDKLoginNative", "{}");
        call("SDKLoginNative", "{\"ePlatform\":\"x\"}");
        assertNull(ShadowDialog.getLatestDialog());
        call("SDKLoginNative", "{\"ePlatform\":4}");
        // Platform 4 is none of the codes 1 to 3, so nothing reaches the game.
        assertTrue(received().isEmpty());
        call("SDKLoginNative", "{\"ePlatform\":1}");
        assertEquals("0", last().getString("sdkcode"));
        // Any dialog opened for platforms 4 and 1 must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void loginFailureToastsListedFlagsOnly() throws Exception {
        launch(null);
        UserLoginRet ret = new UserLoginRet();
        ret.flag = 1002;
        SDKHandler.getInstance().OnLoginNotify(ret);
        // Flag 1002 is a listed flag, so it gets its own toast. Both flags send sdkcode -1, giving
        // two messages.
        assertEquals("QQ登录失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", last().getString("sdkcode"));
        ShadowToast.reset();
        ret.flag = 42;
        SDKHandler.getInstance().OnLoginNotify(ret);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, received().size());
        assertEquals("-1", last().getString("sdkcode"));
    }

    @Test
    public void autoLoginReplaysTheCurrentLogin() throws Exception {
        launch(null);
        call("SDKAutoLoginNative", "");
        // With no login the answer is -2, after a login it is 0 with the same open_id, and after a
        // logout it is -1.
        assertEquals("-2", last().getString("sdkcode"));
        call("SDKLoginNative", "{\"ePlatform\":3}");
        String openId = last().getString("open_id");
        call("SDKAutoLoginNative", "");
        assertEquals("0", last().getString("sdkcode"));
        assertEquals(openId, last().getString("open_id"));
        call("SDKLogoutNative", "");
        call("SDKAutoLoginNative", "");
        assertEquals("-1", last().getString("sdkcode"));
    }

    @Test
    public void logoutTellsTheGame() throws Exception {
        launch(null);
        call("SDKLoginNative", "{\"ePlatform\":1}");
        call("SDKLogoutNative", "");
        assertEquals("logout", last().getString("callType"));
        assertEquals("0", last().getString("sdkcode"));
    }

    @Test
    public void wakeUpWithAnotherAccountSwitchesToIt() throws Exception {
        launch(null);
        call("SDKLoginNative", "{\"ePlatform\":2}");
        // The stub flags this as 3303 (another account), which opens the prompt. The neutral
        // button switches to the woken account, and its login is posted.
        controller.newIntent(wake("woken"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("异账号提示", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("login", last().getString("callType"));
        assertEquals("0", last().getString("sdkcode"));
        assertEquals("woken", last().getString("open_id"));
    }

    @Test
    public void wakeUpFlagsThatSwitchNothing() throws Exception {
        launch(wake("a"));
        // A wake-up with no local login (flag 3301) makes the handler send a logout.
        assertEquals("logout", last().getString("callType"));
        call("SDKLoginNative", "{\"ePlatform\":2}");
        String local = last().getString("open_id");
        int sent = received().size();
        // The same account (3302) and an intent without an open id both send nothing.
        controller.newIntent(wake(local));
        controller.newIntent(new Intent());
        controller.newIntent(wake("b"));
        // The positive button keeps the current login, which still exists, so no message follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(sent, received().size());
        controller.newIntent(wake("c"));
        call("SDKLogoutNative", "");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The two messages are the logout reply and the one sent when the login to keep is gone;
        // the last is a logout.
        assertEquals(sent + 2, received().size());
        assertEquals("logout", last().getString("callType"));
    }

    @Test
    public void paidRechargeReachesTheGame() throws Exception {
        launch(null);
        call("SDKLoginNative", "{\"ePlatform\":3}");
        // Set after the login, because the stub clears this flag on every recharge.
        YSDKApi.setNextRechargePaid(true);
        call("SDKPayNative", PAY);
        JSONObject pay = last();
        assertEquals("pay", pay.getString("callType"));
        assertEquals("0", pay.getString("sdkcode"));
        assertEquals(60, pay.getInt("realSaveNum"));
        assertEquals("x", pay.getString("ysdkExtInfo"));
        assertEquals(3, pay.getInt("platform"));
    }

    @Test
    public void unpaidOrRefusedRechargeOnlyToasts() throws Exception {
        launch(null);
        call("SDKPayNative", PAY);
        // Without a login the stub returns ret -1 with flag 3100, which gives this toast.
        assertEquals("登录态过期，请重新登录", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        call("SDKLoginNative", "{\"ePlatform\":1}");
        // With no amount there is neither a toast nor a message.
        call("SDKPayNative", "{\"serverId\":\"1\",\"extrasParams\":\"x\"}");
        assertNull(ShadowToast.getLatestToast());
        call("SDKPayNative", PAY);
        assertEquals("用户取消支付", ShadowToast.getTextOfLatestToast());
        // The only message is the login, so failed payments reach the game only as toasts.
        assertEquals(1, received().size());
    }

    @Test
    public void crashNoteShowsTheHourOfTheDay() {
        launch(null);
        TimeZone saved = TimeZone.getDefault();
        // Picks a zone where the local hour is 15. For example, a UTC hour of 20 gives
        // (15-20+24)%24 = 19, which is over 14 and so becomes GMT-5, and 20-5 = 15. A 12-hour
        // format would show 03, so the check below requires a 24-hour hour.
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            // Calls the handler that setBuglyListener put in place during launch, which logs the
            // crash note under the YSDK tag.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
            String note = ShadowLog.getLogsForTag("YSDK").get(0).msg;
            assertTrue(note, note.startsWith("new Upload extra crashing message for bugly on "));
            assertTrue(note, note.contains(String.format(" %02d:", Calendar.getInstance().get(Calendar.HOUR_OF_DAY))));
        } finally {
            // Restores the zone so that later tests see the usual default.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void relationsAreLogged() {
        UserRelationRet ret = new UserRelationRet();
        // This needs no launched activity, because getInstance alone gives a handler.
        SDKHandler.getInstance().OnRelationNotify(ret);
        // An empty person list is logged as bad, and a listed person is logged with its nickname.
        assertTrue(ShadowLog.getLogsForTag("SDKHandler").get(0).msg.endsWith("relationRet.persons is bad"));
        PersonInfo person = new PersonInfo();
        person.nickName = "nick";
        ret.persons.add(person);
        SDKHandler.getInstance().OnRelationNotify(ret);
        assertTrue(ShadowLog.getLogsForTag("SDKHandler").get(1).msg.contains("nick_name: nick"));
    }

    @Test
    public void exitFinishesTheActivity() {
        MainActivity activity = launch(null);
        call("SDKExitNative", "");
        // SDKExitNative must finish the activity.
        assertTrue(activity.isFinishing());
    }
}
