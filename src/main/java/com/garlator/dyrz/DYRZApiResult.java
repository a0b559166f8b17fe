/*
 * Callback contract through which a verification flow reports its single outcome.
 */
package com.garlator.dyrz;

/**
 * The caller's callback: every DYRZ flow ends in one call with its result.
 */
public interface DYRZApiResult {
    void dyrzApiResultCallBack(DYRZResultBean bean);
}
