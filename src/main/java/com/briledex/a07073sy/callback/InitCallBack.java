/*
 * Reports initialization outcome: onInitSuccess, or onInitFailure with a message string.
 */
package com.briledex.a07073sy.callback;

/**
 * 类注释：初始化结果回调接口
 */
public interface InitCallBack extends SDKCallBack {
    void onInitSuccess();

    void onInitFailure(String message);
}
