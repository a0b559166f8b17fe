package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Stand-in for the OkHttpUtils library's string callback (not served by any registry): both
 * methods run on the main thread.
 */
public abstract class StringCallback {
    /**
     * Lacks the library's onBefore and onAfter hooks.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
