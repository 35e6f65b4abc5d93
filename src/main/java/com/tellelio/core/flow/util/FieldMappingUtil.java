/*
 * Maps message fields to and from the context when the message is a plain Map. Each definition
 * element names a message field. A DataField's value names the context field, which defaults to
 * the element's own name. Formatting builds one nested LinkedHashMap per group, and unformatting
 * walks the same definition over the result map.
 */
package com.tellelio.core.flow.util;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.bean.GroupMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 电文字段与上下文数据域之间的映射（电文为Map）.
 */
public class FieldMappingUtil {

	/**
	 * 电文字段映射的数据域名：字段的值，为空时同名.
	 */
	protected static String getDataFieldName(DataElement element) {
		// Example: element amt with value "amount" maps to the context field amount. If the value
		// is null, empty or blank, it maps to amt.
		String value = element instanceof DataField ? ((DataField) element).getValue() : null;
		return StringUtils.defaultIfBlank(value, element.getName());
	}

	protected static void formatElement(Map<String, Object> inputMap, DataMap dataMap, DataElement element) {
		// A missing context field puts null into the message.
		inputMap.put(element.getName(), dataMap.getElementValue(getDataFieldName(element)));
	}

	protected static void formatGroup(Map<String, Object> inputMap, DataMap dataMap, GroupMap group) {
		Map<String, Object> groupMap = new LinkedHashMap<String, Object>();
		for (DataElement element : group.getElementMap().values()) {
			if (element instanceof GroupMap) {
				formatGroup(groupMap, dataMap, (GroupMap) element);
			} else {
				formatElement(groupMap, dataMap, element);
			}
		}
		inputMap.put(group.getName(), groupMap);
	}

	protected static void unformatElement(Map<String, Object> resultMap, DataMap dataMap, DataElement element) {
		Object value = resultMap.get(element.getName());
		if (null != value) {
			// Non-string values are stored as their String.valueOf text; null values are skipped,
			// so the context field keeps its old value.
			dataMap.put(getDataFieldName(element), String.valueOf(value));
		}
	}

	@SuppressWarnings("unchecked")
	protected static void unformatGroup(Map<String, Object> resultMap, DataMap dataMap, GroupMap group) {
		Object groupValue = resultMap.get(group.getName());
		// A group that is missing from the result, or is not a Map, is skipped along with all its
		// nested fields.
		if (!(groupValue instanceof Map)) {
			return;
		}
		for (DataElement element : group.getElementMap().values()) {
			if (element instanceof GroupMap) {
				unformatGroup((Map<String, Object>) groupValue, dataMap, (GroupMap) element);
			} else {
				unformatElement((Map<String, Object>) groupValue, dataMap, element);
			}
		}
	}
}
