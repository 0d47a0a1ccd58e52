/*
 * Outcomes passed to onComplete; failures go to onError with a code instead.
 */
package com.solnonia.pt.gamecashflow.model;

/**
 * 結果
 */
public enum Result {
    PAY_SUCCESS, NOTIFY_TRANS_NO, UNKNOWN, CANCEL, LOGOUT_SUCCESS
}
