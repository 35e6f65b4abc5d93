/*
 * Bridges the Aliyun ONS LocalTransactionExecuter callback to the shared adapter executor. The
 * broker message is converted to this module's Message, and the inherited executeTx runs the local
 * transaction with the caller's arg. The integer outcome becomes the TransactionStatus that is
 * logged and returned to the broker.
 */
package com.tellelio.aliyun.mq.executer;

import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.executer.AbstractTransactionExecuter;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

/**
* @ClassName: TransactionExecuter.java
* @Description: 事务消息执行器
*
*/
public abstract class TransactionExecuter<Data extends Serializable> extends AbstractTransactionExecuter<Message, Data> implements LocalTransactionExecuter {
	
	@Override
	public TransactionStatus execute(com.aliyun.openservices.ons.api.Message msg, Object arg) {
		TransactionStatus transactionStatus = TransactionStatus.Unknow;
		int result = executeTx(this.convertMessage(msg, com.tellelio.aliyun.mq.entity.Message.class), arg);
		// Same mapping as the checker: 0 commits, 1 rolls back, and anything else stays Unknow for
		// a later check-back.
		switch (result) {
			case 0:
				transactionStatus = TransactionStatus.CommitTransaction;
				break;
			case 1:
				transactionStatus = TransactionStatus.RollbackTransaction;
				break;
			default:
				transactionStatus = TransactionStatus.Unknow;
				break;
		}
		Trace.logInfo("MESSAGE", "transactionStatus:{}", transactionStatus.name());
		return transactionStatus;
	}

}
