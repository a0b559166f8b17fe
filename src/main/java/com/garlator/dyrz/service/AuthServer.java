/*
 * Posts the name, ID number and transaction id as a form to the ID-check endpoint and turns the
 * JSON reply into an AuthIdBean. Every failure, from the network to the parsing, becomes ret -1
 * with the exception's message, so callers only ever inspect ret.
 */
package com.garlator.dyrz.service;

import com.garlator.dyrz.bean.AuthIdBean;
import com.garlator.dyrz.config.Config;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The name and ID check against Config.auth_id. Blocking: call it off the main thread.
 */
public class AuthServer {

    public static AuthIdBean authID(String transactionID, String name, String identity) {
        AuthIdBean bean = new AuthIdBean();
        FormBody body = new FormBody.Builder()
                .add("name", name)
                .add("id_card", identity)
                .add("transaction_id", transactionID)
                .build();
        Request request = new Request.Builder().url(Config.auth_id).post(body).build();
        // try-with-resources closes the response and so releases its connection; a new
        // OkHttpClient is made on every call, so nothing is shared between calls.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            // getInt throws when ret is missing, which sends the answer into the catch branch;
            // message is optional, and optString makes it empty when absent.
            bean.setRet(json.getInt("ret"));
            bean.setMessage(json.optString("message"));
        } catch (Exception e) {
            bean.setRet(-1);
            bean.setMessage("请求失败: " + e.getMessage());
        }
        return bean;
    }
}
