/*
 * Deprecated alias keeping the old package for the aliyun ContextFieldsMessageListener.
 */
package com.tellelio.core.mq.listener;

@Deprecated
public class ContextFieldsMessageListener extends com.tellelio.aliyun.mq.listener.ContextFieldsMessageListener {
}
