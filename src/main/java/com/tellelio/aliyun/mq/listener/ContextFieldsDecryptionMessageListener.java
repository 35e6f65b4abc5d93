/*
 * Listener whose getBody reads every message through the inherited two-argument getBody with the
 * flag set to true, and casts the result to the caller's type.
 */
package com.tellelio.aliyun.mq.listener;

import com.tellelio.adapter.mq.entity.Message;

import java.io.Serializable;

/**
* @ClassName: ContextFieldsDecryptionMessageListener.java
* @Description: 可解密的,解析上下文消息队列监听器
*
 */
public class ContextFieldsDecryptionMessageListener extends ContextFieldsMessageListener{
	
	@SuppressWarnings("unchecked")
	@Override
	public <Data extends Serializable> Data getBody(Message msg) {
		return (Data)super.getBody(msg, true);
	}

}
