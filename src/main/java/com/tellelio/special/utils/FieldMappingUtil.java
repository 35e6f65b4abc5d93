/*
 * Runs the same two-step field mapping as the DataMap variant, but the outside side is a plain
 * Map, as passed by executeBlogic. The common mapping bean is optional and its failures are only
 * logged, while the named send or receive definition must exist. unformat also carries MQ_Topic
 * and MQ_Tag from the received map into dataMap.
 */
package com.tellelio.special.utils;

import com.tellelio.core.data.DataElement;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.bean.GroupMap;
import com.tellelio.gateway.bean.MessageDefine;
import com.tellelio.special.inout.CommonReceiveMapping;
import com.tellelio.special.inout.CommonSendMapping;

import java.util.Iterator;
import java.util.Map;

/**
 * 电文字段映射工具类
 * 
 */
public class FieldMappingUtil extends com.tellelio.core.flow.util.FieldMappingUtil {

	/**
	 * <p>
	 * 说明：格式化电文字段
	 */
	public static void format(String mappingId, DataMap dataMap,
			Map<String, Object> inputMap) throws Exception {
		Trace.logDebug("DATA", "字段映射前:{}", dataMap);
		try {
			// Any failure here, including a missing bean, is logged at info level and skipped.
			CommonSendMapping<Map<String, Object>> commonSendMapping = SpringContextsUtil
					.getBean("commonSendMapping", CommonSendMapping.class);
			if (null != commonSendMapping) {
				commonSendMapping.mapping(dataMap, inputMap);
			} else {
				Trace.logInfo("DATA",
						"Not definded CommonSendMapping bean to mapping fields. exception:{}");
			}
		} catch (Exception e) {
			Trace.logInfo("DATA", "when get CommonSendMapping bean no found",
					e.getMessage());
		}

		// For mapping id "acct" this needs bean "acct_send"; a lookup failure propagates to the
		// caller.
		MessageDefine requestMsgDefine = SpringContextsUtil.getBean(mappingId
				+ "_send", MessageDefine.class);
		Iterator<Map.Entry<String, DataElement>> elementIter = requestMsgDefine
				.getElementMap().entrySet().iterator();
		while (elementIter.hasNext()) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();
			if (defineElement instanceof GroupMap) {
				formatGroup(inputMap, dataMap, (GroupMap) defineElement);
			} else {
				formatElement(inputMap, dataMap, defineElement);
			}
		}

		Trace.logDebug("DATA", "字段映射后:{}", inputMap);
	}

	/**
	 * <p>
	 * 说明：反格式化电文字段
	 */
	public static void unformat(String mappingId, DataMap dataMap,
			Map<String, Object> resultMap) throws Exception {
		Trace.logDebug("DATA", "字段反映射前:{}", resultMap);
		try {
			CommonReceiveMapping<Map<String, Object>> commonReceiveMapping = SpringContextsUtil
					.getBean("commonReceiveMapping", CommonReceiveMapping.class);
			if (null != commonReceiveMapping) {
				// Argument order is reversed from format: resultMap first, dataMap second.
				commonReceiveMapping.mapping(resultMap, dataMap);
			} else {
				Trace.logInfo("DATA",
						"Not definded CommonReceiveMapping bean to mapping fields. exception:{}");
			}
		} catch (Exception e) {
			Trace.logInfo("DATA", "when get CommonReceiveMapping bean no found",
					e.getMessage());
		}

		// Needs bean mappingId + "_receive" outside the try, so its absence fails the whole call.
		MessageDefine requestMsgDefine = SpringContextsUtil.getBean(mappingId
				+ "_receive", MessageDefine.class);
		Iterator<Map.Entry<String, DataElement>> elementIter = requestMsgDefine
				.getElementMap().entrySet().iterator();
		while (elementIter.hasNext()) {
			Map.Entry<String, DataElement> elementEntry = elementIter.next();
			DataElement defineElement = elementEntry.getValue();
			if (defineElement instanceof GroupMap) {
				unformatGroup(resultMap, dataMap, (GroupMap) defineElement);
			} else {
				unformatElement(resultMap, dataMap, defineElement);
			}
		}
		// Overwrites only keys that dataMap already holds, and only with non-null values, which
		// must be Strings. For example, resultMap {MQ_Topic: "orders"} sets the value if dataMap
		// has MQ_Topic; otherwise nothing is added.
		if (dataMap.containsKey("MQ_Topic") && null != resultMap.get("MQ_Topic")) {
			dataMap.put("MQ_Topic", (String)resultMap.get("MQ_Topic"));
		}
		
		// Same rule for the tag; it runs after the definition mapping, so it wins over any mapped
		// value.
		if (dataMap.containsKey("MQ_Tag") && null != resultMap.get("MQ_Tag")) {
			dataMap.put("MQ_Tag", (String)resultMap.get("MQ_Tag"));
		}
		
		// Logs dataMap after both the definition mapping and the MQ overrides.
		Trace.logDebug("DATA", "字段反映射后:{}", dataMap);
	}

}
