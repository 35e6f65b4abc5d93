/*
 * Adapts the Aliyun ONS LocalTransactionChecker callback to the shared adapter checker. The
 * incoming broker message is converted to this module's Message type and passed to the inherited
 * check. The integer result is then mapped to a TransactionStatus, which is logged and returned to
 * the broker.
 */
package com.tellelio.aliyun.mq.checker;

import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.tellelio.adapter.mq.checker.AbstractTransactionChecker;
import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

/**
* @ClassName: TransactionChecker.java
* @Description: 事务消息回查器，将回查结果转换为事务状态
*
 */
public abstract class TransactionChecker <Data extends Serializable>	
extends AbstractTransactionChecker<Message, Data> implements LocalTransactionChecker{
	
	@Override
	public TransactionStatus check(com.aliyun.openservices.ons.api.Message message) {
		TransactionStatus transactionStatus=TransactionStatus.Unknow;
		int result=check(convertMessage(message, com.tellelio.aliyun.mq.entity.Message.class));
		// 0 commits and 1 rolls back; any other value, such as 2 or -1, leaves the status Unknow.
		switch (result) {
			case 0:
				transactionStatus=TransactionStatus.CommitTransaction;
				break;
			case 1:
				transactionStatus=TransactionStatus.RollbackTransaction;
				break;
			default:
				transactionStatus=TransactionStatus.Unknow;
		}
		Trace.logInfo("MESSAGE", "check status:{}", transactionStatus.name());
		return transactionStatus;
	}

}
