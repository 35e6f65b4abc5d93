/*
 * Base for MQ senders. Subclasses name their MQ and build a sender for a send method and producer,
 * optionally with a checker. They send plain or transactional messages, the transactional form
 * also taking a DataMap array. createMessage finds its body converter by a bean name made from the
 * MQ name plus a suffix, so each helper bean of an MQ shares that prefix.
 */
package com.tellelio.adapter.mq;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyConverter;
import com.tellelio.aliyun.action.mq.AbstractSendMQAction.MQSendMethod;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * MQ发送器父类，S为发送者（生产者），M为消息.
 * 相关bean名以MQ名称为前缀，如mq名为"mq"时，"bodyConverter"的bean名为"mqBodyConverter".
 */
public abstract class SendHandle<S, M extends Message> {

	public abstract String getMqName();

	public abstract S getSender(MQSendMethod sendMethod, String producer) throws BaseException;

	public abstract S getSender(MQSendMethod sendMethod, String producer, String checker) throws BaseException;

	public abstract <Data extends Serializable> M send(S sender, String key, String topic, String tag,
			Data data, MQSendMethod sendMethod, long time) throws BaseException;

	public abstract <Data extends Serializable> M sendTx(S sender, String key, String topic, String tag,
			Data data, MQSendMethod sendMethod, long time, DataMap[] txData) throws BaseException;

	/**
	 * Example: getMqName() "mq" and name "bodyConverter" give "mqBodyConverter". capitalize leaves
	 * an empty or already capitalized name as it is.
	 */
	public String leftPadMqName(String name) {
		return getMqName() + StringUtils.capitalize(name);
	}

	@SuppressWarnings("unchecked")
	protected <Data extends Serializable> M createMessage(String topic, String tag, Data data) {
		// The converter bean is looked up on each call, so SpringContextsUtil must already hold
		// the Spring context.
		MessageBodyConverter<M, Serializable> converter = (MessageBodyConverter<M, Serializable>) SpringContextsUtil
				.getBean(leftPadMqName("bodyConverter"));
		return converter.createMessage(topic, tag, data);
	}
}
