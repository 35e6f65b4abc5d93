/*
 * Base class for actions that publish to Aliyun ONS. It reads common settings (producer name,
 * topic, tag, key, encrypt flag, cid) from the configuration and data maps. It lazily creates
 * producers and caches them in a static map shared by all instances, keyed first by producer type
 * and then by producer name, with the checker name added for transactions. `producerProperties`
 * and `messageBodyConverter` are injected through setters and are needed before `getProducer` or
 * `send` runs. Subclasses implement `start` and `send`; `sendEncrypt` encrypts the body with
 * MQBodyEncrypt and then delegates to `send`.
 */
package com.tellelio.aliyun.action.mq;

import com.aliyun.openservices.ons.api.Admin;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.tellelio.aliyun.mq.encrypt.MQBodyEncrypt;
import com.tellelio.aliyun.mq.handler.MessageBodyConverter;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.util.SpringContextsUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 阿里云发送MQ信息的action的父类
 * 
 */
public abstract class AbstractSendMQAction<P extends Admin> extends AbstractAction {

	/**
	 * 按生产者类型缓存的生产者实例
	 */
	private static ConcurrentMap<ProducerType, ConcurrentMap<String, Admin>> producerMap = new ConcurrentHashMap<ProducerType, ConcurrentMap<String, Admin>>();
	
	/**
	 * ONS client Properties keyed by producer name. `getProducer` looks them up by name, so a name
	 * without an entry passes null to ONSFactory.
	 */
	private Map<String, Properties> producerProperties;
	
	/**
	 * Used by subclass `send` methods to build the ONS Message from topic, tag and body.
	 */
	private MessageBodyConverter  messageBodyConverter;
	
	public Map<String, Properties> getProducerProperties() {
		return producerProperties;
	}
	public void setProducerProperties(Map<String, Properties> producerProperties) {
		this.producerProperties = producerProperties;
	}
	public MessageBodyConverter getMessageBodyConverter() {
		return messageBodyConverter;
	}
	public void setMessageBodyConverter(MessageBodyConverter messageBodyConverter) {
		this.messageBodyConverter = messageBodyConverter;
	}
	
	/**
	 * 获取生产者名称
	 * @param confMap
	 * @return
	 */
	protected String getProducer(DataMap confMap) {
		return confMap.getElementValue("producer");
	}
	/**
	 * 获取主题
	 * @param confMap
	 * @param dataMap
	 * @return
	 */
	protected String getTopic(DataMap confMap, DataMap dataMap) {
		return getConfValue("topic", dataMap, confMap);
	}
	/**
	 * 获取标签
	 * @param confMap
	 * @param dataMap
	 * @return
	 */
	protected String getTag(DataMap confMap, DataMap dataMap) {
		return getConfValue("tag", dataMap, confMap);
	}
	/**
	 * 获取key，未配置时返回null
	 * @param confMap
	 * @param dataMap
	 * @return
	 */
	protected String getKey(DataMap confMap, DataMap dataMap) {
		// The key is resolved only when the configuration declares it. A null result makes the
		// senders fall back to a timestamp key.
		if(confMap.containsKey("key")){
			return getConfValue("key", dataMap, confMap);
		}
		return null;
	}
	/**
	 * 是否加密MQ消息体
	 * @param confMap
	 * @return
	 */
	protected boolean needEncrypt(DataMap confMap) {
		// Only the exact lowercase string "true" enables encryption; "TRUE" or "yes" leave it off.
		return "true".equals(confMap.getElementValue("encrypt"));
	}
	
	/**
	 * 获取请求流水号
	 * @param dataMap
	 * @return
	 */
	protected String getCid(DataMap dataMap) {
		return dataMap.getElementValue("cid");
	}
	
