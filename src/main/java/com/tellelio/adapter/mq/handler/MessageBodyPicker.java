/*
 * Shared base for handlers that read MQ message bodies through an injected converter.
 * convertMessage copies an Aliyun ONS message into a new instance of a given ONS message class and
 * returns it as M. getBody then asks the converter for plain or decrypted body data.
 * setMessageBodyConverter must run before getBody is called.
 */
package com.tellelio.adapter.mq.handler;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.core.exception.BaseRuntimeException;

import java.io.Serializable;

/**
 * 通过messageBodyConverter取得消息体的处理器父类（监听器、事务回查器、事务执行器）.
 */
public abstract class MessageBodyPicker<M extends Message, D extends Serializable> {

	private MessageBodyConverter<M, D> messageBodyConverter;

	public void setMessageBodyConverter(MessageBodyConverter<M, D> messageBodyConverter) {
		this.messageBodyConverter = messageBodyConverter;
	}

	/**
	 * 将收到的阿里云消息转为entityClass的消息实例.
	 */
	@SuppressWarnings("unchecked")
	protected <E extends com.aliyun.openservices.ons.api.Message> M convertMessage(
			com.aliyun.openservices.ons.api.Message message, Class<E> entityClass) {
		E entity;
		try {
			// entityClass needs a public no-arg constructor; reflection failures are rethrown
			// wrapped in BaseRuntimeException.
			entity = entityClass.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new BaseRuntimeException(e);
		}
		entity.setTopic(message.getTopic());
		entity.setTag(message.getTag());
		entity.setKey(message.getKey());
		entity.setMsgID(message.getMsgID());
		entity.setBody(message.getBody());
		entity.setUserProperties(message.getUserProperties());
		entity.setStartDeliverTime(message.getStartDeliverTime());
		entity.setReconsumeTimes(message.getReconsumeTimes());
		// Unchecked cast: entityClass must implement M as well as the ONS message type.
		return (M) entity;
	}

	@SuppressWarnings("unchecked")
	public <Data extends Serializable> Data getBody(M msg) {
		// Always reads the body without decryption.
		return (Data) getBody(msg, false);
	}

	/**
	 * 取得消息体，按需解密.
	 */
	public D getBody(M msg, boolean decrypt) {
		return decrypt ? messageBodyConverter.getDecryptionData(msg) : messageBodyConverter.getData(msg);
	}
}
