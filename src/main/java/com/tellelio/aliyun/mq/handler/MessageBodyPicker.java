/*
 * Reads a message body into the handler's type T, either through an optional MessageBodyConverter
 * or by deserializing the raw bytes directly.
 */
package com.tellelio.aliyun.mq.handler;

import com.aliyun.openservices.ons.api.Message;
import com.tellelio.aliyun.mq.encrypt.MQBodyEncrypt;
import com.tellelio.aliyun.utils.SerializeUtil;

import java.io.Serializable;

public abstract class MessageBodyPicker<T extends Serializable> {
	
	/**
	 * When null, getBody falls back to MQBodyEncrypt or SerializeUtil.
	 */
	private MessageBodyConverter messageBodyConverter;
	
	public MessageBodyConverter getMessageBodyConverter() {
		return messageBodyConverter;
	}

	public void setMessageBodyConverter(MessageBodyConverter messageBodyConverter) {
		this.messageBodyConverter = messageBodyConverter;
	}

	/**
	 * 获取MQ消息内容，按需解密。
	 * @param msg MQ消息对象。
	 * @param decryption 消息内容是否含加密。
	 * @return 消息内容对象。
	 */
	protected T getBody(Message msg, boolean decryption) {
		// Stays null only if the chosen converter or deserializer returns null.
		T body = null;
		if(null != this.getMessageBodyConverter()) {
			if(decryption) {
				// The converter receives a new entity Message built from the topic, tag and raw
				// body; the result is cast to T unchecked, so a type mismatch surfaces where the
				// caller uses it.
				body = (T) this.getMessageBodyConverter().getDecryptionData(new com.tellelio.aliyun.mq.entity.Message(msg.getTopic(), msg.getTag(), msg.getBody()));
			}else {
				body = (T) this.getMessageBodyConverter().getData(new com.tellelio.aliyun.mq.entity.Message(msg.getTopic(), msg.getTag(), msg.getBody()));
			}
		}else {
			if(decryption) {
				// decryption true routes the raw bytes to MQBodyEncrypt.decryption.
				body = MQBodyEncrypt.decryption(msg.getBody());
			}else {
				body = SerializeUtil.deserialize(msg.getBody());
			}
		}
		
		return body;
	}
	
	/**
	 * 获取MQ消息内容。
	 * @param msg MQ消息对象。
	 * @return 消息内容对象。
	 */
	protected abstract T getBody(Message msg);
}
