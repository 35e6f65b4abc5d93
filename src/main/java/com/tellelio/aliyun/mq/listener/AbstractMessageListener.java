/*
 * Consumes MQ messages by matching the message tag against each key of tagHandlerMap and, for each
 * match, decoding the body with getBody, marking the message with markDoing, running the
 * subclass's execute with that entry's value map, and clearing the mark with stopDoing. The
 * message is committed only when at least one entry matched and every matched execute returned 0.
 * Otherwise it is handed back for later redelivery. tagHandlerMap must be set before consume runs,
 * because it is iterated without a null check.
 */
package com.tellelio.aliyun.mq.listener;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.tellelio.aliyun.exception.RedoException;
import com.tellelio.aliyun.mq.handler.MessageDefendRedoHandler;
import com.tellelio.core.log.Trace;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMessageListener<T extends Serializable> extends MessageDefendRedoHandler<T> implements MessageListener {
    private Map<String, Map<String, Object>> tagHandlerMap;

    public Map<String, Map<String, Object>> getTagHandlerMap() {
        return tagHandlerMap;
    }

    public void setTagHandlerMap(Map<String, Map<String, Object>> tagHandlerMap) {
        this.tagHandlerMap = tagHandlerMap;
    }

    /**
     * 执行业务逻辑
     *
     * @param contentMap
     * @param bodyData 消息体中的信息
     * @return int 0为成功，否则失败
     * @throws Exception
     */
    protected abstract int execute(Map<String, Object> contentMap, T bodyData) throws Exception;

    /**
     * A '*' anywhere in the expression matches every tag. Otherwise the expression is split on '|'
     * and '\' characters, with a run of them counted as one separator, and each part is trimmed
     * and compared ignoring case: for "TagA || TagB", the tag "taga" matches.
     */
    private boolean tagMatch(String msgKey, String expKey) {
        // 含通配符时匹配所有tag
        if (expKey.indexOf("*") != -1) {
            return true;
        }

        String[] keys = StringUtils.split(expKey, "\\|\\|");
        for (String exp: keys) {
            if (msgKey.equalsIgnoreCase(exp.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Action consume(Message msg, ConsumeContext context) {
        Trace.logInfo("MESSAGE", "Receive topic:{}, tag:{}, msgID:{}, key:{}",
                msg.getTopic(), msg.getTag(), msg.getMsgID(), msg.getKey());
        Trace.logDebug("MESSAGE", "this full Msg:{}", msg);
        // Starts as ReconsumeLater, so a message whose tag matches no entry is returned for
        // redelivery.
        Action executeAction = Action.ReconsumeLater;
        boolean failed = false;

        // 解析处理
        Iterator<Map.Entry<String,Map<String,Object>>> iterator = tagHandlerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,Map<String,Object>> tagHandler = iterator.next();

            // 匹配tag才处理
            if (!tagMatch(msg.getTag(), tagHandler.getKey())) {
                continue;
            }
            // Reset for each entry so that an earlier handler's commit cannot carry over to this
            // one.
            executeAction = Action.ReconsumeLater;
            try {
                T bodyData = getBody(msg);
                Trace.log("MESSAGE", 1, "成功接收到MQ消息：{}", bodyData);
                markDoing(msg);

                // 处理业务, 返回0为成功，否则失败
                if (0 == execute(tagHandler.getValue(), bodyData)) {
                    executeAction = Action.CommitMessage;
                }
                stopDoing(msg);
            } catch (RedoException e) {
                Trace.logInfo("MESSAGE", "MQ MessageListener >> no need to handle this redo message. ignore it is OK. Message Id:{}", msg.getMsgID());
            } catch (Exception e) {
                Trace.log("MESSAGE", 3, "接收MQ消息失败或者执行bl失败，errorMessage: {}", e);
                stopDoing(msg);
            } finally {
                Trace.log("MESSAGE", 1, "处理接收的MQ[{}]消息结果: {}", msg.getKey(), executeAction.name());
            }
            // Once any matched handler has failed, the final result stays ReconsumeLater even if
            // later handlers commit.
            failed = failed || executeAction != Action.CommitMessage;
        }
        return failed ? Action.ReconsumeLater : executeAction;
    }
}
