/*
 * Answers check-backs for transactional messages by running the BL named under MQ_CHECK_BID in the
 * message body. The field named under MQ_CHECK_RESULTFIELD is what BlExecuteUtil judges, and check
 * maps the outcome to 0 commit, 1 rollback or 2 unknown.
 */
package com.tellelio.adapter.mq.checker;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyPicker;
import com.tellelio.aliyun.base.Constants;
import com.tellelio.aliyun.utils.BlExecuteUtil;
import com.tellelio.core.log.Trace;

import java.io.Serializable;
import java.util.Map;

/**
 * 事务消息回查器父类：执行消息体中MQ_check_bid的BL，以MQ_check_resultField判断事务状态.
 */
public abstract class AbstractTransactionChecker<M extends Message, D extends Serializable> extends MessageBodyPicker<M, D> {

	/**
	 * @return 0提交，1回滚，其它为未知
	 */
	public int check(M msg) {
		try {
			return doCheck(this.<D>getBody(msg)) ? 0 : 1;
		} catch (Exception e) {
			Trace.logError("MESSAGE", "MQ回查[{}]失败: {}", msg.getMsgId(), e);
			// Any exception from getting the body, casting it or running the BL gives 2, not
			// rollback.
			return 2;
		}
	}

	@SuppressWarnings("unchecked")
	public boolean doCheck(D data) throws Exception {
		Map<String, Object> body = (Map<String, Object>) data;
		// The body must be a Map and serves as the BL's data. Only a result of 0 from
		// BlExecuteUtil.execute counts as commit.
		return 0 == BlExecuteUtil.execute((String) body.get(Constants.MQ_CHECK_BID), null, body,
				(String) body.get(Constants.MQ_CHECK_RESULTFIELD));
	}
}
