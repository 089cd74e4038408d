/*
 * A single WebView screen joins both ends of each call. goToWebActivity parks the caller's
 * callback in a static before starting the screen, and onCreate gives that callback to the
 * JavaScript bridge it registers. The statics hand the callback and the live screen to code that
 * holds no reference to them.
 */
package com.briledex.a07073sy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briledex.a07073sy.callback.KeyBackSDKCallBack;
import com.briledex.a07073sy.callback.SDKCallBack;
import com.briledex.a07073sy.web.JavaScriptinterface;

/**
 * 平台网页界面：登录、支付、退出与悬浮球页面，结果经setResult返回游戏的onActivityResult
 */
public class H5WebActivity extends Activity {
    private static final int REQUEST_CODE = 0x9000;

    /** 当前打开的网页界面，关闭后为null */
    public static Activity activity;
    /** 当前登录、支付或退出调用的回调 */
    public static SDKCallBack sdkCallBack;

    public static void goToWebActivity(Activity context, String url, SDKCallBack callBack) {
        // Set before startActivityForResult because the new screen's onCreate reads it later; a
        // second call made before the first screen is created replaces it.
        sdkCallBack = callBack;
        Intent intent = new Intent(context, H5WebActivity.class);
        intent.putExtra("url", url);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        JavaScriptinterface javaScriptinterface = new JavaScriptinterface(this);
        javaScriptinterface.setCallBack(sdkCallBack);
        webView.addJavascriptInterface(javaScriptinterface, javaScriptinterface.getInterface());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back tells callbacks that support it, then closes without setResult, so the game
            // receives the default cancelled code and no data.
            if (sdkCallBack instanceof KeyBackSDKCallBack) {
                ((KeyBackSDKCallBack) sdkCallBack).onKeydownBack();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced activity, so it is cleared only while it still
        // points at this one.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
}
