/*
 * Reads resultStatus from a result string split on ";". For example,
 * "resultStatus={9000};memo={};result={}" gives "9000"; null input, or no such item, leaves it
 * null.
 */
package com.briledex.a07073sy.pay.order;

/**
 * 支付宝SDK返回的结果串：resultStatus={…};memo={…};result={…}
 */
public class AliPayResult {
    private static final String STATUS = "resultStatus={";

    public String resultStatus;

    public AliPayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String item : rawResult.split(";")) {
            if (item.startsWith(STATUS) && item.endsWith("}")) {
                resultStatus = item.substring(STATUS.length(), item.length() - 1);
            }
        }
    }
}
