/*
 * Bridges two Cordova actions to the UnionPay assist SDK. UPPay_check answers through success with
 * the string "true" or "false". UPPay_start launches a payment, and its outcome arrives later in
 * onActivityResult, which replies through the callback saved by execute. execute returns false for
 * any other action.
 */
package cn.com.talvonia.cordova.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPPayPlugin extends CordovaPlugin {

    /**
     * Holds the callback of the most recent UPPay_start, so a later start replaces the one still
     * waiting.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("UPPay_start".equals(action)) {
            this.callbackContext = callbackContext;
            // Must come before startPay so the payment activity's result is routed to this
            // plugin's onActivityResult.
            this.cordova.setActivityResultCallback(this);
            try {
                // args[0] must be an object with string "tn" and "tnMode"; a failed cast, lookup or
                // start goes to the error callback.
                JSONObject jsonObject = (JSONObject) args.get(0);
                String tn = (String) jsonObject.get("tn");
                String mode = (String) jsonObject.get("tnMode");

                UPPayAssistEx.startPay(cordova.getActivity(), null, null, tn, mode);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }else if("UPPay_check".equals(action)){   //检查是否安装了银联支付应用
            if (UPPayAssistEx.checkInstalled(cordova.getActivity())){
                callbackContext.success("true");
            }else {
                callbackContext.success("false");
            }
        }else {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent returns with no reply, leaving the stored callback unanswered.
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        String str = bundle.getString("pay_result");
        // Both outcomes go through success. On "success" the caller gets result_data, or "" when
        // it is absent; any other pay_result, such as "fail", is passed through as the payload.
        if (str.equalsIgnoreCase("success")) {
            // 支付成功
            if (intent.hasExtra("result_data")) {
                String result = bundle.getString("result_data");
                callbackContext.success(result);
            } else {
                callbackContext.success("");
            }
        } else {
            // 支付失败
            callbackContext.success(str);
        }
    }
}
