/*
 * Dispatches a step's RPC call. It looks up the service bean named by serviceId, then either runs
 * a remote BL or calls a named method, and subclasses supply both. For a FlowService bean, the
 * context's logicPath is set to logicId during the call and restored afterwards, even when the
 * call fails. A monitor manager and a log handle are injected and exposed through getters.
 */
package com.tellelio.rpc;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.SpringContextsUtil;

/**
 * RPC服务调用器：按confMap中的serviceId取得服务bean，
 * FlowService时执行远程BL（logicId），否则调用其方法（methodName）.
 */
public abstract class RPCHandle {

	private MonitorManager monitorManager;

	private LogHandle logHandle;

	public MonitorManager getMonitorManager() {
		return monitorManager;
	}

	public void setMonitorManager(MonitorManager monitorManager) {
		this.monitorManager = monitorManager;
	}

	public LogHandle getLogHandle() {
		return logHandle;
	}

	public void setLogHandle(LogHandle logHandle) {
		this.logHandle = logHandle;
	}

	public void execute(BlogicContext blogicContext, DataMap confMap) throws BaseException {
		String serviceId = confMap.getElementValue("serviceId");
		String logicId = confMap.getElementValue("logicId");
		String mappingId = confMap.getElementValue("mappingId");
		// An unknown serviceId makes Spring throw a BeansException before any call is made.
		Object service = SpringContextsUtil.getBean(serviceId);
		Trace.logDebug("MVC", "rpc service: {}, logicId: {}, mappingId: {}", serviceId, logicId, mappingId);
		if (service instanceof FlowService) {
			// 远程BL由上下文的logicPath指定，调用后恢复
			String logicPath = blogicContext.getLogicPath();
			blogicContext.setLogicPath(logicId);
			try {
				executeFlowService(blogicContext, service, logicId, mappingId);
			} finally {
				// Restoring in finally means a failed remote call cannot leave the caller's
				// context pointing at the remote BL.
				blogicContext.setLogicPath(logicPath);
			}
		} else {
			// methodName is read only on this path; the logicPath is not changed here.
			executeOtherService(blogicContext, service, logicId, confMap.getElementValue("methodName"), mappingId);
		}
	}

	protected abstract void executeFlowService(BlogicContext blogicContext, Object service, String logicId,
			String mappingId) throws BaseException;

	protected abstract void executeOtherService(BlogicContext blogicContext, Object service, String logicId,
			String methodName, String mappingId) throws BaseException;
}
