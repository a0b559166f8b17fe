/*
 * Collects a name, ID number and mobile number, checks them locally, then runs two signed and
 * encrypted requests in sequence. The first submits the identity data and, when the server
 * confirms it, yields a code that the second exchanges for an access token. Both requests build
 * the same envelope: the URL-encoded parameters are RSA-encrypted with the server certificate and
 * signed with the app's private key. Both parse replies the same way. The progress dialog opened
 * before the first request stays up until a terminal branch dismisses it. Every request outcome
 * except the trusted hand-off to the confirmation screen closes all registered screens and reports
 * a result bean through the shared result callback.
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
 * 手机号认证页面
 */
public class AuthMobileActivity extends BaseActivity {
    
    // 进度对话框
    private ProgressDialog mProgressDlg = null;
    
    /**
     * Result callback taken from the API singleton in initializeData; every terminal branch of
     * both requests reports through it.
     */
    private DYRZApiResult mDyrzApiResult;
    
    /**
     * Input fields bound in initializeViews and read only when the submit click arrives.
     */
    private EditText mNameET;
    
    private EditText mIdET;
    
    private EditText mMobileET;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_auth_mobile);
    }

    @Override
    protected void initializeViews() {
        this.showTitle("手机号认证");
        mNameET = findViewById(R.id.auth_id_name_et);
        mIdET = findViewById(R.id.auth_id_id_et);
        mMobileET = findViewById(R.id.auth_id_mobile_et);
    }

    @Override
    protected void initializeData() {
        // Registers this screen under its local class name so closeAllActivity can reach it when a
        // result is reported; onPause removes the same key when the screen finishes.
        ActivityManager.getInstance().putActivity(this.getLocalClassName(), this);
        // Fetched once here; the request callbacks below read this field rather than the
        // singleton.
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
     * Click handler for the submit control. Checks run in a fixed order and only the first failure
     * is shown: empty name, empty ID, empty mobile, then ID format; the mobile number is only
     * checked for emptiness. Nothing is trimmed, so a field holding only spaces passes the
     * emptiness tests.
     */
    public void onClick(View v) {
        this.hideKeyBoard();
        String nameStr = mNameET.getText().toString();
        String idStr = mIdET.getText().toString();
        String mobileStr = mMobileET.getText().toString();
        if (nameStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入真实姓名!");
        } else if (idStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入身份证号!");
        } else if (mobileStr.length() == 0) {
            T.showShort(getApplicationContext(), "请输入手机号!");
        } else if (!ValidateUtils.validateIdentityCard(idStr)) {
            T.showShort(getApplicationContext(), "身份证号有误!");
        } else {
            // Reached only when all four checks pass.
            this.authMobile(nameStr, idStr, mobileStr);
        }
    }
    
    /**
     * 发起认证
     * 
     * @param name 姓名
     * @param identify 身份证号
     * @param mobile 手机号
     */
    private void authMobile(String name, String identify, String mobile) {
        // Indeterminate dialog kept in a field so the asynchronous callbacks, authToken and
        // onDestroy can all dismiss the same instance.
        mProgressDlg = ProgressDialog.show(this, "", "认证中...", true);
        try {
            // The whole query string, separators included, is percent-encoded as one value: for
            // name A and id_card 1 it begins name%3DA%26id_card%3D1. The transaction id comes from
            // the launching intent's extras under the key transactionID.
            String param = URLEncoder.encode(
                    "name=" + name + "&id_card=" + identify + "&mobile_num=" + mobile + "&transaction_id="
                            + this.getIntent().getExtras().getString("transactionID"), "UTF-8");
            // The encoded string is plain ASCII, so getBytes gives the same bytes under any
            // default charset. The same bytes are encrypted for the server and signed with the app
            // key, so the server can decrypt and then verify against the plaintext.
            byte[] encdata = SSLUtils.publicKeyEnc(Constants.server_cert, param.getBytes());
            byte[] sign = SSLUtils.sign(param.getBytes(), DYRZApi.getInstance().getPrikey());
            // Base64.DEFAULT wraps output with newlines and may emit '+', '/' and '=', which is
            // why both values are URL-encoded again when added as form fields.
            String signedData = Base64.encodeToString(sign, Base64.DEFAULT);
            String encData = Base64.encodeToString(encdata, Base64.DEFAULT);
            
            // Form POST carrying the app id, the algorithm names and the two encoded blobs; each
            // of the three timeouts is 120000 ms, two minutes.
            OkHttpUtils
            .post()
            .url(Config.auth_mobile)
            .addParams("app_id", DYRZApi.getInstance().getAppID())
            .addParams("charset", "UTF-8")
            .addParams("channel", "app")
            .addParams("sign", URLEncoder.encode(signedData, "UTF-8"))
            .addParams("sign_alg", "SHA256withRSA")
            .addParams("params", URLEncoder.encode(encData, "UTF-8"))
            .addParams("enc_alg", "RSA")
            .build()
            .writeTimeOut(120000)
            .connTimeOut(120000)
            .readTimeOut(120000)
            .execute(new StringCallback()
            {
                // Transport failure ends the whole flow with the network error code.
                @Override
                public void onError(Call call, Exception e, int id)
                {
                    mProgressDlg.dismiss();
                    ActivityManager.getInstance().closeAllActivity();
                    DYRZResultBean bean = new DYRZResultBean();
                    bean.setCode(Constants.net_err);
                    bean.setMsg("网络异常");
                    mDyrzApiResult.dyrzApiResultCallBack(bean);
                }

                @Override
                public void onResponse(String response, int id)
                {
                    try
                    {
                        // The body is URL-decoded before parsing; its top-level encrypted flag
                        // picks between a signed, encrypted business reply and a plain error
                        // reply.
                        response = URLDecoder.decode(response, "UTF-8");
                        JSONTokener jsonParser = new JSONTokener(response);
                        JSONObject json = (JSONObject)jsonParser.nextValue(); 
                        boolean bEncrypt = json.getBoolean("encrypted");
                        if (bEncrypt)
                        {
                            String biz_response = json.getString("biz_response");
                            String biz_response_sign = json.getString("biz_response_sign");
                            // Decrypts with the app's private key, then checks the server's
                            // signature over the decrypted bytes. A decryption failure throws into
                            // the catch below and becomes a system error rather than a signature
                            // error.
                            byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());
                            if (SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse))
                            {
                                String responseData = new String(byteResponse, "UTF-8");
                                // The plaintext is itself URL-encoded JSON, mirroring how the
                                // request parameters were built.
                                responseData = URLDecoder.decode(responseData, "UTF-8");
                                jsonParser = new JSONTokener(responseData);
                                json = (JSONObject)jsonParser.nextValue();
                                boolean bSuccess = json.getBoolean("success");
                                int iVerify = json.getInt("verify");
                                // Only success true together with verify equal to 1 continues. The
                                // dialog is left open because authToken keeps using it, and the
                                // flow's outcome is then reported from that second request.
                                if (bSuccess && iVerify == 1)
                                {
                                    String code = json.getString("code");
                                    authToken(code);
                                }
                                else
                                {
                                    mProgressDlg.dismiss();
                                    ActivityManager.getInstance().closeAllActivity();
                                    DYRZResultBean bean = new DYRZResultBean();
                                    // The server answered but did not confirm the identity.
                                    bean.setCode(Constants.auth_mobile_err);
                                    bean.setMsg("认证错误");
                                    mDyrzApiResult.dyrzApiResultCallBack(bean);
                                }
                            }
                            else
                            {
                                mProgressDlg.dismiss();
                                ActivityManager.getInstance().closeAllActivity();
                                DYRZResultBean bean = new DYRZResultBean();
                                // Signature mismatch: the decrypted reply is discarded unread.
                                bean.setCode(Constants.verify_sign_err);
                                bean.setMsg("验证签名错误");
                                mDyrzApiResult.dyrzApiResultCallBack(bean);
                            }
                        }
                        else
                        {
                            mProgressDlg.dismiss();
                            // Unencrypted replies carry biz_response as a JSON string holding the
                            // server's own error_code and error_message. These are passed through
                            // unchanged instead of a local constant.
                            String biz_response = json.getString("biz_response");
                            jsonParser = new JSONTokener(biz_response);
                            json = (JSONObject)jsonParser.nextValue();
                            
                            String errCode = json.getString("error_code");
                            String errMsg = json.getString("error_message");
                            ActivityManager.getInstance().closeAllActivity();
                            DYRZResultBean bean = new DYRZResultBean();
                            bean.setCode(errCode);
                            bean.setMsg(errMsg);
                            mDyrzApiResult.dyrzApiResultCallBack(bean);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any parse or crypto failure in the reply ends here as a system error,
                        // including a missing key or a value that fails the JSONObject cast.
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
     * 获取Token
     * 
     * @param code 认证返回的code
     */
    private void authToken(String code) {
        try {
            // Same envelope as authMobile, with the single parameter encoded as code%3D followed
            // by the encoded code.
            String param = URLEncoder.encode("code=" + code, "UTF-8");
            byte[] encdata = SSLUtils.publicKeyEnc(Constants.server_cert, param.getBytes());
            byte[] sign = SSLUtils.sign(param.getBytes(), DYRZApi.getInstance().getPrikey());
            String signedData = Base64.encodeToString(sign, Base64.DEFAULT);
            String encData = Base64.encodeToString(encdata, Base64.DEFAULT);
            
            // Same form fields and two-minute timeouts as the first request, aimed at the token
            // URL.
            OkHttpUtils
            .post()
            .url(Config.auth_token)
            .addParams("app_id", DYRZApi.getInstance().getAppID())
            .addParams("charset", "UTF-8")
            .addParams("channel", "app")
            .addParams("sign", URLEncoder.encode(signedData, "UTF-8"))
            .addParams("sign_alg", "SHA256withRSA")
            .addParams("params", URLEncoder.encode(encData, "UTF-8"))
            .addParams("enc_alg", "RSA")
            .build()
            .writeTimeOut(120000)
            .connTimeOut(120000)
            .readTimeOut(120000)
            .execute(new StringCallback()
            {
                @Override
                public void onError(Call call, Exception e, int id)
                {
                    mProgressDlg.dismiss();
                    ActivityManager.getInstance().closeAllActivity();
                    DYRZResultBean bean = new DYRZResultBean();
                    bean.setCode(Constants.net_err);
                    bean.setMsg("网络异常");
                    mDyrzApiResult.dyrzApiResultCallBack(bean);
                }

                @Override
                public void onResponse(String response, int id)
                {
                    try
                    {
                        response = URLDecoder.decode(response, "UTF-8");
                        JSONTokener jsonParser = new JSONTokener(response);
                        JSONObject json = (JSONObject)jsonParser.nextValue(); 
                        // Reply unwrapping matches authMobile; only the success test and the
                        // success branch differ.
                        boolean bEncrypt = json.getBoolean("encrypted");
                        if (bEncrypt)
                        {
                            String biz_response = json.getString("biz_response");
                            String biz_response_sign = json.getString("biz_response_sign");
                            byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());
                            if (SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse))
                            {
                                String responseData = new String(byteResponse, "UTF-8");
                                responseData = URLDecoder.decode(responseData, "UTF-8");
                                jsonParser = new JSONTokener(responseData);
                                json = (JSONObject)jsonParser.nextValue();
                                boolean bSuccess = json.getBoolean("success");
                                // Here success alone decides; no verify field is read.
                                if (bSuccess)
                                {
                                    String token = json.getString("access_token");
                                    // The trusted extra from the launching intent picks the
                                    // ending. When true, the token goes to the confirmation
                                    // screen, which reports the result when its button is pressed.
                                    // When false, success is reported with the token at once. In
                                    // the trusted branch this screen stays open and registered
                                    // beneath the confirmation screen.
                                    if (AuthMobileActivity.this.getIntent().getExtras().getBoolean("trusted"))
                                    {
                                        mProgressDlg.dismiss();
                                        Intent intent = new Intent(AuthMobileActivity.this, AuthorityActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("token", token);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        mProgressDlg.dismiss();
                                        ActivityManager.getInstance().closeAllActivity();
                                        DYRZResultBean bean = new DYRZResultBean();
                                        bean.setCode(Constants.success);
                                        bean.setMsg("认证成功");
                                        bean.setToken(token);
                                        mDyrzApiResult.dyrzApiResultCallBack(bean);
                                    }
                                }
                                else
                                {
                                    mProgressDlg.dismiss();
                                    ActivityManager.getInstance().closeAllActivity();
                                    DYRZResultBean bean = new DYRZResultBean();
                                    // Token request rejected: reported with its own error code,
                                    // distinct from the first step's.
                                    bean.setCode(Constants.auth_token_err);
                                    bean.setMsg("认证错误");
                                    mDyrzApiResult.dyrzApiResultCallBack(bean);
                                }
                            }
                            else
                            {
                                mProgressDlg.dismiss();
                                ActivityManager.getInstance().closeAllActivity();
                                DYRZResultBean bean = new DYRZResultBean();
                                bean.setCode(Constants.verify_sign_err);
                                bean.setMsg("验证签名错误");
                                mDyrzApiResult.dyrzApiResultCallBack(bean);
                            }
                        }
                        else
                        {
                            mProgressDlg.dismiss();
                            String biz_response = json.getString("biz_response");
                            jsonParser = new JSONTokener(biz_response);
                            json = (JSONObject)jsonParser.nextValue();
                            
                            String errCode = json.getString("error_code");
                            String errMsg = json.getString("error_message");
                            ActivityManager.getInstance().closeAllActivity();
                            DYRZResultBean bean = new DYRZResultBean();
                            bean.setCode(errCode);
                            bean.setMsg(errMsg);
                            mDyrzApiResult.dyrzApiResultCallBack(bean);
                        }
                    }
                    catch (Exception e)
                    {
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
            // Same failure mapping as at the end of authMobile.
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
    protected void onPause() 
    {
        super.onPause();
        // Removes this screen's registration only when it is actually finishing, not when another
        // screen merely covers it. A screen left beneath AuthorityActivity therefore stays in the
        // registry.
        if(this.isFinishing())
        {
            ActivityManager.getInstance().closeActivity(this.getLocalClassName());
        }
    }
}
