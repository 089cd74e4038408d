/*
 * Receives clicks on the floating view, passing the clicked View itself.
 */
package com.briledex.a07073sy.callback;

import android.view.View;

public interface OnFloatViewClickCallBack extends SDKCallBack {
    void onClick(View clickView);
}
