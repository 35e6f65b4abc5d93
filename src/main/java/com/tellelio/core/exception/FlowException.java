/*
 * Checked exception for flow failures, with a message and its cause.
 */
package com.tellelio.core.exception;

/**
 * 流程执行异常.
 */
public class FlowException extends BaseException {

	private static final long serialVersionUID = 7415228340183356722L;

	public FlowException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}
}
