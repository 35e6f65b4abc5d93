/*
 * Builds a transactional MQ message from context data and sends it through an inherited
 * transaction producer. execute reads the producer, topic, tag, key, encryption flag and checker
 * settings from the configuration, some resolved against the context data. It rejects a blank
 * producer, topic, tag or checker bid, and looks up the local transaction executer as a Spring
 * bean by name. It then fills a HashMap body via createMsgData and chooses send or sendEncrypt.
 * Both confMap and the context DataMap are handed to the executer as its argument.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.DataChangeException;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.special.utils.FieldMappingUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.util.StringUtils;

/**
 * 用于以上下文字段数据发送事务MQ消息。<br/>
 * <br/>
 * 其它同{@link AbstractTransactionSendMQAction}
 *
 * @see AbstractTransactionSendMQAction
 */
public class ContextFieldsSendTransactionMQAction extends AbstractTransactionSendMQAction {

	/**
	 * Returns null when confMap has no mappingId entry; a null or blank id makes createMsgData
	 * copy fields directly instead of mapping them.
	 */
	protected String getMappingId(DataMap confMap) {
		String mappingId = null;
		if(confMap.containsKey("mappingId")) {
			mappingId = confMap.getElementValue("mappingId");
		}
		return mappingId;
	}
	
	/**
	 * Kept as an unparsed string and passed straight to send or sendEncrypt; null when the key is
	 * absent.
	 */
	protected String getCheckImmunityTimeInSeconds(DataMap confMap) {
		String checkImmunityTimeInSeconds = null;
		if(confMap.containsKey("checkImmunityTimeInSeconds")) {
			checkImmunityTimeInSeconds = confMap.getElementValue("checkImmunityTimeInSeconds");
		}
		return checkImmunityTimeInSeconds;
	}
	
	@Override
	public int execute(BlogicContext context, DataMap confMap) throws BaseException {
		
		DataMap dataMap = context.getDataMap();
		
		String producer = getProducer(confMap);
		String topic = getTopic(confMap, dataMap);
		String tag = getTag(confMap, dataMap);
		String key = getKey(confMap, dataMap);
		boolean needEncrypt = needEncrypt(confMap);
		String mappingId = getMappingId(confMap);
		// Read without a containsKey guard; a blank value means every context field is copied.
		String sendFields =  confMap.getElementValue("sendFields");
		String checkImmunityTimeInSeconds = getCheckImmunityTimeInSeconds(confMap);
		
		String checker = getChecker(confMap);
		String checkerBid = getCheckBid(confMap);
		String checkResultField = getCheckResultField(confMap);
		String executer = getExecuter(confMap);
		
		if(!StringUtils.hasText(producer)) {
			throw new ActionException("MQ生产者为null");
		}
		if(!StringUtils.hasText(topic)) {
			throw new ActionException("topic为null");
		}
		if(!StringUtils.hasText(tag)) {
			throw new ActionException("tag为null");
		}
		// checkerBid is required because it is written into the body; checkResultField and
		// executer are not checked here.
		if(!StringUtils.hasText(checkerBid)) {
			throw new ActionException("checkerBid为null");
		}
		
		// Unlike the normal producer lookup in SendMQAction, this call also passes the checker
		// name.
		TransactionProducer transactionProducer = this.getProducer(ProducerType.TRANSACTION, producer, checker);
		
		// The cast assumes the named bean implements LocalTransactionExecuter; any other bean type
		// raises a ClassCastException before the message is built.
		LocalTransactionExecuter localTransactionExecuter = (LocalTransactionExecuter) SpringContextsUtil.getBean(executer);
		
		//创建发送的消息数据对象
		HashMap<String, Object> mqBody = new HashMap<String, Object>();
		// These two keys are put before the data copy, so a context field with the same name would
		// overwrite them.
		mqBody.put("MQ_check_bid", checkerBid);
		mqBody.put("MQ_check_resultField", checkResultField);
		this.createMsgData(mqBody, dataMap, mappingId, sendFields);
		
		
		//发送事务消息的执行体上下文参数
		DataMap[] confAndContextMap = {confMap, dataMap};
		
		//发送MQ消息
		SendResult result = null;
		
		// Both branches take identical arguments; only the body encoding differs.
		if(needEncrypt) {
			result = this.sendEncrypt(key, transactionProducer, topic, tag, mqBody, localTransactionExecuter, confAndContextMap, 
					checkImmunityTimeInSeconds);
		}else {
			result = this.send(key, transactionProducer, topic, tag, mqBody, localTransactionExecuter, confAndContextMap, 
					checkImmunityTimeInSeconds);
		}
		// Returns 0 when a SendResult came back and 1 when the send returned null.
		return (null != result)?0:1;
	}
	
	/**
	 * A mapping id takes precedence: when it has text, FieldMappingUtil formats dataMap into
	 * mqBody and sendFields is ignored. Otherwise only the listed fields are copied, or every key
	 * of dataMap when sendFields is blank. For example, sendFields naming two fields copies just
	 * those two values. A mapping failure is logged and rethrown as DataChangeException, so
	 * execute stops before sending.
	 */
	protected void createMsgData(HashMap<String, Object> mqBody, DataMap dataMap, String mappingId, String sendFields) throws DataChangeException {
		
		if(StringUtils.hasText(mappingId)) {
			try {
				FieldMappingUtil.format(mappingId, dataMap, mqBody);
			}catch(Exception e) {
				Trace.logWarn("ACTION", "发送事务MQ消息前，进行字段映射出错。", e);
				throw new DataChangeException(e);
			}
		}else {
			Collection<String> fieldList = null;
			if(StringUtils.hasText(sendFields)) {
				// The field names are split out of sendFields by the inherited getFieldList.
				fieldList = this.getFieldList(sendFields);
			}else {
				fieldList = dataMap.keySet();
			}
			// With no fields to copy, mqBody keeps only the two check keys.
			if(null != fieldList && !fieldList.isEmpty()) {
				for(String field: fieldList) {
					ContextMapChangeUtil.putDataElement2Map(mqBody, field, dataMap.get(field));
				}
			}
		}
	}
}
