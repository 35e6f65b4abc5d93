/*
 * Named group of message field definitions. It is itself a DataElement, so groups can nest inside
 * groups.
 */
package com.tellelio.gateway.bean;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 电文中的组：一组电文字段（名称 -> 数据元素）.
 * 字段的值为映射的数据域名，为空时映射同名数据域；值也可以是嵌套的组.
 */
public class GroupMap extends DataElement {

	private Map<String, DataElement> elementMap = new LinkedHashMap<String, DataElement>();

	public GroupMap(String name) {
		super(name);
	}

	public Map<String, DataElement> getElementMap() {
		return elementMap;
	}

	/**
	 * 以 电文字段名 -> 数据域名（或GroupMap） 配置组内字段.
	 */
	public void setFields(Map<String, Object> fields) {
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			Object value = field.getValue();
			// Example: the entry amt -> "amount" becomes DataField(amt, "amount"), and a
			// DataElement value is stored as it is. A value of any other type fails the String
			// cast, and null becomes a field with a null value.
			elementMap.put(field.getKey(), value instanceof DataElement ? (DataElement) value
					: new DataField(field.getKey(), (String) value));
		}
	}

	@Override
	public String toString() {
		return String.valueOf(elementMap);
	}
}
