/*
 * BL definition built from Spring config: default field values and an ordered list of step maps.
 */
package com.tellelio.core.flow.logic;

import com.tellelio.core.data.DataMap;

import java.util.List;
import java.util.Map;

/**
 * 业务逻辑（BL），bean名为BL的bid.
 * fields：BL的数据域及其默认值；steps：按顺序执行的步骤，每步的action为action的bean名，其余为该步的配置.
 */
public class BusinessLogic {

	public static final String STEP_ACTION = "action";

	/**
	 * setFields adds to this map rather than replacing it. A later call keeps the earlier fields
	 * and overwrites those with the same name.
	 */
	private DataMap defaultDataMap = new DataMap();

	private List<Map<String, String>> steps;

	public DataMap getDefaultDataMap() {
		return defaultDataMap;
	}

	public void setFields(Map<String, String> fields) {
		for (Map.Entry<String, String> field : fields.entrySet()) {
			defaultDataMap.put(field.getKey(), field.getValue());
		}
	}

	public List<Map<String, String>> getSteps() {
		return steps;
	}

	public void setSteps(List<Map<String, String>> steps) {
		this.steps = steps;
	}
}
