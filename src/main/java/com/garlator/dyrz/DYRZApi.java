/*
 * Keeps one shared instance with the app ID and private key in static fields, and starts either of
 * two authentication flows. auth opens RenZhengActivity with the transaction ID as an extra, and
 * alipayAuth hands the work to a new AuthAlipay.
 */
package com.garlator.dyrz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlator.dyrz.api.AuthAlipay;
import com.garlator.dyrz.ui.RenZhengActivity;

public class DYRZApi {
    private static String mAppID;
    private static String mPriKey;
    private static DYRZApi mDYRZApi;
    private static DYRZApiResult mResult;

    private static class DYRZApiHolder {
        private static final DYRZApi sInstance = new DYRZApi();
    }

    /**
     * Returns null until getInstance(appID, priKey) has run; AuthAlipay reads the key and ID
     * through this overload.
     */
    public static DYRZApi getInstance() {
        return mDYRZApi;
    }

    public static DYRZApi getInstance(String appID, String priKey) {
        mDYRZApi = DYRZApiHolder.sInstance;
        mAppID = appID;
        mPriKey = priKey;
        return mDYRZApi;
    }

    /**
     * Keeps result in a static field, where getDYRZApiResult returns it; each call replaces the
     * previous one.
     */
    public void auth(Context context, String transactionID, DYRZApiResult result) {
        mResult = result;
        Intent intent = new Intent(context, RenZhengActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("transactionID", transactionID);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public void alipayAuth(Activity activity, String transactionID, DYRZApiResult result) {
        AuthAlipay alipay = new AuthAlipay();
        alipay.authAlipay(activity, transactionID, result);
    }

    public String getAppID() {
        return mAppID;
    }

    public String getPrikey() {
        return mPriKey;
    }


    public DYRZApiResult getDYRZApiResult() {
        return mResult;
    }
}
