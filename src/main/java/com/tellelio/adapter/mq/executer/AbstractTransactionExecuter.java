/*
 * Runs the sender's local transaction for a transactional message. The sender passes its step
 * config and data map as arg. executerBid in the config names the BL to run on that data map, and
 * executerResultField names the field the result is judged by. executeTx maps the outcome to 0
 * commit, 1 rollback or 2 unknown.
 */
package com.tellelio.adapter.mq.executer;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyPicker;
import com.tellelio.aliyun.utils.BlExecuteUtil;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;

import java.io.Serializable;

/**
 * 事务消息本地事务执行器父类：在发送方的数据集合上执行executerBid的BL，以executerResultField判断事务状态.
 */
public abstract class AbstractTransactionExecuter<M extends Message, D extends Serializable> extends MessageBodyPicker<M, D> {

	/**
	 * @param arg 发送方传入的 {confMap, dataMap}
	 * @return 0提交，1回滚，其它为未知
	 */
	public int executeTx(M msg, Object arg) {
		try {
			return doExecute(this.<D>getBody(msg), arg) ? 0 : 1;
		} catch (Exception e) {
			Trace.logError("MESSAGE", "MQ本地事务[{}]执行失败: {}", msg.getMsgId(), e);
			return 2;
		}
	}

	public boolean doExecute(D data, Object arg) throws Exception {
		// arg must be a DataMap array with the config at index 0 and the data map at index 1.
		// Otherwise the cast or index throws and executeTx returns 2.
		DataMap[] confAndContextMap = (DataMap[]) arg;
		DataMap confMap = confAndContextMap[0];
		return 0 == BlExecuteUtil.execute(confMap.getElementValue("executerBid"), null, confAndContextMap[1],
				confMap.getElementValue("executerResultField"));
	}
}
