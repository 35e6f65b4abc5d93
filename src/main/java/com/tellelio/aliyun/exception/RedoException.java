package com.tellelio.aliyun.exception;

import com.tellelio.core.exception.BaseRuntimeException;

/**
 * Unchecked, so it can be thrown without being declared. Every constructor only forwards to
 * BaseRuntimeException and adds no state.
 */
public class RedoException extends BaseRuntimeException {

	/** serialVersionUID */
	private static final long serialVersionUID = -827324688445763895L;

	/**
	 * 构造方法.
	 */
	public RedoException() {
	}

	/**
	 * 构造方法.
	 * 
	 * @param errorMessage
	 */
	public RedoException(String errorMessage) {
		super(errorMessage);
	}

	/**
	 * 构造方法.
	 * 
	 * @param errorCode
	 * @param errorMessage
	 */
	public RedoException(String errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	/**
	 * 构造方法.
	 * 
	 * @param errorMessage
	 * @param cause
	 */
	public RedoException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	/**
	 * 构造方法.
	 * 
	 * @param errorCode
	 * @param errorMessage
	 * @param cause
	 */
	public RedoException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}

	/**
	 * 构造方法.
	 * 
	 * @param cause
	 */
	public RedoException(Throwable cause) {
		super(cause);
	}
}
