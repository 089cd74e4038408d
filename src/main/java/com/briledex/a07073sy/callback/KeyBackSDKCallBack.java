/*
 * Base for callbacks that also need to hear the Android back key.
 */
package com.briledex.a07073sy.callback;

/**
 * Android back key callback
 */

public interface KeyBackSDKCallBack extends SDKCallBack {
    void onKeydownBack();
}
