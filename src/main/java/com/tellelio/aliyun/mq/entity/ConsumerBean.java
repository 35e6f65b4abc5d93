/*
 * Wraps the Aliyun ONS ConsumerBean so that it starts only when the systemConf bean selects Aliyun
 * MQ through its mqType setting; otherwise start is skipped with a warning.
 */
package com.tellelio.aliyun.mq.entity;

import com.tellelio.adapter.mq.entity.Consumer;
import com.tellelio.core.base.SystemConf;
import com.tellelio.core.exception.BaseRuntimeException;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;

import org.springframework.util.StringUtils;

/**
* @ClassName: ConsumerBean.java
* @Description: 消费者
*
 */
public class ConsumerBean extends com.aliyun.openservices.ons.api.bean.ConsumerBean implements Consumer{
    	
	@Override
	public void subscribe(String topic, String subExpression, Object listener)
			throws Exception {
		
	}
	
	public void start(){
		SystemConf systemConf = (SystemConf)SpringContextsUtil.getBean("systemConf");
		//判断用哪个mq
		String mqType = systemConf.getStringConfByKey("mqType", null);
		// A missing or blank mqType is treated as a configuration error, so startup fails with a
		// BaseRuntimeException instead of being skipped.
		if(!StringUtils.hasText(mqType)){
			throw new BaseRuntimeException("mqType value was not definded. Please set a default value in systemConf first.");
		}
		// The comparison trims and ignores case, so " MQ " also starts the consumer; any other
		// value returns without calling super.start.
		if(!"mq".equalsIgnoreCase(mqType.trim())){
			Trace.logWarn("COMMON", "rocketmq consumer start fail. Because mqType is not mq, using {}.", mqType);
			return;
		}
		Trace.logInfo("COMMON", "******************** 判断为是使用Aliyun MQ，开始初始化消费者 *********************");
		super.start();
		Trace.logInfo("COMMON", "******************** mq consumer started.");
	}

}
