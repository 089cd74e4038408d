/*
 * Holds a merchant order number and a signed pay string read from a JSON object with keys
 * out_trade_no and pay_str.
 */
package com.briledex.a07073sy.pay.order;

import org.json.JSONObject;

public class PayOrder {
    /**
     * 商户订单号 out_trade_no
     */
    private String outTradeNo;

    /**
     * 签名后的支付串
     */
    private String payStr;


    /**
     * A null json yields an order whose fields stay null. Absent keys become empty strings through
     * optString.
     */
    public static PayOrder fromJson(JSONObject json) {
        PayOrder order = new PayOrder();
        if (json == null) return order;
        order.setOutTradeNo(json.optString("out_trade_no"));
        order.setPayStr(json.optString("pay_str"));
        return order;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getPayStr() {
        return payStr;
    }

    public void setPayStr(String payStr) {
        this.payStr = payStr;
    }
}
