/*
 * Maps message fields to and from the context when the message itself is a DataMap. The format
 * methods build a message from a definition, reading each value from the context field the
 * definition names. The unformat methods write a result message back into context fields. Nested
 * groups recurse, each building or reading a GroupMap.
 */
package com.tellelio.core.flow.util;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.GroupMap;

/**
 * 电文字段与上下文数据域之间的映射（电文为DataMap，组为GroupMap）.
 */
public class FieldMapping4IFPUtil {

	protected static void formatElement(DataMap inputMap, DataMap dataMap, DataElement element) {
		// The value goes in through DataMap.put, so a missing context field becomes a message
		// field with a null value.
		inputMap.put(element.getName(), dataMap.getElementValue(FieldMappingUtil.getDataFieldName(element)));
	}

	@SuppressWarnings("unchecked")
	protected static void formatGroup(DataMap inputMap, DataMap dataMap, GroupMap group) {
		DataMap groupMap = new DataMap();
		for (DataElement element : group.getElementMap().values()) {
			if (element instanceof GroupMap) {
				formatGroup(groupMap, dataMap, (GroupMap) element);
			} else {
				formatElement(groupMap, dataMap, element);
			}
		}
		GroupMap inputGroup = new GroupMap(group.getName());
		// The group is built in a temporary DataMap and then copied into the element map of a new
		// GroupMap with the same name.
		inputGroup.getElementMap().putAll(groupMap);
		inputMap.put(group.getName(), inputGroup);
	}

	protected static void unformatElement(DataMap resultMap, DataMap dataMap, DataElement element) {
		String value = resultMap.getElementValue(element.getName());
		// A result field that is absent or null leaves the context field unchanged.
		if (null != value) {
			dataMap.put(FieldMappingUtil.getDataFieldName(element), value);
		}
	}

	@SuppressWarnings("unchecked")
	protected static void unformatGroup(DataMap resultMap, DataMap dataMap, GroupMap group) {
		Object resultGroup = resultMap.get(group.getName());
		if (!(resultGroup instanceof GroupMap)) {
			// A result group that is missing, or is not a GroupMap, is skipped.
			return;
		}
		DataMap groupMap = new DataMap();
		groupMap.putAll(((GroupMap) resultGroup).getElementMap());
		for (DataElement element : group.getElementMap().values()) {
			if (element instanceof GroupMap) {
				unformatGroup(groupMap, dataMap, (GroupMap) element);
			} else {
				unformatElement(groupMap, dataMap, element);
			}
		}
	}
}
