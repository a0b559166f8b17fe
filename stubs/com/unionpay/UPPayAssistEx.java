package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

/**
 * Stand-in for UnionPay's payment SDK (a billing service, not rebuilt). It answers unpaid: not
 * installed, and a pay screen that cancels, unless a test's own call sets another answer.
 */
public class UPPayAssistEx {
    private static boolean sInstalled = false;

    /** For tests only. */
    public static void setInstalled(boolean installed) {
        sInstalled = installed;
    }

    public static boolean checkInstalled(Context context) {
        // Ignores the context and answers setInstalled's flag, not whether UnionPay's app is on
        // the device.
        return sInstalled;
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, PayActivity.REQUEST_CODE);
        return 0;
    }
}
