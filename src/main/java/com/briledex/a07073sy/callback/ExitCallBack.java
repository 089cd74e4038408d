/*
 * Reports the exit screen's state string; back-key presses arrive through onKeydownBack.
 */
package com.briledex.a07073sy.callback;

/**
 * 退出界面退出时回调
 */

public interface ExitCallBack extends KeyBackSDKCallBack {
    void onExit(String state);
}
