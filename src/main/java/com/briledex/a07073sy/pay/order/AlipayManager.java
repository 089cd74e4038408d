/*
 * Runs Alipay payments through one shared instance bound to an Activity. startPay runs the SDK's
 * PayTask on a new thread and sends the raw result string, as message what=1, to the Handler the
 * caller passes. That Handler therefore chooses the thread that sees the result. resultHandler
 * separately turns what=1 and what=2 messages into toasts.
 */
package com.briledex.a07073sy.pay.order;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.briledex.a07073sy.utils.logger.Logger;

public class AlipayManager {
    private static AlipayManager instance;

    private Activity activity;

    private AlipayManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Once the instance exists, later calls return it still bound to the first Activity, ignoring
     * their argument.
     */
    public static AlipayManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (AlipayManager.class) {
                instance = new AlipayManager(activity);
            }
        }
        return instance;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the instance. Example: status "9000" shows the success toast, "8000" the pending toast, and
     * anything else, null included, the failure toast.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 支付结果
                    AliPayResult result = new AliPayResult((String) msg.obj);
                    String resultStatus = result.resultStatus;

                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2: { // 检查结果
                    Toast.makeText(activity, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * pay returns only when the Alipay flow ends, so it runs off the caller's thread. handler must
     * be non-null, because the result is delivered only through it.
     */
    public void startPay(final String payInfo, final Handler handler) {

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Logger.log("payInfo:" + payInfo);
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
