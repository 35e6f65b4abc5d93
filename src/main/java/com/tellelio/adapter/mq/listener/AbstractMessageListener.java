/*
 * Runs the BL of every handler configuration whose tag expression matches the message tag on the
 * message body, and folds the results into one code. tagHandlerMap must be set before consumer is
 * called; the body is read again for each matching handler.
 */
package com.tellelio.adapter.mq.listener;

import com.tellelio.adapter.mq.entity.Message;
import com.tellelio.adapter.mq.handler.MessageBodyPicker;
import com.tellelio.aliyun.utils.BlExecuteUtil;
import com.tellelio.core.log.Trace;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息监听器父类：按tag匹配tagHandlerMap中的处理配置，以消息体执行其BL（bid、mappingId、stateField）.
 */
public abstract class AbstractMessageListener<M extends Message, D extends Serializable> extends MessageBodyPicker<M, D> {

	/**
	 * Keys are tag expressions and values hold bid, mappingId and stateField for one BL; matching
	 * handlers run in the map's iteration order.
	 */
	private Map<String, Map<String, Object>> tagHandlerMap;

	public Map<String, Map<String, Object>> getTagHandlerMap() {
		return tagHandlerMap;
	}

	public void setTagHandlerMap(Map<String, Map<String, Object>> tagHandlerMap) {
		this.tagHandlerMap = tagHandlerMap;
	}

	/**
	 * tag表达式含*时匹配所有tag，否则以||分割逐个比较.
	 */
	protected boolean tagMatch(String msgTag, String expression) {
		if (expression.indexOf("*") != -1) {
			return true;
		}
		// StringUtils.split takes its second argument as a set of separator characters (backslash
		// and pipe) and merges adjacent ones, so "order||pay" yields "order" and "pay"; the
		// comparison ignores case.
		for (String exp : StringUtils.split(expression, "\\|\\|")) {
			if (exp.trim().equalsIgnoreCase(msgTag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 消费消息.
	 * @return 0为成功，否则失败
	 */
	@SuppressWarnings("unchecked")
	public int consumer(M msg, Object context) {
		// Starting at 1 means a message whose tag matches no handler is reported as failed.
		int result = 1;
		boolean failed = false;
		for (Map.Entry<String, Map<String, Object>> tagHandler : tagHandlerMap.entrySet()) {
			if (!tagMatch(msg.getTag(), tagHandler.getKey())) {
				continue;
			}
			try {
				Map<String, Object> body = (Map<String, Object>) getBody(msg);
				result = execute(tagHandler.getValue(), body) == 0 ? 0 : 1;
				Trace.logInfo("MESSAGE", "MQ消息[{}] tag: {}, body: {}, 处理结果: {}", msg.getMsgId(), msg.getTag(), body, result);
			} catch (Exception e) {
				result = 1;
				Trace.logError("MESSAGE", "处理MQ消息[{}]失败: {}", msg.getMsgId(), e);
			}
			// Once a handler fails or throws, the flag stays set, so a later success cannot turn
			// the message back to 0.
			failed = failed || result != 0;
		}
		return failed ? 1 : result;
	}

	/**
	 * 执行处理配置中的BL.
	 * @return 0为成功，否则失败
	 */
	public int execute(Map<String, Object> handlerConf, Map<String, Object> data) throws Exception {
		return BlExecuteUtil.execute((String) handlerConf.get("bid"), (String) handlerConf.get("mappingId"), data,
				(String) handlerConf.get("stateField"));
	}
}
