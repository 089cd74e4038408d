/*
 * Sends the init request as a form POST to whatever address ServerUrls.currentUrl holds at call
 * time, and passes the result to the caller's StringCallback. The parameters go through a TreeMap,
 * so they are sent in key order: gameid, pf, pid. The singleton holds no state of its own, so
 * repeated calls, such as the failover retry, each build a fresh request.
 */
package com.briledex.a07073sy.net;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;
import com.briledex.a07073sy.ServerUrls;
import com.briledex.a07073sy.utils.logger.Logger;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class InitClient {
    private InitClient() {
    }

    private volatile static InitClient instance = null;

    public static InitClient getInstance() {
        if (instance == null) {
            synchronized (InitClient.class) {
                if (instance == null) {
                    instance = new InitClient();
                }
            }
        }
        return instance;
    }

    public void requestInit(String pf,String pid, String gameid, StringCallback stringCallback) {
        Map<String, String> map = new TreeMap<>();
        map.put("pf", pf);
        map.put("pid", pid);
        map.put("gameid", gameid);
        postRequest(map, stringCallback);
    }

    private void postRequest(Map<String, String> map, StringCallback stringCallback) {
        // currentUrl is read on each request, so a failover switch takes effect on the very next
        // call.
        PostRequest request = OkHttpUtils.post(ServerUrls.currentUrl);
        // The JSON form is built only for the debug log; the request body is the form params set
        // next.
        String json = new JSONObject(map).toString();
        Logger.d("json-->" + json);
        request.params(map);

        // Timeouts are in milliseconds: connect and read give up after 20 seconds, write after 600
        // seconds.
        request
                .connTimeOut(20000L)
                .readTimeOut(20000L)
                .writeTimeOut(600000L)
                .execute(stringCallback);
    }


}