	/**
	 * 获取MQ producer，懒加载并缓存
	 * @param producer 生产者名称
	 * @return
	 */
	protected P getProducer(ProducerType type, String producer, String ... checker) throws ActionException{
		ConcurrentMap<String, Admin> mqProducerMap = producerMap.get(type);
		if(null == mqProducerMap) {
			// Creates the inner per-type cache the first time a producer of this type is
			// requested.
			producerMap.put(type, new ConcurrentHashMap<String, Admin>());
			mqProducerMap = producerMap.get(type);
		}
		//事务的生产者需要检查器，所以生成事务的生产者时放到key中以使用不同的事务的生成者。
		String key = producer;
		// Transaction producers are keyed as "name-checker", so producer "P1" with checker "chk"
		// is cached under "P1-chk". The same properties with different checker beans therefore
		// yield separate producers, while normal producers are keyed by name alone.
		if (ProducerType.TRANSACTION == type && null != checker && checker.length > 0) {
			key = key + "-" + checker[0];
		}
		//从缓存中获取生产者
		P p = (P)mqProducerMap.get(key);
		if(null == p){
			if(ProducerType.TRANSACTION == type) {
				//从spring中获取检查器Bean，考虑到checker有可能有多中配置，所以值需要从配置中获取。
				if(null == checker || checker.length == 0 || null == checker[0]){
					throw new ActionException("创建事务MQ生产者时，未指定回查的checker");
				}
				// `checker[0]` is a Spring bean name, resolved here to the LocalTransactionChecker
				// that ONS calls back to check pending transactions.
				LocalTransactionChecker c = (LocalTransactionChecker)SpringContextsUtil.getBean(checker[0]);
				p = (P) ONSFactory.createTransactionProducer(producerProperties.get(producer), c);
			}
			else {
				p = (P) ONSFactory.createProducer(producerProperties.get(producer));
			}
			// The producer is cached before it is started, so later calls with the same key reuse
			// this instance.
			mqProducerMap.put(key, p);
		}
		// A producer that reports itself closed is started here, on its first use or again after
		// it has been closed. The boolean from `start` is not checked.
		if(p.isClosed()){
			start(p);
		}
		return p;
	}
	
	protected abstract boolean start(P p) ;
	
	protected abstract <T extends Serializable> SendResult send(String key, P producer, String topic, String tag, T data, MQSendMethod sendMethod, long time) throws BaseException ;
	
	protected <T extends Serializable> SendResult sendEncrypt(String key, P producer, String topic, String tag, T data, MQSendMethod sendMethod, long time) throws BaseException {
		return send(key, producer, topic, tag, MQBodyEncrypt.encrypt(data), sendMethod, time);
	}
	
	public static enum ProducerType {
		NORMAL(1, "普通"), TRANSACTION(2, "事务");
		private Integer value;
		private String name;
		ProducerType(Integer value, String name) {
			this.value = value;
			this.name = name;
		}
		public Integer getValue() {
			return value;
		}
		public String getName() {
			return name;
		}
		/**
		 * Only the TRANSACTION send method maps to a transaction producer; every other method uses
		 * NORMAL.
		 */
		public static ProducerType get(MQSendMethod sendMethod) {
			switch (sendMethod) {
			case TRANSACTION: return TRANSACTION;
			default: return NORMAL;
			}
		}
	}
	
	public static enum MQSendMethod {
		SYNC(1, "同步"), ASYNC(2, "异步"), ONEWAY(3, "单向"), DELAY(4, "延时"), DEFINITE(5, "定时"), TRANSACTION(6, "事务");
		private Integer value;
		private String name;
		MQSendMethod(Integer value, String name) {
			this.value = value;
			this.name = name;
		}
		public Integer getValue() {
			return value;
		}
		public String getName() {
			return name;
		}
		/**
		 * Unknown codes, including 0, fall back to SYNC. Passing a null Integer would throw a
		 * NullPointerException when the switch unboxes it.
		 */
		public static MQSendMethod get(Integer value) {
			switch (value) {
			case 1: return SYNC;
			case 2: return ASYNC;
			case 3: return ONEWAY;
			case 4: return DELAY;
			case 5: return DEFINITE;
			case 6: return TRANSACTION;
			default: return SYNC;
			}
		}
		public static MQSendMethod get(String value) {
			// `NumberUtils.toInt` returns 0 for null, blank or non-numeric text, so "4" gives
			// DELAY and "x" gives SYNC.
			return get(NumberUtils.toInt(value));
		}
	}
}
