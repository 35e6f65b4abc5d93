/*
 * Writes request identity and remote-call records to the FLUME log category.
 * getFlumeLogInfToDataMap fills the data map with the request ip and id. The RPC service entries
 * compute elapsed milliseconds from a start time that the caller supplies.
 */
package com.tellelio.core.log;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.util.IpUtils;
import com.tellelio.core.util.StringUtil;

/**
 * flume日志记录：远程调用的监控记录通过Trace输出到FLUME类别.
 */
public class LogHandle {

	private String appName;

	private boolean printRPCSvcInfo;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isPrintRPCSvcInfo() {
		return printRPCSvcInfo;
	}

	public void setPrintRPCSvcInfo(boolean printRPCSvcInfo) {
		this.printRPCSvcInfo = printRPCSvcInfo;
	}

	/**
	 * 将flume记录用的请求ip、请求id放入数据集合，已有请求id时保留.
	 */
	public void getFlumeLogInfToDataMap(DataMap dataMap) {
		// The ip is overwritten on every call, while reqId is kept if it already has text.
		dataMap.put("flumeReqIp", IpUtils.getHostAddress());
		if (!StringUtil.hasText(dataMap.getElementValue("reqId"))) {
			// Example: appName "app" gives "app", then the current millis, then seven random
			// letters or digits. A null appName prints as "null".
			dataMap.put("reqId", appName + System.currentTimeMillis() + StringUtil.generateRandomString(7));
		}
	}

	public void logFlumeRemote(RemoteCallInfo remoteCallInfo) {
		Trace.logInfo("FLUME", "remote call: {}", remoteCallInfo);
	}

	public void logFlumeRPCService(String service, Object request, Object response, Object extend, Long startTime, String cid) {
		// startTime is unboxed, so it must not be null. Request, response and extend are not
		// written.
		Trace.logInfo("FLUME", "rpc service {} done in {} ms, cid: {}", service, System.currentTimeMillis() - startTime, cid);
	}

	public void logFlumeRPCSvcEx(String service, Object request, Object response, Object extend, Long startTime, String cid, Exception e) {
		Trace.logError("FLUME", "rpc service {} failed in {} ms, cid: {}, exception: {}", service, System.currentTimeMillis() - startTime, cid, e.toString());
	}
}
