/*
 * Plain holder that AuthServer.authID fills from the server's JSON answer, or with a local
 * failure.
 */
package com.garlator.dyrz.bean;

/**
 * The answer of the name and ID check: ret is 0 when the check passed.
 */
public class AuthIdBean {
    /**
     * Set to -1 when the request or the JSON parsing failed locally.
     */
    private int ret;
    private String message;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
