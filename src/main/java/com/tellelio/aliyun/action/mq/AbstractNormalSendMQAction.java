/*
 * Sends ordinary, non-transactional messages through an Aliyun ONS Producer in one of five ways,
 * chosen by a numeric `sendMethod` configuration value. Subclasses read the settings through
 * helpers here and in the parent, get a cached Producer from the parent, and call `send`.
 * `getDelay` or `getDeliverTime` supply the `time` argument, which `send` uses only for DELAY and
 * DEFINITE. Client and runtime failures during sending are logged and rethrown as an
 * ActionException with code MQEC0001.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 阿里云发送普通MQ信息的action的父类
 * 
 */
public abstract class AbstractNormalSendMQAction extends AbstractSendMQAction<Producer> {

	/**
	 * 获取MQ消息发送方式
	 * @param confMap
	 * @return
	 */
	protected MQSendMethod getSendMethod(DataMap confMap) {
		// `MQSendMethod.get(String)` turns a missing or non-numeric value into 0, so an unset
		// `sendMethod` falls back to SYNC.
		return MQSendMethod.get(confMap.getElementValue("sendMethod"));
	}

	/**
	 * 获取producer类型
	 * @param confMap
	 * @return
	 */
	protected ProducerType getProducerType(DataMap confMap) {
		return ProducerType.get(getSendMethod(confMap));
	}
	
	/**
	 * 获取消息延时发送间隔
	 * @param confMap
	 * @param dataMap
	 * @return
	 */
	protected long getDelay(DataMap confMap, DataMap dataMap) {
		String delayStr = getConfValue("delay", dataMap, confMap);
		// A blank or non-numeric delay yields 0. The value is a millisecond offset that `send`
		// adds to the current time, so 0 means delivery at once.
		return NumberUtils.toLong(delayStr);
	}
	/**
	 * 获取消息定时发送时间
	 * @param confMap
	 * @param dataMap
	 * @return
	 */
	protected long getDeliverTime(DataMap confMap, DataMap dataMap) {
		String deliverTimeStr = getConfValue("deliverTime", dataMap, confMap);
		if(StringUtils.isBlank(deliverTimeStr)) {
			// A blank value returns 0. Otherwise `DateUtil.strToDateLong` parses the string into
			// an absolute epoch-millisecond time, which DEFINITE uses unchanged.
			return 0;
		}
		return DateUtil.strToDateLong(deliverTimeStr).getTime();
	}
	
	@Override
	protected boolean start(Producer p) {
		p.start();
		// Returns whether the producer reports itself started; the parent's `getProducer` calls
		// this but ignores the result.
		return p.isStarted();
	}
	@Override
	protected <T extends Serializable> SendResult send(String key, Producer producer, String topic, String tag, T data, MQSendMethod sendMethod, long time) throws BaseException {
		SendResult sendResult = null;
		Message msg = getMessageBodyConverter().createMessage(topic, tag, data);
		// When no key is given, the current time formatted by `DateUtil.dateToStrLong` becomes the
		// message key.
		msg.setKey(StringUtils.isBlank(key) ? DateUtil.dateToStrLong(new Date()) : key);
		try {
			Trace.log("ACTION", 1, "发送Normal MQ信息：topic: {}, tag: {}, key: {}, body: {}", topic, tag, msg.getKey(), data);
			switch (sendMethod) {
			case SYNC:
				// Only the SYNC branch assigns `sendResult`, so every other send method returns
				// null.
				sendResult = producer.send(msg);
				Trace.log("ACTION", 1, "MQ send SYNC success: {}", sendResult.getMessageId());
				break;
			case ASYNC:
				producer.sendAsync(msg, new SendCallback() {
				@Override
				public void onSuccess(final SendResult sendResult) {
					Trace.log("ACTION", 1, "MQ send ASYNC success: topic: {}, tag: {}, key: {}, messageId: {}", 
							sendResult.getTopic(), tag, msg.getKey(), sendResult.getMessageId());
				}
	
				@Override
				public void onException(OnExceptionContext context) {
					Trace.log("ACTION", 1, "MQ send ASYNC exception, topic: {}, tag: {}, key: {}, messageId:{}, exception:{}",
							context.getTopic(), tag, msg.getKey(), context.getMessageId(), context.getException());
				}
	
	});
				// This line only records the hand-off to the client. The callbacks above log the
				// real outcome later, and their failures never reach this method's caller.
				Trace.log("ACTION", 1, "MQ send ASYNC success. waiting for callback. messageId:{}", msg.getMsgID());
				break;
			case ONEWAY:
				producer.sendOneway(msg);
				Trace.log("ACTION", 1, "MQ send ONEWAY success. messageId:{}", msg.getMsgID());
				break;
			case DELAY:
				// Here `time` is relative: with `time` 5000, delivery starts at the current time
				// plus 5000 ms.
				msg.setStartDeliverTime(System.currentTimeMillis()+time);
				producer.send(msg);
				Trace.log("ACTION", 1, "MQ send DELAY success. messageId:{}", msg.getMsgID());
				break;
			case DEFINITE:
				// Here `time` is already an absolute epoch-millisecond instant, as produced by
				// `getDeliverTime`.
				msg.setStartDeliverTime(time);
				producer.send(msg);
				Trace.log("ACTION", 1, "MQ send DEFINITE success. messageId:{}", msg.getMsgID());
				break;
			// TRANSACTION lands here. The BaseRuntimeException it throws is caught by the
			// RuntimeException handler below and becomes the same MQEC0001 ActionException.
			default:
				throw new BaseRuntimeException("MQ send ["+sendMethod+"] not found.");
			}
		} catch (ONSClientException e) {
			// Both handlers throw an identical ActionException without attaching the cause, so the
			// underlying error appears only in this log line.
			Trace.log("ACTION", 3, "Normal MQ发送失败: {}", e);
			throw new ActionException("MQEC0001", "发送MQ普通消息出错");
		} catch (RuntimeException e) {
			Trace.log("ACTION", 3, "Normal MQ发送失败: {}", e);
			throw new ActionException("MQEC0001", "发送MQ普通消息出错");
		}
		return sendResult;
	}
}
