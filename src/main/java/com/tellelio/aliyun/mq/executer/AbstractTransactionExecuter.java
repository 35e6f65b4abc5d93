/*
 * Base for local transaction executers run when a transactional message is sent. execute marks the
 * message body as in progress, then runs doExecute on a serialized copy of the message with the
 * send-time argument. It maps true to commit and false to rollback. Duplicate or failing runs
 * yield Unknow, and the final status is logged with the message id.
 */
package com.tellelio.aliyun.mq.executer;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.tellelio.aliyun.exception.RedoException;
import com.tellelio.aliyun.mq.handler.MessageDefendRedoHandler;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

public abstract class AbstractTransactionExecuter<T extends Serializable> extends MessageDefendRedoHandler<T> implements LocalTransactionExecuter {

	/**
	 * 真正执行本地事务的方法。
	 * @param msg 要发送的MQ消息的副本
	 * @param arg 执行上下文
	 * @return 用于MQTransaction的回查标识，true为提交，false为回滚。
	 * @throws Exception
	 */
	protected abstract boolean doExecute(Message msg, Object arg) throws Exception;
	
	@Override
	public TransactionStatus execute(Message msg, Object arg) {

		// The id is read up front so that both catch blocks and the final log can use it.
		String msgId = msg.getMsgID();
		TransactionStatus transactionStatus = TransactionStatus.Unknow;
		try {
			markDoing(msg);
			// commons-lang3 clone deep-copies the message through serialization, so changes
			// doExecute makes to its copy do not reach msg.
			boolean isCommit = this.doExecute(SerializationUtils.clone(msg), arg);
			if(isCommit) {
				transactionStatus = TransactionStatus.CommitTransaction;
			}else {
				transactionStatus = TransactionStatus.RollbackTransaction;
			}
			
			stopDoing(msg);
		} catch (RedoException e) {
			Trace.logInfo("MESSAGE", "MQ LocalTransactionExecuter >> no need to handle this redo message. ignore it is OK. Message Id:{}", msgId);
			// Unknow, not rollback, because another run holds the same body.
			transactionStatus = TransactionStatus.Unknow;
		} catch (Exception e) {
			Trace.logError("MESSAGE", "MQ LocalTransactionExecuter >> error Message Id:{}, exception: {}", msgId, e);
			transactionStatus = TransactionStatus.Unknow;
			// Clears the mark after a failure; this is not done for RedoException, since the other
			// run owns the mark.
			stopDoing(msg);
		}

		Trace.logInfo("MESSAGE", "MQ LocalTransactionExecuter >> Message Id:{}, transactionStatus:{}", msgId, transactionStatus.name());
		return transactionStatus;
	}

}
