/*
 * Delivers the login result as one message string, plus back-key events.
 */
package com.briledex.a07073sy.callback;

/**
 * 类注释：登录回调接口
 */
public interface LoginCallBack extends KeyBackSDKCallBack {
    void onCallBack(String message);
}
