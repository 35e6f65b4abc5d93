/*
 * Base for transaction back-check handlers. check marks the message body as in progress to reject
 * concurrent duplicates, reads bodies without decryption, and turns the subclass's doCheck result
 * into commit or rollback.
 */
package com.tellelio.aliyun.mq.checker;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.tellelio.aliyun.exception.RedoException;
import com.tellelio.aliyun.mq.handler.MessageDefendRedoHandler;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

public abstract class AbstractTransactionChecker<T extends Serializable> extends MessageDefendRedoHandler<T> implements LocalTransactionChecker {

	@Override
	protected T getBody(Message msg) {
		// The body is read without decryption.
		return super.getBody(msg, false);
	}

	/**
	 * 真正进行MQ回查服务的方法。
	 * @param msg 消息对象
	 * @return 用于MQTransaction的回查标识，true为提交，false为回滚。
	 * @throws Exception
	 */
	protected abstract boolean doCheck(Message msg) throws Exception;

	public TransactionStatus check(Message msg) {

		// Stays Unknow when the message is a duplicate or doCheck throws, leaving the outcome
		// open.
		TransactionStatus result = TransactionStatus.Unknow;

		try {
			markDoing(msg);
			result = doCheck(msg) ? TransactionStatus.CommitTransaction : TransactionStatus.RollbackTransaction;
			stopDoing(msg);
		} catch(RedoException e){
			Trace.logInfo("MESSAGE", "MQ {} >> no need to handle this redo message. ignore it is OK. messageId:{}", this.getClass().getName(), msg.getMsgID());
		} catch (Exception e) {
			Trace.logError("MESSAGE", "MQ回查失败，errorMessage: {}", e);
			// Clears the mark after a failure, so a later check of the same body is not rejected
			// as a duplicate.
			stopDoing(msg);
		}

		return result;
	}
}
