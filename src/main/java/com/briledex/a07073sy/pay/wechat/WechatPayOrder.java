/*
 * Carries one WeChat pay order parsed from JSON, every value kept as a string, the amount
 * included. Its fields match the parameters of JaldavanPayLauncher.startPay, while outTradeNo and
 * wxUrl match those of ZqhyPayLauncher.startPay. fromJson fills all fields at once; the setters
 * allow changing them one by one.
 */
package com.briledex.a07073sy.pay.wechat;

import org.json.JSONObject;

public class WechatPayOrder {
    /**
     * 商品名称
     */
    private String body;
    /**
     * 平台商户号
     */
    private String merchantId;
    /**
     * 随机字符串
     */
    private String nonceStr;
    /**
     * 商户订单号
     */
    private String outTradeNo;
    /**
     * 签名
     */
    private String sign;
    /**
     * 支付结果回调地址
     */
    private String subMchNotifyUrl;
    /**
     * 交易金额
     */
    private String totalFee;
    /**
     * 微信URL
     */
    private String wxUrl;

    /**
     * Key spellings are mixed: merchantId is camelCase and the rest are snake_case, so the JSON
     * must use exactly these names. A null json leaves every field null, while a missing key
     * yields an empty string through optString.
     */
    public static WechatPayOrder fromJson(JSONObject json) {
        WechatPayOrder order = new WechatPayOrder();
        if (json == null) return order;
        order.setBody(json.optString("body"));
        order.setMerchantId(json.optString("merchantId"));
        order.setNonceStr(json.optString("nonce_str"));
        order.setOutTradeNo(json.optString("out_trade_no"));
        order.setTotalFee(json.optString("total_fee"));
        order.setSign(json.optString("sign"));
        order.setSubMchNotifyUrl(json.optString("sub_mch_notify_url"));
        order.setWxUrl(json.optString("wx_url"));
        return order;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSubMchNotifyUrl() {
        return subMchNotifyUrl;
    }

    public void setSubMchNotifyUrl(String subMchNotifyUrl) {
        this.subMchNotifyUrl = subMchNotifyUrl;
    }

    /**
     * Returns the amount exactly as the JSON gave it; no numeric parsing or validation happens
     * here.
     */
    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public String getWxUrl() {
        return wxUrl;
    }

    public void setWxUrl(String wxUrl) {
        this.wxUrl = wxUrl;
    }

    /**
     * Labels most values with their JSON key names and prints every field, sign included, so the
     * output mirrors the parsed order.
     */
    @Override
    public String toString() {
        return "WechatPay{" +
                "body='" + body + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", nonce_str='" + nonceStr + '\'' +
                ", out_trade_no='" + outTradeNo + '\'' +
                ", sign='" + sign + '\'' +
                ", sub_mch_notify_url='" + subMchNotifyUrl + '\'' +
                ", total_fee='" + totalFee + '\'' +
                ", wx_url='" + wxUrl + '\'' +
                '}';
    }


}
