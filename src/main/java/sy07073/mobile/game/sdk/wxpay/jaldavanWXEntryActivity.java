/*
 * Shows nothing: it passes the intent it was started with to a new AppReciver_jaldavan's
 * onReceive, then finishes at once.
 */
package sy07073.mobile.game.sdk.wxpay;

import android.app.Activity;
import android.os.Bundle;

import com.briledex.a07073sy.pay.wechat.AppReciver_jaldavan;

/**
 * WXpay.handlerMsg把支付插件的结果交到这里，按AppReciver_jaldavan的方式处理后关闭
 */
public class jaldavanWXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppReciver_jaldavan().onReceive(this, getIntent());
        finish();
    }
}
