package com.tellelio.adapter.mq.handler;

/**
 * 消息与消息体数据之间的转换.
 *
 * @param <M> 消息
 * @param <D> 消息体数据
 */
public interface MessageBodyConverter<M, D> {

	M createMessage(String topic, String tag, D data);

	D getData(M message);

	M createEncryptMessage(String topic, String tag, D data);

	D getDecryptionData(M message);
}
