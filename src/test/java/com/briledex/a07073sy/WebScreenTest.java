/*
 * Drives the SDK's web screens end to end against the local server. Each test initializes game
 * 1001 and calls login, pay, exit or the floating button. It then builds the H5WebActivity from
 * the intent the game started and checks the address its WebView loaded. Next it calls the
 * JavaScript bridge as the page would, and checks the screen's result code, the callback_data
 * extra and the events recorded. The result codes seen are 36866 for login, 36867 for pay and
 * 36869 for exit.
 */
package com.briledex.a07073sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.briledex.a07073sy.callback.ExitCallBack;
import com.briledex.a07073sy.callback.LoginCallBack;
import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.briledex.a07073sy.web.JavaScriptinterface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

public class WebScreenTest extends SdkTestCase {
    /**
     * A successful login answer, in the form the page hands to the bridge; its username u7 and
     * token t7 later show up in the floating button's address.
     */
    private static final String USER = "{\"state\":1,\"msg\":\"ok\",\"data\":{\"uid\":\"7\",\"username\":\"u7\",\"token\":\"t7\"}}";

    /**
     * The back key is recorded as "back" here, and payCallBack records it the same way, so tests
     * can tell it apart from a real result.
     */
    private final LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void onCallBack(String message) {
            events.add("login " + message);
        }

        @Override
        public void onKeydownBack() {
            events.add("back");
        }
    };

    private final PayCallBack payCallBack = new PayCallBack() {
        @Override
        public void onPayCallBack(String s) {
            events.add("pay " + s);
        }

        @Override
        public void onKeydownBack() {
            events.add("back");
        }
    };

    /**
     * Checks that the screen is finishing and that it returned the expected code, with the page's
     * raw JSON under callback_data; a missing result intent makes the test error out rather than
     * fail an assert.
     */
    private void assertClosed(Activity screen, int code, String data) {
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(code, shadow.getResultCode());
        assertEquals(data, shadow.getResultIntent().getStringExtra("callback_data"));
    }

    @Test
    public void loginKeepsUserAndClosesWithItsCode() throws Exception {
        init("1001", null);
        events.clear();
        Zq07073syApi.getInstance().login(game, loginCallBack);
        H5WebActivity screen = openWebScreen(game);

        // The login address is the server's login_url followed by tgid/1000; this 1000 is not the
        // game id 1001 passed to init.
        assertEquals(platform.baseUrl() + "login/tgid/1000", shadowOf(webView(screen)).getLastLoadedUrl());
        bridge(screen).loginCallback(USER);

        assertClosed(screen, 36866, USER);
        assertEquals(Arrays.asList("login " + USER), events);
        // Once logged in, the floating button's address gains the kept username and token; compare
        // buoyPageOpensInANewTask, where the address is just "buoy/" without a login.
        Zq07073syApi.getInstance().setFloatViewClickable(game);
        assertEquals(platform.baseUrl() + "buoy/username/u7/token/t7", shadowOf(game).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void payOpensPayPageAndClosesWithItsCode() throws Exception {
        init("1001", null);
        events.clear();
        Zq07073syApi.getInstance().pay(game, "u7", "t7", "6", "1", "2", "x", payCallBack);
        H5WebActivity screen = openWebScreen(game);

        // Trace of the pay arguments: u7 and t7 become username and token, 6 becomes amount, 1
        // becomes pid, 2 becomes serverid and x becomes extendsinfo, while gameid 1001 comes from
        // init.
        assertEquals(platform.baseUrl() + "pay/username/u7/token/t7/amount/6/gameid/1001/pid/1/serverid/2/extendsinfo/x",
                shadowOf(webView(screen)).getLastLoadedUrl());
        bridge(screen).payCallback("{\"state\":1}");

        assertClosed(screen, 36867, "{\"state\":1}");
        assertEquals(Arrays.asList("pay {\"state\":1}"), events);
    }

    @Test
    public void exitResetsTheSdkOnlyWhenThePageSaysSo() throws Exception {
        init("1001", null);
        events.clear();
        ExitCallBack exitCallBack = new ExitCallBack() {
            @Override
            public void onExit(String state) {
                events.add("exit " + state);
            }

            @Override
            public void onKeydownBack() {
            }
        };
        Zq07073syApi.getInstance().exit(game, exitCallBack);
        H5WebActivity stay = openWebScreen(game);
        assertEquals(platform.baseUrl() + "close/tgid/1000", shadowOf(webView(stay)).getLastLoadedUrl());
        // With state 0 the screen still closes and reports the result, but the SDK stays
        // initialized.
        bridge(stay).exitCallback("{\"state\":0}");
        assertClosed(stay, 36869, "{\"state\":0}");
        assertTrue(Zq07073syApi.getInstance().checkInit());

        Zq07073syApi.getInstance().exit(game, exitCallBack);
        H5WebActivity leave = openWebScreen(game);
        // With state 1 the SDK is reset, so checkInit turns false; both exits reach the same
        // callback in order.
        bridge(leave).exitCallback("{\"state\":1}");

        assertClosed(leave, 36869, "{\"state\":1}");
        assertFalse(Zq07073syApi.getInstance().checkInit());
        assertEquals(Arrays.asList("exit {\"state\":0}", "exit {\"state\":1}"), events);
    }

    @Test
    public void buoyPageOpensInANewTask() throws Exception {
        init("1001", null);
        Zq07073syApi.getInstance().setFloatViewClickable(game);
        Intent intent = shadowOf(game).getNextStartedActivity();

        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The activity is built here directly because getNextStartedActivity has already taken
        // this intent, so openWebScreen would find none.
        H5WebActivity screen = Robolectric.buildActivity(H5WebActivity.class, intent).setup().get();
        assertEquals(platform.baseUrl() + "buoy/", shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void backKeyTellsTheCallbackAndCloses() throws Exception {
        init("1001", null);
        events.clear();
        Zq07073syApi.getInstance().pay(game, "u7", "t7", "6", "1", "2", "x", payCallBack);
        H5WebActivity screen = openWebScreen(game);

        // A true return means the key was consumed; the pay callback hears only onKeydownBack, and
        // no result code is checked.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("back"), events);
    }

    @Test
    public void pageExtrasJumpToAnotherAppAndLog() throws Exception {
        init("1001", null);
        Zq07073syApi.getInstance().login(game, loginCallBack);
        H5WebActivity screen = openWebScreen(game);
        JavaScriptinterface bridge = bridge(screen);
        // Logging is switched on so that the bridge's saveUser shows up under the tag Zq07073sy.
        Zq07073syApi.getInstance().setLogger(true);

        assertEquals("jadr", bridge.getInterface());
        ComponentName main = new ComponentName("com.other.app", "com.other.app.MainActivity");
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        // Only MainActivity gets the MAIN and LAUNCHER filter; SettingsActivity is registered
        // without one.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        packages.addActivityIfNotPresent(new ComponentName("com.other.app", "com.other.app.SettingsActivity"));
        bridge.jumpOtherApp("com.other.app", "com.other.app.SettingsActivity");
        // Asking for an activity that is not the package's launcher starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        bridge.jumpOtherApp("com.other.app", "com.other.app.MainActivity");
        // The short form drops the package from the class name because that class name begins with
        // it.
        assertEquals("com.other.app/.MainActivity", shadowOf(screen).getNextStartedActivity().getComponent().flattenToShortString());
        bridge.saveUser("u7", "7");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Zq07073sy");
        assertEquals("saveUser", logs.get(logs.size() - 1).msg);
    }
}
