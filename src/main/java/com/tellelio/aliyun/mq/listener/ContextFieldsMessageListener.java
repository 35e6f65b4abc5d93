/*
 * Concrete form of the abstract MessageListener whose execute forwards the handler config and data
 * unchanged to the inherited implementation.
 */
package com.tellelio.aliyun.mq.listener;

import java.util.Map;

/**
* @ClassName: ContextFieldsMessageListener.java
* @Description: MQ消息处理器.
 * handler返回0,消息成功消费
 * handler返回非0,会自动重试消费
 */
public class ContextFieldsMessageListener extends MessageListener {
	
	@Override
	public int execute(Map<String, Object> handlerConf, Map<String, Object> data) throws Exception{
		return super.execute(handlerConf, data);
	}

}
