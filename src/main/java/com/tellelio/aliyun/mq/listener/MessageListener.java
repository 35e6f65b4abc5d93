/*
 * Adapts the Aliyun ONS MessageListener callback to the shared adapter listener. Each delivered
 * message is converted to this module's Message and handed to the inherited consumer along with
 * the consume context. The result becomes an Action, which is logged together with the message.
 */
package com.tellelio.aliyun.mq.listener;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.listener.AbstractMessageListener;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

/**
* @ClassName: MessageListener.java
* @Description: 消息监听器
*
 */
public abstract class MessageListener extends AbstractMessageListener<Message, Serializable> implements com.aliyun.openservices.ons.api.MessageListener{
	
	@Override
	public Action consume(com.aliyun.openservices.ons.api.Message message,
			ConsumeContext context) {
		Action executeAction = Action.ReconsumeLater;
		Message msg = convertMessage(message, com.tellelio.aliyun.mq.entity.Message.class);
		int result = consumer(msg, context);
		// Only 0 acknowledges the message; any other result asks the broker to deliver it again
		// later.
		executeAction = result == 0 ?  Action.CommitMessage : Action.ReconsumeLater;
		Trace.logInfo("DATA", "消费结果:{}, msg: {}", executeAction, msg);
		return executeAction;
	}

}
