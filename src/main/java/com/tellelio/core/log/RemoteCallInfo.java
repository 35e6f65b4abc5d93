/*
 * Record of one remote call, with a toString that lists its four fields for logging.
 */
package com.tellelio.core.log;

/**
 * 远程调用的监控信息：调用时所在的监控步骤、远程服务id、调用类型.
 */
public class RemoteCallInfo {

	private Object step;
	private String logicId;
	private String type;
	private Object extend;

	public RemoteCallInfo(Object step, String logicId, String type, Object extend) {
		this.step = step;
		this.logicId = logicId;
		this.type = type;
		this.extend = extend;
	}

	@Override
	public String toString() {
		return "RemoteCallInfo[step=" + step + ", logicId=" + logicId + ", type=" + type + ", extend=" + extend + "]";
	}
}
