/*
 * Plain holder for one flow's outcome, filled through setters and read by the caller's callback.
 */
package com.garlator.dyrz;

/**
 * One flow's result: a Constants code (or the server's error code), a message and, on success,
 * the token.
 */
public class DYRZResultBean {
    private String code;
    private String msg;
    /**
     * Stays null unless the flow succeeded; the flow tests assert null after a mobile mismatch.
     */
    private String token;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
