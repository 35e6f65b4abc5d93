/*
 * Deprecated alias keeping the old package for the aliyun SendMQAction.
 */
package com.tellelio.core.flow.action.mq;

@Deprecated
public class SendMQAction extends com.tellelio.aliyun.action.mq.SendMQAction {
}
