/*
 * Runs a two-stage identity check that begins with Alipay account authorization and ends with an
 * access token from a backend. The public authAlipay stores the caller's state, then alipay builds
 * a signed auth string and runs AuthTask on a new thread. The raw result returns to mHandler,
 * which on success passes the auth code to the private authAlipay(String). That method and
 * authToken each encrypt and sign a small payload, POST it, then decrypt and verify the reply; a
 * good first reply feeds its server code into authToken. Each outcome reaches the caller as a
 * DYRZResultBean through the stored DYRZApiResult.
 */
package com.garlator.dyrz.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.sdk.app.AuthTask;
import com.garlator.dyrz.DYRZApi;
import com.garlator.dyrz.DYRZApiResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.utils.AuthResult;
import com.garlator.dyrz.utils.SSLUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthAlipay {
    /**
     * Transaction ID, callback and activity from the public authAlipay. Later steps read them from
     * other code paths, so a second call on the same object replaces them.
     */
    private String mTransID;
    private DYRZApiResult mResult;
    private Activity mActivity;

    public void authAlipay(Activity activity, String transactionID, DYRZApiResult result) {
        mActivity = activity;
        mTransID = transactionID;
        mResult = result;

        alipay();
    }

    /**
     * 支付宝账户授权业务
     */
    private void alipay() {
        // The auth string is the URL-encoded sorted pairs, then "&", then a sign pair computed
        // over the same pairs unencoded. Both helpers sort the keys the same way, so the two views
        // line up.
        Map<String, String> authInfoMap = buildAuthInfoMap(Constants.ALIPAY_PID, Constants.ALIPAY_APPID, "yx_test_1234");
        String info = getAuthInfo(authInfoMap);
        String sign = getSign(authInfoMap, Constants.RSA_PRIVATE2);
        final String authInfo = info + "&" + sign;
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(mActivity);
                // 调用授权接口，获取授权结果
                String result = authTask.auth(authInfo, true);
                // what=1 is the only case mHandler acts on; the raw AuthTask result string travels
                // in obj.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * AuthInfo 拼接
     */
    private String getAuthInfo(Map<String, String> map) {
        // Sorting fixes the order whatever the HashMap iteration order. The loop stops one short
        // and the last pair is appended alone, so there is no trailing "&". With the map from
        // buildAuthInfoMap, the first pair is apiname=… and the last is target_id=…. The map must
        // be non-empty, since keys.get(-1) would throw.
        List<String> keys = new ArrayList<String>(map.keySet());
        // key排序
        Collections.sort(keys);
        StringBuilder authInfo = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            String value = map.get(key);
            authInfo.append(getPair(key, value, true));
            authInfo.append("&");
        }
        String tailKey = keys.get(keys.size() - 1);
        String tailValue = map.get(tailKey);
        authInfo.append(getPair(tailKey, tailValue, true));
        return authInfo.toString();
    }

    /**
     * 授权 map
     */
    private Map<String, String> buildAuthInfoMap(String pid, String app_id, String target_id) {
        // Eleven entries, three of them from the arguments. Every key is both sent and signed, so
        // adding one changes both halves of the auth string.
        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("apiname", "com.alipay.account.auth");
        keyValues.put("method", "alipay.open.auth.sdk.code.get");
        keyValues.put("app_id", app_id);
        keyValues.put("app_name", "mc");
        keyValues.put("biz_type", "openservice");
        keyValues.put("pid", pid);
        keyValues.put("product_id", "APP_FAST_LOGIN");
        keyValues.put("scope", "kuaijie");
        keyValues.put("target_id", target_id);
        keyValues.put("auth_type", "AUTHACCOUNT");
        keyValues.put("sign_type", "RSA2");
        return keyValues;
    }

    /**
     * 获取签名
     * <p>
     * 1、排序：根据参数名称按照ASCII码表的顺序排序。
     * 2、拼接：按排好的顺序，使用[参数名]=[参数值]的模式用&字符拼接成字符串。
     * 3、签名：对拼接结果进行RSA签名，并对签名做URL编码。
     */
    private String getSign(Map<String, String> map, String rsaKey) {
        // Builds the same sorted string as getAuthInfo but with raw values. For example, a value
        // "a b" is signed as "a b" while getAuthInfo sends "a+b".
        List<String> keys = new ArrayList<String>(map.keySet());
        // key排序
        Collections.sort(keys);
        StringBuilder authInfo = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            String value = map.get(key);
            authInfo.append(getPair(key, value, false));
            authInfo.append("&");
        }
        String tailKey = keys.get(keys.size() - 1);
        String tailValue = map.get(tailKey);
        authInfo.append(getPair(tailKey, tailValue, false));
        // If encoding fails, encodedSign stays empty and the result is just "sign=".
        String oriSign = SSLUtils.sign(authInfo.toString(), rsaKey, true);
        String encodedSign = "";
        try {
            encodedSign = URLEncoder.encode(oriSign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "sign=" + encodedSign;
    }

    /**
     * 拼接键值对
     */
    private String getPair(String key, String value, boolean isEncode) {
        // With isEncode, the value goes through URLEncoder in UTF-8 and falls back to the raw
        // value if that throws; without it, the value is appended as is.
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append("=");
        if (isEncode) {
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                sb.append(value);
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    //权限获取回调
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only resultStatus "9000" together with resultCode "200" continues to the backend
                // step. Any other pair ends the flow with auth_alipay_auth_err and the auth code
                // in the message.
                case 1:
                    // 权限获取
                    AuthResult authResult = new AuthResult((String) msg.obj, true);
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        //获取auth_code授权码
                        authAlipay(authResult.getAuthCode());
                    } else {
                        // 其他状态值则为授权失败
                        DYRZResultBean bean = new DYRZResultBean();
                        bean.setCode(Constants.auth_alipay_auth_err);
                        bean.setMsg("支付宝授权失败 " + String.format("authCode:%s", authResult.getAuthCode()));
                        mResult.dyrzApiResultCallBack(bean);
                    }
                    break;
            }
        }
    };

    /**
     * Sends the Alipay auth code and the stored transaction ID to Config.auth_alipay. The whole
     * query string is URL-encoded as one value, so "code=C&biz_type=token&transaction_id=T"
     * becomes "code%3DC%26biz_type%3Dtoken%26transaction_id%3DT". Those bytes are encrypted with
     * the server certificate's public key and also signed with the private key from DYRZApi.
     */
    private void authAlipay(String code) {
        try {
            String param = URLEncoder.encode("code=" + code +
                    "&biz_type=token" +
                    "&transaction_id=" + mTransID, "UTF-8");
            // getBytes uses the platform default charset, but the URL-encoded string is plain
            // ASCII, so the bytes match in any ASCII-compatible charset.
            byte[] pubEncData = SSLUtils.publicKeyEnc(Constants.server_cert, param.getBytes());
            String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(),
                    DYRZApi.getInstance().getPrikey()), Base64.DEFAULT);
            // Base64.DEFAULT output can hold "+", "/", "=" and line breaks; sign and params are
            // URL-encoded again below, which turns these into percent escapes.
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
            // Connect and read timeouts are both 180000 ms, three minutes.
            OkHttpUtils
                    .post()
                    .url(Config.auth_alipay)
                    .addParams("app_id", DYRZApi.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(180000)
                    .readTimeOut(180000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Any transport failure is reported as net_err without looking at a
                            // response.
                            DYRZResultBean bean = new DYRZResultBean();
                            bean.setCode(Constants.net_err);
                            bean.setMsg("网络异常");
                            mResult.dyrzApiResultCallBack(bean);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The body is URL-decoded before parsing. A top-level value that
                                // is not a JSON object fails the cast, and a missing key throws;
                                // either lands in the catch below as sys_err.
                                String s = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(s);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                boolean encrypted = jsonObject.getBoolean("encrypted");
                                // With encrypted true, biz_response is decrypted with the client
                                // private key, and biz_response_sign is checked against the
                                // decrypted bytes with the server certificate.
                                if (encrypted) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());
                                    boolean bVerify = SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse);
                                    if (bVerify) {
                                        String responseData = new String(byteResponse, "UTF-8");
                                        // URL-decoding happens after verification, so the
                                        // signature covers the still-encoded plaintext.
                                        responseData = URLDecoder.decode(responseData, "UTF-8");
                                        JSONTokener jsonTokener1 = new JSONTokener(responseData);
                                        JSONObject jsonObject1 = (JSONObject) jsonTokener1.nextValue();
                                        boolean bSuccess = jsonObject1.getBoolean("success");
                                        int iVerify = jsonObject1.getInt("verify");
                                        // Needs both success true and verify equal to 1. The
                                        // server's own code, not the Alipay auth code, is what
                                        // authToken sends next.
                                        if (bSuccess && iVerify == 1) {
                                            String code = jsonObject1.getString("code");
                                            authToken(code);
                                        } else {
                                            DYRZResultBean bean = new DYRZResultBean();
                                            bean.setCode(Constants.auth_alipay_err);
                                            bean.setMsg("认证错误");
                                            mResult.dyrzApiResultCallBack(bean);
                                        }
                                    } else {
                                        DYRZResultBean bean = new DYRZResultBean();
                                        bean.setCode(Constants.verify_sign_err);
                                        bean.setMsg("验证签名错误");
                                        mResult.dyrzApiResultCallBack(bean);
                                    }
                                } else {
                                    // Unencrypted replies carry an error object as a JSON string
                                    // inside biz_response; its error_code and error_message are
                                    // passed to the caller unchanged.
                                    String biz_response = jsonObject.getString("biz_response");
                                    JSONTokener jsonTokener1 = new JSONTokener(biz_response);
                                    JSONObject jsonObject1 = (JSONObject) jsonTokener1.nextValue();
                                    String errCode = jsonObject1.getString("error_code");
                                    String errMsg = jsonObject1.getString("error_message");
                                    DYRZResultBean bean = new DYRZResultBean();
                                    bean.setCode(errCode);
                                    bean.setMsg(errMsg);
                                    mResult.dyrzApiResultCallBack(bean);
                                }
                            } catch (Exception e) {
                                DYRZResultBean bean = new DYRZResultBean();
                                bean.setCode(Constants.sys_err);
                                bean.setMsg("系统异常");
                                mResult.dyrzApiResultCallBack(bean);
                            }
                        }
                    });
        } catch (JSONException e) {
            // Exceptions thrown in this method outside the callbacks, such as during encryption,
            // signing or encoding, are reported here: json_err for a JSONException and sys_err for
            // anything else.
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.json_err);
            bean.setMsg("数据异常");
            mResult.dyrzApiResultCallBack(bean);
        } catch (Exception e) {
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.sys_err);
            bean.setMsg("系统异常");
            mResult.dyrzApiResultCallBack(bean);
        }
    }

    /**
     * Second backend step, using the same encrypt, sign and POST scheme as authAlipay(String). The
     * payload is only "code=…", URL-encoded to "code%3D…", and the endpoint is Config.auth_token.
     */
    private void authToken(String code) {
        try {
            String param = URLEncoder.encode("code=" + code, "UTF-8");
            byte[] pubEncData = SSLUtils.publicKeyEnc(Constants.server_cert, param.getBytes());
            String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(),
                    DYRZApi.getInstance().getPrikey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);
            OkHttpUtils
                    .post()
                    .url(Config.auth_token)
                    .addParams("app_id", DYRZApi.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(180000)
                    .readTimeOut(180000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // As in authAlipay(String), a network failure is net_err.
                            DYRZResultBean bean = new DYRZResultBean();
                            bean.setCode(Constants.net_err);
                            bean.setMsg("网络异常");
                            mResult.dyrzApiResultCallBack(bean);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // Parsing, decryption and verification follow authAlipay(String)
                                // step for step; only the fields read from the decrypted payload
                                // differ.
                                String s = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(s);
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                boolean encrypted = jsonObject.getBoolean("encrypted");
                                if (encrypted) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());
                                    boolean bVerify = SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse);
                                    if (bVerify) {
                                        String responseData = new String(byteResponse, "UTF-8");
                                        responseData = URLDecoder.decode(responseData, "UTF-8");
                                        JSONTokener jsonTokener1 = new JSONTokener(responseData);
                                        JSONObject jsonObject1 = (JSONObject) jsonTokener1.nextValue();
                                        boolean bSuccess = jsonObject1.getBoolean("success");
                                        // Here success alone decides; there is no verify field. On
                                        // success the bean carries Constants.success and the
                                        // access_token, ending the flow.
                                        if (bSuccess) {
                                            String token = jsonObject1.getString("access_token");
                                            DYRZResultBean bean = new DYRZResultBean();
                                            bean.setCode(Constants.success);
                                            bean.setMsg("认证成功");
                                            bean.setToken(token);
                                            mResult.dyrzApiResultCallBack(bean);
                                        } else {
                                            // success false after a valid signature is
                                            // auth_token_err, distinct from the first step's
                                            // auth_alipay_err.
                                            DYRZResultBean bean = new DYRZResultBean();
                                            bean.setCode(Constants.auth_token_err);
                                            bean.setMsg("认证错误");
                                            mResult.dyrzApiResultCallBack(bean);
                                        }
                                    } else {
                                        DYRZResultBean bean = new DYRZResultBean();
                                        bean.setCode(Constants.verify_sign_err);
                                        bean.setMsg("验证签名错误");
                                        mResult.dyrzApiResultCallBack(bean);
                                    }
                                } else {
                                    String biz_response = jsonObject.getString("biz_response");
                                    JSONTokener jsonTokener1 = new JSONTokener(biz_response);
                                    JSONObject jsonObject1 = (JSONObject) jsonTokener1.nextValue();
                                    String errCode = jsonObject1.getString("error_code");
                                    String errMsg = jsonObject1.getString("error_message");
                                    DYRZResultBean bean = new DYRZResultBean();
                                    bean.setCode(errCode);
                                    bean.setMsg(errMsg);
                                    mResult.dyrzApiResultCallBack(bean);
                                }
                            } catch (Exception e) {
                                DYRZResultBean bean = new DYRZResultBean();
                                bean.setCode(Constants.sys_err);
                                bean.setMsg("系统异常");
                                mResult.dyrzApiResultCallBack(bean);
                            }
                        }
                    });
        } catch (JSONException e) {
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.json_err);
            bean.setMsg("数据异常");
            mResult.dyrzApiResultCallBack(bean);
        } catch (Exception e) {
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.sys_err);
            bean.setMsg("系统异常");
            mResult.dyrzApiResultCallBack(bean);
        }
    }
}
