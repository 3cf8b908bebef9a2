/*
 * Parses a payment result string made of key={value} parts joined by semicolons, keeping
 * resultStatus and result. A null input or a missing key leaves that getter returning null.
 */
package com.alipay.sdk.pay.demo;

/**
 * 支付宝支付结果：resultStatus={...};result={...};memo={...}
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // Splitting on }; keeps semicolons inside values: result={a;b};memo={} gives a result of
        // a;b. The last part keeps its closing brace, which the check below cuts off.
        for (String part : rawResult.split("\\};")) {
            int start = part.indexOf("={");
            if (start < 0) {
                continue;
            }
            String key = part.substring(0, start);
            String value = part.substring(start + 2);
            if (value.endsWith("}")) {
                value = value.substring(0, value.length() - 1);
            }
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("result".equals(key)) {
                result = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
