/*
 * Named base for data fields and groups.
 */
package com.tellelio.core.data;

/**
 * 数据元素：数据域（DataField）或组（GroupMap）的基类，以名称区分.
 */
public abstract class DataElement implements Cloneable {

	private String name;

	public DataElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public DataElement clone() {
		try {
			// Shallow copy; the class implements Cloneable, so the checked exception cannot occur
			// and is rethrown unchecked.
			return (DataElement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
