/*
 * Runs GameActivity end to end under Robolectric. It points every server URL at a local
 * PlatformServer and waits for init. For each button it captures the web screen the SDK starts,
 * builds it, and calls the page's bridge methods in place of the loaded page. Each screen's result
 * is fed back into the game, so the status view collects the whole run, which is printed at the
 * end.
 */
package example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.briledex.a07073sy.ServerUrls;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.briledex.a07073sy.web.JavaScriptinterface;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import platform.PlatformServer;

/** Runs GameActivity under Robolectric against the stand-in platform server and prints what happened. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private GameActivity game;

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which initUrl then carries.
        PlatformServer platform = PlatformServer.start(0);
        // Primary, backup and current all point at the same server, so a fallback can never send
        // init elsewhere.
        ServerUrls.primaryUrl = ServerUrls.backupUrl = ServerUrls.currentUrl = platform.initUrl();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Init answers asynchronously. The loop runs pending main-looper work every 10 ms until
        // the status mentions init, whether it succeeded or failed, and gives up after 10 seconds
        // so a silent server can't hang the run.
        long end = System.currentTimeMillis() + 10000;
        while (!game.status.getText().toString().contains("init") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(game.status.getText().toString().trim());
        print("floating button shown: " + floatingButtonShown());

        press(game.loginButton, page -> page.loginCallback("{\"state\":1,\"msg\":\"ok\",\"data\":{\"uid\":\"7\",\"username\":\"player1\",\"token\":\"token1\"}}"));
        press(game.payButton, page -> page.payCallback("{\"state\":1,\"msg\":\"paid\"}"));
        press(game.exitButton, page -> page.exitCallback("{\"state\":1,\"msg\":\"bye\"}"));
        print("what the game shows:\n" + game.status.getText());
        platform.stop();
    }

    /** Presses a button, opens the web screen it asks for, and plays the page's part on its bridge. */
    private void press(Button button, Consumer<JavaScriptinterface> page) {
        button.performClick();
        // The click started the screen for a result from the game, so it is recorded on the game's
        // shadow; a button that starts nothing leaves this null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        H5WebActivity screen = Robolectric.buildActivity(H5WebActivity.class, started.intent).setup().get();
        // The WebView is the screen's only content view, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        print(button.getText() + " opened the web screen at " + shadowOf(webView).getLastLoadedUrl());
        page.accept((JavaScriptinterface) shadowOf(webView).getJavascriptInterface("jadr"));
        // Delivers the finished screen's result code and intent to the game's onActivityResult, as
        // the system would.
        shadowOf(game).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private boolean floatingButtonShown() {
        WindowManager windowManager = (WindowManager) game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Any visible view added to the window manager with TYPE_TOAST counts as the floating
        // button.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST
                    && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
