/*
 * Turns a payment result, given as the return_code extra, into a small JSON string and hands it on
 * twice. First it finishes H5WebActivity's static activity with that JSON as result data, then it
 * passes the same JSON to H5WebActivity's static sdkCallBack. SUCCESS, FAIL and CANCEL map to
 * states 1, -1 and 1099.
 */
package com.briledex.a07073sy.pay.wechat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.ui.H5WebActivity;
import com.briledex.a07073sy.utils.logger.Logger;

import java.util.Map;
import java.util.TreeMap;

public class AppReciver_jaldavan extends BroadcastReceiver {
    // 1 支付成功
    // -1 支付失败
    // 1099 取消支付
    @Override
    public void onReceive(final Context context, Intent intent) {

        Logger.log("AppReciver_jaldavan");

        String out_trade_no = intent.getStringExtra("out_trade_no");
        String return_code = intent.getStringExtra("return_code");
        String return_msg = intent.getStringExtra("return_msg");

        // Any other or missing return_code leaves this empty, and the empty string is still
        // delivered below.
        String json = "";

        if("SUCCESS".equals(return_code)){

            Map<String, String> map = new TreeMap<String, String>();
            map.put("state", "1");
            map.put("msg", "ok" );
            map.put("data", "");
            json = toJson(map);

        }else if("FAIL".equals(return_code)){
            Map<String, String> map = new TreeMap<String, String>();
            map.put("state", "-1");
            map.put("msg", "fail");
            map.put("data", "");
            json = toJson(map);
        }else if("CANCEL".equals(return_code)){
            Map<String, String> map = new TreeMap<String, String>();
            map.put("state", "1099");
            map.put("msg", "cancel");
            map.put("data", "");
            json = toJson(map);
        }

        // Whatever started that activity for a result receives code 0x9004 and the JSON under the
        // callback_data extra.
        if (H5WebActivity.activity != null) {
            finishWithResult(H5WebActivity.activity, json, 0x9004);
        }

        // The stored callback must be a PayCallBack, or the cast throws.
        if (H5WebActivity.sdkCallBack != null) {
            PayCallBack payCallback = (PayCallBack) H5WebActivity.sdkCallBack;
            payCallback.onPayCallBack(json);
        }
    }


    private void finishWithResult(Activity target, String data, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("callback_data", data);
        target.setResult(resultCode, intent);
        target.finish();
    }

    /**
     * A TreeMap sorts its keys, so output order is data, msg, state; SUCCESS gives
     * {"data":"","msg":"ok","state":"1"}. Every pair ends with a comma, and the last comma is cut
     * off before the closing brace.
     */
    private String toJson(Map<String, String> map){
        String msg = "";
        msg += "{";
        for(String key:map.keySet()){
            String val = map.get(key);
            msg += "\"" + key + "\"" + ":" + "\"" + val + "\"" + ",";
        }
        msg = msg.substring(0, msg.length()-1);
        msg += "}";
        return msg;
    }
}
