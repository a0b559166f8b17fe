package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for UnionPay's pay screen (a billing service, not rebuilt): it finishes at once with
 * pay_result "cancel", unless a test's own call has set another answer.
 */
public class PayActivity extends Activity {
    public static final int REQUEST_CODE = 10;
    private static String sPayResult = "cancel";
    private static String sResultData = null;

    /** For tests only: "success" (with result_data or null), "fail" or "cancel". */
    public static void setAnswer(String payResult, String resultData) {
        sPayResult = payResult;
        sResultData = resultData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", sPayResult);
        if (sResultData != null) {
            result.putExtra("result_data", sResultData);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
