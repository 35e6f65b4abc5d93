/*
 * Base for BL steps, with helpers that read a step's config.
 */
package com.tellelio.core.flow.action;

import com.tellelio.aliyun.base.Constants;
import com.tellelio.core.data.DataMap;

import java.util.Arrays;
import java.util.List;

/**
 * action的父类.
 */
public abstract class AbstractAction implements IAction {

	/**
	 * 取得配置值，以#开头的配置值表示取该名称的数据域的值.
	 */
	protected String getConfValue(String name, DataMap dataMap, DataMap confMap) {
		// Example: the config value "#amount" gives the value of the data field amount, or null if
		// it is absent. The value "100" is returned as it is.
		String value = confMap.getElementValue(name);
		if (null != value && value.startsWith("#")) {
			return dataMap.getElementValue(value.substring(1));
		}
		return value;
	}

	/**
	 * 以||分割的字段列表.
	 */
	protected List<String> getFieldList(String fields) {
		// Splits on Constants.fieldSeperatorRegex; subclasses can override getFieldSeperatorRegex
		// to change the separator.
		return Arrays.asList(fields.split(getFieldSeperatorRegex()));
	}

	protected String getFieldSeperatorRegex() {
		return Constants.fieldSeperatorRegex;
	}
}
