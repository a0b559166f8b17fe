/*
 * Shared string constants: the result codes a flow hands to the caller's callback, and the key
 * material and identifiers used for the DYRZ server and the Alipay sign-in. Codes are strings
 * compared with equals, so callers compare against these constants, never against numbers. A code
 * the server returns itself, such as 40001 for an unknown app id in the flow tests, is passed
 * through unchanged and is not listed here. All fields are compile-time constants, so Java inlines
 * them into every class that reads them; changing one means rebuilding those readers too.
 */
package com.garlator.dyrz.config;

/**
 * Result codes handed to the caller, and the keys of the DYRZ server and of the Alipay sign-in.
 */
public class Constants {
    /**
     * The only code paired with a token; the flow tests check getCode against this value on every
     * passing flow.
     */
    public static final String success = "0000";
    /**
     * Reported when the server can't be reached; the flow test stops the server and expects this
     * code.
     */
    public static final String net_err = "1001";
    public static final String sys_err = "1002";
    public static final String json_err = "1003";
    /**
     * Its name pairs with SSLUtils.verifySign, which returns false rather than throwing on a
     * signature that doesn't match.
     */
    public static final String verify_sign_err = "1004";
    /**
     * Given when the server rejects the mobile check; the flow test's mismatched number yields
     * this code and no token.
     */
    public static final String auth_mobile_err = "2001";
    public static final String auth_bank_err = "2002";
    public static final String auth_face_err = "2003";
    public static final String auth_alipay_auth_err = "2004";
    public static final String auth_alipay_err = "2005";
    public static final String auth_token_err = "2006";

    /** The DYRZ server's certificate, Base64 X.509. */
    public static final String server_cert = "MIIDJTCCAg2gAwIBAgIUAMPjva0mND5uo2r7yNc2fxxaVfowDQYJKoZIhvcNAQELBQAwIjEgMB4GA1UEAwwXRFlSWiBzZXJ2ZXIgcmVwbGFjZW1lbnQwHhcNMjYxMjE2MDA1OTE4WhcNMzYxMjEzMDA1OTE4WjAiMSAwHgYDVQQDDBdEWVJaIHNlcnZlciByZXBsYWNlbWVudDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALd3UDg4/nDwUoLyl0NUAmzTm0OH23H0ZTgzbxjpyFe7jaC+pLm+UIoj8oWfnxcZJVIrOmoHhd+jpk5liJPNxZTedLlyO4sgDgohGb/SoPJpR0mRl0jqu7B/s7qEuN5q2DUId8+vbFZrPGEqcNiTXj3pJsTaQViUS3ahD5NnEug9f1HmEe4tkMEe1qngWZkiL3UWD1Wd5JZEv/+MSM1iFOQxU/RMKJb6m5zg+Xob7pxMgfe6fwMWjClXj08oXa5Mc9H+RQiJ+wIjk1fdDTy2oYJaEt2czuAxi9kC3ZYNNyjWlSN48Eu2a2x+dT/bCDYdmpMEZXZt8ovLPfACjA2o/iECAwEAAaNTMFEwHQYDVR0OBBYEFPdMWK7/RNkzZvoGrWxoItZeBe5cMB8GA1UdIwQYMBaAFPdMWK7/RNkzZvoGrWxoItZeBe5cMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBACtvWreasS5WYL+nGbwjJQSRSGRkUqCDwW6ajhSEjI27crYL9Rf5yEVKdV+Nk+Pex+3Zo9CGzvBrDGxLdBgLYNB0k/t1/RwKhcf76F3fwN+1nPBhYJyX3HiQLesyhnzkazosJ13qxqQgpHQTgV/fc4tJqeJDIUqjZOiIWUsOHQuJIIhCJ7q3k6G7PyO6YjId7G4f9tNOInUZJBWnIxedIFG8Y3yr25q2xZtEsOhZ2c716bE5piH5sBF+/nci19yTp6i14E8+MoH7YcNUpRlHwKcxPKNTSFB50smkvrvJB/EcoUngL56LJKZeyHkB/2MOgwItdv5e9KFHf5fBdE5gnKQ=";

