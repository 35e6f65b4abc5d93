/*
 * Thread-safe registry of monitors for BL runs, keyed by monitor id; each monitor records the step
 * its run is on.
 */
package com.tellelio.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 监控管理：按监控id取得BL执行的监控对象.
 */
public class MonitorManager {

	/**
	 * ConcurrentHashMap rejects null keys and values, so addMonitor needs a non-null id and
	 * monitor.
	 */
	private Map<String, Monitor> monitors = new ConcurrentHashMap<String, Monitor>();

	public Monitor getMonitor(String monitorId) {
		// Returns null for an unknown id.
		return monitors.get(monitorId);
	}

	public void addMonitor(String monitorId, Monitor monitor) {
		monitors.put(monitorId, monitor);
	}

	public void removeMonitor(String monitorId) {
		monitors.remove(monitorId);
	}

	/**
	 * 监控对象：记录BL当前执行到的步骤.
	 */
	public static class Monitor {

		private String currentMonitorStep;

		public String getCurrentMonitorStep() {
			return currentMonitorStep;
		}

		public void setCurrentMonitorStep(String currentMonitorStep) {
			this.currentMonitorStep = currentMonitorStep;
		}
	}
}
