/*
 * Checked exception with an optional error code. The constructors that take no code leave
 * getErrorCode returning null.
 */
package com.tellelio.core.exception;

/**
 * 平台受检异常的基类，带错误码.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 4538911546473618342L;

	private String errorCode;

	public BaseException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * With two strings the code comes first. With a string and a Throwable, the string is the
	 * message.
	 */
	public BaseException(String errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public BaseException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	public BaseException(String errorCode, String errorMessage, Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public String getErrorCode() {
		return errorCode;
	}
}
