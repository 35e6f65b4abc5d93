/*
 * Creates, caches and starts ONS message producers, and sends messages through them either as
 * plain messages (sync, async, oneway, delayed or at a set time) or as transactional messages.
 * Producers live in a static two-level map keyed first by producer type and then by producer name,
 * or by name plus checker for transactional ones. The map is shared by every instance and filled
 * lazily under double-checked locking. Callers first get a sender from getSender and then pass it
 * to send or sendTx, which cast it to Producer or TransactionProducer respectively.
 */
package com.tellelio.aliyun.mq;

import com.aliyun.openservices.ons.api.Admin;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.tellelio.adapter.mq.SendHandle;
import com.tellelio.aliyun.action.mq.AbstractSendMQAction.MQSendMethod;
import com.tellelio.aliyun.action.mq.AbstractSendMQAction.ProducerType;
import com.tellelio.aliyun.base.Constants;
import com.tellelio.aliyun.mq.entity.Message;
import com.tellelio.aliyun.mq.executer.TransactionExecuter;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DateUtil;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * @note MQ发送器
 */
@Component("mqHandle")
@Lazy(true)
public class MqSendHandle extends SendHandle<Admin, Message> {

	public static final String MQ_NAME = "mq";
	public String getMqName() {
		return MQ_NAME;
	}

	// key：生产者类型（普通MQ生产者 / 事务型的MQ生产者）
	// value：生产者实例集合
	protected static ConcurrentMap<ProducerType, ConcurrentMap<String, Admin>> producerMap = new ConcurrentHashMap<ProducerType, ConcurrentMap<String, Admin>>();



	/**
	 * 用户对ONSProducer或者ONSTransactionProducer的配置集合.
	 */
	@Autowired(required=false)
	@Qualifier("producerProperties")
	private Map<String, Properties> producerProperties = null;

	/**
	 * 关闭实例.
	 */
	public void shutdown() {
		// A type's inner map exists only after getSender has been called for that type, hence the
		// null checks.
		ConcurrentMap<String, Admin> normalProducers = producerMap.get(ProducerType.NORMAL);
		ConcurrentMap<String, Admin> transactionProducers = producerMap.get(ProducerType.TRANSACTION);

		// The casts rely on NORMAL entries being Producers and TRANSACTION entries being
		// TransactionProducers. Entries are not removed, so a later start() call finds the same
		// instances again.
		if (normalProducers != null)
			for(Admin producer : normalProducers.values())
				((Producer)producer).shutdown();

		if (transactionProducers != null)
			for(Admin producer : transactionProducers.values())
				((TransactionProducer)producer).shutdown();
	}


	
	
	/**
	 * @return 返回 producerProperties.
	 */
	public Map<String, Properties> getProducerProperties() {
		// Injection is optional, so when nothing was injected the map is looked up once from the
		// Spring bean "producerProperties" and kept.
		if (producerProperties == null) {
			synchronized (this) {
				if (producerProperties == null) {
					producerProperties = (Map<String, Properties>)SpringContextsUtil.getBean("producerProperties");
				}
			}
		}
		return producerProperties;
	}

	/**
	 * @param producerProperties 设置 producerProperties.
	 */
	public void setProducerProperties(Map<String, Properties> producerProperties) {
		this.producerProperties = producerProperties;
	}

	/**
	 * 取得对应事务处理的本地执行子.
	 * 
	 * @param confMap
	 * @return
	 */
	public static String getExecuter(DataMap confMap) {
		return confMap.getElementValue(Constants.FIELDMAPPING_EXECUTER);
	}


	/** 
	 * 根据配置生成生产者实例.
	 * 
	 * @param sendMethod
	 * @param producer
	 * @return
	 * @throws BaseException
	 */
	@Override
	public Admin getSender(MQSendMethod sendMethod, String producer) throws BaseException {
		// The producer type is derived from the send method, so each kind of sending gets its own
		// cache.
		ProducerType type = ProducerType.get(sendMethod);

		// 根据生产者类型，获取配置集合
		ConcurrentMap<String, Admin> mqProducerMap = producerMap.get(type);
		if (mqProducerMap == null) {
			synchronized (producerMap) {
				// The map is re-read inside the lock so that two racing threads do not both put a
				// fresh inner map, which would drop producers the other thread had cached.
				mqProducerMap = producerMap.get(type);
				if (mqProducerMap == null) {
					producerMap.put(type, new ConcurrentHashMap<String, Admin>());
					mqProducerMap = producerMap.get(type);
				}
			}
		}

		Admin admin = mqProducerMap.get(producer);
		if (admin == null) {
			synchronized (mqProducerMap) {
				admin = mqProducerMap.get(producer);
				if (admin == null) {
					// The name selects that producer's Properties from the configuration map, and
					// the factory builds one producer per name.
					admin = ONSFactory.createProducer(getProducerProperties().get(producer));
					mqProducerMap.put(producer, admin);
				}
			}
		}

		// This runs on every call, but start() only acts on a closed producer, so repeated calls
		// do no extra work.
		start(admin);

		return admin;
	}

