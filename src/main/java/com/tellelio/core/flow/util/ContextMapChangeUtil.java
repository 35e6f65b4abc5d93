/*
 * Copies DataField values between context data maps and plain maps, skipping groups and any other
 * element types.
 */
package com.tellelio.core.flow.util;

import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;

import java.util.Map;

/**
 * 上下文数据集合与普通Map之间的转换.
 */
public class ContextMapChangeUtil {

	/**
	 * 将数据域的值放入map，不是数据域时不放入.
	 */
	public static void putDataElement2Map(Map<String, Object> map, String field, Object element) {
		if (element instanceof DataField) {
			map.put(field, ((DataField) element).getValue());
		}
	}

	/**
	 * 将from中各数据域的值复制到to中.
	 */
	public static void copyDataMap(DataMap<?> from, DataMap<?> to) {
		for (Object element : from.values()) {
			if (element instanceof DataField) {
				// Fields already in to are updated in place and missing ones are added. Elements
				// of to with no match in from are left unchanged.
				to.put(((DataField) element).getName(), ((DataField) element).getValue());
			}
		}
	}
}
