/*
 * Delivers the payment result string; the WeChat receivers pass JSON here.
 */
package com.briledex.a07073sy.callback;

/**
 * 类注释：支付回调接口
 */
public interface PayCallBack extends KeyBackSDKCallBack {
    void onPayCallBack(String s);
}