	@Override
	public Admin getSender(MQSendMethod sendMethod, String producer, String checker) throws BaseException {
		ProducerType type = ProducerType.get(sendMethod);

		// 根据生产者类型，获取配置集合
		ConcurrentMap<String, Admin> mqProducerMap = producerMap.get(type);
		if (mqProducerMap == null) {
			synchronized (producerMap) {
				mqProducerMap = producerMap.get(type);
				if (mqProducerMap == null) {
					producerMap.put(type, new ConcurrentHashMap<String, Admin>());
					mqProducerMap = producerMap.get(type);
				}
			}
		}

		// With producer "P1" and checker "chk" the key is "P1-chk", so the same producer settings
		// paired with different checkers give separate producers. A null producer appears in the
		// key as "null".
		String key=new StringBuilder(String.valueOf(producer)).append("-").append(checker).toString();
		Admin admin = mqProducerMap.get(key);
		if (admin == null) {
			// The checker is validated only when a new producer has to be built, so no producer
			// with a blank checker is ever cached.
			if(!StringUtils.hasText(checker)) throw new BaseException("创建事务MQ生产者时，未指定回查的checker");
			synchronized (mqProducerMap) {
				admin = mqProducerMap.get(key);
				if (admin == null) {
					// The checker bean is found in Spring under the name that leftPadMqName
					// derives from the configured checker.
					LocalTransactionChecker checkerBean = (LocalTransactionChecker) SpringContextsUtil.getBean(leftPadMqName(checker));
					admin = ONSFactory.createTransactionProducer(getProducerProperties().get(producer),checkerBean);
					mqProducerMap.put(key, admin);
				}
			}
		}
		start(admin);
		return admin;
	}
	
	protected boolean start(Admin admin) {
		// Only a closed producer is started, and the return value, the producer's started state,
		// is ignored by both getSender methods.
		if(admin.isClosed()){
			if(admin instanceof Producer)
				((Producer)admin).start();
			else if(admin instanceof TransactionProducer)
				((TransactionProducer)admin).start();
		}

		return admin.isStarted();
	}
	
