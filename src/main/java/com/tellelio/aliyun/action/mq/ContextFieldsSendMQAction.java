/*
 * Deprecated action that sends a map of data fields as one normal message, always synchronously.
 * It validates producer, topic and tag, gets a cached producer, and copies either the listed
 * `sendFields` or every data field into the body. It then sends the body, encrypted or plain, with
 * the request's cid as the message key.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.Producer;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.util.ContextMapChangeUtil;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.util.StringUtils;

/**
 * 发送MQ信息的action类，该mapping中字段的配置来自于data
 *
 */
@Deprecated
public class ContextFieldsSendMQAction extends AbstractNormalSendMQAction {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		String producer = getProducer(confMap);
		String topic = getTopic(confMap, dataMap);
		String tag = getTag(confMap, dataMap);
		boolean needEncrypt = needEncrypt(confMap);
		String sendFields = confMap.getElementValue("sendFields");
	
		// These checks fail before any producer is created or started.
		if(!StringUtils.hasText(producer)){
			throw new ActionException("MQ生产者为null");
		}
		if(!StringUtils.hasText(topic)){
			throw new ActionException("topic为null");
		}
		if(!StringUtils.hasText(tag)){
			throw new ActionException("tag为null");
		}
		Producer producerBean = getProducer(ProducerType.NORMAL, producer);
		
		HashMap<String, Object> mqBody = new HashMap<String, Object>();
		Collection<String> fieldList = null;
		// 获取需要发送的字段列表，未配置时取全部数据字段
		if(StringUtils.hasText(sendFields)){
			fieldList = getFieldList(sendFields);
		}else{
			// With no `sendFields` configured, every key in the data map is sent.
			fieldList = dataMap.keySet();
		}
		if(null != fieldList && !fieldList.isEmpty()){
			for(String field : fieldList){
				// A listed field that is absent from the data map is passed as a null value.
				ContextMapChangeUtil.putDataElement2Map(mqBody, field, dataMap.get(field));
			}
		}
		if(needEncrypt) {
			// A blank or missing cid makes `send` fall back to a timestamp key. The delay time is
			// 0, which SYNC ignores.
			sendEncrypt(getCid(dataMap), producerBean, topic, tag, mqBody, MQSendMethod.SYNC, 0);
		}
		else {
			send(getCid(dataMap), producerBean, topic, tag, mqBody, MQSendMethod.SYNC, 0);
		}
		// Returns 0 after a send that did not throw; a failed send surfaces as the MQEC0001
		// ActionException instead.
		return 0;
	}
}
