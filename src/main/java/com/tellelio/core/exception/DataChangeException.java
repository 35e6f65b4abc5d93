/*
 * Checked exception for failed data conversion, wrapping its cause.
 */
package com.tellelio.core.exception;

/**
 * 数据转换异常.
 */
public class DataChangeException extends BaseException {

	private static final long serialVersionUID = -6310457218860771345L;

	public DataChangeException(Throwable cause) {
		super(cause);
	}
}
