/*
 * Unchecked counterpart of BaseException with the same optional error code. getErrorCode is null
 * unless a constructor that takes a code was used.
 */
package com.tellelio.core.exception;

/**
 * 平台非受检异常的基类，带错误码.
 */
public class BaseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2964211506235874245L;

	private String errorCode;

	public BaseRuntimeException() {
	}

	public BaseRuntimeException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * With two strings the code comes first. With a string and a Throwable, the string is the
	 * message.
	 */
	public BaseRuntimeException(String errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public BaseRuntimeException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	public BaseRuntimeException(String errorCode, String errorMessage, Throwable cause) {
		super(errorMessage, cause);
		this.errorCode = errorCode;
	}

	public BaseRuntimeException(Throwable cause) {
		super(cause);
	}

	public String getErrorCode() {
		return errorCode;
	}
}
