/*
 * Configurable action that sends one normal message built from the flow's data map. It reads
 * producer, topic, tag, optional key, send method and an optional mapping id. It builds the body
 * through FieldMappingUtil, or else by copying the listed or all data fields. Before sending,
 * encrypted or plain, it derives the time argument: a delay for DELAY or an absolute deliver time
 * for DEFINITE.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.Producer;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.DataChangeException;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.special.utils.FieldMappingUtil;
import com.tellelio.core.log.Trace;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.util.StringUtils;

/**
 * 发送Normal MQ信息的action类，该mapping中字段的配置来自于data
 * 
 */
public class ContextFieldsSendNormalMQAction extends AbstractNormalSendMQAction {

	protected String getMappingId(DataMap confMap) {
		String mappingId = null;
		// The result stays null when the configuration has no "mappingId" entry, which selects the
		// field-copy path in `createMsgData`.
		if(confMap.containsKey("mappingId")){
			mappingId = confMap.getElementValue("mappingId");
		}
		return mappingId;
	}
	
	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		DataMap dataMap = context.getDataMap();
		
		String producer = getProducer(confMap);
		String topic = getTopic(confMap, dataMap);
		String tag = getTag(confMap, dataMap);
		String key = getKey(confMap, dataMap);
		boolean needEncrypt = needEncrypt(confMap);
		String mappingId = getMappingId(confMap);
		String sendFields = confMap.getElementValue("sendFields");
		// A TRANSACTION method passes through here and reaches the normal sender's default branch,
		// which fails with the MQEC0001 ActionException.
		MQSendMethod sendMethod = getSendMethod(confMap);
		if(!StringUtils.hasText(producer)){
			throw new ActionException("MQ生产者为null");
		}
		if(!StringUtils.hasText(topic)){
			throw new ActionException("topic为null");
		}
		if(!StringUtils.hasText(tag)){
			throw new ActionException("tag为null");
		}
		// The producer is obtained and started before the body is built, so a mapping failure
		// below still leaves it cached and running.
		Producer producerBean = getProducer(ProducerType.NORMAL, producer);
		HashMap<String, Object> mqBody = new HashMap<String, Object>();
		// 组装MQ消息体
		createMsgData(mqBody,dataMap,mappingId, sendFields);
		// SYNC, ASYNC and ONEWAY keep `time` at 0, and `send` ignores it for those methods.
		long time = 0;
		if(sendMethod == MQSendMethod.DELAY) {
			time = getDelay(confMap, dataMap);
		}
		else if(sendMethod == MQSendMethod.DEFINITE) {
			time = getDeliverTime(confMap, dataMap);
		}
		if(needEncrypt) {
			sendEncrypt(key, producerBean, topic, tag, mqBody, sendMethod, time);
		}
		else {
			send(key, producerBean, topic, tag, mqBody, sendMethod, time);
		}
		// Returns 0 after a send that did not throw; an ASYNC delivery failure is only logged by
		// the callback.
		return 0;
	}
	
	protected void createMsgData(HashMap<String, Object> mqBody, DataMap dataMap, String mappingId,String sendFields) throws DataChangeException{
		// A mapping id takes precedence, and `sendFields` is then ignored.
		if (StringUtils.hasText(mappingId)) {
			try {
				FieldMappingUtil.format(mappingId, dataMap, mqBody);
			} catch (Exception e) {
				Trace.logWarn("ACTION", "发送普通MQ消息前，进行字段映射出错。", e);
				// Any mapping error is wrapped in a DataChangeException, so `execute` fails before
				// anything is sent.
				throw new DataChangeException(e);
			}
		}else{
			Collection<String> fieldList = null;
			// 获取其中所有的字段列表以进行mqBody的修改或添加
			if(StringUtils.hasText(sendFields)){
				fieldList = getFieldList(sendFields);
			}else{
				// Without a mapping id or `sendFields`, all data-map keys are copied into the
				// body.
				fieldList = dataMap.keySet();
			}
			if(null != fieldList && !fieldList.isEmpty()){
				for(String field : fieldList){
					ContextMapChangeUtil.putDataElement2Map(mqBody, field, dataMap.get(field));
				}
			}
		}
	
	}
	
}
