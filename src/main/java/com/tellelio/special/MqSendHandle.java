/*
 * Builds the HashMap body for plain and transactional MQ messages from a DataMap. When a mapping
 * id is given, FieldMappingUtil fills the body. Without one, an optional commonSendMapping bean
 * maps the base fields first, and then the listed fields, or every DataMap key, are copied in
 * through ContextMapChangeUtil. The transactional variant first puts the check bid and
 * result-field name under Constants keys.
 */
package com.tellelio.special;

import com.tellelio.aliyun.base.Constants;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.DataChangeException;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.core.util.StringUtil;
import com.tellelio.special.inout.CommonSendMapping;
import com.tellelio.special.utils.FieldMappingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class MqSendHandle extends com.tellelio.aliyun.mq.MqSendHandle {
	
	
	/**
	 * Splits a list joined with double pipes; for example, "a||b||c" gives [a, b, c]. Null or
	 * blank input gives an empty list, an inner empty segment such as the one in "a||||b" is kept
	 * as "", and trailing empty segments are dropped by split.
	 */
	public List<String> getFieldList(String fieldsNames){
		
		List<String> list = new ArrayList<String>();
		
		if (StringUtil.hasText(fieldsNames)) {
			
			String[] fields = fieldsNames.split("\\|\\|");
			for (String field :fields) {
				
				list.add(field);
			}
			
			return list;
			
		}else{
			
			return list;
		}
		
	}

	/**
	 * The mapping-id route and the pass-through route exclude each other: when a mapping id is
	 * given, neither commonSendMapping nor sendFields is used.
	 */
	public HashMap<String,Object> createMsgData(DataMap dataMap,String mappingId,String sendFields)
			throws DataChangeException {
		HashMap<String,Object> mqBody = new HashMap<String,Object>();
		
		if (StringUtils.hasText(mappingId)) {
			// A mapping failure is logged and rethrown as DataChangeException, which stops the
			// message from being built.
			try {
				FieldMappingUtil.format(mappingId, dataMap, mqBody);
			}catch (Exception e) {
				Trace.logWarn("ACTION", "发送普通MQ消息前，进行字段映射出错。", e);
				throw new DataChangeException(e);
			}
		}else{
		
			// 先做基本交易数据字段映射，不需要进行格式化
			try {

				// Errors from the bean lookup and from the mapping are both caught and only
				// logged, so the body still gets the pass-through fields.
				@SuppressWarnings("unchecked")
				CommonSendMapping<Map<String, Object>> commonSendMapping = SpringContextsUtil.getBean("commonSendMapping",
						CommonSendMapping.class);
				if (commonSendMapping != null) {
					//存在自定义进行基本交易数据字段映射的类
					commonSendMapping.mapping(dataMap, mqBody);
				} else {
					Trace.logInfo("DATA", "Not definded CommonSendMapping bean to mapping fields. exception:{}");
				}
			} catch (Exception e) {
				Trace.logInfo("DATA", "when get CommonSendMapping bean no found", e.getMessage());
			}
			
			
			//进行报文的透传
			
			Collection<String> fieldList = null;
			// With sendFields, only the listed names are copied, so "id||amt" copies id and amt;
			// when sendFields is blank, every key of dataMap is copied.
			if(StringUtils.hasText(sendFields)){
				//只发送指定的字段
				fieldList = getFieldList(sendFields);
			}else{
				fieldList = dataMap.keySet();
			}
			
			if(fieldList != null && !fieldList.isEmpty()){
				Trace.logDebug("DATA", "没mapping，要发送这些字段: {}", fieldList.toArray());
				for(String field : fieldList){
					ContextMapChangeUtil.putDataElement2Map(mqBody, field, dataMap.get(field));
				}
				return mqBody;
			}else{
				return mqBody;
			}
		
		}
			return mqBody;
	}
	/**
	 * 事务消息处理方法
	 * @param dataMap
	 * @param mappingId
	 * @param sendFields
	 * @param checkBid
	 * @param checkResultField
	 * @return
	 * @throws DataChangeException
	 */
	public HashMap<String,Object> createMsgDataTx(DataMap dataMap,String mappingId,String sendFields,String checkBid,String checkResultField)
			throws DataChangeException {
		// These entries are put before any mapping, so both keys appear in every transactional
		// body, even when the mapping adds nothing.
		HashMap<String,Object> mqBody = new HashMap<String,Object>();
		mqBody.put(Constants.MQ_CHECK_BID, checkBid);
		mqBody.put(Constants.MQ_CHECK_RESULTFIELD, checkResultField);
		if (StringUtils.hasText(mappingId)) {
			try {
				FieldMappingUtil.format(mappingId, dataMap, mqBody);
			}catch (Exception e) {
				Trace.logWarn("ACTION", "发送事务MQ消息前，进行字段映射出错。", e);
				throw new DataChangeException(e);
			}
		}else{
		
			// 先做基本交易数据字段映射，不需要进行格式化
			try {

				@SuppressWarnings("unchecked")
				CommonSendMapping<Map<String, Object>> commonSendMapping = SpringContextsUtil.getBean("commonSendMapping",
						CommonSendMapping.class);
				if (commonSendMapping != null) {
					//存在自定义进行基本交易数据字段映射的类
					commonSendMapping.mapping(dataMap, mqBody);
				} else {
					Trace.logInfo("DATA", "Not definded CommonSendMapping bean to mapping fields. exception:{}");
				}
			} catch (Exception e) {
				Trace.logInfo("DATA", "when get CommonSendMapping bean no found", e.getMessage());
			}
			
			
			//进行报文的透传
			
			Collection<String> fieldList = null;
			// Field selection works as in createMsgData: the listed names, or all dataMap keys
			// when sendFields is blank.
			if(StringUtils.hasText(sendFields)){
				//只发送指定的字段
				fieldList = getFieldList(sendFields);
			}else{
				fieldList = dataMap.keySet();
			}
			
			if(fieldList != null && !fieldList.isEmpty()){
				Trace.logDebug("DATA", "没mapping，要发送这些字段: {}", fieldList.toArray());
				for(String field : fieldList){
					ContextMapChangeUtil.putDataElement2Map(mqBody, field, dataMap.get(field));
				}
				return mqBody;
			}else{
				return mqBody;
			}
		
		}
			return mqBody;
	}

	
}
