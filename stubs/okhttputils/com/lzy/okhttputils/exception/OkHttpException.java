/*
 * Stand-in for okhttputils' OkHttpException: a request that failed; see OkHttpUtils.
 */
package com.lzy.okhttputils.exception;

public class OkHttpException extends Exception {
    public OkHttpException(String message) {
        super(message);
    }
}
