/*
 * Logs the code and message of a BaseException at warn level under EXCEPTION. It returns the same
 * exception, so the call can be used in a throw expression.
 */
package com.tellelio.core.handle;

import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

/**
 * 异常处理：记录异常的错误码及信息.
 */
public class ExceptionHandle {

	public static BaseException handleBaseException(BaseException e) {
		Trace.logWarn("EXCEPTION", "errorCode: {}, errorMessage: {}", e.getErrorCode(), e.getMessage());
		return e;
	}
}
