/*
 * Map from name to data element, kept in insertion order, with helpers that treat DataField
 * entries as named strings. Reads give null for a missing name or a non-field element. put(name,
 * value) updates a field in place or adds one, and clone copies each element.
 */
package com.tellelio.core.data;

import com.tellelio.core.exception.BaseException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据集合：按加入顺序保存的 名称 -> 数据元素.
 */
public class DataMap<T extends DataElement> extends LinkedHashMap<String, T> {

	private static final long serialVersionUID = -2313786370263358016L;

	/**
	 * 取得数据域的值，数据域不存在时返回null.
	 */
	public String getElementValue(String name) {
		T element = get(name);
		// A GroupMap stored under the name also gives null.
		return element instanceof DataField ? ((DataField) element).getValue() : null;
	}

	/**
	 * 设置已有数据域的值.
	 * @throws BaseException 数据域不存在时
	 */
	public void setElementValue(String name, String value) throws BaseException {
		T element = get(name);
		// Unlike put, this never creates a field; a missing name or a group under that name
		// throws.
		if (!(element instanceof DataField)) {
			throw new BaseException("数据域[" + name + "]不存在");
		}
		((DataField) element).setValue(value);
	}

	/**
	 * 设置数据域的值，数据域不存在时新建.
	 */
	@SuppressWarnings("unchecked")
	public void put(String name, String value) {
		T element = get(name);
		if (element instanceof DataField) {
			((DataField) element).setValue(value);
		} else {
			// A non-field element already under the name is replaced by a new DataField.
			super.put(name, (T) new DataField(name, value));
		}
	}

	/**
	 * 复制数据集合，各数据元素也一并复制.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataMap<T> clone() {
		DataMap<T> copy = new DataMap<T>();
		for (Map.Entry<String, T> entry : entrySet()) {
			// Element clones are shallow, so a copied GroupMap still shares its inner element map
			// with the original.
			copy.put(entry.getKey(), (T) entry.getValue().clone());
		}
		return copy;
	}
}
