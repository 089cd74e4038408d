/*
 * Demonstrates a game using the SDK. onCreate builds a vertical layout in code, starts the SDK's
 * asynchronous init, and binds the login, pay and exit buttons to SDK calls that each open the web
 * screen. Every callback, and the result the web screen returns, is appended as a line to one
 * status view, so that view's text records everything that happened.
 */
package example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briledex.a07073sy.Zq07073syApi;
import com.briledex.a07073sy.callback.ExitCallBack;
import com.briledex.a07073sy.callback.InitCallBack;
import com.briledex.a07073sy.callback.LoginCallBack;
import com.briledex.a07073sy.callback.PayCallBack;

/** A game's side of the SDK: init at start, buttons for login, pay and exit, the web screen's answers shown. */
public class GameActivity extends Activity {
    /**
     * Public so RunExample can click the buttons and read status without looking up views.
     */
    public Button loginButton;
    public Button payButton;
    public Button exitButton;
    public TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        loginButton = addButton(layout, "Login");
        payButton = addButton(layout, "Pay 6");
        exitButton = addButton(layout, "Exit");
        status = new TextView(this);
        layout.addView(status);
        setContentView(layout);

        // One singleton serves init and all three listeners; InitTest shows that login, pay or
        // exit called before init succeeds only shows a toast.
        final Zq07073syApi sdk = Zq07073syApi.getInstance();
        sdk.setLogger(true);
        sdk.init(this, "1", "1001", new InitCallBack() {
            @Override
            public void onInitSuccess() {
                show("init: ok");
            }

            @Override
            public void onInitFailure(String message) {
                show("init failed: " + message);
            }
        });
        // Inside these lambdas this is still the activity, which the SDK needs in order to start
        // the web screen for a result.
        loginButton.setOnClickListener(v -> sdk.login(this, new LoginCallBack() {
            @Override
            public void onCallBack(String message) {
                show("logged in: " + message);
            }

            @Override
            public void onKeydownBack() {
                show("login left");
            }
        }));
        payButton.setOnClickListener(v -> sdk.pay(this, "player1", "token1", "6", "1", "s1", "gems", new PayCallBack() {
            @Override
            public void onPayCallBack(String s) {
                show("paid: " + s);
            }

            @Override
            public void onKeydownBack() {
                show("pay left");
            }
        }));
        exitButton.setOnClickListener(v -> sdk.exit(this, new ExitCallBack() {
            @Override
            public void onExit(String state) {
                show("exit: " + state);
            }

            @Override
            public void onKeydownBack() {
                show("exit left");
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gets the result code and the callback_data extra the web screen set before finishing; a
        // screen closed by Back sets no result intent, so the line then reads null.
        show("web screen closed, code " + resultCode + ": " + (data == null ? null : data.getStringExtra("callback_data")));
    }

    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }

    private void show(String line) {
        status.append(line + "\n");
    }
}
