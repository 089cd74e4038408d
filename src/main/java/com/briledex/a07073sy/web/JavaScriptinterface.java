/*
 * Bridges a web page to the native SDK: methods marked @JavascriptInterface are called from page
 * script, while the pay helpers and result handler run natively. Callbacks move to the UI thread,
 * store the page's string as the Activity result with a fixed code, finish the hosting Activity,
 * and pass the string to the SDKCallBack when it implements the matching sub-interface. Payment
 * callbacks parse a state, msg and data object: state 1 with a data object starts a native
 * payment, and anything else is reported straight back. Payment results sent to mHandler are
 * turned into the same JSON shape and reported through doCallback.
 */
package com.briledex.a07073sy.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.briledex.a07073sy.callback.ExitCallBack;
import com.briledex.a07073sy.callback.LoginCallBack;
import com.briledex.a07073sy.callback.PayCallBack;
import com.briledex.a07073sy.callback.SDKCallBack;
import com.briledex.a07073sy.data.ConfigManager;
import com.briledex.a07073sy.pay.order.AliPayResult;
import com.briledex.a07073sy.pay.order.AlipayManager;
import com.briledex.a07073sy.pay.order.PayOrder;
import com.briledex.a07073sy.pay.wechat.JaldavanPayLauncher;
import com.briledex.a07073sy.pay.wechat.WechatPayOrder;
import com.briledex.a07073sy.pay.wechat.ZqhyPayLauncher;
import com.briledex.a07073sy.utils.logger.Logger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptinterface {
    private Activity mActivity;
    /**
     * Each result type is forwarded only when this object implements the matching interface.
     */
    private SDKCallBack sdkCallBack;

    public JavaScriptinterface(Activity activity) {
        mActivity = activity;
    }

    public void setCallBack(SDKCallBack sdkCallBack) {
        this.sdkCallBack = sdkCallBack;
    }

    public SDKCallBack getCallBack() {
        return sdkCallBack;
    }

    @JavascriptInterface
    public String getInterface() {
        return "jadr";
    }

    @JavascriptInterface
    public void loginCallback(final String data) {
        Logger.log("loginCallback");

        // Bridge methods are called off the main thread, so finishing the Activity and the
        // callback are posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exitH5Activity(data, 36866);
                if (sdkCallBack != null && sdkCallBack instanceof LoginCallBack) {
                    ((LoginCallBack) sdkCallBack).onCallBack(data);
                }
            }
        });
        // Runs at once on the bridge thread, so it may run before the posted runnable has finished
        // the Activity.
        ConfigManager.getInstance().handleUserResponse(data);
    }

    /**
     * Only logs; the arguments are unused.
     */
    @JavascriptInterface
    public void saveUser(final String username, final String userId) {
        Logger.log("saveUser");
    }

    /**
     * Unlike loginCallback, this stores nothing in ConfigManager.
     */
    @JavascriptInterface
    public void payCallback(final String data) {
        Logger.log("payCallback");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exitH5Activity(data, 36867);
                if (sdkCallBack != null && sdkCallBack instanceof PayCallBack) {
                    ((PayCallBack) sdkCallBack).onPayCallBack(data);
                }
            }
        });


    }

    @JavascriptInterface
    public void wechatPayZqhyCallback(final String json) {
        Logger.log("wechatPayZqhyCallback");
        Logger.log("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.optJSONObject("data");
                    int state = jsonObject.optInt("state");
                    String msg = jsonObject.optString("msg");

                    // optInt gives 0 when state is absent, and optJSONObject gives null when data
                    // is missing or not an object, so such input takes the failure branch.
                    if (state == 1 && data != null) {
                        wechatZqhyPay(data);
                    } else {
                        // On failure the page's original JSON goes back to the caller unchanged.
                        doCallback(json, 36868);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; no result is set and the Activity stays
                    // open.
                    e.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public void wechatPayJaldavanCallback(final String json) {
        Logger.log("wechatPayJaldavanCallback");
        Logger.log("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject mainObject = new JSONObject(json);
                    JSONObject data = mainObject.optJSONObject("data");
                    int state = mainObject.optInt("state");
                    String msg = mainObject.optString("msg");

                    if (state == 1 && data != null) {
                        // When the install check fails, wechatJaldavanPay shows a toast instead of
                        // paying, and the Activity stays open with no result.
                        wechatJaldavanPay(data);
                    } else {
                        doCallback(json, 36868);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void alipayCallback(final String json) {
        Logger.log("alipayCallback");
        Logger.log("json:" + json);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject mainObject = new JSONObject(json);
                    JSONObject data = mainObject.optJSONObject("data");
                    int state = mainObject.optInt("state");
                    String msg = mainObject.optString("msg");

                    if (state == 1 && data != null) {
                        // The payment starts asynchronously; its outcome arrives later through
                        // mHandler.
                        aliPay(data);
                    } else {
                        // Failures here use the same result code that mHandler's payment results
                        // use.
                        doCallback(json, 36867);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @JavascriptInterface
    public void exitCallback(final String data) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Activity is finished with the raw data before parsing, so it closes even
                // when the JSON is malformed.
                exitH5Activity(data, 36869);

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int state = jsonObject.optInt("state");
                    // For example, a state of 1 resets the stored config and then notifies
                    // ExitCallBack; any other state only notifies.
                    if (state == 1) {
                        ConfigManager.getInstance().reset();
                    }

                    if (sdkCallBack != null && sdkCallBack instanceof ExitCallBack) {
                        ((ExitCallBack) sdkCallBack).onExit(data);
                    }
                } catch (JSONException e) {
                    // When parsing fails, ExitCallBack is not called.
                    e.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public void jumpOtherApp(String packageName, String activityName) {
        // 只打开该应用的启动界面
        Intent launch = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        // Only the package's own launch activity can be started: the request is dropped when the
        // package has no launch intent or activityName differs from that activity's class name.
        if (launch == null || !launch.getComponent().getClassName().equals(activityName)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        mActivity.startActivity(intent);
    }

    /**
     * Stores the data under callback_data as the result and finishes the hosting Activity; every
     * callback path ends here.
     */
    private void exitH5Activity(String data, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("callback_data", data);
        mActivity.setResult(resultCode, intent);
        mActivity.finish();
    }

    /**
     * Starts the payment with the order's pay string and hands over mHandler, which reads message
     * 1 as a payment result string.
     */
    public void aliPay(JSONObject mainObject) {
        PayOrder alipayOrder = PayOrder.fromJson(mainObject);
        AlipayManager.getInstance(mActivity).startPay(alipayOrder.getPayStr(), mHandler);
    }

    public void wechatZqhyPay(JSONObject mainObject) {
        WechatPayOrder order = WechatPayOrder.fromJson(mainObject);
        // When fromJson returns null, nothing starts and no result is reported.
        if (order != null) {
            ZqhyPayLauncher.getInstance().startPay(mActivity, order.getOutTradeNo(),order.getWxUrl());
        }

    }

    public void wechatJaldavanPay(JSONObject mainObject) {
        WechatPayOrder order = WechatPayOrder.fromJson(mainObject);
        // The install check comes before the null-order check, so a missing app is reported even
        // for an order that did not parse.
        if (!isWeixinAvilible(mActivity)) {
            Toast.makeText(mActivity, "您还未安装微信，请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        if (order != null) {
            JaldavanPayLauncher.getInstance().startPay(mActivity, order.getMerchantId(), order.getOutTradeNo(), order.getTotalFee(), order.getSubMchNotifyUrl(), order.getBody(), order.getNonceStr(), order.getSign());
        }

    }

    /**
     * 判断微信是否安装
     *
     * @param context
     * @return true 已安装 false 未安装
     */
    public boolean isWeixinAvilible(Context context) {

        // Scans every installed package for an exact name match; a null list counts as not
        // installed.
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created with the no-arg Handler constructor, so it binds to the Looper of the thread
     * constructing this object. Message 1 carries a payment result string; message 2 carries a
     * value shown in a toast.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 支付宝支付结果
                case 1: {
                    AliPayResult payResult = new AliPayResult((String) msg.obj);
                    String resultStatus = payResult.resultStatus;
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 判断resultStatus 为9000则代表支付成功
                        Map<String, String> map = new TreeMap<>();
                        map.put("state", "1");
                        map.put("msg", "支付成功");
                        map.put("data", "");
                        doCallback(map2Json(map), 36867);

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // This status only shows a toast; no result is set and the Activity stays
                        // open.
                        Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Map<String, String> map = new TreeMap<>();
                        // Cancellation gets its own state, 1099, separate from the -1 used for
                        // other failures.
                        map.put("state", "1099");
                        map.put("msg", "取消支付");
                        map.put("data", "");
                        doCallback(map2Json(map), 36867);

                    } else {
                        // 其他值判断为支付失败
                        Map<String, String> map = new TreeMap<>();
                        map.put("state", "-1");
                        map.put("msg", "支付失败");
                        map.put("data", "");
                        doCallback(map2Json(map), 36867);

                    }
                    break;
                }
                case 2: {
                    Toast.makeText(mActivity, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Works like the direct callbacks but always targets PayCallBack; it is used for payment
     * failures and for mHandler's results.
     */
    private void doCallback(String result, int resultCode) {
        exitH5Activity(result, resultCode);
        if (sdkCallBack != null && sdkCallBack instanceof PayCallBack) {
            ((PayCallBack) sdkCallBack).onPayCallBack(result);
        }
    }

    /**
     * Builds a flat JSON object of quoted string values, with keys in TreeMap order and the
     * trailing comma cut. For example, state 1, msg m and an empty data give
     * {"data":"","msg":"m","state":"1"}.
     */
    private String map2Json(Map<String, String> map) {
        String json = "";
        json +=  "{";
        for (String k : map.keySet()) {
            String v = map.get(k);
            json =json+ "\"" + k + "\"" + ":" + "\""
                    + v + "\"" + ",";
        }
        json = json.substring(0,json.length()-1);
        json = json + "}";
        return json;
    }
}
