/*
 * Deprecated alias keeping the old package for the aliyun ContextFieldsSendMQAction.
 */
package com.tellelio.core.flow.action.mq;

@Deprecated
public class ContextFieldsSendMQAction extends com.tellelio.aliyun.action.mq.ContextFieldsSendMQAction {
}
