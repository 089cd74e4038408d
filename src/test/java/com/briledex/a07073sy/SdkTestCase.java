/*
 * Base for Robolectric tests of the SDK that gives every test a fresh start. Before each test it
 * clears the SDK's static singletons and caches, starts the local platform server on a free port
 * and points every server address at its init endpoint, then creates a plain Activity to act as
 * the game. The SDK's callbacks append to the shared events list in call order, and tests assert
 * on that list. The helpers follow the order a test needs: init runs SDK initialization and pumps
 * the main looper until a callback fires, openWebScreen builds the web screen the SDK started, and
 * webView and bridge reach into that screen.
 */
package com.briledex.a07073sy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.briledex.a07073sy.callback.InitCallBack;
import com.briledex.a07073sy.callback.OnFloatViewClickCallBack;
import com.briledex.a07073sy.data.ConfigManager;
import com.briledex.a07073sy.pay.order.AlipayManager;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.briledex.a07073sy.view.FloatWindow;
import com.briledex.a07073sy.web.JavaScriptinterface;

import androidx.core.content.FileProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;

/** A game activity, the SDK's singletons reset, and the stand-in platform server on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Tests usually clear this after init, because init itself leaves "init ok" or "init failed:
     * …" in it.
     */
    protected final List<String> events = new ArrayList<>();
    protected PlatformServer platform;
    protected Activity game;

    @Before
    public void startPlatform() throws Exception {
        // Static instances outlive a single test, so they are nulled by reflection; otherwise an
        // SDK initialized by an earlier test would carry its state into the next one.
        ReflectionHelpers.setStaticField(Zq07073syApi.class, "instance", null);
        ReflectionHelpers.setStaticField(FloatWindow.class, "mFloatWindow", null);
        ReflectionHelpers.setStaticField(AlipayManager.class, "instance", null);
        // FileProvider keeps each authority's roots, and each test has its own files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ConfigManager.getInstance().reset();
        H5WebActivity.sdkCallBack = null;
        // Port 0 lets the system pick a free port; baseUrl and initUrl read back the port actually
        // bound.
        platform = PlatformServer.start(0);
        // All three addresses go to the same init endpoint, so switching to the backup still
        // reaches this server.
        ServerUrls.primaryUrl = ServerUrls.backupUrl = ServerUrls.currentUrl = platform.initUrl();
        // setupActivity takes the activity through create, start and resume, so the SDK gets a
        // visible activity.
        game = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopPlatform() {
        // Stopping the server after each test frees its port before the next test starts another
        // one.
        platform.stop();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so callbacks posted to it can
     * run, then sleeping 5 ms so background threads can make progress. On time-out it returns
     * without failing, and the caller's asserts then report the problem; for example, an answer
     * that arrives after about 40 ms runs around the eighth round.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits until events is no longer empty, so the list must be empty when this is called;
     * otherwise it returns at once without waiting for the init answer.
     */
    protected void init(String gameid, OnFloatViewClickCallBack floatCallBack) throws InterruptedException {
        Zq07073syApi.getInstance().init(game, "1", gameid, new InitCallBack() {
            @Override
            public void onInitSuccess() {
                events.add("init ok");
            }

            @Override
            public void onInitFailure(String message) {
                events.add("init failed: " + message);
            }
        }, floatCallBack);
        await(() -> !events.isEmpty());
    }

    /** The web screen that the game (or the floating button) started last, created as Android would. */
    protected H5WebActivity openWebScreen(Activity starter) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // started intent, or null if there is none.
        Intent intent = shadowOf(starter).getNextStartedActivity();
        return Robolectric.buildActivity(H5WebActivity.class, intent).setup().get();
    }

    protected static WebView webView(Activity screen) {
        // This assumes the web screen's WebView is the first child of the content view.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static JavaScriptinterface bridge(Activity screen) {
        // The page reaches the SDK through the interface registered under the name "jadr"; the
        // result is null if nothing is registered under that name.
        return (JavaScriptinterface) shadowOf(webView(screen)).getJavascriptInterface("jadr");
    }

    /**
     * The down time and the event time are both set to now, with no meta state.
     */
    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The floating button's windows, beside the activities' own. */
    protected static List<View> floatViews() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            // The TYPE_TOAST window type is what separates the floating button's windows from the
            // activities' windows. The cast assumes every window's layout params are
            // WindowManager.LayoutParams.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST) {
                views.add(view);
            }
        }
        return views;
    }
}
