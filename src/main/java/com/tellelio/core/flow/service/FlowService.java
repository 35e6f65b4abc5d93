/*
 * Contract for services that run a BL remotely. Results are read from the returned context.
 */
package com.tellelio.core.flow.service;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.exception.BaseException;

/**
 * 远程BL服务：执行上下文所请求的BL，返回执行后的上下文.
 */
public interface FlowService {

	BlogicContext execute(BlogicContext context) throws BaseException;
}
