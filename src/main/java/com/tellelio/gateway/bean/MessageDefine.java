/*
 * Top-level message definition: a group with a null name.
 */
package com.tellelio.gateway.bean;

/**
 * 电文定义，bean名为 mappingId_send（请求）或 mappingId_receive（返回）.
 */
public class MessageDefine extends GroupMap {

	public MessageDefine() {
		super(null);
	}
}
