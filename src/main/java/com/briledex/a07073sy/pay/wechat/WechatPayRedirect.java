/*
 * Opens the payment screen of the separate com.zqhy.safepay app with an explicit intent. The order
 * number, WeChat URL, this app's package name and current screen orientation travel as extras.
 */
package com.briledex.a07073sy.pay.wechat;

import android.app.Activity;
import android.content.Intent;

public class WechatPayRedirect {
    private static WechatPayRedirect instance;

    private Activity activity;

    private WechatPayRedirect(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a fresh instance on every call and replaces the stored one, so each call uses its own
     * Activity.
     */
    public static WechatPayRedirect getInstance(Activity activity) {
        instance = new WechatPayRedirect(activity);
        return instance;
    }

    /**
     * 启动支付
     *
     * @param outTradeNo 商户订单号
     * @param wxUrl      微信URL
     */
    public void launchPayActivity(String outTradeNo, String wxUrl) {
        // Targets a fixed class in another package, so that app must be installed; ZqhyPayLauncher
        // checks this before calling.
        Intent intent = new Intent();
        intent.setClassName("com.zqhy.safepay", "com.zqhy.safepay.wechatpay.PayActivity");
        intent.putExtra("package", activity.getPackageName());
        intent.putExtra("wx_url", wxUrl);
        intent.putExtra("out_trade_no", outTradeNo);
        intent.putExtra("orientation",activity.getResources().getConfiguration().orientation);
        activity.startActivity(intent);
    }
}
