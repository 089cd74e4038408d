/*
 * Hands a payment order to an external activity and forwards its result back into the app. Start
 * packs the order fields and this app's package name into an explicit intent for a fixed component
 * in another package. handlerMsg copies the trade number, return code and message from a reply
 * intent into a new intent for a fixed entry activity. Both use the context captured when the
 * instance was made.
 */
package com.jaldavan.safepayplug;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WXpay {
    
    private Context mContext;
    
    static WXpay mWXpay;

    private WXpay(Context context)
    {
        this.mContext = context;
    }
    
    /**
     * Every call builds a new instance and overwrites the static field, so the most recent context
     * wins.
     */
    public static WXpay getWxpay(Context context) {

        mWXpay = new WXpay(context);

        return mWXpay;
    }

    public void Start(
    		String merchantId, 
    		String out_trade_id, 
    		String totalFee, 
    		String subMchNotifyUrl,
    		String body,
    		String nonceStr,
    		String sign
    		)
    {
        Intent intent = new Intent();
        ComponentName cop = new ComponentName("com.jaldavan.safepay",
                "com.jaldavan.wechatpay.PayActivity");
        intent.setComponent(cop);
        intent.putExtra("package", mContext.getPackageName());
        intent.putExtra("merchantId",merchantId);
        // The parameter out_trade_id is sent under the key out_trade_no, the same key handlerMsg
        // reads back.
        intent.putExtra("out_trade_no", out_trade_id);
        intent.putExtra("total_fee",totalFee);
        intent.putExtra("sub_mch_notify_url", subMchNotifyUrl);
        intent.putExtra("body", body);
        intent.putExtra("nonce_str", nonceStr);
        intent.putExtra("sign", sign);
        // No NEW_TASK flag is added here, so the context passed to getWxpay must be an Activity;
        // Android rejects this start from a non-Activity context.
        this.mContext.startActivity(intent);

    }
    
    public void handlerMsg(Intent intent){
    	
    	String out_trade_no = intent.getStringExtra("out_trade_no");
    	String return_code = intent.getStringExtra("return_code");
    	String return_msg = intent.getStringExtra("return_msg");
    	Intent entryIntent = new Intent();
    	// setClassName with a Context resolves the class name inside this app's own package.
    	entryIntent.setClassName(mContext,"sy07073.mobile.game.sdk.wxpay.jaldavanWXEntryActivity");
    	// NEW_TASK lets this start succeed even when mContext is not an Activity.
    	entryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	entryIntent.putExtra("out_trade_no",out_trade_no);
    	entryIntent.putExtra("return_code",return_code);
    	entryIntent.putExtra("return_msg",return_msg);
    	mContext.startActivity(entryIntent);
    }

}
