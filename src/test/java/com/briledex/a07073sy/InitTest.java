/*
 * Checks init against the platform server and its failure paths. A known game stores its config
 * and may add the floating button. An unknown game, or a body that isn't JSON, reports exactly one
 * failure. An unreachable current URL falls back to the backup, and calls made before init only
 * show a toast.
 */
package com.briledex.a07073sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.briledex.a07073sy.callback.ExitCallBack;
import com.briledex.a07073sy.callback.LoginCallBack;
import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.data.AppConfig;
import com.briledex.a07073sy.data.ConfigManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class InitTest extends SdkTestCase {

    @Test
    public void initKeepsConfigAndShowsFloatingButton() throws Exception {
        // Called before init so init's own log lines follow these settings.
        Zq07073syApi.getInstance().setLogger(true);
        init("1001", null);

        assertEquals(Arrays.asList("init ok"), events);
        assertTrue(Zq07073syApi.getInstance().checkInit());
        AppConfig config = ConfigManager.getInstance().getAppConfig();
        assertEquals("1001", config.getGameId());
        assertEquals(platform.baseUrl() + "login/", config.getLoginUrl());
        assertEquals(1, floatViews().size());
        // setLogger(true): methodCount(1) and no thread line
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Zq07073sy");
        // The response line must have exactly one "at" frame, from Zq07073syApi, directly above
        // it, and is logged at DEBUG.
        int response = indexOf(logs, "response:");
        assertTrue(response > 0);
        assertTrue(logs.get(response - 1).msg.startsWith("at com.briledex.a07073sy.Zq07073syApi"));
        assertFalse(logs.get(response - 2).msg.startsWith("at "));
        assertEquals(-1, indexOf(logs, "Thread: "));
        assertEquals(Log.DEBUG, logs.get(response).type);
    }

    @Test
    public void gameWithoutBuoyShowsNoButtonAndSilentLogger() throws Exception {
        Zq07073syApi.getInstance().setLogger(false);
        // Game 1002's config has no floating button, and setLogger(false) leaves the tag with no
        // lines at all.
        init("1002", null);

        assertEquals(Arrays.asList("init ok"), events);
        assertTrue(floatViews().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Zq07073sy").isEmpty());
    }

    @Test
    public void refusedOrGarbledInitReportsFailure() throws Exception {
        init("9999", null);

        assertEquals(Arrays.asList("init failed: unknown game: 9999"), events);
        assertFalse(Zq07073syApi.getInstance().checkInit());
        assertNull(ConfigManager.getInstance().getAppConfig());

        // Answers 200 with an HTML body, so the server is reachable but its answer can't be read.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errorPage.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>502 Bad Gateway</html>".getBytes());
            exchange.close();
        });
        errorPage.start();
        // Only currentUrl changes, and backup still reaches the platform server, where 1001 would
        // succeed; the single failure shows that an unreadable answer does not move on to the
        // backup.
        ServerUrls.currentUrl = "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/init";
        events.clear();
        init("1001", null);
        errorPage.stop(0);

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("init failed: "));
        assertFalse(Zq07073syApi.getInstance().checkInit());
    }

    /**
     * Binds a free port and closes it again, leaving a URL on which nothing listens.
     */
    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/init";
        }
    }

    @Test
    public void unreachablePrimaryRetriesAtBackupWithTheFloatCallBack() throws Exception {
        ServerUrls.currentUrl = closedUrl();
        final View[] clicked = new View[1];

        // The float callback given to the first attempt must survive the retry at the backup, as
        // the tap below shows.
        init("1001", view -> clicked[0] = view);

        assertEquals(Arrays.asList("init ok"), events);
        assertEquals(ServerUrls.backupUrl, ServerUrls.currentUrl);
        assertTrue(Zq07073syApi.getInstance().checkInit());
        touch(floatViews().get(0), MotionEvent.ACTION_DOWN, 10, 10);
        touch(floatViews().get(0), MotionEvent.ACTION_UP, 10, 10);
        assertSame(floatViews().get(0), clicked[0]);
    }

    @Test
    public void unreachableBackupReportsOneFailure() throws Exception {
        ServerUrls.currentUrl = ServerUrls.backupUrl = closedUrl();

        init("1001", null);
        // Waits and idles again so that a second failure report, if one arrived late, would also
        // be counted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("init failed: ") && events.get(0).contains(String.valueOf(URI.create(ServerUrls.backupUrl).getPort())));
        assertFalse(Zq07073syApi.getInstance().checkInit());
    }

    @Test
    public void callsBeforeInitShowToastAndOpenNothing() {
        Zq07073syApi api = Zq07073syApi.getInstance();
        // The casts pick the overloads that take these callback types; null is fine because before
        // init only a toast is shown.
        api.login(game, (LoginCallBack) null);
        api.pay(game, "u", "t", "6", "1", "2", "x", (PayCallBack) null);
        api.exit(game, (ExitCallBack) null);

        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("SDK还未初始化", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Returns the index of the first log line whose message starts with prefix, or -1.
     */
    private static int indexOf(List<ShadowLog.LogItem> logs, String prefix) {
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
