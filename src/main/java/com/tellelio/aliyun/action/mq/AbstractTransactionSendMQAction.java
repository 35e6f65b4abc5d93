/*
 * Sends transactional messages through an Aliyun ONS TransactionProducer. A subclass gets the
 * producer from the parent's `getProducer` with type TRANSACTION and a checker bean name. It then
 * calls the eight-argument `send`, which hands a LocalTransactionExecuter and the conf/context
 * maps to `producer.send` so the local transaction runs as part of the send. The inherited
 * seven-argument `send` and `sendEncrypt` always throw, and the configuration getters only return
 * raw strings from `confMap`. Failures are logged and reported to the caller as a null SendResult
 * rather than as an exception.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.tellelio.aliyun.mq.encrypt.MQBodyEncrypt;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 阿里云事务型MQ的发送类
 *
 */
public abstract class AbstractTransactionSendMQAction extends AbstractSendMQAction<TransactionProducer> {

	/**
	 * 获取检查器mapping_id名
	 * @param confMap
	 * @return
	 */
	protected String getChecker(DataMap confMap){
		return confMap.getElementValue("checker");
	}
	
	/**
	 * 获取执行器mapping_id名
	 * @param confMap
	 * @return
	 */
	protected String getExecuter(DataMap confMap){
		return confMap.getElementValue("executer");
	}
	
	/**
	 * 通过执行器记录业务流水的bid
	 * @param confMap
	 * @return
	 */
	protected String getExecuterBid(DataMap confMap){
		return confMap.getElementValue("executerBid");
	}
	
	/**
	 * 通过执行器mapping执行后记录业务流水的结果字段
	 * @param confMap
	 * @return
	 */
	protected String getExecuterResultField(DataMap confMap){
		return confMap.getElementValue("executerResultField");
	}
	
	/**
	 * 检查器mapping回查记录业务流水的bid
	 * @param confMap
	 * @return
	 */
	protected String getCheckBid(DataMap confMap){
		return confMap.getElementValue("checkBid");
	}
	
	/**
	 * 通过检查器mapping回查后记录业务流水的结果字段
	 * @param confMap
	 * @return
	 */
	protected String getCheckResultField(DataMap confMap){
		return confMap.getElementValue("checkResultField");
	}
	
	@Override
	protected boolean start(TransactionProducer p) {
		p.start();
		return p.isStarted();
	}
	
	@Override
	@Deprecated
	protected <T extends Serializable> SendResult send(String key, TransactionProducer producer, String topic, String tag, T data, MQSendMethod sendMethod, long time) throws BaseException {
		// Always throws, so transactional messages can only go out through the overload that takes
		// an executer.
		throw new BaseRuntimeException("transaction MQ can not use this methods.");
	}
	@Override
	@Deprecated
	protected <T extends Serializable> SendResult sendEncrypt(String key, TransactionProducer producer, String topic, String tag, T data, MQSendMethod sendMethod, long time) throws BaseException {
		throw new BaseRuntimeException("transaction MQ can not use this methods.");
	}
	
	
	protected <T extends Serializable> SendResult send(String key, TransactionProducer producer, String topic, String tag, T data,
			LocalTransactionExecuter localTransactionExecuter,
			DataMap [] confAndContextMap, 
			String checkImmunityTimeInSeconds) throws BaseException {
		SendResult sendResult = null;
		Message msg = getMessageBodyConverter().createMessage(topic, tag, data);
		msg.setKey(StringUtils.isBlank(key) ? DateUtil.dateToStrLong(new Date()) : key); 
		if (StringUtils.isNotBlank(checkImmunityTimeInSeconds)) {
			// The CheckImmunityTimeInSeconds user property is set only when a non-blank value is
			// given, and the string is passed through unparsed.
			msg.putUserProperties("CheckImmunityTimeInSeconds", checkImmunityTimeInSeconds);
		}
		try{ 
			Trace.logInfo("ACTION", "发送Transaction MQ信息：topic: {}, tag: {}, key: {}, body: {}", topic, tag, msg.getKey(), data);
			// `confAndContextMap` is the argument object ONS passes to the executer when it runs
			// the local transaction.
			sendResult = producer.send(msg, localTransactionExecuter, confAndContextMap);
			// This check runs only when the JVM is started with assertions enabled.
			assert (sendResult != null);
			Trace.logInfo("ACTION", "执行完本地事务后的返回为：{}，没有报错，但状态可能是Unknown。", sendResult);
		} catch (ONSClientException e) {
			// Unlike the normal sender, failures are not rethrown: the caller receives a null
			// SendResult and must treat null as a failed send.
			Trace.logWarn("ACTION", "Transaction MQ发送失败，{}", e);
		} catch (RuntimeException e) {
			Trace.logWarn("ACTION", "Transaction MQ发送失败，直接回滚: {}", e);
		}
		return sendResult;
	}
	protected <T extends Serializable> SendResult sendEncrypt(String key, TransactionProducer producer, String topic, String tag, T data,
			LocalTransactionExecuter localTransactionExecuter,
			DataMap [] confAndContextMap, 
			String checkImmunityTimeInSeconds) throws BaseException {
		// Encrypts the body first and then uses the same transactional path, so the executer and
		// the immunity setting apply unchanged.
		return send(key,producer, topic,tag,MQBodyEncrypt.encrypt(data), localTransactionExecuter, confAndContextMap, checkImmunityTimeInSeconds);
	}
}
