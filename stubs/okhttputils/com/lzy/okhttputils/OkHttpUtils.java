/*
 * Stand-in for the okhttputils library (com.lzy.okhttputils), which no registry serves: only the members
 * that the SDK calls, handing the real work on to okhttp3.
 */
package com.lzy.okhttputils;

import android.app.Application;

import com.lzy.okhttputils.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    /** Sending a request needs no context here. */
    public static void init(Application app) {
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
