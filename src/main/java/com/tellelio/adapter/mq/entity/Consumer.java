/*
 * Minimal MQ consumer: subscribe a listener by topic and expression, then start.
 */
package com.tellelio.adapter.mq.entity;

/**
 * MQ消费者.
 */
public interface Consumer {

	void subscribe(String topic, String subExpression, Object listener) throws Exception;

	void start();
}
