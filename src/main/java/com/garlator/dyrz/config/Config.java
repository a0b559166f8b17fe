/*
 * Fixed endpoint strings, each built once at class load as the base address plus one path segment.
 */
package com.garlator.dyrz.config;

/**
 * The DYRZ server's addresses, all under one base address.
 */
public class Config {
    // This machine, where the server replacement of stubs/dyrzserver listens.
    public static final String BASE_URL = "http://127.0.0.1:18089/dyrz/";

    /**
     * Because every endpoint is concatenated from BASE_URL, changing that one value moves all of
     * them together.
     */
    public static final String auth_mobile = BASE_URL + "auth_mobile";
    public static final String auth_bank = BASE_URL + "auth_bank";
    public static final String auth_face = BASE_URL + "auth_face";
    public static final String auth_alipay = BASE_URL + "auth_alipay";
    public static final String auth_token = BASE_URL + "auth_token";
    public static final String auth_id = BASE_URL + "auth_id";
}
