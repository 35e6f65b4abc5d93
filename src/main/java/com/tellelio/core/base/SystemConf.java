/*
 * Lookup over a configuration map injected by Spring; setConfMap must run before any getter.
 */
package com.tellelio.core.base;

import java.util.Map;

/**
 * 系统配置，配置项在spring中注入.
 */
public class SystemConf {

	private Map<String, Object> confMap;

	public void setConfMap(Map<String, Object> confMap) {
		this.confMap = confMap;
	}

	public Object getConfByKey(String key) {
		return confMap.get(key);
	}

	public String getStringConfByKey(String key, String defaultValue) {
		Object value = confMap.get(key);
		// A present value becomes text through String.valueOf. Only a missing or null value gives
		// defaultValue.
		return null == value ? defaultValue : String.valueOf(value);
	}
}
