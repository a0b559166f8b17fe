package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for Alipay's sign-in SDK (a sign-in service, not rebuilt). When authInfo carries
 * app_id, pid, target_id and a non-empty sign it answers as a granted authorization, with an
 * auth_code made for this call; otherwise resultStatus 4000 with what is missing in memo.
 */
public class AuthTask {

    /**
     * The activity is ignored and nothing opens, unlike Alipay's SDK, which shows its sign-in
     * page.
     */
    public AuthTask(Activity activity) {
    }

    public String auth(String authInfo, boolean showLoading) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : authInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        StringBuilder missing = new StringBuilder();
        for (String key : new String[]{"app_id", "pid", "target_id", "sign"}) {
            String value = fields.get(key);
            // Only presence is checked: any non-empty sign passes, whereas Alipay verifies it.
            if (value == null || value.isEmpty()) {
                missing.append(missing.length() == 0 ? "" : ",").append(key);
            }
        }
        if (missing.length() > 0) {
            return "resultStatus={4000};memo={missing " + missing + "};result={}";
        }
        String authCode = UUID.randomUUID().toString().replace("-", "");
        return "resultStatus={9000};memo={处理成功};result={success=true&result_code=200&app_id="
                + fields.get("app_id") + "&auth_code=" + authCode + "&target_id=" + fields.get("target_id") + "}";
    }
}