    /**
     * Plain digit strings, copied as text into whatever request reads them.
     */
    public static final String ALIPAY_PID = "2088000000000001";
    public static final String ALIPAY_APPID = "2016000000000001";
    /** Signs the Alipay auth info (RSA2), Base64 PKCS#8. */
    public static final String RSA_PRIVATE2 = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCt6TIVcLnZRQgklhMg8IuY+Ksg+mQxkkAkm1ZKkmQCpYR4f6PHCGzTfK8hC9kKaipNQJlaa6IKxYVdTdDpP114BmCWH90X7J6DrxNHyC6jTv1LwQHiDN+qB8BiCqromVvdcvu38/aOfaeA+ulE5aJNc0tWXYkofUPcUYFQNK8vt4Xnnk93daHjV9/8ymFLKLczFVCxHF+0hxiCnyOW3M/5u/SOZLTr+LRdP5aIuY8Q7uTwmgMIKlkGqADWahOX0uGXoaeLbs4XxbbCTSEIjILZcn95DjzKl6eYwGhFUkcIc8Ap2C1gHsC6b972RFhnDg4yMDsLZIC4fYL/fn2f6II7OxRQYBNPrbWVNjVdKWhBUeoyKahr67Fr96FZydMy1A0IAtlRqhYmESI0mmDkPHhqVvo0RQNrmrGjdgW1Gcn7qzxdhF8xvqeA5o9igoOQ5jU1qjF+Mo712w4ftat742ZcdsHhZlsQ9WqAZeqQiYyM7tNXqcScPHBRmLaNJ23/TQLZi1V6Km+mVIkr6OvPHvhOOxKmIAxGI7ZrFqh5Jf0gqu/QY8ENKeWNKDjAVg5FWjOp7NMzrGCi+fttejMUtIh+wi9CfEEPMYBumPV85w1jeYyJAKrM5iLxvgcMIgzqtXdhAxp2tdAkn9OUALewTYvzqzgSopvh7JHo1h9dxJUP1ilHYtaNz1YnuRMChINIAf4u7uKzsaaee4K+9EMHjg+HZjuCgm37BUlofWpdJFs4uyoHNGuA1H9RfWkP7ITAfLSWhhnpVo6IwdkiEiym5OqlXgpaR0YjLDzrYZtV8ecT2lVG8GXHXGdr7g6C8rTWUtDpd14FAjgtBD9bhcpsh8x36BO32kLzMeeSjomcUtVKzYAJ4KWrD65ImWSQR7b0/vfcC4SdnCbkTsCbLAHRtEkBzlxDARldz+eN7bUKPKRiGZtT1jEiQhZhaW8Eus8IIJ4vwGoDSn+mgtmkxTYdrYDJGwoVx2ekhaTHs8lYhb/50JAvSrXwbM1zzJImNBzlUkup+yJegJqafHoDNBNIdCLyPDSSqRH9bUwWzL4GjBHLek/DivJ9DC8TKq9r72fQcZG+j5xa+FsNUoTrWaV1YxgbKYYO4ifsddiAGFpznsqm0iFNKdWAnEwTem8J/qciPyoWDr8h6o2XVQDf94qmxJ3u+uNLUsM76pWAwgOT7IcTDcEn+9gbfMBoDrmV6lzBpxT0sX4wHhLPLTfgVC5YshiGnhJBz9tr/k+k1VtrowcrQlFPbJM6kjCcWzCjnTfJS+hwVbul1eFV6oJkEesmPw2rXWt+cfrcoYJDr0Zsg9Cpi7EzvB17BEKCNduNzl7pUyAJ5omdSAModLNLpKjoMxd0DPz2gCJk0Z0m3bSysKLAbO6lwzl/gFIQaUUYOxkqXCwFEn0C0W2SHxtmVI4pp2JgvRbYXf70+M4EqJ9tSUcipVD/TJKvIk+OgUQhqy916ZOdKRRw4rVQipW21SAefvOIqPiMRJoah4FkZdVtf3tujjCVFgZ7/FITX/n1j19Q2UWaxI8sWXChLsKVU9baH2ZIcS58AlAakbmC+d==";
}
