/*
 * Base for steps that hand the call to the rpcHandle bean. That bean reads serviceId, logicId and
 * mappingId from the step config, and rpcType only labels the debug log.
 */
package com.tellelio.core.flow.action.rpc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.rpc.RPCHandle;

/**
 * RPC调用action的父类，由rpcHandle调用confMap中配置的服务.
 */
public abstract class AbstractRpcAction extends AbstractAction {

	private String rpcType;

	public AbstractRpcAction(String rpcType) {
		this.rpcType = rpcType;
	}

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		Trace.logDebug("ACTION", "{} rpc call, conf: {}", rpcType, confMap);
		RPCHandle rpcHandle = SpringContextsUtil.getBean("rpcHandle", RPCHandle.class);
		rpcHandle.execute(context, confMap);
		// Returns 0 on every normal return; a failed call shows only as an exception thrown from
		// rpcHandle.
		return 0;
	}
}
