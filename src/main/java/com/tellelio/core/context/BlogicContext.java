/*
 * Context of one BL run: the data map, the monitor id and the current logic path.
 */
package com.tellelio.core.context;

import com.tellelio.core.data.DataMap;

/**
 * BL执行上下文.
 */
public class BlogicContext implements Cloneable {

	public DataMap dataMap;

	private String monitorId;

	private String logicPath;

	public DataMap getDataMap() {
		return dataMap;
	}

	public void setDataMap(DataMap dataMap) {
		this.dataMap = dataMap;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getLogicPath() {
		return logicPath;
	}

	public void setLogicPath(String logicPath) {
		this.logicPath = logicPath;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares the same DataMap instance, so field changes made through
		// either context show in both.
		return super.clone();
	}
}