	/**
	 * 普通MQ发送
	 *
	 * @param topic
	 * @param tag
	 * @param data
	 * @param sendMethod
	 * @throws BaseException
	 */
	@Override
	public <Data extends Serializable> Message send(Admin sender, String key, String topic, String tag, 
			Data data, MQSendMethod sendMethod, final long time)
					throws BaseException {

		// 返回的参数
		SendResult sendResult = null;

		// 创建消息体
		Message msg = createMessage(topic, tag, data);
		// 未指定KEY时按当前时间生成
		msg.setKey(StringUtils.hasText(key) ? key : DateUtil.dateToStrLong(new Date()));

		Trace.log("ACTION", 1, "发送Normal MQ信息：topic: {}, tag: {}, key: {}, body: {}", topic, tag, msg.getKey(), data);
		 
		// 发送消息，最多尝试三次		
		int retryTimes = 2;
		Exception exception = null;
		// The loop makes three attempts in all. After a first failure, 2 > 0 and then 1 > 0 allow
		// two retries, and 0 > 0 ends the loop. A success sets the counter to 0 first, so the loop
		// stops at once.
		do {
			try {
				// This is reset so that the log below never shows a result left over from an
				// earlier failed attempt.
				sendResult = null;
				switch(sendMethod) {
				case SYNC:
					sendResult = ((Producer)sender).send(msg);
					Trace.log("ACTION", 1, "MQ send SYNC success, messageId: {}", sendResult.getMessageId());
					break;
				case ASYNC:
					((Producer)sender).sendAsync(msg, new SendCallback() {
						@Override
						public void onSuccess(SendResult sendResult) {
							Trace.log("ACTION", 1, "MQ send ASYNC success: topic: {}, tag: {}, key: {}, messageId: {}",
									msg.getTopic(), tag, msg.getKey(), sendResult.getMessageId());
						}

						@Override
						public void onException(OnExceptionContext context) {
							Trace.log("ACTION", 1, "MQ send ASYNC exception, topic: {}, tag: {}, key: {}, messageId:{}, exception:{}",
									context.getTopic(), tag, msg.getKey(), context.getMessageId(), context.getException());
						}
					});
					// An ASYNC send counts as successful once it is handed off. A later failure
					// reaches only the callback log and never triggers a retry or an exception.
					Trace.log("ACTION", 1, "MQ send ASYNC success. waiting for callback. messageId:{}", msg);
					break;
				case ONEWAY:
					((Producer)sender).sendOneway(msg);
					Trace.log("ACTION", 1, "MQ send ONEWAY success. messageId:{}", msg.getMsgId());
					break;
				case DELAY:
					// For DELAY, time is an interval relative to now: a time of 5000 means
					// delivery about 5 seconds after sending.
					msg.setStartDeliverTime(System.currentTimeMillis() + time);
					sendResult = ((Producer)sender).send(msg);
					Trace.log("ACTION", 1, "MQ send DELAY success. messageId:{}, delay:{}", sendResult.getMessageId(), time);
					break;
				case DEFINITE:
					// For DEFINITE, time is taken as an absolute epoch-milliseconds delivery
					// moment.
					msg.setStartDeliverTime(time);
					sendResult = ((Producer)sender).send(msg);
					Trace.log("ACTION", 1, "MQ send DEFINITE success. messageId:{}, delay:{}", sendResult.getMessageId(), System.currentTimeMillis() - time);
					break;
				default:
					// This exception is thrown inside the try, so an unknown method is still
					// attempted three times before it surfaces as an ActionException.
					throw new BaseRuntimeException("MQ send [" + sendMethod + "] not found.");
				}
				// Clearing the stored exception keeps an earlier failed attempt from making the
				// method throw after a later success.
				retryTimes = 0;
				exception = null;
				Trace.logInfo("ACTION", "发送完普通MQ消息的sendResult：{}", sendResult);
			} catch(Exception e) {
				// The logged count is the number of retries left: 2, then 1, then 0.
				Trace.logError("ACTION", "Normal MQ发送失败，最多还会重试{}次, exception:{}", retryTimes, e);
				exception = e;
			}
		} while(retryTimes-- > 0);

		// Only the last attempt's exception is wrapped, under code MQEC0001.
		if(exception != null) {
			throw new ActionException("MQEC0001", "发送MQ普通消息出错", exception);
		}

		return msg;
	}

	/**
	 * 事务MQ发送
	 *
	 * @param topic
	 * @param tag
	 * @param data
	 * @param sendMethod
	 * @throws BaseException 
	 */
  @Override
  public <Data extends Serializable> Message sendTx(Admin sender, String key, String topic, String tag, Data data,
			MQSendMethod sendMethod, final long time, DataMap[] txData) throws BaseException {
		//返回的参数
		SendResult sendResult = null;
		
		// 创建消息体
		Message msg = createMessage(topic, tag, data);
		// As with plain sends, a blank key is replaced by the current time as a string.
		msg.setKey(StringUtils.hasText(key) ? key : DateUtil.dateToStrLong(new Date()));
		
		try{
			Trace.logInfo("ACTION", "发送Transaction MQ信息：topic: {}, tag: {}, key: {}, body: {}", topic, tag, msg.getKey(), data);
			
			// The first element of txData must be the configuration holding the "executer" entry.
			// An empty array fails here and is wrapped below, and the whole array is passed on to
			// the executer as its argument.
			DataMap confMap = txData[0];
			// 取得执行用MQ事务处理的处理者的beanId
			String executerName = getExecuter(confMap);
			// 根据执行者的命名，取得对应MQ中执行者实例的beanName
			String executer = leftPadMqName(executerName);
			// 根据执行者的beanName，取到事务执行用的bean实例
			LocalTransactionExecuter localTransactionExecuter = SpringContextsUtil.getBean(executer,TransactionExecuter.class);

			// 发送消息
			sendResult = ((TransactionProducer)sender).send(msg, localTransactionExecuter, txData);
			// Java asserts run only when assertions are enabled, so normally this check does
			// nothing.
			assert sendResult != null;
			Trace.logInfo("ACTION", "发送完事务MQ消息的sendResult：{}", sendResult);
		}catch(Exception e){
			// Unlike plain sends there is no retry: any failure, including a missing executer
			// bean, is wrapped at once under code MQEC0001.
			Trace.logWarn("ACTION", "Transaction MQ发送失败，直接回滚: ", e);
			throw new ActionException("MQEC0001", "发送MQ事务消息出错", e);
		}
		return msg;
	}
}
