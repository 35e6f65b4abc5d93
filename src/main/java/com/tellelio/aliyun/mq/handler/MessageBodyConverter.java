/*
 * Spring bean mqBodyConverter that turns Serializable payloads into Aliyun messages and back,
 * either plain or encrypted; MQBodyEncrypt handles the encrypted pair.
 */
package com.tellelio.aliyun.mq.handler;

import com.tellelio.aliyun.mq.encrypt.MQBodyEncrypt;
import com.tellelio.aliyun.mq.entity.Message;
import com.tellelio.aliyun.utils.SerializeUtil;

import java.io.Serializable;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
* @ClassName: MessageBodyConverter.java
* @Description: 消息机制转化
*
 */
@Component("mqBodyConverter")
@Lazy(true)
public class MessageBodyConverter implements com.tellelio.adapter.mq.handler.MessageBodyConverter<Message, Serializable>{

	@Override
	public Message createMessage(String topic, String tag, Serializable data) {
		return new Message(topic, tag, data);
		
	}

	@Override
	public Serializable getData(Message message) {
		return SerializeUtil.deserialize(message.getBody());
	}

	@Override
	public Message createEncryptMessage(String topic, String tag, Serializable data) {
		Message ret = createMessage(topic, tag, data);
		// The serialized body set by createMessage is replaced with MQBodyEncrypt's output for the
		// original data, so readers must use getDecryptionData, not getData.
		ret.setBody(MQBodyEncrypt.encrypt(data));
		return ret;
	}

	@Override
	public Serializable getDecryptionData(Message message) {
		return MQBodyEncrypt.decryption(message.getBody());
	}

}
