/*
 * Runs the face-check step of an identity flow and then trades the resulting code for an access
 * token. On start the screen registers itself with the shared ActivityManager, takes the result
 * callback from DYRZApi, reads the stored face photo from a local file and calls authFace with the
 * name, ID card and transaction ID from the launching intent's extras. authFace and authToken each
 * pack their parameters, encrypt them with the server certificate's public key, sign them with the
 * app's private key and post them as form fields. A verified success in authFace leads to
 * authToken. Every failure, and a success without the trusted flag, closes all registered screens
 * and reports a DYRZResultBean through the callback.
 */
package com.garlator.dyrz.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.garlator.dyrz.DYRZApi;
import com.garlator.dyrz.DYRZApiResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.R;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthFaceActivity extends BaseActivity {
	/** 人脸照片 */
	private String mStrFacePhoto = null;
	/** 认证结果回调接口 */
	private DYRZApiResult mDyrzApiResult = null;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_auth_face);
	}

	@Override
	protected void initializeViews() {
		showTitle("人脸识别");
	}

	@Override
	protected void initializeData() {
		// Registered under its local class name so that closeAllActivity can finish it along with
		// the other flow screens, and so that onPause can remove it again once it finishes. The
		// callback must be fetched before authFace runs, because every outcome of the two requests
		// reports through mDyrzApiResult.
		ActivityManager.getInstance().putActivity(getLocalClassName(), AuthFaceActivity.this);

		// 获得认证结果回调接口
		mDyrzApiResult = DYRZApi.getInstance().getDYRZApiResult();

		// 读取人脸照片
		mStrFacePhoto = Utils.readFile(AuthFaceActivity.this, "AuthFace.data");

		// 人脸识别
		authFace(getIntent().getExtras().getString("name"), getIntent().getExtras().getString("idCard"),
				getIntent().getExtras().getString("transactionID"));
	}

	/**
	 * 人脸识别
	 * 
	 * @param name
	 * @param identify
	 * @param transactionID
	 */
	private void authFace(String name, String identify, String transactionID) {
		// Builds the plain parameter string and URL-encodes all of it as one value. Those same
		// bytes are then both RSA-encrypted for the server certificate and signed with
		// SHA256withRSA using the app's private key, so the server decrypts and checks the
		// signature over identical content. Both results are Base64-encoded and URL-encoded again
		// before being added as form fields. Example: name "A" and id_card "1" start as
		// "name=A&id_card=1&face_photo=...", and encoding turns each '=' into %3D and each '&'
		// into %26.
		try {
			// 请求参数打包
            String strContent = URLEncoder.encode("name=" + name + "&id_card=" + identify
                    + "&face_photo=" + mStrFacePhoto + "&transaction_id=" + transactionID, "UTF-8");

            // 公钥加密
            byte[] pubEncData = SSLUtils.publicKeyEnc(Constants.server_cert, strContent.getBytes());

            // 数字签名
            String signData = Base64.encodeToString(SSLUtils.sign(strContent.getBytes(), DYRZApi.getInstance().getPrikey()), Base64.DEFAULT);

            // Base64编码
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            // 发送post请求
            OkHttpUtils
                    .post()
                    .url(Config.auth_face)
                    .addParams("app_id", DYRZApi.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encData, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .writeTimeOut(300000)
                    .connTimeOut(300000)
                    .readTimeOut(300000)
                    .execute(new StringCallback() {
                        // Any transport failure, including hitting the 300000 ms (five minute)
                        // write, connect or read timeouts set above, ends the whole flow with the
                        // network error code.
                        @Override
                        public void onError(Call call, Exception e, final int id) {
                            ActivityManager.getInstance().closeAllActivity();
                            DYRZResultBean dyrzResultBean = new DYRZResultBean();
                            dyrzResultBean.setCode(Constants.net_err);
                            dyrzResultBean.setMsg("网络异常");
                            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                        }

                        @Override
                        public void onResponse(final String server_response, final int id) {
                            // The response body is URL-decoded before it is parsed. Its boolean
                            // "encrypted" field then chooses between a signed, encrypted business
                            // payload and a plain error object.
                            try {
                                String server_response_utf8 = URLDecoder.decode(server_response, "UTF-8");
                                JSONObject jsonObject = (JSONObject) new JSONTokener(
                                        server_response_utf8).nextValue();
                                if (jsonObject.getBoolean("encrypted")) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");
                                    // 私钥解密
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());

                                    // 验证签名
                                    if (SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse)) {
                                        // Reached only when the signature over the decrypted bytes
                                        // checks out against the server certificate. The plaintext
                                        // is read as UTF-8 and URL-decoded, which reverses the
                                        // packing used for the request.
                                        String responseData = new String(byteResponse, "UTF-8");
                                        responseData = URLDecoder.decode(responseData, "UTF-8");
                                        JSONObject jsonObject1 = (JSONObject) new JSONTokener(
                                                responseData).nextValue();
                                        boolean bSuccess = jsonObject1.getBoolean("success");
                                        int iVerify = jsonObject1.getInt("verify");
                                        // A passed face check needs success to be true and verify
                                        // to be exactly 1. The returned code then goes to
                                        // authToken, and this screen stays open until that request
                                        // ends. For example, success true with verify 0 takes the
                                        // else branch and reports auth_face_err.
                                        if (bSuccess && iVerify == 1) {
                                            // 请求ACCESSTOKEN
                                            String code = jsonObject1.getString("code");
                                            authToken(code);
                                        } else {
                                            ActivityManager.getInstance().closeAllActivity();
                                            DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                            dyrzResultBean.setCode(Constants.auth_face_err);
                                            dyrzResultBean.setMsg("认证失败");
                                            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                        }
                                    } else {
                                        // 签名验证错误
                                        ActivityManager.getInstance().closeAllActivity();
                                        // On a signature mismatch the decrypted payload is
                                        // discarded unread, and the flow ends with the
                                        // sign-verification error code.
                                        DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                        dyrzResultBean.setCode(Constants.verify_sign_err);
                                        dyrzResultBean.setMsg("验证签名错误");
                                        mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                    }
                                } else {
                                    // 未加密的响应只包含错误信息
                                    String biz_response = jsonObject.getString("biz_response");
                                    JSONObject jsonObject1 = (JSONObject) new JSONTokener(
                                            biz_response).nextValue();
                                    // In the unencrypted branch biz_response holds a nested JSON
                                    // string. The server's own error_code and error_message are
                                    // passed straight through as the result's code and message.
                                    String errCode = jsonObject1.getString("error_code");
                                    String errMsg = jsonObject1.getString("error_message");
                                    ActivityManager.getInstance().closeAllActivity();
                                    DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                    dyrzResultBean.setCode(errCode);
                                    dyrzResultBean.setMsg(errMsg);
                                    mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                }
                            } catch (Exception e) {
                                // Any exception while decoding, decrypting or parsing is reported
                                // as a system error rather than escaping the callback. This
                                // includes a missing field such as verify or code.
                                ActivityManager.getInstance().closeAllActivity();
                                DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                dyrzResultBean.setCode(Constants.sys_err);
                                dyrzResultBean.setMsg("系统异常");
                                mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                            }
                        }

                    });
        } catch (JSONException e) {
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean dyrzResultBean = new DYRZResultBean();
            dyrzResultBean.setCode(Constants.json_err);
            dyrzResultBean.setMsg("数据异常");
            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
        } catch (Exception e1) {
            // Errors raised before the request is sent, such as from URL encoding, encryption or
            // signing, are reported as a system error, and no request goes out.
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean dyrzResultBean = new DYRZResultBean();
            dyrzResultBean.setCode(Constants.sys_err);
            dyrzResultBean.setMsg("系统异常");
            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
        }
	}

	/**
	 * 请求ACCESSTOKEN
	 */
	private void authToken(String code) {
		// Packs only the one-time code returned by authFace and runs it through the same
		// URL-encode, encrypt, sign and Base64 steps. It posts to the token endpoint with 120000
		// ms (two minute) timeouts instead of five minutes.
		try {
            // 请求参数打包
            String strContent = URLEncoder.encode("code=" + code, "UTF-8");

            // 公钥加密
            byte[] pubEncData = SSLUtils.publicKeyEnc(Constants.server_cert, strContent.getBytes());

            // 数字签名
            String signData = Base64.encodeToString(SSLUtils.sign(strContent.getBytes(), DYRZApi.getInstance().getPrikey()), Base64.DEFAULT);

            // Base64编码
            String encData = Base64.encodeToString(pubEncData, Base64.DEFAULT);

            // 发送post请求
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
                        public void onError(Call call, Exception e, final int id) {
                            // A network failure here also ends the flow, even though the face
                            // check itself has already passed.
                            ActivityManager.getInstance().closeAllActivity();
                            DYRZResultBean dyrzResultBean = new DYRZResultBean();
                            dyrzResultBean.setCode(Constants.net_err);
                            dyrzResultBean.setMsg("网络异常");
                            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                        }

                        @Override
                        public void onResponse(final String server_response, final int id) {
                            try {
                                String server_response_utf8 = URLDecoder.decode(server_response, "UTF-8");
                                JSONObject jsonObject = (JSONObject) new JSONTokener(
                                        server_response_utf8).nextValue();
                                // Response handling matches authFace's, except that only success
                                // is checked and the payload carries access_token instead of code.
                                if (jsonObject.getBoolean("encrypted")) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");
                                    // 私钥解密
                                    byte[] byteResponse = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZApi.getInstance().getPrikey());

                                    // 验证签名
                                    if (SSLUtils.verifySign(Constants.server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), byteResponse)) {
                                        String responseData = new String(byteResponse, "UTF-8");
                                        responseData = URLDecoder.decode(responseData, "UTF-8");
                                        JSONObject jsonObject1 = (JSONObject) new JSONTokener(
                                                responseData).nextValue();
                                        boolean bSuccess = jsonObject1.getBoolean("success");
                                        if (bSuccess) {
                                            String token = jsonObject1.getString("access_token");
                                            // The launching intent's "trusted" flag decides what
                                            // happens with the token. When it is true, the token
                                            // is passed to AuthorityActivity in the extras under
                                            // "token", this screen stays registered, and no
                                            // callback is made here. When it is false, the flow
                                            // closes and the token is returned in the result with
                                            // the success code.
                                            if (getIntent().getExtras().getBoolean("trusted")) {
                                                Intent intent = new Intent(AuthFaceActivity.this, AuthorityActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("token", token);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            } else {
                                                // 不需要进行资源授权
                                                // 认证成功，返回token
                                                ActivityManager.getInstance().closeAllActivity();
                                                DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                                dyrzResultBean.setCode(Constants.success);
                                                dyrzResultBean.setMsg("认证成功");
                                                dyrzResultBean.setToken(token);
                                                mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                            }
                                        } else {
                                            // A token request answered with success false reports
                                            // auth_face_err, with a message that differs from
                                            // authFace's failure message.
                                            ActivityManager.getInstance().closeAllActivity();
                                            DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                            dyrzResultBean.setCode(Constants.auth_face_err);
                                            dyrzResultBean.setMsg("认证错误");
                                            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                        }
                                    } else {
                                        ActivityManager.getInstance().closeAllActivity();
                                        DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                        dyrzResultBean.setCode(Constants.verify_sign_err);
                                        dyrzResultBean.setMsg("验证签名错误");
                                        mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                    }
                                } else {
                                    // 未加密的响应只包含错误信息
                                    String biz_response = jsonObject.getString("biz_response");
                                    JSONObject jsonObject1 = (JSONObject) new JSONTokener(
                                            biz_response).nextValue();
                                    String errCode = jsonObject1.getString("error_code");
                                    String errMsg = jsonObject1.getString("error_message");
                                    ActivityManager.getInstance().closeAllActivity();
                                    DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                    dyrzResultBean.setCode(errCode);
                                    dyrzResultBean.setMsg(errMsg);
                                    mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                                }
                            } catch (Exception e) {
                                // Parsing or decryption errors in the token response end the flow
                                // as a system error, the same way as in authFace.
                                ActivityManager.getInstance().closeAllActivity();
                                DYRZResultBean dyrzResultBean = new DYRZResultBean();
                                dyrzResultBean.setCode(Constants.sys_err);
                                dyrzResultBean.setMsg("系统异常");
                                mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
                            }
                        }

                    });
        } catch (JSONException e) {
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean dyrzResultBean = new DYRZResultBean();
            dyrzResultBean.setCode(Constants.json_err);
            dyrzResultBean.setMsg("数据异常");
            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
        } catch (Exception e1) {
            ActivityManager.getInstance().closeAllActivity();
            DYRZResultBean dyrzResultBean = new DYRZResultBean();
            dyrzResultBean.setCode(Constants.sys_err);
            dyrzResultBean.setMsg("系统异常");
            mDyrzApiResult.dyrzApiResultCallBack(dyrzResultBean);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The registration is removed only when the activity is really finishing. While it is
		// merely paused, for example behind AuthorityActivity, it stays in the manager so that
		// closeAllActivity can still finish it later.
		if (isFinishing()) {
			ActivityManager.getInstance().closeActivity(getLocalClassName());
		}
	}

}
