/*
 * Lists the error codes used in callbacks and exceptions. Each constant pairs a three-digit code
 * string with a description, returned by getErrCode and getErrDesc.
 */
package com.solnonia.pt.gamecashflow.constant;

/**
 * 錯誤訊息
 */
public enum ErrCode {

    CANCEL_LOGIN(new String[]{"001", "用戶取消登入"}),
    CANCEL_PAY(new String[]{"002", "用戶取消付款"}),
    FAIL_LOGIN(new String[]{"003", "登入失敗"}),
    FAIL_PAY(new String[]{"004", "用戶付款失敗"}),
    FAIL_SSL_CHECKING(new String[]{"005", "SSL 認證失敗"}),
    CONNECTION_FAIL(new String[]{"006", "網路連線失敗"}),
    FAIL_LOGOUT(new String[]{"007", "登出失敗"});

    private String errCode, errDesc;

    /**
     * Index 0 is read as the code and index 1 as the description, so each array needs at least two
     * entries.
     */
    ErrCode(String[] strings) {
        this.errCode = strings[0];
        this.errDesc = strings[1];
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }
}
