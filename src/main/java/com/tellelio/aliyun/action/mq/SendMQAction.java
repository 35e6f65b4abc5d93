/*
 * Sends a plain synchronous MQ message whose body text comes straight from the configuration
 * "body" entry, with topic and tag resolved from the configuration and context data; it always
 * returns 0.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.Producer;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;

public class SendMQAction extends AbstractNormalSendMQAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {

		DataMap dataMap = context.dataMap;

		String topic = getTopic(confMap, dataMap);
		String tag = getTag(confMap, dataMap);
		String body = confMap.getElementValue("body");

		Trace.log("INTERCEPTOR", 1, "send topic: {}", topic);
		Trace.log("INTERCEPTOR", 1, "send tag: {}", tag);
		Trace.log("INTERCEPTOR", 1, "send body: {}", body);

		// The producer name is the literal "producer", not a value read from confMap.
		Producer producer = this.getProducer(ProducerType.NORMAL, "producer");
		// The key is taken from getCid on the context data.
		this.send(this.getCid(context.getDataMap()), producer, topic, tag, body, MQSendMethod.SYNC, 0L);

		return 0;
	}

}
