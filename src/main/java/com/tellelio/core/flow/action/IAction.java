/*
 * Contract for a BL step: it runs against the shared run context and its own step config, and
 * returns a status code.
 */
package com.tellelio.core.flow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;

/**
 * BL中的一个步骤，返回0为成功，非0时BL结束.
 */
public interface IAction {

	int execute(BlogicContext context, DataMap confMap) throws BaseException;
}
