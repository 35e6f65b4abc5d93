/*
 * Checked exception for action failures, with the optional error code of BaseException.
 */
package com.tellelio.core.exception;

/**
 * action执行异常.
 */
public class ActionException extends BaseException {

	private static final long serialVersionUID = 1822365283094506377L;

	public ActionException(String errorMessage) {
		super(errorMessage);
	}

	public ActionException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	public ActionException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}

	public ActionException(Throwable cause) {
		super(cause);
	}
}
