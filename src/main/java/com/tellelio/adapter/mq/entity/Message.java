/*
 * Minimal view of an MQ message: its id and its tag.
 */
package com.tellelio.adapter.mq.entity;

/**
 * MQ消息.
 */
public interface Message {

	String getMsgId();

	String getTag();
}
