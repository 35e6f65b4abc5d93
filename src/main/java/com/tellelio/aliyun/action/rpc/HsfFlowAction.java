/*
 * Registers a lazily created Spring bean, "hsfFlowAction", that configures the shared RPC action
 * with the "HSF" channel name. Its execute hands the whole call to the base RPC action unchanged.
 */
package com.tellelio.aliyun.action.rpc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.rpc.AbstractRpcAction;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("hsfFlowAction")
@Lazy(true)
public class HsfFlowAction extends AbstractRpcAction {
	/**
	 * 构造方法.
	 */
	public HsfFlowAction() {
		super("HSF");
	}

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		return super.execute(context, confMap);
	}
}
