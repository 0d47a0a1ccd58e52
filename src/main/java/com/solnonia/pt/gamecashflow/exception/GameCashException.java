/*
 * A checked exception that carries an ErrCode. The one-argument constructor uses the code's
 * description as its message, and the others take an explicit message and an optional cause.
 */
package com.solnonia.pt.gamecashflow.exception;

import com.solnonia.pt.gamecashflow.constant.ErrCode;

public class GameCashException extends Exception {

	static final long serialVersionUID = 1L;

	private ErrCode errCode;
	

	public GameCashException(ErrCode errCode) {
        super(errCode.getErrDesc());
        this.errCode=errCode;
    }

    public GameCashException(ErrCode errCode,String msg) {
        super(msg);
        this.errCode=errCode;
    }

    public GameCashException(ErrCode errCode,String msg, Throwable t) {
        super(msg, t);
        this.errCode=errCode;
    }
    
    public ErrCode getErrCode() {
		return errCode;
	}
}
