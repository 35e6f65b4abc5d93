/*
 * A named string value that can change. toString gives the bare value, which may be null.
 */
package com.tellelio.core.data;

/**
 * 数据域：有名称的字符串值.
 */
public class DataField extends DataElement {

	private String value;

	public DataField(String name, String value) {
		super(name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
