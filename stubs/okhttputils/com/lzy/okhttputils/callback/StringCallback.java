/*
 * Stand-in for okhttputils' StringCallback: the answer's body as a string, on the main thread; see OkHttpUtils.
 */
package com.lzy.okhttputils.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {
    public abstract void onSuccess(String body, Call call, Response response);

    /** No connection, a time-out or a status other than 2xx; response is null when none came. */
    public void onError(Call call, Response response, Exception e) {
    }
}
