/*
 * Builds the body of a normal MQ message from a flow DataMap. When a mapping id is given,
 * FieldMappingUtil.format fills mqBody, and any failure there is rethrown as DataChangeException.
 * Without a mapping id, a commonSendMapping bean is applied if the Spring context has one, and a
 * missing or failing bean is only logged. Then the fields named in sendFields, or every DataMap
 * key when sendFields is blank, are copied into the same mqBody.
 */
package com.tellelio.special.action.mq;

import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.DataChangeException;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.special.inout.CommonSendMapping;
import com.tellelio.special.utils.FieldMappingUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class ContextFieldsSendNormalMQAction extends com.tellelio.aliyun.action.mq.ContextFieldsSendNormalMQAction {

    @Override
    @SuppressWarnings("unchecked")
    protected void createMsgData(HashMap<String, Object> mqBody, DataMap dataMap,
                                 String mappingId, String sendFields) throws DataChangeException {
        if (StringUtils.hasText(mappingId)) {
            try {
                FieldMappingUtil.format(mappingId, dataMap, mqBody);
            }catch(Exception e){
                Trace.logWarn("ACTION", "发送普通MQ消息前，进行字段映射出错。", e);
                // Wrapping in DataChangeException lets the failure leave this method through its
                // declared exception type.
                throw new DataChangeException(e);
            }
        } else {
            CommonSendMapping<Map<String, Object>> commonSendMapping;
            // 尝试通过commonSendMapping bean映射
            try {
                commonSendMapping = SpringContextsUtil.getBean("commonSendMapping", CommonSendMapping.class);
                if (null != commonSendMapping) {
                    commonSendMapping.mapping(dataMap, mqBody);
                } else {
                    Trace.logInfo("DATA", "Not definded CommonSendMapping bean to mapping fields. exception:{}");
                }
            }catch(Exception e){
                Trace.logInfo("DATA", "when get CommonSendMapping bean no found", e.getMessage());
            }

            // The copy runs whether or not the bean mapping happened, and it writes into the same
            // mqBody after the bean mapping.
            Collection<String> fieldList = null;
            if (StringUtils.hasText(sendFields)) {
                fieldList = getFieldList(sendFields);
            } else {
                fieldList = dataMap.keySet();
            }

            if (null != fieldList && !fieldList.isEmpty()) {
                Trace.logDebug("DATA", "没mapping，要发送这些字段: {}", fieldList.toArray());

                // Each field is copied under its own name. A field listed in sendFields but absent
                // from the DataMap is passed on with whatever dataMap.get returns for it.
                for (String field : fieldList) {
                    ContextMapChangeUtil.putDataElement2Map(mqBody, field, dataMap.get(field));
                }
            }
        }
    }
}
