/*
 * Collects a name, ID-card number, mobile number and bank-card number, then runs a two-step check
 * against the server: the bank-card request returns a one-time code, and authToken trades that
 * code for an access token. Both requests use the same envelope. The query string is URL-encoded,
 * encrypted with the server certificate and signed with the app's private key, and the reply is
 * decrypted, checked against the server's signature and URL-decoded before its JSON is read.
 * mProgressDlg is opened once in authBank and stays up across both requests until an outcome
 * closes it. Most outcomes close the registered screens and pass one DYRZResultBean to
 * mDyrzApiResult, which initializeData must have loaded before a reply arrives.
 */
package com.garlator.dyrz.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.garlator.dyrz.DYRZApi;
import com.garlator.dyrz.DYRZApiResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.R;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.T;
import com.garlator.dyrz.utils.ValidateUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class: 银行卡实名认证界面
 */
public class AuthBankActivity extends BaseActivity {
    /**
     * The four inputs read as typed in onClick; they are not trimmed, so a field holding only
     * spaces counts as filled in.
     */
    private EditText mNameET, mIdET, mMobileET, mBankET;
    /**
     * Null until the first submission, which is why onDestroy checks it. The same dialog is
     * dismissed by whichever branch of authBank or authToken ends the flow.
     */
    private ProgressDialog mProgressDlg = null;
    /**
     * The caller's result sink from the DYRZApi singleton. Each failure branch and the untrusted
     * success branch hand it exactly one bean after closing the registered screens.
     */
    private DYRZApiResult mDyrzApiResult;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_auth_bank);
    }

    @Override
    protected void initializeViews() {
        showTitle("银行卡认证");
        mNameET = findViewById(R.id.auth_id_name_et);
        mIdET = findViewById(R.id.auth_id_id_et);
        mMobileET = findViewById(R.id.auth_id_mobile_et);
        mBankET = findViewById(R.id.auth_id_bank_et);
    }

    @Override
    protected void initializeData() {
        // Registers this screen under its local class name so ActivityManager.closeAllActivity can
        // finish it when a result is reported; onPause removes the entry again.
        ActivityManager.getInstance().putActivity(this.getLocalClassName(), this);
        mDyrzApiResult = DYRZApi.getInstance().getDYRZApiResult();
    }

    /**
     * The dialog's window belongs to this screen, so it closes with it; a later answer's dismiss
     * then finds it already closed and does nothing.
     */
    @Override
    protected void onDestroy() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fields are checked in screen order and only the first empty one gets a toast. Beyond being
     * non-empty, only the ID number's format is checked; the mobile and bank numbers go to the
     * server as entered.
     */
    public void onClick(View v) {
        hideKeyBoard();
        String nameStr = mNameET.getText().toString();
        String idStr = mIdET.getText().toString();
        String mobileStr = mMobileET.getText().toString();
        String bankStr = mBankET.getText().toString();

        if (nameStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入真实姓名!");
        } else if (idStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入身份证号!");
        } else if (mobileStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入手机号!");
        } else if (bankStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入银行卡号!");
        } else {
            if (!ValidateUtils.validateIdentityCard(idStr)) {
                T.showShort(getApplicationContext(), "身份证号有误!");
            } else {
                authBank(nameStr, idStr, mobileStr, bankStr);
            }
        }
    }

    /**
     * 发起请求
     *
     * @param name     姓名
     * @param identify 身份证
     * @param mobile   手机号
     * @param bank     银行卡号
     */
    private void authBank(String name, String identify, String mobile, String bank) {
        // Shown before anything can throw, so every catch block below has a dialog to dismiss. The
        // last argument makes the progress indeterminate.
        mProgressDlg = ProgressDialog.show(AuthBankActivity.this, "", "认证中...", true);
        try {
            // The whole query string is encoded as one unit, so the separators are escaped too:
            // "name=A&id_card=B" becomes "name%3DA%26id_card%3DB". If the launching intent has no
            // extras, getExtras() returns null and the resulting exception reaches the generic
            // catch below as sys_err.
            String param = URLEncoder.encode(
                    "name=" + name +
                            "&id_card=" + identify +
                            "&mobile_num=" + mobile +
                            "&bank_card=" + bank +
                            "&transaction_id=" + this.getIntent().getExtras().getString("transactionID"), "UTF-8");
            // After URL encoding the string is plain ASCII, so getBytes() gives the same bytes
            // under any default charset. The encrypted copy and the signature are both computed
            // over these bytes.
            byte[] pubEncData = SSLUtils.publicKeyEnc(Constants.server_cert, param.getBytes());
            String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZApi.getInstance().getPrikey()), Base64.DEFAULT);
            // Base64.DEFAULT inserts line breaks, and URLEncoder later escapes them along with
            // '+', '/' and '='.
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            // Each of the write, connect and read phases gets 120000 ms, which is two minutes.
            OkHttpUtils
                    .post()
                    .url(Config.auth_bank)
                    .addParams("app_id", DYRZApi.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .writeTimeOut(120000)
                    .connTimeOut(120000)
                    .readTimeOut(120000)
                    .execute(new StringCallback() {
                        // A transport failure ends the whole flow and reports net_err; nothing is
                        // retried.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            mProgressDlg.dismiss();
                            ActivityManager.getInstance().closeAllActivity();
                            DYRZResultBean bean = new DYRZResultBean();
                            bean.setCode(Constants.net_err);
                            bean.setMsg("网络异常");
                            mDyrzApiResult.dyrzApiResultCallBack(bean);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The body is URL-decoded before parsing. A top-level value that
                                // is not an object fails the cast and is reported as sys_err by
                                // the catch below.
                                String s = URLDecoder.decode(response, "UTF-8");
                                JSONObject jsonObject = (JSONObject) new JSONTokener(s).nextValue();
                                // The flag separates an encrypted business reply from a plain
                                // error reply. A missing key throws JSONException, which the catch
                                // below turns into sys_err.
                                if (jsonObject.getBoolean("encrypted")) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");

                                    // Decrypted with the app's private key. The server's signature
                                    // is then checked against the decrypted plaintext, and nothing
                                    // is parsed until that check passes.
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());
                                    if (SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse)) {
                                        String responseData = new String(byteResponse, "UTF-8");
                                        // The plaintext was URL-encoded by the server, so it is
                                        // decoded once more before the JSON is parsed.
                                        responseData = URLDecoder.decode(responseData, "UTF-8");
                                        JSONObject jsonObject1 = (JSONObject) new JSONTokener(responseData).nextValue();
                                        boolean bSuccess = jsonObject1.getBoolean("success");
                                        int iVerify = jsonObject1.getInt("verify");
                                        // Both conditions must hold: success true with verify 0
                                        // gives auth_bank_err. On a pass the dialog stays open,
                                        // because authToken continues the flow and closes it
                                        // there.
                                        if (bSuccess && iVerify == 1) {
                                            String code = jsonObject1.getString("code");
                                            authToken(code);
                                        } else {
                                            mProgressDlg.dismiss();
                                            ActivityManager.getInstance().closeAllActivity();
                                            DYRZResultBean bean = new DYRZResultBean();
                                            bean.setCode(Constants.auth_bank_err);
                                            bean.setMsg("认证错误");
                                            mDyrzApiResult.dyrzApiResultCallBack(bean);
                                        }
                                    } else {
                                        mProgressDlg.dismiss();
                                        ActivityManager.getInstance().closeAllActivity();
                                        DYRZResultBean bean = new DYRZResultBean();
                                        bean.setCode(Constants.verify_sign_err);
                                        bean.setMsg("验证签名错误");
                                        mDyrzApiResult.dyrzApiResultCallBack(bean);
                                    }
                                } else {
                                    // In an unencrypted reply, biz_response is a JSON string
                                    // inside the outer object and has to be parsed a second time.
                                    // The server's own error_code and error_message are forwarded
                                    // unchanged.
                                    mProgressDlg.dismiss();
                                    String biz_response = jsonObject.getString("biz_response");
                                    JSONObject jsonObject1 = (JSONObject) new JSONTokener(biz_response).nextValue();
                                    String errCode = jsonObject1.getString("error_code");
                                    String errMsg = jsonObject1.getString("error_message");
                                    ActivityManager.getInstance().closeAllActivity();
                                    DYRZResultBean bean = new DYRZResultBean();
                                    bean.setCode(errCode);
                                    bean.setMsg(errMsg);
                                    mDyrzApiResult.dyrzApiResultCallBack(bean);
                                }
                            } catch (Exception e) {
                                mProgressDlg.dismiss();
                                ActivityManager.getInstance().closeAllActivity();
                                DYRZResultBean bean = new DYRZResultBean();
                                bean.setCode(Constants.sys_err);
                                bean.setMsg("系统异常");
                                mDyrzApiResult.dyrzApiResultCallBack(bean);
                            }
                        }
                    });
        } catch (JSONException e1) {
            mProgressDlg.dismiss();
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.json_err);
            bean.setMsg("数据异常");
            mDyrzApiResult.dyrzApiResultCallBack(bean);
        } catch (Exception e1) {
            mProgressDlg.dismiss();
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.sys_err);
            bean.setMsg("系统异常");
            mDyrzApiResult.dyrzApiResultCallBack(bean);
        }
    }

    /**
     * 用认证码换取Token
     *
     * @param code 认证码
     */
    private void authToken(String code) {
        try {
            // Only the code from the bank step is sent, wrapped in the same encode, encrypt and
            // sign envelope as authBank.
            String param = URLEncoder.encode("code=" + code, "UTF-8");
            byte[] pubEncData = SSLUtils.publicKeyEnc(Constants.server_cert, param.getBytes());
            String signData = Base64.encodeToString(SSLUtils.sign(param.getBytes(), DYRZApi.getInstance().getPrikey()), Base64.DEFAULT);
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            // Same parameters and timeouts as the bank request; only the URL is different.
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
                    .writeTimeOut(120000)
                    .connTimeOut(120000)
                    .readTimeOut(120000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            mProgressDlg.dismiss();
                            ActivityManager.getInstance().closeAllActivity();
                            DYRZResultBean bean = new DYRZResultBean();
                            bean.setCode(Constants.net_err);
                            bean.setMsg("网络异常");
                            mDyrzApiResult.dyrzApiResultCallBack(bean);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                String s = URLDecoder.decode(response, "UTF-8");
                                JSONObject jsonObject = (JSONObject) new JSONTokener(s).nextValue();
                                if (jsonObject.getBoolean("encrypted")) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");

                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());
                                    if (SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse)) {
                                        String responseData = new String(byteResponse, "UTF-8");
                                        responseData = URLDecoder.decode(responseData, "UTF-8");
                                        JSONObject jsonObject1 = (JSONObject) new JSONTokener(responseData).nextValue();
                                        // Unlike the bank step, only the success flag is checked
                                        // here; there is no verify field.
                                        if (jsonObject1.getBoolean("success")) {
                                            String token = jsonObject1.getString("access_token");
                                            // Bundle.getBoolean returns false for a missing key,
                                            // so an absent "trusted" extra takes the else branch.
                                            // When it is true, the token goes to AuthorityActivity
                                            // and this branch neither closes the screens nor calls
                                            // mDyrzApiResult.
                                            if (AuthBankActivity.this.getIntent().getExtras().getBoolean("trusted")) {
                                                mProgressDlg.dismiss();
                                                Intent intent = new Intent(AuthBankActivity.this, AuthorityActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("token", token);
                                                intent.putExtras(bundle);
                                                AuthBankActivity.this.startActivity(intent);
                                            } else {
                                                mProgressDlg.dismiss();
                                                ActivityManager.getInstance().closeAllActivity();
                                                DYRZResultBean bean = new DYRZResultBean();
                                                // The token is returned to the caller inside the
                                                // bean with the success code.
                                                bean.setCode(Constants.success);
                                                bean.setMsg("认证成功");
                                                bean.setToken(token);
                                                mDyrzApiResult.dyrzApiResultCallBack(bean);
                                            }
                                        } else {
                                            mProgressDlg.dismiss();
                                            ActivityManager.getInstance().closeAllActivity();
                                            DYRZResultBean bean = new DYRZResultBean();
                                            bean.setCode(Constants.auth_token_err);
                                            bean.setMsg("认证错误");
                                            mDyrzApiResult.dyrzApiResultCallBack(bean);
                                        }
                                    } else {
                                        mProgressDlg.dismiss();
                                        ActivityManager.getInstance().closeAllActivity();
                                        DYRZResultBean bean = new DYRZResultBean();
                                        bean.setCode(Constants.verify_sign_err);
                                        bean.setMsg("验证签名错误");
                                        mDyrzApiResult.dyrzApiResultCallBack(bean);
                                    }
                                } else {
                                    mProgressDlg.dismiss();
                                    String biz_response = jsonObject.getString("biz_response");
                                    JSONObject jsonObject1 = (JSONObject) new JSONTokener(biz_response).nextValue();
                                    String errCode = jsonObject1.getString("error_code");
                                    String errMsg = jsonObject1.getString("error_message");
                                    ActivityManager.getInstance().closeAllActivity();
                                    DYRZResultBean bean = new DYRZResultBean();
                                    bean.setCode(errCode);
                                    bean.setMsg(errMsg);
                                    mDyrzApiResult.dyrzApiResultCallBack(bean);
                                }
                            } catch (Exception e) {
                                mProgressDlg.dismiss();
                                ActivityManager.getInstance().closeAllActivity();
                                DYRZResultBean bean = new DYRZResultBean();
                                bean.setCode(Constants.sys_err);
                                bean.setMsg("系统异常");
                                mDyrzApiResult.dyrzApiResultCallBack(bean);
                            }
                        }
                    });
        } catch (JSONException e1) {
            mProgressDlg.dismiss();
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.json_err);
            bean.setMsg("数据异常");
            mDyrzApiResult.dyrzApiResultCallBack(bean);
        } catch (Exception e1) {
            mProgressDlg.dismiss();
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean bean = new DYRZResultBean();
            bean.setCode(Constants.sys_err);
            bean.setMsg("系统异常");
            mDyrzApiResult.dyrzApiResultCallBack(bean);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The registry entry is removed only when the screen is actually finishing, so a later
        // closeAllActivity does not find a screen that has already finished.
        if (this.isFinishing()) {
            ActivityManager.getInstance().closeActivity(this.getLocalClassName());
        }
    }
}
