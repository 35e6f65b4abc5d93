/*
 * Runs the business logic bean found by logicId. It first builds the data map, either the caller's
 * DataMap or a copy of the defaults filled from params. It then calls each step's action bean in
 * order, stopping at the first nonzero result. When a monitor manager is set, a monitor is
 * registered for the run and removed in the finally block even if a step throws. On normal
 * completion the data map's fields are copied into returnMap.
 */
package com.tellelio.task.job;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.IAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.monitor.MonitorManager.Monitor;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Map;

/**
 * 执行BL：按顺序执行BL的各步骤，某步返回非0时结束.
 */
public class ExecuteBlogicTaskJob {

	private MonitorManager monitorManager;

	/**
	 * 设置后，BL执行期间在其中登记监控对象.
	 */
	public void setMonitorManager(MonitorManager monitorManager) {
		this.monitorManager = monitorManager;
	}

	/**
	 * @param returnMap 不为null时，放入执行后各数据域的值
	 * @param logicId BL的bid
	 * @param params DataMap时直接在其上执行；否则以其值填充BL默认数据集合的副本
	 * @return 最后执行的步骤的返回值
	 */
	@SuppressWarnings("unchecked")
	public int executeBlogic(Map<String, Object> returnMap, String logicId, Map<String, ?> params) throws BaseException {
		BusinessLogic businessLogic = SpringContextsUtil.getBean(logicId, BusinessLogic.class);
		DataMap dataMap;
		if (params instanceof DataMap) {
			dataMap = (DataMap) params;
		} else {
			dataMap = businessLogic.getDefaultDataMap().clone();
			if (null != params) {
				for (Map.Entry<String, ?> param : params.entrySet()) {
					// Null param values are skipped, so the default value for that key is kept;
					// the others are stored as strings.
					if (null != param.getValue()) {
						dataMap.put(param.getKey(), String.valueOf(param.getValue()));
					}
				}
			}
		}
		BlogicContext context = new BlogicContext();
		context.setLogicPath(logicId);
		context.setDataMap(dataMap);
		// The monitor is created even without a manager, so the step loop can update it without a
		// null check.
		Monitor monitor = new Monitor();
		if (null != monitorManager) {
			// The nanoTime suffix keeps separate runs of the same logic from sharing one monitor
			// id.
			context.setMonitorId(logicId + "-" + System.nanoTime());
			monitorManager.addMonitor(context.getMonitorId(), monitor);
		}

		// If the logic has no steps, the result stays 0.
		int result = 0;
		try {
			for (Map<String, String> step : businessLogic.getSteps()) {
				monitor.setCurrentMonitorStep(logicId + ":" + step.get(BusinessLogic.STEP_ACTION));
				// Each step's entries go into a fresh map, so changes an action makes to confMap
				// do not reach the step definition.
				DataMap confMap = new DataMap();
				for (Map.Entry<String, String> conf : step.entrySet()) {
					confMap.put(conf.getKey(), conf.getValue());
				}
				IAction action = SpringContextsUtil.getBean(step.get(BusinessLogic.STEP_ACTION), IAction.class);
				result = action.execute(context, confMap);
				Trace.logDebug("FLOW", "bl[{}] step {} result: {}", logicId, step.get(BusinessLogic.STEP_ACTION), result);
				if (0 != result) {
					break;
				}
			}
		} finally {
			if (null != monitorManager) {
				monitorManager.removeMonitor(context.getMonitorId());
			}
		}
		// This is reached only when no step threw.
		if (null != returnMap) {
			for (Object field : dataMap.keySet()) {
				ContextMapChangeUtil.putDataElement2Map(returnMap, (String) field, dataMap.get(field));
			}
		}
		return result;
	}
}
