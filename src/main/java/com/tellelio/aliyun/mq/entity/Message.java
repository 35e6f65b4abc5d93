/*
 * Aliyun ONS message that also fulfils the adapter Message interface, building its body from any
 * Serializable payload and exposing the broker id through getMsgId.
 */
package com.tellelio.aliyun.mq.entity;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
* @ClassName: Message.java
* @Description: 消息
*
 */
public class Message extends com.aliyun.openservices.ons.api.Message implements com.tellelio.adapter.mq.entity.Message{

	private static final long serialVersionUID = -3855481186443439840L;
	
	public Message() {
		super();
	}
	
	public <Data extends Serializable> Message(String topic,String tag,Data body){
		this.setTopic(topic);
		this.setTag(tag);
		// A byte array is used as the body as is; any other payload is turned into bytes with Java
		// serialization.
		if (body instanceof byte[]) {
			this.setBody((byte[])body);
		}else {
			this.setBody(SerializationUtils.serialize(body));
		}
	}
	

	@Override
	public String getMsgId() {

		return super.getMsgID();
	}

}
