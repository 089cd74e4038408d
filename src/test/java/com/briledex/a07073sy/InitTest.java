package com.briledex.a07073sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.briledex.a07073sy.callback.ExitCallBack;
import com.briledex.a07073sy.callback.LoginCallBack;
import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.data.AppConfig;
import com.briledex.a07073sy.data.ConfigManager;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class InitTest extends SdkTestCase {

    @Test
    public void initKeepsConfigAndShowsFloatingButton() throws Exception {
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
        init("1002", null);

        assertEquals(Arrays.asList("init ok"), events);
        assertTrue(floatViews().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Zq07073sy").isEmpty());
    }

    @Test
    public void refusedInitReportsTheServersMessage() throws Exception {
        init("9999", null);

        assertEquals(Arrays.asList("init failed: unknown game: 9999"), events);
        assertFalse(Zq07073syApi.getInstance().checkInit());
        assertNull(ConfigManager.getInstance().getAppConfig());
    }

    @Test
    public void unreachablePrimaryFailsThenRetriesAtBackup() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerUrls.currentUrl = "http://127.0.0.1:" + closedPort + "/init";

        init("1001", null);
        await(() -> events.size() == 2);

        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("init failed: ") && events.get(0).contains(String.valueOf(closedPort)));
        assertEquals("init ok", events.get(1));
        assertEquals(ServerUrls.backupUrl, ServerUrls.currentUrl);
        assertTrue(Zq07073syApi.getInstance().checkInit());
    }

    @Test
    public void callsBeforeInitShowToastAndOpenNothing() {
        Zq07073syApi api = Zq07073syApi.getInstance();
        api.login(game, (LoginCallBack) null);
        api.pay(game, "u", "t", "6", "1", "2", "x", (PayCallBack) null);
        api.exit(game, (ExitCallBack) null);

        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("SDK还未初始化", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    private static int indexOf(List<ShadowLog.LogItem> logs, String prefix) {
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
